/*
 * Shows the pro-upgrade screen: a fixed three-row list of pro features and a purchase handler that
 * logs analytics events and sends the user to the pro app's store listing. onCreate plays the
 * slide transition, inflates the layout and gets the FirebaseAnalytics instance that both onCreate
 * and onPurchaseClick log through. It then wires the RecyclerView to the inner Adapter.
 */
package com.renbeno.lazymouse2.Main;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.R;
import com.google.firebase.analytics.FirebaseAnalytics;

public class PurchaseProActivity extends AppCompatActivity {

    /**
     * Set in onCreate; onPurchaseClick logs through it, so it needs onCreate to have run first.
     */
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
        setContentView(R.layout.activity_purchase_pro);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Helper.logEvent(firebaseAnalytics, "purchase_activity_opened", null);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new Helper.NpaLinerLayoutManager(PurchaseProActivity.this));
        recyclerView.setAdapter(new Adapter());
    }

    /**
     * Logs the click, then hands the pro package name to Helper.openAppOnPlayStore and ends the
     * whole process with System.exit(0), not just this activity.
     */
    public void onPurchaseClick(View view) {
        Helper.logEvent(firebaseAnalytics, "purchase_click", null);
        Helper.openAppOnPlayStore(this,"com.renbeno.lazymousepro");
        System.exit(0);
    }


    private class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {

        @Override
        public Adapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.pro_feature_view, parent, false));
        }

        @Override
        public void onBindViewHolder(Adapter.ViewHolder holder, int position) {
            String title;
            int icon;

            // Position maps to feature: 0 is no ads, 1 is audio sharing, and 2 (or any higher
            // index) falls to the default keyboard simulator row.
            switch (position) {
                case 0:
                    title = getString(R.string.no_ads);
                    icon = R.drawable.ic_no_ads;
                    break;
                case 1:
                    title = getString(R.string.audio_sharing);
                    icon = R.mipmap.ic_audio;
                    break;
                default:
                    title = getString(R.string.keyboard_simulator);
                    icon = R.mipmap.ic_full_keyboard;
            }
            holder.title.setText(title);
            holder.icon.setImageResource(icon);
        }


        @Override
        public int getItemCount() {
            // Must match the switch in onBindViewHolder; raising it without adding cases would
            // repeat the keyboard row.
            return 3;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView title;

            public ViewHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.icon);
                title = (TextView) itemView.findViewById(R.id.featureTitle);
            }
        }
    }
}
