/*
 * Shows the files being downloaded from or uploaded to a connected device, with per-file progress
 * and a live speed, while a bound service does the transfer. Before launch, the static device and
 * pcFiles or androidFiles fields must be set, and the intent must carry DOWNLOAD_ACTION or
 * UPLOAD_ACTION. onCreate turns those inputs into the static progressFiles list, which the adapter
 * and the service share, then binds DownloadService or UploadService. Once connected, the service
 * gets that list and the destination, refreshViews polls it, and the service reports back through
 * onSharingSingleFinished and onSharingFinished. A recreated screen reattaches to the running
 * service through its static instance and the saved bundle instead of binding again.
 */
package com.renbeno.lazymouse2.Tools.File.Sharing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import com.renbeno.lazymouse2.Connection.Scanning.Device;
import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.Main.MainActivity;
import com.renbeno.lazymouse2.R;
import com.renbeno.lazymouse2.Tools.File.FileExplorer;
import com.renbeno.lazymouse2.Tools.File.FilesAdapter;
import com.renbeno.lazymouse2.Tools.File.Sharing.Downloading.DownloadService;
import com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.Pages.PageFragment;
import com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.UploadService;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.startapp.android.publish.ads.banner.banner3d.Banner3D;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the row callback for the adapter, the listener for the share service and the callback
 * for the folder chooser, so all three report back to this activity.
 */
