/*
 * Lets the user browse, select and manage the files of the device whose IP comes from getDevice(),
 * in a grid with a breadcrumb path bar above it and a slide-up options bar below it. onCreateView
 * builds the three lists and a FileExplorer. onStart waits until the options menu exists, then
 * starts a read; FileExplorer reports back through fileReceived for each entry and finished once
 * at the end. The fields items, checkedFiles, paths and deletedFiles, together with the checking,
 * moving and upload modes, are shared by every handler. Copy, cut, paste, delete, rename,
 * properties, download and upload all act on checkedFiles.
 */
package com.renbeno.lazymouse2.Tools.File;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;
import com.renbeno.lazymouse2.Connection.Scanning.Device;
import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.Main.MainActivity;
import com.renbeno.lazymouse2.Main.ToolActivity;
import com.renbeno.lazymouse2.R;
import com.renbeno.lazymouse2.Tools.File.Sharing.FilesProgressActivity;
import com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.UploadActivity;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.startapp.android.publish.ads.banner.banner3d.Banner3D;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Serves as its own listener for swipe-to-refresh, file-grid clicks, explorer results, breadcrumb
 * clicks and options-bar clicks, so all state changes pass through the methods below.
 */
public class FileFragment extends ToolActivity.ToolFragment implements SwipeRefreshLayout.OnRefreshListener, FilesAdapter.IFileAdapter, FileExplorer.IFileExplorer, PathsAdapter.IPathsAdapter, OptionsAdapter.IOptionsAdapter {
    private static final String TAG = "FileFrg";
    /**
     * Static, so it outlives this fragment. readFiles copies it into items when the current path
     * is FileExplorer.CLIPBOARD_FILES, so it must be non-null whenever that path is read.
     */
    public static List<FilesAdapter.PcFile> clipboardFiles;
    /**
     * The same list object is handed to FilesAdapter in setupFilesView, so every change here is
     * followed by a notify call. Entries are Objects, and only PcFile instances are treated as
     * files by the instanceof checks.
     */
    private List<Object> items;
    /**
     * Selected entries in the order they were checked. Paste, download, delete and properties use
     * all of them; rename and upload_to use only the first.
     */
    private List<FilesAdapter.PcFile> checkedFiles;
    /**
     * While moving mode is on, holds the file entries taken out of the grid so that only folders
     * show as paste targets. It is null outside moving mode, and disableMovingMode puts its
     * entries back.
     */
    private List<FilesAdapter.PcFile> deletedFiles;
    /**
     * Breadcrumb stack; the last element is the folder on screen. It is written to the saved
     * instance state and restored in onCreateView.
     */
    private ArrayList<PathsAdapter.Path> paths;
    private FilesAdapter filesAdapter;
    private RecyclerView filesView;
    private RecyclerView pathsView;
    private PathsAdapter pathsAdapter;
    private OptionsAdapter optionsAdapter;
    private LinearLayout optionsLayout;
    /**
     * Moving mode lasts from a cut or copy until paste or cancel; it also backs upload mode.
     */
    private boolean isMovingMode;
    /**
     * Chooses between fileExplorer.copy and fileExplorer.cut when paste is pressed.
     */
    private boolean isCopy;
    private SwipeRefreshLayout refreshLayout;
    /**
     * True from the moment fileExplorer.readFiles is issued until finished() runs; finished() is
     * the only place that sets it back to false.
     */
    private boolean isReading = false;
    private Handler handler;
    private LayoutInflater inflater;
    /**
     * The menu items stay null until onCreateOptionsMenu runs, which is why onStart polls stopItem
     * before it touches any of them.
     */
    private MenuItem stopItem;
    private MenuItem cancelItem;
    private MenuItem pasteItem;
    private MenuItem uploadItem;
    private MenuItem selectAllItem;
    private MenuItem downloadItem;
    private ProgressWheel progressWheel;
    private FileExplorer fileExplorer;
    private FirebaseAnalytics firebaseAnalytics;

    private Context context;
    private Device device;

