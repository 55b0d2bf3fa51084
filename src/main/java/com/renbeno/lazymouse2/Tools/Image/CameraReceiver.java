/*
 * Runs as a full-screen activity for a capture intent and hosts an ImageCaptureActionFragment in
 * webcam mode. The destination Uri comes from the intent's first ClipData item on Lollipop and
 * later when one is present, otherwise from the MediaStore.EXTRA_OUTPUT extra. On recreation the
 * fragment saved in the instance state is reused, so its arguments are not rebuilt.
 */
package com.renbeno.lazymouse2.Tools.Image;

import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.renbeno.lazymouse2.R;

public class CameraReceiver extends AppCompatActivity {

    private static final String FRAGMENT_KEY = "frg_key";
    private Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image_reciver);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        if (savedInstanceState != null) {
            restoreSavedState(savedInstanceState);
        }
        // A fragment restored from saved state keeps its original arguments; only a new fragment
        // is given the type and destination Uri.
        if (fragment == null) {
            fragment = new ImageCaptureActionFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("type_key", ImageReader.WEB_CAM);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getIntent().getClipData() != null)
                bundle.putParcelable("path_key", getIntent().getClipData().getItemAt(0).getUri());
            else
                bundle.putParcelable("path_key", getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT));
            fragment.setArguments(bundle);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replace also works on recreation, because it swaps whatever fragment is already in the
        // container.
        transaction.replace(R.id.fragmentLayout, fragment);
        transaction.commit();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The fragment is saved only while it is added; otherwise restoring yields null and a new
        // fragment is created.
        if (fragment != null && fragment.isAdded())
            getSupportFragmentManager().putFragment(outState, FRAGMENT_KEY, fragment);
        super.onSaveInstanceState(outState);
    }

    private void restoreSavedState(Bundle savedInstanceState) {
        fragment = getSupportFragmentManager().getFragment(savedInstanceState, FRAGMENT_KEY);
    }
}
