/*
 * Full-screen activity that shows an ImageCaptureActionFragment for a screen-sharing image. It
 * passes the fragment a URI taken from the launching intent, from its clip data on Lollipop and
 * later or else from its EXTRA_OUTPUT extra. Across recreation the fragment is saved through the
 * fragment manager and restored, so a new one is built only when none was saved.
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

public class ScreenshotReceiver extends AppCompatActivity {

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

        // Restoring first leaves fragment non-null after recreation, so the intent is read only on
        // a fresh start.
        if (savedInstanceState != null) {
            restoreSavedState(savedInstanceState);
        }

        if (fragment == null) {
            fragment = new ImageCaptureActionFragment();

            Bundle args = new Bundle();
            args.putInt("type_key", ImageReader.SCREEN_SHARING);
            // Clip data is read only from API 21, and only its first item's URI is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getIntent().getClipData() != null) {
                args.putParcelable("path_key", getIntent().getClipData().getItemAt(0).getUri());
            } else {
                args.putParcelable("path_key", getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT));
            }
            fragment.setArguments(args);
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragmentLayout, fragment);
        transaction.commit();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // putFragment requires an added fragment, hence the isAdded check.
        if (fragment != null && fragment.isAdded()) {
            getSupportFragmentManager().putFragment(outState, FRAGMENT_KEY, fragment);
        }

        super.onSaveInstanceState(outState);
    }

    private void restoreSavedState(Bundle savedInstanceState) {
        fragment = getSupportFragmentManager().getFragment(savedInstanceState, FRAGMENT_KEY);
    }
}
