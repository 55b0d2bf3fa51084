/*
 * Handles content that other apps share through SEND or SEND_MULTIPLE. It first needs a target
 * device, restored from saved state or picked in ScannerActivity with request code 0. decide then
 * sends text straight away with TextSender. Shared streams become local files, and the user picks
 * a remote destination in ToolActivity. With that result, the file list and device are handed to
 * FilesProgressActivity through its static fields, and this activity finishes. Only the device and
 * whether the picker is open are saved across recreation, so a restored instance skips the scanner
 * and waits for the open picker's result.
 */
package com.renbeno.lazymouse2.Tools.File.Sharing.Uploading;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.widget.Toast;

import com.renbeno.lazymouse2.Connection.Listener;
import com.renbeno.lazymouse2.Connection.Scanning.Device;
import com.renbeno.lazymouse2.Connection.Scanning.ScannerActivity;
import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.LazyMouseDatabaseHelper;
import com.renbeno.lazymouse2.Main.ToolActivity;
import com.renbeno.lazymouse2.R;
import com.renbeno.lazymouse2.Tools.File.Sharing.FilesProgressActivity;
import com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.Pages.Adapters.FilesAdapter;
import com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.Pages.PageFragment;
import com.renbeno.lazymouse2.Tools.Text.TextSender;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends AppCompatActivity {
    private static final String DEVICE_KEY = "device_key";
    private static final String PICKER_OPEN_KEY = "picker_open_key";
    /**
     * The scanner uses ScannerActivity.REQUEST_CODE (0), so the two results are told apart by this
     * value.
     */
    private static final int DESTINATION_REQUEST_CODE = 1;
    private Device device;
    private TextSender textSender;
    private List<PageFragment.AndroidFile> uploadFiles;
    private boolean pickerOpen;
    private FirebaseAnalytics firebaseAnalytics;

    public ShareActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an intent nothing is set up, no layout and no device lookup.
        if (getIntent() == null)
            return;

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);


        setTheme(R.style.AppTheme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_share_files);

        Listener.getInstance().start();

        // Permission checks run only on JELLY_BEAN and later, here and in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            Helper.checkPermissions(this);

        if (savedInstanceState != null)
            restoreState(savedInstanceState);

        // With no device yet, decide runs later from onActivityResult once the scanner returns
        // one.
        if (device == null)
            startActivityForResult(new Intent(ShareActivity.this, ScannerActivity.class), ScannerActivity.REQUEST_CODE);
        else
            decide();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            Helper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ScannerActivity.REQUEST_CODE) {
            // Any result other than OK from the scanner closes this activity.
            if (resultCode == RESULT_OK) {
                // The scanner returns either a row id to look up in the DEVICE table or a
                // serialized Device.
                switch (data.getAction()) {
                    case "device_id_action":
                        LazyMouseDatabaseHelper databaseHelper = new LazyMouseDatabaseHelper(this);
                        // A missing extra defaults to 0; if no row matches, the device stays null
                        // and decide is not called.
                        long device_id = data.getLongExtra("device_id_key", 0);
                        SQLiteDatabase database = databaseHelper.getReadableDatabase();
                        final String[] ALL_COLOMS = {"_id", "HOST_NAME", "IP"};
                        // The id is passed as a bound selection argument rather than concatenated
                        // into the query.
                        Cursor cursor = database.query("DEVICE", ALL_COLOMS, "_id = ?",
                                new String[]{device_id + ""}, null, null, null, null);
                        if (cursor.moveToFirst()) {
                            String hostName = cursor.getString(cursor.getColumnIndex("HOST_NAME"));
                            String ip = cursor.getString(cursor.getColumnIndex("IP"));
                            device = new Device(hostName, ip);
                            decide();
                        }
                        cursor.close();
                        break;
                    case "device_action":
                        device = (Device) data.getSerializableExtra("device_key");
                        decide();
                        break;
                }
            } else
                finish();
        } else if (requestCode == DESTINATION_REQUEST_CODE) {
            // Continues only on OK and when sendFiles has stored a list in this instance, since
            // uploadFiles is not kept in saved state; a cancelled pick closes this activity.
            if (resultCode == RESULT_OK && uploadFiles != null) {
                final String destination = data.getStringExtra("dest_path");
                // The static fields must be set before startActivity, because
                // FilesProgressActivity reads them instead of intent extras.
                FilesProgressActivity.androidFiles = uploadFiles;
                FilesProgressActivity.device = device;
                Intent go = new Intent(this, FilesProgressActivity.class);
                // Clears activities above any existing FilesProgressActivity so one progress
                // screen handles the upload.
                go.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                go.setAction("upload_action");
                go.putExtra("destination", destination);
                startActivity(go);
                finish();
            } else
                finish();
        }
    }

    private void decide() {
        String action = getIntent().getAction();
        // Actions other than the two send actions do nothing.
        switch (action) {
            case Intent.ACTION_SEND:
                // For SEND, text takes precedence: a stream is looked at only when there is no
                // text extra.
                String text = getIntent().getStringExtra(Intent.EXTRA_TEXT);
                if (text != null)
                    sendText(text);
                else {
                    Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                    if (uri != null) {
                        List<Uri> list = new ArrayList<>();
                        list.add(uri);
                        sendContent(list);
                    }
                }
                break;
            case Intent.ACTION_SEND_MULTIPLE:
                List<Uri> uris = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (uris != null && uris.size() > 0)
                    sendContent(uris);
                break;
        }
    }

    /**
     * Turns shared URIs into local files. "file" URIs use their path directly. "content" URIs are
     * resolved through the MediaStore DATA column, chosen by a substring of the URI; e.g. one
     * containing "video" uses the Video column. URIs that match neither scheme or do not resolve
     * are dropped without notice.
     */
    private void sendContent(List<Uri> uris) {
        List<PageFragment.AndroidFile> files = new ArrayList<>();
        for (Uri uri : uris) {
            String url = uri.toString();
            if (url.startsWith("file"))
                files.add(new FilesAdapter.FileInfo(new File(uri.getPath())));
            else if (url.startsWith("content")) {
                String realPath = null;
                if (url.contains("image"))
                    realPath = Helper.getRealPathFromURI(this, MediaStore.Images.Media.DATA, uri);
                else if (url.contains("video"))
                    realPath = Helper.getRealPathFromURI(this, MediaStore.Video.Media.DATA, uri);
                else if (url.contains("audio"))
                    realPath = Helper.getRealPathFromURI(this, MediaStore.Audio.Media.DATA, uri);
                if (realPath != null)
                    files.add(new FilesAdapter.FileInfo(new File(realPath)));
            }
        }
        // Called even if every URI was dropped; sendFiles reports the empty case.
        sendFiles(files);
    }

    private void sendText(String text) {
        Bundle bundle = new Bundle();
        // Only the text length is logged, not its content.
        bundle.putInt("length", text.length());
        Helper.logEvent(firebaseAnalytics, "text_send", bundle);
        textSender = new TextSender(new TextSender.OnFinishListener() {
            @Override
            public void onFinish(boolean status) {
                Toast.makeText(ShareActivity.this, getString(status ? R.string.done : R.string.some_thing_wrong_happened), Toast.LENGTH_LONG).show();
                finish();
            }
        }, device.getIp());
        textSender.sendText(text);
    }

    private void sendFiles(List<PageFragment.AndroidFile> files) {
        // Nothing usable was shared, so the user gets an error and the activity closes without
        // asking for a destination.
        if (files.size() == 0) {
            Toast.makeText(this, getString(R.string.some_thing_wrong_happened), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("files_count", files.size());
        Helper.logEvent(firebaseAnalytics, "share_files", bundle);
        // Kept here so the destination result can pass the list on.
        this.uploadFiles = files;
        // A screen recreated while the picker is open rebuilt the list above and gets that
        // picker's result, so it opens no second one.
        if (pickerOpen)
            return;
        Intent intent = new Intent(this, ToolActivity.class);
        intent.putExtra("tool_tag_key", "file_upload_tag");
        intent.putExtra("tool_title_key", getString(R.string.choose_destination));
        // The picker gets the device so it can browse that host's folders.
        intent.putExtra("device_key", device);
        startActivityForResult(intent, DESTINATION_REQUEST_CODE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a text send still in progress when the activity goes away.
        if (textSender != null)
            textSender.stop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(DEVICE_KEY, device);
        outState.putBoolean(PICKER_OPEN_KEY, uploadFiles != null);
        super.onSaveInstanceState(outState);
    }

    private void restoreState(Bundle state) {
        device = (Device) state.getSerializable(DEVICE_KEY);
        pickerOpen = state.getBoolean(PICKER_OPEN_KEY);
    }
}
