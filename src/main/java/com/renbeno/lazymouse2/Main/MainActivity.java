package com.renbeno.lazymouse2.Main;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;
import com.renbeno.lazymouse2.Connection.Listener;
import com.renbeno.lazymouse2.Connection.Scanning.Device;
import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.LazyMouseDatabaseHelper;
import com.renbeno.lazymouse2.R;
import com.renbeno.lazymouse2.Tools.Image.ImageReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Home screen: the three tool pages in a pager, kept in step with the bottom navigation. It holds
 * the connected device (from "device_extra", or set later by the Connect tile) and hands it to
 * every page.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    private static final String DEVICE_EXTRA = "device_extra";
    private static final String[] PAGES = {ToolsFragment.MAIN_TOOLS_1, ToolsFragment.MAIN_TOOLS_2,
            ToolsFragment.MINI_TOOLS};
    private static final int[] NAVIGATION_ITEMS = {R.id.main_tools_1, R.id.main_tools_2, R.id.mini_tools};

    /**
     * Ad network switch: false uses AdMob, true StartApp.
     */
    public static boolean isStartApp = false;
    /**
     * Ad consent status, "PERSONALIZED", "NON_PERSONALIZED" or "UNKNOWN"; never null.
     */
    public static String EUStatus = "UNKNOWN";

    private Device device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState != null)
            device = (Device) savedInstanceState.getSerializable(DEVICE_EXTRA);
        else
            device = (Device) getIntent().getSerializableExtra(DEVICE_EXTRA);
        // Started with a device just connected (first run, welcome): the update check is asked here.
        if (savedInstanceState == null && device != null)
            Helper.requestUpdateIfNeeded(this, device.getIp(), device.getServerVersion(), device.getMinAndroidVersion());

        // The storage the transfers and shots use
        Helper.checkPermissions(this);
        Listener.getInstance().setContext(this);
        Listener.getInstance().start();

        final RtlViewPager pager = (RtlViewPager) findViewById(R.id.pager);
        final BottomNavigationViewEx navigation = (BottomNavigationViewEx) findViewById(R.id.navigation);
        BottomNavigationHelper.setupBottomNavigationView(navigation);

        // All pages stay alive, so setDevice reaches every one of them.
        pager.setOffscreenPageLimit(PAGES.length - 1);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                boolean isMainLayout = !PAGES[position].equals(ToolsFragment.MINI_TOOLS);
                return ToolsFragment.createInstance(device, PAGES[position], isMainLayout ? 2 : 3, isMainLayout);
            }

            @Override
            public int getCount() {
                return PAGES.length;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                navigation.getMenu().findItem(NAVIGATION_ITEMS[position]).setChecked(true);
            }
        });
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                for (int i = 0; i < NAVIGATION_ITEMS.length; i++)
                    if (NAVIGATION_ITEMS[i] == item.getItemId())
                        pager.setCurrentItem(i);
                return true;
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(DEVICE_EXTRA, device);
    }

    public void setDevice(Device device) {
        this.device = device;
        for (Fragment fragment : getSupportFragmentManager().getFragments())
            if (fragment instanceof ToolsFragment)
                ((ToolsFragment) fragment).setDevice(device);
    }

    /**
     * Asks the PC for its desktop wallpaper and saves it as the device's wallpaper file, which the
     * saved devices list shows.
     */
    public void getDesktopWallpaper() {
        final Device device = this.device;
        ImageReader reader = new ImageReader(this, device, new ImageReader.IImageReader() {
            @Override
            public void imageLoaded(Bitmap image) {
                File file = new File(getFilesDir(), "wallpaper_" + device.getIp() + ".jpeg");
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(file);
                    image.compress(Bitmap.CompressFormat.JPEG, 100, out);
                } catch (IOException e) {
                    Helper.log(Log.ERROR, TAG, "Saving wallpaper error: " + e.getMessage());
                    return;
                } finally {
                    try {
                        if (out != null)
                            out.close();
                    } catch (IOException ignored) {
                    }
                }
                device.setDesktopWallpaperPath(file.getAbsolutePath());
                // The scanner keeps one row per IP, so this finds saved and newly found devices.
                ContentValues values = new ContentValues();
                values.put("WALLPAPER_PATH", file.getAbsolutePath());
                LazyMouseDatabaseHelper helper = new LazyMouseDatabaseHelper(MainActivity.this);
                helper.getWritableDatabase().update("DEVICE", values, "IP = ?", new String[]{device.getIp()});
                helper.close();
            }

            @Override
            public void imageLoaded(byte[] image, int offset, int length) {
            }

            @Override
            public void cancel() {
                Helper.log(Log.INFO, TAG, "No desktop wallpaper");
            }
        });
        reader.setRealTime(false);
        reader.getImage(ImageReader.DESKTOP_WALLPAPER);
    }
}
