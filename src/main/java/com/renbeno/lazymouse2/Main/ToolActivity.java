/*
 * Hosts one remote-control tool at a time, chosen by a tag string. onCreate reads the tag and
 * title from the intent on first launch, or from the saved bundle on recreation. It then applies
 * orientation, theme and action-bar settings for that tag, and either builds a new ToolFragment
 * for the tag or reattaches the restored one. The current fragment is held in toolFragment, and
 * back presses, folder-chooser callbacks and keyboard clicks are forwarded to it.
 * onSaveInstanceState writes tag, title, device and a fragment-manager reference to the fragment,
 * and onRestoreState reads them back.
 */
package com.renbeno.lazymouse2.Main;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;
import com.renbeno.lazymouse2.Connection.Scanning.Device;
import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.R;
import com.renbeno.lazymouse2.Tools.Audio.AudioFragment;
import com.renbeno.lazymouse2.Tools.File.FileFragment;
import com.renbeno.lazymouse2.Tools.File.FilesAdapter;
import com.renbeno.lazymouse2.Tools.FullKeyboard.FullKeyboardFragment;
import com.renbeno.lazymouse2.Tools.Image.ImageFragment;
import com.renbeno.lazymouse2.Tools.Image.ImageReader;
import com.renbeno.lazymouse2.Tools.Mouse.MouseFragment;
import com.renbeno.lazymouse2.Tools.Task.TaskMangerFragment;

import java.io.File;
import java.util.List;

import static com.renbeno.lazymouse2.Main.ToolsAdapter.Tool.AUDIO_TAG;
import static com.renbeno.lazymouse2.Main.ToolsAdapter.Tool.CAMERA_TAG;
import static com.renbeno.lazymouse2.Main.ToolsAdapter.Tool.CLIPBOARD_FILES;
import static com.renbeno.lazymouse2.Main.ToolsAdapter.Tool.FILE_DOWNLOAD_TAG;
import static com.renbeno.lazymouse2.Main.ToolsAdapter.Tool.FILE_TAG;
import static com.renbeno.lazymouse2.Main.ToolsAdapter.Tool.FILE_UPLOAD_TAG;
import static com.renbeno.lazymouse2.Main.ToolsAdapter.Tool.FULL_KEYBOARD_TAG;
import static com.renbeno.lazymouse2.Main.ToolsAdapter.Tool.MOUSE_TAG;
import static com.renbeno.lazymouse2.Main.ToolsAdapter.Tool.SCREEN_SHARING_TAG;
import static com.renbeno.lazymouse2.Main.ToolsAdapter.Tool.TASK_MANGER_TAG;

public class ToolActivity extends AppCompatActivity implements FolderChooserDialog.FolderCallback {
    /**
     * Bundle key under which the fragment manager stores a reference to toolFragment across
     * recreation.
     */
    private static final String FRAGMENT_KEY = "frg_key";
    private static final String TAG = "ToolActivity";
    public static final String DEVICE_KEY = "device_key";
    public static final String TOOL_TAG_KEY = "tool_tag_key";
    public static final String TOOL_TITLE_KEY = "tool_title_key";
    private Device device;
    private String tag;
    public String title;
    private ToolFragment toolFragment;
    /**
     * Static list copied into FileFragment's static field when the clipboard-files tool is opened;
     * it must be filled before setFragment runs for that tag, since its value at that moment is
     * what the fragment gets.
     */
    public static List<FilesAdapter.PcFile> clipboardFiles;

    /**
     * The folder chooser reports to its host activity, so both callbacks are passed on to
     * whichever fragment is showing.
     */
    @Override
    public void onFolderSelection(@NonNull FolderChooserDialog folderChooserDialog, @NonNull File folder) {
        toolFragment.onFolderSelection(folderChooserDialog, folder);
    }

    @Override
    public void onFolderChooserDismissed(@NonNull FolderChooserDialog folderChooserDialog) {
        toolFragment.onFolderChooserDismissed(folderChooserDialog);
    }

    /**
     * Base for the tool screens built in setFragment. It holds the host activity and the remote
     * device, which ToolActivity sets after creation and sets again after a restore, since plain
     * fields do not survive recreation.
     */
    public static abstract class ToolFragment extends Fragment {
        private ToolActivity activity;
        private Device device;

        public void setDevice(Device device) {
            this.device = device;
        }

        public Device getDevice() {
            return device;
        }

        public ToolActivity getToolActivity() {
            return activity;
        }

        public void setActivity(ToolActivity activity) {
            this.activity = activity;
        }

        /**
         * Returning true tells ToolActivity the press was handled, so the activity stays open; the
         * default false lets the normal back handling run.
         */
        public boolean onBackClickPressed() {
            return false;
        }

        public void onFolderSelection(@NonNull FolderChooserDialog folderChooserDialog, @NonNull File folder){

        }

        public void onFolderChooserDismissed(@NonNull FolderChooserDialog folderChooserDialog){}
    }