    private static final String DOWNLOAD_PATH_KEY = "download_path_key";
    private static final String IS_UPLOAD_KEY = "is_upload_key";
    private static final String IS_DOWNLOAD_KEY = "is_download_key";
    private static final String IS_CLIPBOARD_FILES_KEY = "is_clipboard_files_key";
    private static final String PATHS_KEY = "paths_key";
    /**
     * Restored from the saved state. When true, onStart switches to upload mode, where only
     * folders are listed and the menu offers upload in place of paste.
     */
    public boolean isUpload;
    /**
     * When true, checking mode shows the download menu item instead of the options bar.
     */
    public boolean isDownload;
    /**
     * When true, onStart pushes a breadcrumb for the clipboard list.
     */
    public boolean isClipboardFiles;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        this.inflater = inflater;
        // The rest of this method needs this view for every lookup, so it is inflated first.
        View view = inflater.inflate(R.layout.fragment_file, container, false);
        //setup ad
        if (!MainActivity.isStartApp) {
            ((Banner3D) (view.findViewById(R.id.startAppBanner))).hideBanner();
            view.findViewById(R.id.startAppBanner).setVisibility(View.GONE);
            final AdView adView = (AdView) (view.findViewById(R.id.adView));
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The banner is made visible only once an ad has loaded.
                    adView.setVisibility(View.VISIBLE);
                }
            });
            adView.loadAd(adRequest);
        }
        //init analyze
        firebaseAnalytics = FirebaseAnalytics.getInstance(inflater.getContext());
        //setup menu
        setHasOptionsMenu(true);
        // getSupportActionBar can return null, so it is checked before the elevation is set.
        if (getToolActivity().getSupportActionBar()!=null)
        getToolActivity().getSupportActionBar().setElevation(0);

        optionsLayout = (LinearLayout) view.findViewById(R.id.options_layout);
        progressWheel = (ProgressWheel) view.findViewById(R.id.progress_wheel);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        refreshLayout.setOnRefreshListener(this);
        //setup device
        device = getDevice();
        // setup views
        setupFilesView(view);
        setupPathsView(view);
        setupOptionsView(view);
        //setup data
        if (savedInstanceState != null) {
            isUpload = savedInstanceState.getBoolean(IS_UPLOAD_KEY);
            isDownload = savedInstanceState.getBoolean(IS_DOWNLOAD_KEY);
            isClipboardFiles = savedInstanceState.getBoolean(IS_CLIPBOARD_FILES_KEY);
            ArrayList<PathsAdapter.Path> pathsSaved = savedInstanceState.getParcelableArrayList(PATHS_KEY);
            if (pathsSaved != null) {
                // Clearing and refilling keeps the same list that pathsAdapter holds, so one
                // notify is enough to show the restored crumbs.
                paths.clear();
                paths.addAll(pathsSaved);
                pathsAdapter.notifyDataSetChanged();
            }
        }
        //init explorer
        fileExplorer = new FileExplorer(device.getIp(), this);
        handler = new Handler();
        // Posted so it runs after the view has been laid out. hideOptionsLayout translates by
        // getHeight, and with a duration of 0 the bar is hidden at once, without a visible slide.
        optionsLayout.post(new Runnable() {
            @Override
            public void run() {
                hideOptionsLayout(false);
            }
        });
        //return view
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every read path calls stopItem.setVisible, and the menu is created after this point, so
        // the runnable re-posts itself every 100 ms until stopItem is non-null.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (stopItem != null) {
                    // paths.contains keeps the clipboard crumb from being pushed twice, for
                    // example when onStart runs again after onStop.
                    if (isClipboardFiles) {
                        PathsAdapter.Path path = new PathsAdapter.Path(getString(R.string.clip_files), FileExplorer.CLIPBOARD_FILES, false);
                        if (!paths.contains(path))
                            addPath(path);
                    }
                    // An empty stack means first entry, so the root "/" (FileExplorer.DRIVERS) is
                    // read and pushed. Otherwise the last crumb is reread without being pushed
                    // again.
                    if (paths.size() == 0) {
                        readFiles(new PathsAdapter.Path("/", FileExplorer.DRIVERS, false), true, true);
                    } else {
                        readFiles(paths.get(paths.size() - 1), true, false);
                    }

                    if (isUpload)
                        enableUploadMode();
                    // A selection that survived keeps its count in the title; otherwise the
                    // activity title returns.
                    if (checkedFiles.size() > 0)
                        printCheckedCount(true);
                    else
                        printCheckedCount(false);
                } else
                    handler.postDelayed(this, 100);
            }
        }, 100);
    }

    /**
     * Turns on the arrow of the old last crumb, appends the new one and scrolls to it. For
     * example, with [/, C:] adding Users puts an arrow after C:, leaves three crumbs and scrolls
     * to index 2.
     */
    private void addPath(PathsAdapter.Path path) {
        if (paths.size() > 0)
            paths.get(paths.size() - 1).setShowArrow(true);
        paths.add(path);
        pathsAdapter.notifyDataSetChanged();
        pathsView.scrollToPosition(paths.size() - 1);
    }

    /**
     * showProgress is false for swipe refresh, which has its own spinner. addToPaths is false when
     * the crumb is already on the stack, as with refresh and breadcrumb clicks.
     */
    private void readFiles(final PathsAdapter.Path path, boolean showProgress, boolean addToPaths) {
        // The clipboard list comes from memory, so no explorer request is made; calling finished()
        // directly resets the toolbar, spinner and grid just as a real read would.
        if (path.getPath().equals(FileExplorer.CLIPBOARD_FILES)) {
            items.clear();
            items.addAll(clipboardFiles);
            finished();
            return;
        }
        // Checking mode ends on navigation, but moving mode stays on so the user can browse to a
        // paste target.
        if (!isMovingMode)
            onCancelClick();
        // A read that is still running is stopped first. The runnable below does not start the new
        // read until isReading turns false.
        if (isReading)
            stopReading();
        stopItem.setVisible(true);
        filesView.setVisibility(View.INVISIBLE);
        // paths.contains stops a crumb that is already on the stack from being pushed twice.
        if (addToPaths) {
            if (!paths.contains(path))
                addPath(path);
        }
        if (showProgress) {
            progressWheel.setVisibility(View.VISIBLE);
            // Swipe refresh is disabled while the progress wheel shows, so a second read cannot
            // start on top of this one; finished() enables it again.
            refreshLayout.setEnabled(false);
        }
        // Re-posts itself until the previous read has reported finished, then clears the grid and
        // issues the new read.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isReading) {
                    items.clear();
                    filesAdapter.notifyDataSetChanged();
                    // In moving mode a new deletedFiles list is made so that fileReceived can hold
                    // back the file entries of the new folder.
                    if (isMovingMode) {
                        if (deletedFiles != null)
                            deletedFiles.clear();
                        deletedFiles = new ArrayList<>();
                    }
                    fileExplorer.readFiles(path.getPath());
                    // Set after the request is issued; finished() clears it again.
                    isReading = true;
                } else
                    handler.post(this);
            }
        });
    }

    @Override
    public void onFolderSelection(@NonNull FolderChooserDialog dialog, @NonNull File folder) {
        super.onFolderSelection(dialog, folder);
        new MaterialDialog.Builder(getContext())
                .title(R.string.default_des)
                .content(R.string.use_as_default_path)
                .positiveText(getString(R.string.ok))
                .negativeText(getString(R.string.no))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Saving the folder also turns off the always-ask preference, so later
                        // downloads go straight to it through the else branch of downloadFiles.
                        Toast.makeText(getContext(), R.string.you_can_change_it, Toast.LENGTH_LONG).show();
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                        editor.putString(DOWNLOAD_PATH_KEY, folder.getAbsolutePath());
                        editor.putBoolean(getString(R.string.always_ask_for_download_path_key), false);
                        editor.apply();
                    }
                })
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // onAny runs for either button, so the download starts whether or not the
                        // folder is saved. The list goes through static fields that must be set
                        // before startActivity, and disableCheckingMode(true) keeps that same list
                        // filled.
                        FilesProgressActivity.pcFiles = checkedFiles;
                        FilesProgressActivity.device = device;
                        disableCheckingMode(true);
                        Intent filesProgressActivity = new Intent(context, FilesProgressActivity.class);
                        filesProgressActivity.setAction(FilesProgressActivity.DOWNLOAD_ACTION);
                        filesProgressActivity.putExtra(FilesProgressActivity.DESTINATION_KEY, folder.getAbsolutePath());
                        startActivity(filesProgressActivity);
                    }
                })
                .show();
    }

    private void downloadFiles() {
        // Used only when no download path is stored: a "Lazy Mouse/Lazy Files" folder under
        // external storage.
        String def = new File(Environment.getExternalStorageDirectory(), "Lazy Mouse/Lazy Files").getAbsolutePath();
        String downloadPath = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(DOWNLOAD_PATH_KEY, def);
        // Defaults to true, so the first download opens the folder chooser; its choice comes back
        // through onFolderSelection.
        boolean alwaysAsk = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(getString(R.string.always_ask_for_download_path_key), true);
        if (alwaysAsk) {
            Bundle bundle = new Bundle();
            bundle.putString("destination", downloadPath);
            bundle.putBoolean("always_ask", alwaysAsk);
            bundle.putInt("files_count", checkedFiles.size());
            Helper.logEvent(firebaseAnalytics, "download_click", bundle);
            new FolderChooserDialog.Builder(getToolActivity())
                    .allowNewFolder(true, R.string.new_folder)
                    .initialPath(downloadPath)
                    .show(getToolActivity().getSupportFragmentManager());
        } else {
            // The same handoff as in onFolderSelection, using the stored folder without asking.
            FilesProgressActivity.pcFiles = checkedFiles;
            FilesProgressActivity.device = device;
            disableCheckingMode(true);
            Intent filesProgressActivity = new Intent(context, FilesProgressActivity.class);
            filesProgressActivity.setAction(FilesProgressActivity.DOWNLOAD_ACTION);
            filesProgressActivity.putExtra(FilesProgressActivity.DESTINATION_KEY, downloadPath);
            startActivity(filesProgressActivity);
        }
    }

    private void stopReading() {
        fileExplorer.stop();
    }

    @Override
    //explorer
    public void fileReceived(FilesAdapter.PcFile pcFile) {
        // In moving mode, file entries are held in deletedFiles rather than shown, so the grid
        // lists only folders as paste targets.
        if (isMovingMode && pcFile.isFile()) {
            if (isMovingMode && pcFile.isFile())
                deletedFiles.add(pcFile);
        } else
            items.add(pcFile);
    }

    @Override
    public void finished() {
        Answers.getInstance().logCustom(new CustomEvent("Read Files")
                .putCustomAttribute("Clipboard Mode", isClipboardFiles ? "On" : "Off")
                .putCustomAttribute("Download Mode", isDownload ? "On" : "Off")
                .putCustomAttribute("Upload Mode", isUpload ? "On" : "Off")
                .putCustomAttribute("Files Size", items.size()));
        stopItem.setVisible(false);
        refreshLayout.setEnabled(true);
        refreshLayout.setRefreshing(false);
        isReading = false;
        progressWheel.setVisibility(View.INVISIBLE);
        filesAdapter.notifyDataSetChanged();
        filesView.setVisibility(View.VISIBLE);
        Bundle bundle = new Bundle();
        bundle.putString("path", paths.get(paths.size() - 1).getPath());
        bundle.putBoolean("is_download_mode", isDownload);
        bundle.putBoolean("is_upload_mode", isUpload);
        bundle.putBoolean("is_clipboard_mode", isClipboardFiles);
        bundle.putInt("files_count", items.size());
        bundle.putInt("paths_count", paths.size());
        Helper.logEvent(firebaseAnalytics, "files_read", bundle);
    }

    @Override
    //files Callback
    public void onFileClick(FilesAdapter.PcFile pcFile, int position) {
        Helper.log(Log.DEBUG, TAG, "OnClick: " + position);
        if (!pcFile.isFile())
            readFiles(new PathsAdapter.Path(pcFile.getName(), pcFile.getPath(), false), true, true);
        else
            fileExplorer.openFile(pcFile.getPath());
    }

    @Override
    public void onFileLongClick(FilesAdapter.PcFile pcFile, int position) {
        Helper.log(Log.DEBUG, TAG, "OnLong: " + position);
        if (!isMovingMode) {
            enableCheckingMode();
            onFileCheckedChange(pcFile, position, true);
        }
    }

    /**
     * Checking mode is ended first. Only when it is off does cancel leave moving mode.
     */
    private void onCancelClick() {
        if (filesAdapter.isCheckingMode()) {
            disableCheckingMode(false);
            printCheckedCount(false);
        } else if (isMovingMode) {
            disableMovingMode();
        }
    }

    @Override
    public void onFileCheckedChange(FilesAdapter.PcFile pcFile, int position, boolean isChecked) {
        Helper.log(Log.DEBUG, TAG, "OnFileCheckedChange: " + pcFile.getName() + "   " + position + "   " + isChecked);
        if (isChecked)
            checkedFiles.add(pcFile);
        else
            checkedFiles.remove(pcFile);
        // Dimmed rather than hidden, so the bar stays in place while the user checks entries
        // again.
        if (checkedFiles.size() == 0) // no files
            disableOptions();
        else
            enableOptions();
        printCheckedCount(true);
    }

    /**
     * Refreshes the check state of the rows already on screen. findViewHolderForAdapterPosition
     * returns null for positions without a laid-out holder, so those are skipped.
     */
    private void updateAllViews(boolean isChecking) {
        GridLayoutManager layoutManager = (GridLayoutManager) filesView.getLayoutManager();
        for (int i = 0; i < layoutManager.getItemCount(); i++) {
            Object object = items.get(i);
            if (object instanceof FilesAdapter.PcFile) {
                RecyclerView.ViewHolder holder = filesView.findViewHolderForAdapterPosition(i);
                if (holder instanceof FilesAdapter.FileViewHolder) {
                    FilesAdapter.FileViewHolder viewHolder = (FilesAdapter.FileViewHolder) holder;
                    if (viewHolder != null)
                        viewHolder.refresh(isChecking, ((FilesAdapter.PcFile) object).isChecked());
                }
            }
        }
    }

    /**
     * Download mode offers a single download menu item in place of the options bar.
     */
    private void enableCheckingMode() {
        if (!isDownload)
            showOptionsLayout();
        else
            downloadItem.setVisible(true);
        cancelItem.setVisible(true);
        selectAllItem.setVisible(true);
        refreshLayout.setEnabled(false);
        filesAdapter.setCheckingMode(true);
        updateAllViews(true);
    }

    /**
     * keepCheckedFiles true keeps the checkedFiles list, for callers that hand it on to a paste, a
     * download or properties; false empties it.
     */
    private void disableCheckingMode(boolean keepCheckedFiles) {
        // Mirrors enableCheckingMode: the same bar or download item is put away, and refresh is
        // allowed again.
        if (!isDownload)
            hideOptionsLayout(true);
        else
            downloadItem.setVisible(false);
        unSelectAll(keepCheckedFiles);
        cancelItem.setVisible(false);
        selectAllItem.setVisible(false);
        refreshLayout.setEnabled(true);
        filesAdapter.setCheckingMode(false);
        updateAllViews(false);
    }

    /**
     * Already checked entries are skipped so checkedFiles holds no duplicates. The menu title
     * switches to "unselect all", and onOptionsItemSelected compares against that title to pick
     * the next action.
     */
    private void selectAll() {
        enableOptions();
        selectAllItem.setTitle(getString(R.string.unselect_all));
        for (Object object : items) {
            if (object instanceof FilesAdapter.PcFile) {
                FilesAdapter.PcFile pcFile = (FilesAdapter.PcFile) object;
                if (!checkedFiles.contains(pcFile)) {
                    pcFile.setChecked(true);
                    checkedFiles.add(pcFile);
                }
            }
        }
        updateAllViews(filesAdapter.isCheckingMode());
        printCheckedCount(true);
    }

    /**
     * Clears each entry's checked flag. It then empties the list only if keepCheckedFiles is
     * false, and sets the title to the count; callers leaving the mode follow with
     * printCheckedCount(false).
     */
    private void unSelectAll(boolean keepCheckedFiles) {
        disableOptions();
        selectAllItem.setTitle(getString(R.string.select_all));
        for (FilesAdapter.PcFile checkedFile : checkedFiles) {
            checkedFile.setChecked(false);
        }
        if (!keepCheckedFiles)
            checkedFiles.clear();
        updateAllViews(filesAdapter.isCheckingMode());
        printCheckedCount(true);
    }

    @Override
    //paths Callback
    public void onPathClick(PathsAdapter.Path path, int position) {
        // Clicking the last crumb does nothing. For example, with [/, C:, Users, Docs], clicking
        // position 1 clears subList(2, 4), leaving [/, C:]; the arrow of C: is turned off and C:
        // is reread without being pushed again.
        if (position < paths.size() - 1) {
            paths.subList(position + 1, paths.size()).clear();
            paths.get(paths.size() - 1).setShowArrow(false);
            pathsAdapter.notifyDataSetChanged();
            readFiles(path, true, false);
        }
    }

    /**
     * disableCheckingMode(true) keeps the selection as the set of entries to paste. File entries
     * are then taken out of the grid, so only folders can be opened as a target.
     */
    private void enableMovingMode() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_copy", isCopy);
        Helper.logEvent(firebaseAnalytics, "moving_mode_enable", bundle);
        disableCheckingMode(true);
        cancelItem.setVisible(true);
        pasteItem.setVisible(true);
        Iterator i = items.iterator();
        deletedFiles = new ArrayList<>();
        while (i.hasNext()) {
            Object object = i.next();
            if (object instanceof FilesAdapter.PcFile) {
                FilesAdapter.PcFile pcFile = (FilesAdapter.PcFile) object;
                if (pcFile.isFile()) {
                    deletedFiles.add(pcFile);
                    // Iterator.remove is used because removing through the list during the loop
                    // would throw ConcurrentModificationException.
                    i.remove();
                }
            }
        }
        filesAdapter.notifyDataSetChanged();
        isMovingMode = true;
    }

    /**
     * Any held-back file entries are appended to the end of the grid, and the selection is then
     * emptied.
     */
    private void disableMovingMode() {
        cancelItem.setVisible(false);
        pasteItem.setVisible(false);
        isMovingMode = false;
        if (deletedFiles != null && deletedFiles.size() > 0) {
            int start = items.size();
            items.addAll(deletedFiles);
            // For example, with 4 folders shown and 3 files held back, start is 4 and count is 3,
            // so positions 4 to 6 are reported as inserted.
            int count = items.size() - start;
            filesAdapter.notifyItemRangeInserted(start, count);
            deletedFiles.clear();
            deletedFiles = null;
        }
        unSelectAll(false);
        printCheckedCount(false);
    }

    /**
     * Reuses moving mode to show only folders, then swaps the paste item for the upload item. The
     * title returns to the activity title because nothing is selected.
     */
    public void enableUploadMode() {
        enableMovingMode();
        pasteItem.setVisible(false);
        uploadItem.setVisible(true);
        printCheckedCount(false);
    }

    @Override
    //refresh
    public void onRefresh() {
        // Rereads the current crumb without the progress wheel or a new crumb; the refresh spinner
        // serves as the indicator.
        if (paths.size() == 0) {
            return;
        }
        readFiles(paths.get(paths.size() - 1), false, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Fills the menu item fields that onStart waits for before it starts the first read.
        inflater.inflate(R.menu.file_menu, menu);
        stopItem = menu.findItem(R.id.stop);
        cancelItem = menu.findItem(R.id.cancel);
        selectAllItem = menu.findItem(R.id.select_all);
        pasteItem = menu.findItem(R.id.paste);
        uploadItem = menu.findItem(R.id.upload);
        downloadItem = menu.findItem(R.id.download);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    //menu options
    public boolean onOptionsItemSelected(MenuItem item) {
        final Bundle bundle = new Bundle();
        switch (item.getItemId()) {
            // The cut, rename and upload_to cases are also reached from the options bar's popup
            // menu, which routes its items here.
            case R.id.cancel:
                onCancelClick();
                break;
            case R.id.cut:
                isCopy = false;
                enableMovingMode();
                break;
            case R.id.select_all:
                // The title doubles as toggle state: selectAll sets it to "unselect all" and
                // unSelectAll sets it back.
                if (item.getTitle().equals(getString(R.string.select_all)))
                    selectAll();
                else
                    unSelectAll(false);
                break;
            case R.id.paste:
                // The target is the current crumb. Entries not yet in the grid are given a path
                // built by adding their name to it and are shown right away, before the explorer
                // finishes.
                String path = paths.get(paths.size() - 1).getPath();
                bundle.putInt("files_count", checkedFiles.size());
                bundle.putString("destination", path);
                bundle.putBoolean("is_copy", isCopy);
                Helper.logEvent(firebaseAnalytics, "files_paste", bundle);
                if (isCopy)
                    fileExplorer.copy(checkedFiles, path);
                else
                    fileExplorer.cut(checkedFiles, path);
                for (FilesAdapter.PcFile pcFile : checkedFiles) {
                    if (!items.contains(pcFile)) {
                        pcFile.setPath(path + pcFile.getName());
                        // File entries are not shown in moving mode, so a pasted file is not added
                        // to the grid; deletedFiles is non-null here because paste is only visible
                        // in moving mode.
                        if (!deletedFiles.contains(pcFile)) {// not hidden in this folder
                            items.add(pcFile);
                            filesAdapter.notifyItemInserted(items.size() - 1);
                        }
                    }

                }
                Toast.makeText(context, R.string.pasting_progress, Toast.LENGTH_LONG).show();
                disableMovingMode();
                break;
            case R.id.stop:
                stopReading();
                break;
            // Returns the current folder to the activity that opened this one, as the "dest_path"
            // extra with RESULT_OK, and closes it.
            case R.id.upload:
                bundle.putString("destination", paths.get(paths.size() - 1).getPath());
                Helper.logEvent(firebaseAnalytics, "upload_option_click", bundle);
                Intent intent = new Intent();
                intent.putExtra("dest_path", paths.get(paths.size() - 1).getPath());
                getToolActivity().setResult(Activity.RESULT_OK, intent);
                getToolActivity().finish();
                break;
            case R.id.download:
                downloadFiles();
                break;
            // The popup shows upload_to only when a single folder is selected, so the first
            // checked entry is that folder and is used as the target.
            case R.id.upload_to:
                if (checkedFiles.size() > 0) {
                    bundle.putString("destination", checkedFiles.get(0).getPath());
                    Helper.logEvent(firebaseAnalytics, "upload_option_click", bundle);
                    Intent intent1 = new Intent(context, UploadActivity.class);
                    intent1.putExtra("dest_path", checkedFiles.get(0).getPath());
                    intent1.putExtra("device_key", device);
                    startActivity(intent1);
                }
                break;
            case R.id.rename:
                // The input is prefilled with the name without its extension, and for files the
                // extension is added back. For example, "report.pdf" shows as "report"; typing
                // "final" gives "final.pdf".
                MaterialDialog dialog = new MaterialDialog.Builder(context)
                        .input("", Helper.getNameWithoutExt(checkedFiles.get(0).getName()), false, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {

                            }
                        })
                        .positiveText(R.string.rename)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                if (dialog.getInputEditText() != null) {
                                    String newName;
                                    if (checkedFiles.get(0).isFile())
                                        newName = dialog.getInputEditText().getText().toString() + "." + Helper.getExtension(checkedFiles.get(0).getName());
                                    else
                                        newName = dialog.getInputEditText().getText().toString();
                                    bundle.putString("previous_name", checkedFiles.get(0).getName());
                                    bundle.putString("new_name", newName);
                                    Helper.logEvent(firebaseAnalytics, "file_rename", bundle);
                                    fileExplorer.rename(checkedFiles.get(0).getPath(), newName);
                                    // Only the last place the old name appears in the path is
                                    // changed: that is the entry's own name, after its folders.
                                    String oldPath = checkedFiles.get(0).getPath();
                                    // For example, path "/docs/old/old.txt" with name "old.txt"
                                    // gives an index of 10, so the result is "/docs/old/" followed
                                    // by the new name.
                                    int at = oldPath.lastIndexOf(checkedFiles.get(0).getName());
                                    if (at > -1)
                                        checkedFiles.get(0).setPath(oldPath.substring(0, at) + newName + oldPath.substring(at + checkedFiles.get(0).getName().length()));
                                    checkedFiles.get(0).setName(newName);
                                    // Only the row holding the renamed entry is rebound.
                                    filesAdapter.notifyItemChanged(items.indexOf(checkedFiles.get(0)));
                                }
                            }
                        })
                        .onAny(new MaterialDialog.SingleButtonCallback() {
                            // Runs after either button, so the dialog always ends checking mode.
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                onCancelClick();
                            }
                        })
                        .show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    //options callback
    public void onOptionClick(int option, View view) {
        final Bundle bundle = new Bundle();
        switch (option) {
            case 0: // download
                downloadFiles();
                break;
            case 1: // copy
                isCopy = true;
                enableMovingMode();
                break;
            case 2: // delete
                new MaterialDialog.Builder(context)
                        .items(R.array.delete_options)
                        .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                String path = "";
                                Iterator iterator = checkedFiles.iterator();
                                while (iterator.hasNext()) {
                                    FilesAdapter.PcFile pcFile = (FilesAdapter.PcFile) iterator.next();
                                    // Paths are joined with a trailing '*' after each. For
                                    // example, "C:/a.txt" and "C:/b.txt" give
                                    // "C:/a.txt*C:/b.txt*".
                                    path += pcFile.getPath() + "*";
                                }
                                fileExplorer.delete(path, which);
                                bundle.putInt("files_count", checkedFiles.size());
                                bundle.putBoolean("is_permanently", which == 0);
                                Helper.logEvent(firebaseAnalytics, "files_delete", bundle);
                                int start = items.indexOf(checkedFiles.get(0));
                                // Holds the position of the last checked entry. Both
                                // indexes are taken before removeAll. Entries are checked in any
                                // order and need not be next to each other, so each removed
                                // position is found in the list as it was, from the end.
                                int end = items.indexOf(checkedFiles.get(checkedFiles.size() - 1));
                                Helper.log(Log.DEBUG, TAG, "Deleting " + checkedFiles.size());
                                // A copy of the grid taken before removal, so each removed entry
                                // can be found at its old position.
                                List<Object> before = new ArrayList<>(items);
                                items.removeAll(checkedFiles);
                                if (start > -1 && end > -1) {
                                    if (checkedFiles.size() > 1) {
                                        Helper.log(Log.DEBUG, TAG, "Update adapter from: " + start + " To: " + end);
                                        // Walks from the end, so each notification leaves the
                                        // earlier positions valid. For example, with [A, B, C, D]
                                        // and D and B checked, position 3 is reported, then 1.
                                        for (int i = before.size() - 1; i >= 0; i--)
                                            if (checkedFiles.contains(before.get(i)))
                                                filesAdapter.notifyItemRemoved(i);
                                    } else {
                                        Helper.log(Log.DEBUG, TAG, "Update adapter pos: " + start);
                                        filesAdapter.notifyItemRemoved(start);
                                    }
                                }
                                // Ends checking mode and empties checkedFiles, which the removal
                                // above no longer needs.
                                onCancelClick();
                                return false;
                            }
                        })
                        .show();
                break;
            case 3: // properties
                // The task reads the list in the background, so disableCheckingMode(true) keeps it
                // filled; the task's onPostExecute empties it.
                if (checkedFiles != null && checkedFiles.size() > 0) {
                    bundle.putInt("files_count", checkedFiles.size());
                    if (checkedFiles.size() == 1)
                        bundle.putBoolean("is_file", checkedFiles.get(0).isFile());
                    Helper.logEvent(firebaseAnalytics, "properties_click", bundle);
                    new GetProperties().execute(checkedFiles);
                }
                disableCheckingMode(true);
                printCheckedCount(false);
                break;
            case 4: // more
                PopupMenu menu = new PopupMenu(context, view);
                menu.getMenuInflater().inflate(R.menu.file_popup_menu, menu.getMenu());
                // Rename is offered only for a single entry, and upload_to only when that entry is
                // a folder.
                if (checkedFiles.size() == 1) {
                    menu.getMenu().findItem(R.id.rename).setVisible(true);
                    if (!checkedFiles.get(0).isFile())
                        menu.getMenu().findItem(R.id.upload_to).setVisible(true);
                    else
                        menu.getMenu().findItem(R.id.upload_to).setVisible(false);
                } else
                    menu.getMenu().findItem(R.id.rename).setVisible(false);
                menu.show();
                // Popup choices go to onOptionsItemSelected, which holds the rename and upload_to
                // cases.
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        onOptionsItemSelected(item);
                        return false;
                    }
                });
                break;
        }
    }

    private void printCheckedCount(boolean isChecking) {
        // The title shows the selection count while checking and the activity title otherwise;
        // nothing is set when there is no action bar.
        if (getToolActivity().getSupportActionBar() != null)
            getToolActivity().getSupportActionBar().setTitle(isChecking ? checkedFiles.size() + "" : getToolActivity().title);
    }

    private void enableOptions() {
        optionsAdapter.enable();
        // Only the first child of the bar is faded, to show whether the options respond.
        optionsLayout.getChildAt(0).setAlpha(1);
    }

    private void disableOptions() {
        optionsAdapter.disable();
        optionsLayout.getChildAt(0).setAlpha(0.5f);
    }

    private void showOptionsLayout() {
        enableOptions();
        optionsLayout.setVisibility(View.VISIBLE);
        // Drops the listener left by hideOptionsLayout. ViewPropertyAnimator keeps a listener
        // across animations, so its onAnimationEnd would otherwise set the bar to GONE right after
        // showing it.
        optionsLayout.animate().setListener(null);
        optionsLayout.animate()
                .translationY(0)
                .setDuration(300)
                .start();
        ((View) optionsLayout.getParent()).invalidate();
    }

    private void hideOptionsLayout(boolean animate) {
        // Slides the bar down by its own height and makes it GONE when done. Half a second later
        // the visible rows are refreshed, since the grid now fills the freed space.
        optionsLayout.animate()
                .translationY(optionsLayout.getHeight())
                .setDuration(animate ? 300 : 0)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        optionsLayout.setVisibility(View.GONE);
                        ((View) optionsLayout.getParent()).invalidate();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                updateAllViews(filesAdapter.isCheckingMode());
                            }
                        }, 500);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .start();
    }

    /**
     * A three-column grid whose adapter shares the items list, so the adapter shows whatever this
     * fragment puts in it.
     */
    private void setupFilesView(View view) {
        items = new ArrayList<>();
        checkedFiles = new ArrayList<>();
        filesAdapter = new FilesAdapter(inflater.getContext(), this, items);
        Helper.NpaGridLayoutManager filesManager = new Helper.NpaGridLayoutManager(inflater.getContext(), 3);
        filesView = (RecyclerView) view.findViewById(R.id.recycler_view);
        filesView.setAdapter(filesAdapter);
        filesView.setLayoutManager(filesManager);
    }

    /**
     * A horizontal strip for the breadcrumbs, backed by the paths list.
     */
    private void setupPathsView(View view) {
        paths = new ArrayList<>();
        pathsAdapter = new PathsAdapter(this, paths);
        Helper.NpaLinerLayoutManager layoutManager = new Helper.NpaLinerLayoutManager(inflater.getContext(), LinearLayoutManager.HORIZONTAL, false);
        pathsView = (RecyclerView) view.findViewById(R.id.paths);
        pathsView.setAdapter(pathsAdapter);
        pathsView.setLayoutManager(layoutManager);
    }

    /**
     * The options bar is a five-column grid with scrolling indicators off; addOptions fills the
     * adapter.
     */
    private void setupOptionsView(View view) {
        optionsAdapter = new OptionsAdapter(inflater.getContext(), this);
        Helper.NpaGridLayoutManager layoutManager = new Helper.NpaGridLayoutManager(inflater.getContext(), 5);
        RecyclerView optionsView = (RecyclerView) view.findViewById(R.id.options);
        optionsView.setAdapter(optionsAdapter);
        optionsView.setLayoutManager(layoutManager);
        optionsView.setVerticalScrollBarEnabled(false);
        optionsView.setHorizontalScrollBarEnabled(false);
        optionsAdapter.addOptions();
    }

    @Override
    public boolean onBackClickPressed() {
        if (filesAdapter.isCheckingMode()) {
            onCancelClick();
            return true;
        }
        if (paths.size() == 1)
            return false;
        onPathClick(paths.get(paths.size() - 2), paths.size() - 2);
        return true;
    }

    @Override
    public void onStop() {
        // Stops a read that is still running, so no results arrive while the fragment is stopped.
        super.onStop();
        if (fileExplorer != null)
            fileExplorer.stop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(IS_UPLOAD_KEY, isUpload);
        outState.putBoolean(IS_DOWNLOAD_KEY, isDownload);
        outState.putParcelableArrayList(PATHS_KEY, paths);
        outState.putBoolean(IS_CLIPBOARD_FILES_KEY, isClipboardFiles);
    }

    /**
     * Opens a progress dialog that cannot be cancelled, fetches property strings for the given
     * entries through FileExplorer.FileProperties off the main thread, then lists them in a
     * dialog.
     */
    private class GetProperties extends AsyncTask<List<FilesAdapter.PcFile>, Void, String[]> {
        private SweetAlertDialog progressDialog;
        private List<FilesAdapter.PcFile> files;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE)
                    .setTitleText(getString(R.string.calc_data));
            progressDialog.getProgressHelper().setBarColor(Helper.getColor(context, R.color.colorAccent));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String[] doInBackground(List<FilesAdapter.PcFile>... params) {
            // Kept in a field so onPostExecute can choose between the single-entry dialog with an
            // icon and the multi-select dialog.
            files = params[0];
            FileExplorer.FileProperties properties = new FileExplorer.FileProperties(device.getIp());
            return properties.getProperties(context, files);
        }

        @Override
        protected void onPostExecute(String[] properties) {
            super.onPostExecute(properties);
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            // With no result, no dialog is shown, but the selection is still emptied below.
            if (properties != null && properties.length != 0) {
                if (files.size() == 1) {
                    // For a single entry, its icon is scaled to 100 by 100 pixels for the dialog
                    // header.
                    Drawable drawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(files.get(0).getIcon(context), 100, 100, false));
                    new MaterialDialog.Builder(context)
                            .title(files.get(0).getName())
                            .icon(drawable)
                            .items((CharSequence[]) properties)
                            .show();
                } else {
                    new MaterialDialog.Builder(context)
                            .title("Multi Select")
                            .items((CharSequence[]) properties)
                            .show();
                }
            }
            unSelectAll(false);
            printCheckedCount(false);
        }
    }
}