@SuppressWarnings({"ConstantConditions", "deprecation"})
public class FilesProgressActivity extends AppCompatActivity implements
        FilesProgressAdapter.IFileProgressAdapter,
        ShareService.Listener, FileChooserDialog.FileCallback {
    // Upload input. Each entry is added to progressFiles as the same object, so state set on the
    // shared list also shows on these entries.
    public static List<PageFragment.AndroidFile> androidFiles;
    // Download input. Each entry is wrapped in a new ProgressFile, and the list is cleared once it
    // has been copied.
    public static List<FilesAdapter.PcFile> pcFiles;
    // Used both as the intent extra for the target path and as the saved-state key for it.
    public static final String DESTINATION_KEY = "destination";
    public static final String DOWNLOAD_ACTION = "download_action";
    public static final String UPLOAD_ACTION = "upload_action";
    private static final String TAG = "FPA";
    // Keys for the values written in onSaveInstanceState and read back in restoreInstanceState.
    private static final String DEVICE_KEY = "device_key";
    private static final String ACTION_KEY = "action_key";
    private static final String TITLE_KEY = "title_key";
    private static final String IS_RUNNING_KEY = "is_running_key";
    private FilesProgressAdapter adapter;
    private String destination;
    private ShareService shareService;
    // Static so it outlives a recreated activity and keeps the same entries that the running
    // service is updating. onCreate rebuilds it only when it is null.
    private static ArrayList<FilesProgressAdapter.ProgressFile> progressFiles;
    private RecyclerView recyclerView;
    // Set by the caller or restored from the bundle. It is handed to the service on connect, and
    // its IP is used for the upload FileExplorer.
    public static Device device;
    private TextView speedView;
    private ServiceConnection serviceConnection;
    private String action;
    // Non-null only after recreation. It holds the speed or finished text saved from speedView.
    private String title;
    // True from service connection until onSharingFinished or onDestroy. It gates the polling
    // loop, the background toggles, unbinding and the back-press dialog.
    private boolean isRunning;
    private FirebaseAnalytics firebaseAnalytics;
    // Created only for uploads. It opens and deletes entries on the remote device.
    private FileExplorer fileExplorer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A fresh launch reads its action and destination from the intent, while a recreated one
        // takes them from the bundle.
        if (savedInstanceState == null) {
            action = intent.getAction();
            destination = intent.getStringExtra(DESTINATION_KEY);
        } else
            restoreInstanceState(savedInstanceState);
        // Without an action, a device or any file list there is nothing to show or share, so the
        // screen closes before inflating anything.
        if (action == null || device == null
                || (pcFiles == null && androidFiles == null && progressFiles == null)) {
            finish();
            return;
        }
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The theme is set before setContentView so the inflated views pick it up.
        setTheme(R.style.AppTheme_DownloadActivity);
        overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
        setContentView(R.layout.activity_files_progress);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();

        // Ads
        if (!MainActivity.isStartApp) {
            Banner3D startAppBanner = (Banner3D) findViewById(R.id.startAppBanner);
            startAppBanner.hideBanner();
            findViewById(R.id.startAppBanner).setVisibility(View.GONE);
            final AdView adView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adView.setVisibility(View.VISIBLE);
                }
            });
            adView.loadAd(adRequest);
        }
        // Speed view
        speedView = (TextView) findViewById(R.id.speed);
        // After recreation, the last speed or result text is restored. If the transfer had already
        // finished, the cancel button gets the same finished state onSharingFinished gives it:
        // hidden for downloads, or turned into an open-upload-folder button for uploads.
        if (title != null) {
            speedView.setText(title);
            if (!isRunning) {
                Button button = (Button) findViewById(R.id.cancel_all);
                if (action.equals(DOWNLOAD_ACTION))
                    button.setVisibility(View.GONE);
                else {
                    button.setText(R.string.open_upload_folder);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The fileExplorer field is read at click time, and it is assigned at
                            // the end of onCreate, before any click can happen.
                            fileExplorer.openFile(destination);
                        }
                    });
                }
            }
        }
        // Recycler view
        if (progressFiles == null)
            progressFiles = getProgressFiles(intent.getAction());
        adapter = new FilesProgressAdapter(this, this, progressFiles);
        RecyclerView.LayoutManager layoutManager = new Helper.NpaLinerLayoutManager(this);
        recyclerView = (RecyclerView) findViewById(R.id.files);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        Helper.log(Log.INFO, TAG, "Action: " + intent.getAction());
        Helper.log(Log.INFO, TAG, "Destination: " + destination);
        // Only a fresh launch starts a transfer. A recreated instance relies on the service that
        // is already running, which restoreInstanceState reattached. An action that matches
        // neither constant starts nothing.
        if (savedInstanceState == null)
            switch (intent.getAction()) {
                case DOWNLOAD_ACTION:
                    Helper.log(Log.INFO, TAG, "PcFiles size: " + progressFiles.size());
                    downloadFiles();
                    break;
                case UPLOAD_ACTION:
                    Helper.log(Log.INFO, TAG, "Android files size: " + progressFiles.size());
                    uploadFiles();
                    break;
            }
        // Uploads go to the remote device, so open and delete actions need an explorer bound to
        // that device's IP.
        if (action.equals(UPLOAD_ACTION))
            fileExplorer = new FileExplorer(device.getIp(), null);
    }

    // Polls the service every 100 ms on the main thread and redraws the current file's row and the
    // speed. The loop reposts itself only while isRunning is true, so onSharingFinished or
    // onDestroy ends it by clearing that flag.
    private void refreshViews() {
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isRunning) {
                    if (shareService != null && shareService.getCurrentFie() != null) {
                        FilesProgressAdapter.ProgressFile currentFile = shareService.getCurrentFie();
                        int index = shareService.getCurrentIndex();
                        // The holder is null when the row is off screen. That row then shows its
                        // current state when it is next bound.
                        FilesProgressAdapter.ViewHolder holder = (FilesProgressAdapter.ViewHolder) recyclerView.findViewHolderForAdapterPosition(index);
                        if (holder != null)
                            currentFile.updateView(FilesProgressActivity.this, FilesProgressActivity.this, holder);
                        // A zero reading is skipped, so the last non-zero speed stays on screen
                        // between chunks.
                        if (!shareService.getSpeed().equals("0" + getString(R.string.per_second)))
                            speedView.setText(isRunning ? shareService.getSpeed() : speedView.getText());
                    }
                    handler.postDelayed(this, 100);
                }
            }
        });
    }

    // On connect, the running flag is set, the service is fetched, and the listener and device are
    // handed over before startSharingFiles so the service has them when it begins. Polling then
    // starts.
    private void buildConnection() {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                ShareService.ShareBinder shareBinder = (ShareService.ShareBinder) iBinder;
                isRunning = true;
                shareService = shareBinder.getInstance();
                shareService.setListener(FilesProgressActivity.this);
                shareService.setDevice(device);
                shareService.startSharingFiles(progressFiles, destination);
                refreshViews();
            }

            // Left empty, so isRunning is not cleared here. Polling continues and finds the same
            // shareService reference.
            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        };
    }

    // Logs the request, then binds with BIND_AUTO_CREATE, which creates the service if needed.
    // Sharing starts only in onServiceConnected.
    private void downloadFiles() {
        Bundle bundle = new Bundle();
        bundle.putString("destination", destination);
        bundle.putInt("files_count", progressFiles.size());
        Helper.logEvent(firebaseAnalytics, "files_download", bundle);

        buildConnection();
        bindService(new Intent(this, DownloadService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    // Same flow as downloadFiles, bound to UploadService instead.
    private void uploadFiles() {
        Bundle bundle = new Bundle();
        bundle.putString("destination", destination);
        bundle.putInt("files_count", progressFiles.size());
        Helper.logEvent(firebaseAnalytics, "files_upload", bundle);
        buildConnection();
        bindService(new Intent(this, UploadService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    // Builds the list the adapter and the service share. Every entry starts at WAITING and
    // progress 0, and then the first entry is moved to PROGRESS.
    private ArrayList<FilesProgressAdapter.ProgressFile> getProgressFiles(String action) {
        // This local list shadows the static field. onCreate assigns the returned list to it.
        ArrayList<FilesProgressAdapter.ProgressFile> progressFiles = new ArrayList<>();
        if (action.equals(DOWNLOAD_ACTION)) {
            for (FilesAdapter.PcFile pcFile : pcFiles) {
                FilesProgressAdapter.ProgressFile progressFile = new FilesProgressAdapter.ProgressFile(pcFile);
                progressFile.setState(FilesProgressAdapter.ProgressFile.WAITING);
                progressFile.setProgress(0);
                progressFiles.add(progressFile);
            }
            // Cleared once copied, so these entries are not carried into a later download launch.
            pcFiles.clear();
        } else {
            for (PageFragment.AndroidFile androidFile : androidFiles) {
                androidFile.setState(FilesProgressAdapter.ProgressFile.WAITING);
                androidFile.setProgress(0);
                progressFiles.add(androidFile);
            }
        }
        // The first file starts sharing right away
        if (progressFiles.size() > 0)
            progressFiles.get(0).setState(FilesProgressAdapter.ProgressFile.PROGRESS);
        return progressFiles;
    }

    // Cancels the whole transfer through the service when one is bound. Otherwise it only logs the
    // event.
    public void onCancelClick(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("destination", destination);
        bundle.putInt("files_count", progressFiles.size());
        Helper.logEvent(firebaseAnalytics, "share_files_cancel_all", bundle);
        if (shareService != null)
            shareService.cancelAll();
    }

    @Override
    public void onOptionsClick(View view, final FilesProgressAdapter.ProgressFile progressFile) {
        // The popup is anchored to the clicked row view and aligned to its end edge.
        PopupMenu popup = new PopupMenu(this, view, Gravity.END);
        popup.getMenuInflater().inflate(R.menu.file_progress_menu, popup.getMenu());
        Menu menuItems = popup.getMenu();
        // Show only the options that fit the file's current state
        switch (progressFile.getState()) {
            case FilesProgressAdapter.ProgressFile.FAILED:
            case FilesProgressAdapter.ProgressFile.CANCELED:
                // FAILED and CANCELED only switch to open/delete when the file is still present on
                // disk. Otherwise the resource defaults stay visible.
                if (progressFile.exists()) {
                    menuItems.findItem(R.id.ignore).setVisible(false);
                    menuItems.findItem(R.id.cancel).setVisible(false);
                    menuItems.findItem(R.id.share).setVisible(false);
                    menuItems.findItem(R.id.open).setVisible(true);
                    menuItems.findItem(R.id.delete).setVisible(true);
                }
                break;
            // For WAITING, only ignore is forced visible. The other items keep the menu resource
            // defaults.
            case FilesProgressAdapter.ProgressFile.WAITING:
                menuItems.findItem(R.id.ignore).setVisible(true);
                break;
            case FilesProgressAdapter.ProgressFile.PROGRESS:
                menuItems.findItem(R.id.ignore).setVisible(false);
                menuItems.findItem(R.id.cancel).setVisible(true);
                break;
            case FilesProgressAdapter.ProgressFile.SUCCESS:
                menuItems.findItem(R.id.ignore).setVisible(false);
                menuItems.findItem(R.id.cancel).setVisible(false);
                menuItems.findItem(R.id.open).setVisible(true);
                if (progressFile.isFile() && action.equals(DOWNLOAD_ACTION))
                    menuItems.findItem(R.id.share).setVisible(true);
                menuItems.findItem(R.id.delete).setVisible(true);
                break;
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The position is looked up at click time and is -1 if the entry is no longer in
                // the list. It is used for the analytics bundle and for the single-row refresh.
                int position = progressFiles.indexOf(progressFile);
                // Stays empty if the clicked item matches no case below.
                String event = "";
                Bundle bundle = new Bundle();
                bundle.putInt("index", position);
                bundle.putString("path", progressFile.getPath());
                bundle.putString("action", action);
                bundle.putBoolean("is_file", progressFile.isFile());
                switch (item.getItemId()) {
                    case R.id.ignore:
                        event = "share_file_ignore";
                        // The file is marked IGNORED. Only the in-memory entry is changed
                        // here.
                        progressFile.setState(FilesProgressAdapter.ProgressFile.IGNORED);
                        if (position > -1)
                            adapter.notifyItemChanged(position);
                        break;
                    // cancelOne takes no file. The cancel item is shown only for the PROGRESS
                    // entry, which is the one the service is sharing.
                    case R.id.cancel:
                        event = "share_file_cancel_one";
                        if (shareService != null)
                            shareService.cancelOne();
                        break;
                    case R.id.open:
                        event = "share_file_open";
                        // Downloaded files open locally with a MIME type taken from the name.
                        // Downloaded folders open in a file chooser at the saved path, whose pick
                        // arrives in onFileSelection. Uploaded entries are opened on the remote
                        // device.
                        if (action.equals(DOWNLOAD_ACTION))
                            if (progressFile.isFile())
                                Helper.openFile(FilesProgressActivity.this,
                                        progressFile.getSavedPath(),
                                        Helper.getMimeType(progressFile.getName()));
                            else
                                new com.afollestad.materialdialogs.folderselector.FileChooserDialog.Builder(FilesProgressActivity.this)
                                        .mimeType("*/*")
                                        .initialPath(progressFile.getSavedPath())
                                        .show(getSupportFragmentManager());
                        else
                            fileExplorer.openFile(progressFile.getSavedPath());
                        break;
                    case R.id.delete:
                        event = "share_file_delete";
                        // Downloads are deleted locally, with folders removed through
                        // deleteFolder, and the result is added to the analytics bundle. Uploads
                        // show a choice from the delete_options array, and the chosen index is
                        // sent with the saved path plus "*" to fileExplorer.delete.
                        if (action.equals(DOWNLOAD_ACTION)) {
                            if (progressFile.exists()) {
                                boolean isDeleted;
                                if (progressFile.isFile())
                                    isDeleted = new File(progressFile.getSavedPath()).delete();
                                else
                                    isDeleted = deleteFolder(new File(progressFile.getSavedPath()));
                                bundle.putBoolean("is_successfully_deleted", isDeleted);
                                Helper.log(Log.INFO, TAG, "File deleted result: " + isDeleted);
                            }
                        } else
                            new com.afollestad.materialdialogs.MaterialDialog.Builder(FilesProgressActivity.this)
                                    .items(R.array.delete_options)
                                    .itemsCallbackSingleChoice(-1, new com.afollestad.materialdialogs.MaterialDialog.ListCallbackSingleChoice() {
                                        @Override
                                        public boolean onSelection(com.afollestad.materialdialogs.MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                            String filePath = progressFile.getSavedPath() + "*";
                                            fileExplorer.delete(filePath, which);
                                            return false;
                                        }
                                    })
                                    .show();
                        // The entry is set to DELETED at once, without waiting for the local or
                        // remote delete to succeed.
                        progressFile.setState(FilesProgressAdapter.ProgressFile.DELETED);
                        // A full refresh is used here, unlike the single-row refresh used for
                        // ignore.
                        adapter.notifyDataSetChanged();
                        break;
                    case R.id.share:
                        event = "share_file_share";
                        if (progressFile.isFile())
                            Helper.shareFile(FilesProgressActivity.this, progressFile.getSavedPath(), Helper.getMimeType(progressFile.getName()));
                        break;
                }
                Helper.logEvent(firebaseAnalytics, event, bundle);
                return false;
            }
        });
        popup.show();
    }

    // Deletes depth-first: each file child is deleted, each subfolder is handled by recursion, and
    // then the folder itself is deleted. An exception on one child is swallowed so the rest are
    // still tried. The result reports only the top folder's delete, which fails if anything is
    // left inside. For example, folder a holding file x and folder b with file y deletes x, then
    // y, then b, then a, and returns true.
    private boolean deleteFolder(File file) {
        if (file.exists()) {
            for (File child : file.listFiles()) {
                try {
                    if (child.isFile())
                        child.delete();
                    else
                        deleteFolder(child);
                } catch (Exception e) {
                }
            }
        }
        return file.delete();
    }

    @Override
    public void onBackPressed() {
        // While a transfer runs, back asks for confirmation first. Yes cancels everything and
        // returns to MainActivity with CLEAR_TOP, and no leaves the screen as it is. When nothing
        // is running, back returns to MainActivity directly.
        if (shareService != null && isRunning) {
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(R.string.going_back))
                    .setContentText(getString(R.string.do_you_want_to_cancel_downloading))
                    .setConfirmText(getString(R.string.yes))
                    .setCancelText(getString(R.string.no))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            if (shareService != null)
                                shareService.cancelAll();
                            sDialog.dismiss();
                            Intent intent = new Intent(FilesProgressActivity.this, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    })
                    .showCancelButton(true)
                    .show();
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    // Coming back to the foreground moves the service out of background mode. The full refresh
    // redraws rows whose state changed while the screen was hidden, since polling updates only the
    // current row.
    @Override
    protected void onStart() {
        super.onStart();
        if (shareService != null && isRunning) {
            Helper.logEvent(firebaseAnalytics, "share_files_background_disable", null);
            shareService.disableBackground();
        }
        adapter.notifyDataSetChanged();
    }

    // Leaving the foreground switches a running service to background mode.
    @Override
    protected void onStop() {
        super.onStop();
        if (shareService != null && isRunning) {
            Helper.logEvent(firebaseAnalytics, "share_files_background_enable", null);
            shareService.enableBackground();
        }
    }

    // Called by the service, so the analytics event is logged on the calling thread while all view
    // work is posted to the UI thread. The buffer attribute is in MiB; for example, 5242880 bytes
    // gives 5.0.
    @Override
    public void onSharingFinished(final int filesCount, final long sharedBuffer, boolean backgroundMode) {
        String type = action.equals(DOWNLOAD_ACTION) ? "Download Files" : "Upload Files";
        Answers.getInstance().logCustom(new CustomEvent(type)
                .putCustomAttribute("Background Mode", backgroundMode ? "On" : "Off")
                .putCustomAttribute("Files Count", filesCount)
                .putCustomAttribute("Buffer Size", sharedBuffer / (1024.0 * 1024.0)));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String finishedMessage = Helper.getReadableBuffer(sharedBuffer);
                Bundle bundle = new Bundle();
                bundle.putString("destination", destination);
                bundle.putInt("files_count", filesCount);
                bundle.putString("shared_size", finishedMessage);
                Button button = (Button) findViewById(R.id.cancel_all);
                if (action.equals(DOWNLOAD_ACTION)) {
                    button.setVisibility(View.GONE);
                    Helper.logEvent(firebaseAnalytics, "download_files_finished", bundle);
                } else {
                    Helper.logEvent(firebaseAnalytics, "upload_files_finished", bundle);
                    button.setText(R.string.open_upload_folder);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle bundle1 = new Bundle();
                            bundle1.putString("destination", destination);
                            Helper.logEvent(firebaseAnalytics, "open_upload_folder", bundle1);
                            fileExplorer.openFile(destination);
                        }
                    });
                }
                // Unbinds only while isRunning, which onDestroy also clears, so the two paths do
                // not unbind twice. Any exception from unbindService is ignored.
                try {
                    if (serviceConnection != null && isRunning)
                        unbindService(serviceConnection);
                } catch (Exception ignore) {
                }

                // Clearing the flag ends the refreshViews loop at its next tick and disables the
                // background toggles.
                isRunning = false;
                // The speed view is replaced with the total transferred size in readable form.
                speedView.setText(finishedMessage);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onSharingSingleFinished(final FilesProgressAdapter.ProgressFile progressFile, final int position) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FilesProgressAdapter.ViewHolder holder = (FilesProgressAdapter.ViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                if (holder != null)
                    progressFile.updateView(FilesProgressActivity.this, FilesProgressActivity.this, holder);
            }
        });
    }

    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File file) {
        Helper.openFile(this, file.getPath(), Helper.getMimeType(file.getName()));
    }

    @Override
    public void onFileChooserDismissed(@NonNull FileChooserDialog dialog) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The binding and the polling loop end with this instance; a recreated one reattaches
        // to the running service in restoreInstanceState.
        try {
            if (serviceConnection != null && isRunning)
                unbindService(serviceConnection);
        } catch (Exception ignore) {
        }
        isRunning = false;
        // The static list is dropped so the next launch rebuilds it from the incoming files
        // instead of showing an old transfer. A recreated screen keeps it, since the service
        // is still sharing those files.
        if (!isChangingConfigurations())
            progressFiles = null;
    }

    // Saves everything restoreInstanceState needs to rebuild the screen. The current speedView
    // text is stored as the title.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(DEVICE_KEY, device);
        outState.putString(ACTION_KEY, action);
        outState.putString(DESTINATION_KEY, destination);
        outState.putBoolean(IS_RUNNING_KEY, isRunning);
        outState.putString(TITLE_KEY, speedView.getText().toString());
    }

    // Reattaches to the service through its static instance and re-registers this activity as
    // listener, so callbacks reach the new screen. The first poll is posted rather than run, so it
    // executes after onCreate has set up recyclerView and speedView, and it does nothing if the
    // saved isRunning was false.
    private void restoreInstanceState(Bundle bundle) {
        shareService = ShareService.shareService;
        if (shareService != null)
            shareService.setListener(this);
        device = (Device) bundle.getSerializable(DEVICE_KEY);
        destination = bundle.getString(DESTINATION_KEY);
        action = bundle.getString(ACTION_KEY);
        isRunning = bundle.getBoolean(IS_RUNNING_KEY);
        title = bundle.getString(TITLE_KEY);
        refreshViews();
    }
}