    /**
     * Returns the tool tag chosen at launch, or null if the intent carried none.
     */
    public String getTag() {
        return tag;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
        Intent intent = getIntent();
        // A null bundle means a fresh launch; otherwise onRestoreState also recovers toolFragment,
        // which the last branch below reattaches.
        if (savedInstanceState == null) {
            tag = intent.getStringExtra(TOOL_TAG_KEY);
            title = intent.getStringExtra(TOOL_TITLE_KEY);
        } else
            onRestoreState(savedInstanceState);
        // The theme is applied before setContentView so the layout inflates with it; the mouse
        // case replaces it below.
        setTheme(R.style.AppTheme);
        // Without a tag no fragment can be chosen, so the activity closes.
        if (tag == null)
            finish();
        else {
            switch (tag) {
                case FULL_KEYBOARD_TAG:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    if (getSupportActionBar() != null)
                        getSupportActionBar().hide();
                    setTheme(R.style.AppTheme);
                    break;
                // No break: after forcing portrait and the mouse theme, the mouse tool also gets
                // the default title and up button.
                case MOUSE_TAG:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    setTheme(R.style.MouseTheme);
                default:
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setTitle(title);
                        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
                    }
            }
            setContentView(R.layout.activity_tool);
            // The device is always re-read from the launching intent, even after a restore, and
            // setFragment(tag) passes it to a new fragment.
            device = (Device) intent.getSerializableExtra(DEVICE_KEY);
            Helper.log(Log.INFO, TAG, "TAG: " + tag);
            if(savedInstanceState == null)
            setFragment(tag);
            else
                setFragment(toolFragment);
        }
    }

    /**
     * Replaces whatever is in the activity_tool container; with a null fragment the field is
     * cleared but no transaction is committed.
     */
    private void setFragment(ToolFragment fragment) {
        toolFragment = fragment;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (toolFragment != null) {
            transaction.replace(R.id.activity_tool, toolFragment);
            transaction.commit();
        }
    }

    /**
     * Maps a tool tag to its fragment. ImageFragment and FileFragment are reused with a type or
     * mode flag: for example, CAMERA_TAG gives an ImageFragment with type WEB_CAM, and
     * FILE_UPLOAD_TAG gives a FileFragment with isUpload set. Device and activity are attached
     * before the transaction.
     */
    private void setFragment(String tag) {
        ToolFragment fragment = null;
        switch (tag) {
            case MOUSE_TAG:
                fragment = new MouseFragment();
                break;
            case FULL_KEYBOARD_TAG:
                fragment = new FullKeyboardFragment();
                break;
            case TASK_MANGER_TAG:
                fragment = new TaskMangerFragment();
                break;
            case CAMERA_TAG:
                ImageFragment imageFragment = new ImageFragment();
                imageFragment.type = ImageReader.WEB_CAM;
                fragment = imageFragment;
                break;
            case SCREEN_SHARING_TAG:
                ImageFragment screenSharingFragment = new ImageFragment();
                screenSharingFragment.type = ImageReader.SCREEN_SHARING;
                fragment = screenSharingFragment;
                break;
            case AUDIO_TAG:
                fragment = new AudioFragment();
                break;
            case FILE_TAG:
                fragment = new FileFragment();
                break;
            case FILE_UPLOAD_TAG:
                FileFragment fileFragment = new FileFragment();
                fileFragment.isUpload = true;
                fragment = fileFragment;
                break;
            case FILE_DOWNLOAD_TAG:
                FileFragment downloadFragment = new FileFragment();
                downloadFragment.isDownload = true;
                fragment = downloadFragment;
                break;
            case CLIPBOARD_FILES:
                FileFragment clipboardFilesFragment = new FileFragment();
                clipboardFilesFragment.isClipboardFiles = true;
                FileFragment.clipboardFiles = clipboardFiles;
                fragment = clipboardFilesFragment;
                break;
        }
        fragment.setDevice(device);
        fragment.setActivity(this);
        setFragment(fragment);
    }

    /**
     * Defers to the fragment first; only when it returns false does the activity's default back
     * handling run.
     */
    @Override
    public void onBackPressed() {
        if (!toolFragment.onBackClickPressed())
            super.onBackPressed();
    }

    private void connect() {

    }

    /**
     * Clicks routed here reach only the full-keyboard fragment; with any other tool they are
     * ignored.
     */
    public void onClick(View view) {
        if (toolFragment instanceof FullKeyboardFragment) {
            FullKeyboardFragment keyboardFragment = (FullKeyboardFragment) toolFragment;
            keyboardFragment.onClick(view);
        }

    }

    /**
     * putFragment stores a reference, keyed by FRAGMENT_KEY, that getFragment can resolve again in
     * onRestoreState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        getSupportFragmentManager().putFragment(outState, FRAGMENT_KEY, toolFragment);
        outState.putSerializable(DEVICE_KEY, device);
        outState.putString(TOOL_TAG_KEY, tag);
        outState.putString(TOOL_TITLE_KEY, title);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs before setContentView in onCreate; the recovered fragment gets its activity and device
     * set again because those references are plain fields outside the saved state.
     */
    private void onRestoreState(Bundle savedInstanceState) {
        tag = savedInstanceState.getString(TOOL_TAG_KEY);
        title = savedInstanceState.getString(TOOL_TITLE_KEY);
        toolFragment = (ToolFragment) getSupportFragmentManager().getFragment(savedInstanceState, FRAGMENT_KEY);
        toolFragment.setActivity(this);
        device = (Device) savedInstanceState.getSerializable(DEVICE_KEY);
        toolFragment.setDevice(device);

    }

}
