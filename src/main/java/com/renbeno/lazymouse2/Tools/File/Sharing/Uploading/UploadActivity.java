/*
 * Keeps a tabbed pager of file-browsing pages, collects the files picked on them into one shared
 * list, and starts an upload of that list to a device. The pages get this activity as their IPage,
 * which they use to check or read the selection, relabel the selection button and play a
 * fly-to-button animation. Uploading goes straight to FilesProgressActivity when the intent
 * carried a destination path. Otherwise it first opens ToolActivity to choose one and continues in
 * onActivityResult. The device, destination and page fragments survive recreation through
 * onSaveInstanceState and restoreInstanceState, with one bundle key per page title.
 */
package com.renbeno.lazymouse2.Tools.File.Sharing.Uploading;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renbeno.lazymouse2.Connection.Scanning.Device;
import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.Main.ToolActivity;
import com.renbeno.lazymouse2.R;
import com.renbeno.lazymouse2.Tools.File.Sharing.FilesProgressActivity;
import com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.Pages.PageFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen for picking local files to upload to a connected device. The selection list is static, so
 * it is shared with SelectedBoxActivity and FilesProgressActivity and lives across activity
 * instances until onDestroy clears it when the screen closes.
 */
public class UploadActivity extends AppCompatActivity implements PageFragment.IPage {
    private static final String TAG = "UpAc";
    public static final String FRAGMENT_KEY = "frg_key";
    public static final String DEVICE_KEY = "device_key";
    public static final String DEST_PATH_KEY = "dest_path";
    /**
     * Matched in onActivityResult to recognise the destination chosen in ToolActivity.
     */
    private static final int REQUEST_CODE = 0;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * One fragment per page title, indexed by pager position; the adapter, back handling, refresh
     * and state saving all read this array by the same index as getPagesTitles.
     */
    private PageFragment[] pageFragments;
    private static ArrayList<PageFragment.AndroidFile> selectedFiles;
    /**
     * Null unless a path came with the intent or saved state; while null, onUploadClick asks for a
     * destination first.
     */
    private String destination;
    private Device device;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ImageView popupBox;
    private Button selectedBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme);
        overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
        setContentView(R.layout.activity_upload);

        // Obtain the FirebaseAnalytics instance.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setElevation(0);
        }

        // Created only when null, so an instance recreated after rotation picks up the list the
        // static field still holds.
        if (selectedFiles==null) {
           selectedFiles = new ArrayList<>();
        }

        // A fresh start reads the device and destination from the intent and builds new pages;
        // after recreation the fragments saved in the bundle are looked up instead, so the
        // restored ones are reused rather than duplicated.
        if (savedInstanceState == null) {
            device = (Device) getIntent().getSerializableExtra(DEVICE_KEY);
            destination = getIntent().getStringExtra(DEST_PATH_KEY);
            pageFragments = PageFragment.generatePages(this,this);
        }
        else {
            restoreInstanceState(savedInstanceState);
        }

        popupBox = (ImageView) findViewById(R.id.popup_box);
        selectedBox = (Button) findViewById(R.id.selected_box);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setAdapter(new Adapter(getSupportFragmentManager()));
        viewPager.setCurrentItem(PageFragment.PHOTOS, true);
        // Sets the label and enabled state at once, since the list may already hold files carried
        // over from before recreation.
        updateSelectBox();

    }

    public void onSelectBoxClick(View view) {
        // Assigns the same list object, not a copy, so changes made through that field act on this
        // selection; onPostResume relabels the button on return.
        SelectedBoxActivity.files = selectedFiles;
        Intent i = new Intent(this, SelectedBoxActivity.class);
        startActivity(i);
    }

    public void onUploadClick(View v) {
        // With nothing selected the click does nothing.
        if (selectedFiles.size() > 0 ) {
            if (destination == null) {

                Helper.logEvent(this.firebaseAnalytics,"upload_choosing_destination", null);

                // These extras open the destination-choosing tool for this device; its answer
                // comes back in onActivityResult under REQUEST_CODE.
                Intent intent = new Intent(this, ToolActivity.class);
                intent.putExtra("tool_tag_key", "file_upload_tag");
                intent.putExtra("tool_title_key", getString(R.string.choose_destination));
                intent.putExtra(DEVICE_KEY, device);
                startActivityForResult(intent, REQUEST_CODE);
            } else {

                Bundle params = new Bundle();
                params.putString("destination", destination);
                params.putInt("files_count", selectedFiles.size());

                Helper.logEvent(this.firebaseAnalytics,"files_upload",params);

                // The list and device are passed through static fields rather than the intent;
                // only the destination path travels as an extra.
                FilesProgressActivity.androidFiles = selectedFiles;
                FilesProgressActivity.device = device;
                Intent intent = new Intent(this, FilesProgressActivity.class);
                intent.setAction("upload_action");
                intent.putExtra("destination", destination);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or unrelated result does nothing and the selection stays as it is.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            String dest = data.getStringExtra(DEST_PATH_KEY);

            Bundle params = new Bundle();
            params.putString("destination", dest);
            params.putInt("files_count", selectedFiles.size());

            Helper.logEvent(this.firebaseAnalytics,"files_upload",params);

            Helper.log(Log.DEBUG, UploadActivity.TAG, dest);
            FilesProgressActivity.androidFiles = selectedFiles;
            FilesProgressActivity.device = device;
            Intent intent = new Intent(this, FilesProgressActivity.class);
            intent.setAction("upload_action");
            intent.putExtra("destination", dest);
            startActivity(intent);

        }
    }


    /**
     * Puts a copy of the tapped view into the overlay at 1.5 times its size and at its screen
     * spot. Over 700 ms the overlay then shrinks to 10 %, fades to 0.1 alpha and slides toward the
     * selected-files button, and it is hidden when the animation ends.
     */
    @Override
    public void animateView(View view) {
        // Stops any animation still running from an earlier tap before the overlay is moved and
        // reused.
        popupBox.clearAnimation();

        popupBox.setLayoutParams(new FrameLayout.LayoutParams(Math.round(view.getMeasuredWidth()*1.5f), Math.round(view.getMeasuredHeight()*1.5f)));

        int[] position = new int[2];
        view.getLocationOnScreen(position);
        popupBox.setX(position[0]);
        // Screen y includes the action bar, so its height is subtracted to place the overlay in
        // the content area below it.
        popupBox.setY(position[1]-getSupportActionBar().getHeight());

        if (view instanceof ImageView) {
            ImageView first = (ImageView) view;
            // An image view without a drawable gets no animation; views that are not images keep
            // whatever image the overlay last showed.
            if (first.getDrawable() == null)
                return;
            popupBox.setImageDrawable(first.getDrawable());

        }

        popupBox.setVisibility(View.VISIBLE);

        int[] targetPosition = new int[2];
        selectedBox.getLocationOnScreen(targetPosition);

        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.1f, 1.0f, 0.1f, Animation.ABSOLUTE, position[0], Animation.ABSOLUTE, position[1]);


        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f,0.1f);

         // Deltas are the button's screen position minus the overlay's current position, with the
         // action bar height removed from y in the same way as above.
         TranslateAnimation translateAnimation =new TranslateAnimation(0, targetPosition[0]-popupBox.getX(),
                0, targetPosition[1]-popupBox.getY()-getSupportActionBar().getHeight());

        // true makes the three animations share one interpolator, so scale, slide and fade stay in
        // step.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setFillAfter(true); // keep the animation state
        animationSet.setDuration(700);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                popupBox.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        popupBox.startAnimation(animationSet);


    }


    /**
     * The label shows the count, for example three files gives the selected-files text followed by
     * "(3)". The button is dimmed to half alpha and disabled while the list is empty.
     */
    @Override
    public void updateSelectBox() {
        selectedBox.setText(getString(R.string.selected_files) + "(" + selectedFiles.size() + ")");
        if (selectedFiles.size() > 0) {
            if (!selectedBox.isEnabled()) {
                selectedBox.setEnabled(true);
                selectedBox.setAlpha(1f);
            }
        } else {
            selectedBox.setEnabled(false);
            selectedBox.setAlpha(0.5f);
        }
    }


    @Override
    public boolean checkSelectedFile(PageFragment.AndroidFile androidFile) {
        // Returns false for a null file or list; otherwise it relies on AndroidFile equality
        // through contains.
        return selectedFiles!= null &&  androidFile!=null && selectedFiles.contains(androidFile);
    }

    @Override
    public boolean checkSelectedPath(String path) {
        // Matches on the path string, so a different AndroidFile object with the same path counts
        // as selected.
        for (PageFragment.AndroidFile f: selectedFiles) {
            if (f.getPath().equals(path))
                return true;
        }
        return false;
    }

    @Override
    public List<PageFragment.AndroidFile> getSelectedFiles() {
        // Returns the shared list itself, so changes made by a caller alter the selection.
        return selectedFiles;
    }

    @Override
    public void onBackPressed() {

        // The current page handles the back press first; the activity closes only when that page
        // returns true.
        if (pageFragments[viewPager.getCurrentItem()].onBackPressed())
            super.onBackPressed();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        updateSelectBox();

        // Each page is refreshed on return from another screen so it reflects the current
        // selection; null entries are skipped.
        for (PageFragment p: pageFragments) {
            if (p != null) p.refresh();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the shared selection when the screen closes, so the next instance starts with an
        // empty list; a screen recreated after a rotation keeps it.
        if (isFinishing())
            selectedFiles = null;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Helper.log(Log.DEBUG,TAG,"Saving State");
        outState.putSerializable(DEVICE_KEY,this.device);
        outState.putString(DEST_PATH_KEY,this.destination);
        // putFragment needs fragments attached to the manager, so detached pages are only logged
        // and get rebuilt in restoreInstanceState.
        if (pageFragments!= null)
            for (int i=0; i<pageFragments.length; i++) {
                // The key is FRAGMENT_KEY followed by the page title, built the same way on
                // restore so each fragment is found again by index.
                String key = FRAGMENT_KEY + PageFragment.getPagesTitles(this)[i];
                PageFragment currentFrg = pageFragments[i];
                if (currentFrg.isAdded()) {
                    getSupportFragmentManager().putFragment(outState, key, currentFrg);
                }
                else {
                    Helper.log(Log.ERROR,TAG,"Cannot add "+ PageFragment.getPagesTitles(this)[i] +"Fragment!");
                }
            }
    }

    private void restoreInstanceState(Bundle savedInstanceState) {
        Helper.log(Log.DEBUG,TAG,"Restoring state");
        this.device = (Device) savedInstanceState.getSerializable(DEVICE_KEY);
        this.destination = savedInstanceState.getString(DEST_PATH_KEY);
        // Sized by the title count, so every title gets a slot even if its fragment was not saved.
        this.pageFragments = new PageFragment[PageFragment.getPagesTitles(this).length];
        for (int i=0; i<pageFragments.length; i++) {
            String key = FRAGMENT_KEY + PageFragment.getPagesTitles(this)[i];
            pageFragments[i] = (PageFragment) getSupportFragmentManager().getFragment(savedInstanceState, key);
            // A page missing from the bundle is rebuilt for that index.
            if (pageFragments[i]== null) {
                pageFragments[i] = PageFragment.createInstance(this,this, i);
                Helper.log(Log.ERROR,TAG,"Creating new " + PageFragment.getPagesTitles(this)[i] + "Fragment!");
            }
            else {
                // A restored fragment is a new object, so its context and IPage callback are set
                // again here.
                pageFragments[i].setContext(this);
                pageFragments[i].setIPage(this);
            }
        }
    }

    /**
     * Serves the fragments from pageFragments instead of creating them, so the pager, back
     * handling and state saving all work on the same instances.
     */
    private class Adapter extends FragmentStatePagerAdapter {

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            return pageFragments[position];
        }

        @Override
        public int getCount() {
            return pageFragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return PageFragment.getPagesTitles(UploadActivity.this)[position];
        }

    }
}
