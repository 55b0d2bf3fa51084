/*
 * Shows device storage as a browsable list in three modes: a folder browser, a recursive extension
 * filter, and a recursive name search. Each load runs in an AsyncTask that builds its entries on a
 * worker thread and copies them in onPostExecute into files, the list the FilesAdapter reads. A
 * breadcrumb list of Path entries tracks the folder stack and decides what each reload opens; its
 * root entry stands for the volume list read from the external storage state and /proc/mounts. The
 * filter scan starts from the last load's listing and the search from a snapshot of the visible
 * list. Modes, breadcrumb, query and active filter survive recreation through the saved Bundle.
 */
package com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.Pages;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.R;
import com.renbeno.lazymouse2.Tools.File.PathsAdapter;
import com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.Pages.Adapters.FilesAdapter;
import com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.Pages.Adapters.FiltersAdapter;
import com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.UploadActivity;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Acts as the listener for filter chips, folder and storage taps, breadcrumb clicks, search text
 * and search-view expansion, so every user action on the page is handled here.
 */
public class FilesPage extends PageFragment implements FiltersAdapter.Listener, FilesAdapter.FolderListener, FilesAdapter.StorageListener, PathsAdapter.IPathsAdapter, SearchView.OnQueryTextListener, MenuItemCompat.OnActionExpandListener {

    private static final String TAG = "PageFile";

    /**
     * Sentinel path stored in the root breadcrumb entry; onPathClick compares against it to
     * rebuild the volume list instead of opening a folder.
     */
    private static final String STORAGE = "STORAGE_PATH";

    /**
     * Bundle keys shared by onSaveInstanceState and restoreInstanceState; the two must stay in
     * step.
     */
    private static final String PATHS_KEY = "paths_key";
    private static final String FILTER_KEY = "filter_key";
    private static final String FILTER_MODE_KEY = "filter_mode_key";
    private static final String SEARCH_MODE_KEY = "search_mode_key";
    private static final String SEARCH_QUERY_KEY = "search_query_key";

    /**
     * Breadcrumb stack: entry 0 is the storage root, each later entry an opened folder, and the
     * last entry is the location currently listed. The reloads in onStart, onFilterCancel and on
     * search collapse open that last entry, or the volume list when only the root remains.
     */
    private ArrayList<PathsAdapter.Path> paths = new ArrayList<>();
    private PathsAdapter pathsAdapter;

    /**
     * The list instance handed to FilesAdapter; each task's onPostExecute clears and refills it in
     * place on the main thread.
     */
    private List<AndroidFile> files;
    /**
     * Base listing for name searches: copied from files when the first search of a session starts
     * and dropped when the search view collapses, so successive queries all search what was shown
     * before searching, not the previous results.
     */
    private List<AndroidFile> lastFiles;
    /**
     * The last listing a load task built on its worker thread. The filter scan, which runs after
     * it on the same serial executor, starts from it rather than from the list the view reads.
     */
    private List<AndroidFile> loaded = new ArrayList<>();


    private FilesAdapter adapter;

    private FiltersAdapter filtersAdapter;

    /**
     * The filter chips shown: the four built by addAllFilters, or only the active filter while
     * filter mode is on. onStart and onBackPressed read the active one at index 0.
     */
    private ArrayList<FiltersAdapter.Filter> filters;
    private RecyclerView filesView;
    private RecyclerView filtersView;
    private RecyclerView pathsView;

    /**
     * Created in onCreateView on the main thread, so runnables the worker threads post through it
     * run on the main thread.
     */
    private Handler handler;

    private MenuItem searchItem;

    private ProgressWheel progressWheel;

    /**
     * filterMode is set by ScanFolderTask and cleared by onFilterCancel; searchMode is set by
     * SearchFolderTask and cleared on collapse. While either is set, onFolderOpen ignores folder
     * taps.
     */
    private boolean filterMode;
    private boolean searchMode;
    private String searchQuery;
    private SearchView searchView;
    /**
     * True from a task's onPreExecute until its onPostExecute.
     */
    private boolean isLoading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_files_page, container, false);

        // Needed so onCreateOptionsMenu runs and sets searchItem, which onStart waits for.
        setHasOptionsMenu(true);

        handler = new Handler();

        filtersView = (RecyclerView) view.findViewById(R.id.filters);
        filesView = (RecyclerView) view.findViewById(R.id.files);
        pathsView = (RecyclerView) view.findViewById(R.id.paths);

        // A fresh breadcrumb for each new view; restoreInstanceState below may then fill it from
        // the Bundle.
        paths = new ArrayList<>();
        pathsAdapter = new PathsAdapter(this, paths);

        Helper.NpaLinerLayoutManager mlayoutManagerPaths = new Helper.NpaLinerLayoutManager(inflater.getContext(), LinearLayoutManager.HORIZONTAL, false);
        pathsView = (RecyclerView) view.findViewById(R.id.paths);
        pathsView.setAdapter(pathsAdapter);
        pathsView.setLayoutManager(mlayoutManagerPaths);

        progressWheel = (ProgressWheel) view.findViewById(R.id.progress_wheel);

        filters = new ArrayList<>();

        // Must run before restoreInstanceState, which replaces this list with the single saved
        // filter.
        addAllFilters();

        filtersAdapter = new FiltersAdapter(inflater.getContext(), this, filters);
        Helper.NpaLinerLayoutManager mlayoutManagerFilters = new Helper.NpaLinerLayoutManager(inflater.getContext(), LinearLayoutManager.HORIZONTAL, false);

        filtersView.setLayoutManager(mlayoutManagerFilters);
        filtersView.setAdapter(filtersAdapter);

        files = new ArrayList<>();
        adapter = new FilesAdapter(inflater.getContext(), this, this, this, files);

        Helper.NpaLinerLayoutManager mlayoutManager = new Helper.NpaLinerLayoutManager(inflater.getContext());

        filesView.setLayoutManager(mlayoutManager);
        filesView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        progressWheel.setVisibility(View.GONE);

        // Static titles on StorageInfo, set from resources each time a view is created.
        FilesAdapter.StorageInfo.INTERNAL_TITLE = getContext().getString(R.string.internal_storage);
        FilesAdapter.StorageInfo.SD_CARD_TITLE = getContext().getString(R.string.sd_card);
        FilesAdapter.StorageInfo.READ_ONLY_TITLE = getContext().getString(R.string.read_only);

        // Only fields are restored here; loading starts from onStart once the menu exists.
        if (savedInstanceState != null) {
            restoreInstanceState(savedInstanceState);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

//      wait until the options menu has created the search item
        final Handler handler = new Handler();
        // Polls every 100 ms until onCreateOptionsMenu has set searchItem, because startSearch,
        // hideSearch and showSearch dereference it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (searchItem == null) {
                    handler.postDelayed(this, 100);

                } else {
                    // A breadcrumb deeper than the root means a folder was open, so it is
                    // reopened; otherwise the volume list is rebuilt. This load is queued before a
                    // restored filter scan, so the scan runs on its listing.
                    if (paths.size() > 1) {
                        new OpenFolderTask().execute(new File(paths.get(paths.size() - 1).getPath()));
                    } else {
                        new LoadStorageList().execute();
                    }
                    if (searchMode) {
                        startSearch();

                        // setQuery with submit set to true calls onQueryTextSubmit, which re-runs
                        // the saved search.
                        if (searchQuery != null) {
                            searchView.setQuery(searchQuery, true);
                        }

                    } else if (filterMode) {
                        // filters.get(0) is the filter restored from the Bundle, which
                        // restoreInstanceState left alone in the list.
                        new ScanFolderTask().execute(filters.get(0));
                    }
                }
            }
        }, 100);
    }

    /**
     * Pushes a breadcrumb entry: the previous last entry gains an arrow separator, the new one has
     * none, and the bar scrolls to show it.
     */
    private void addPath(PathsAdapter.Path path) {
        if (paths.size() > 0) {
            paths.get(paths.size() - 1).setShowArrow(true);
        }

        paths.add(path);
        pathsAdapter.notifyDataSetChanged();
        pathsView.scrollToPosition(paths.size() - 1);
    }

    @Override
    public void onPathClick(PathsAdapter.Path path, int position) {
        // Clicking the last entry does nothing. For an earlier one, every entry after it is
        // dropped, it loses its arrow and its location is reloaded; with [root, sdcard, DCIM,
        // Camera] and position 1, subList(2, 4) is cleared, leaving [root, sdcard], and sdcard is
        // reopened, which OpenFolderTask finds already last and does not push again.
        if (position < paths.size() - 1) {
            paths.subList(position + 1, paths.size()).clear();
            paths.get(paths.size() - 1).setShowArrow(false);
            pathsAdapter.notifyDataSetChanged();
            if (path.getPath().equals(STORAGE)) {
                new LoadStorageList().execute();
            } else {
                new OpenFolderTask().execute(new File(path.getPath()));
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Outside filter mode, returns true only when just the root entry is left; otherwise it
        // clicks the second-to-last entry, going up one level, and returns false. In filter mode
        // it cancels the filter instead.
        if (!filterMode) {
            if (paths.size() == 1) {
                return true;
            }
            onPathClick(paths.get(paths.size() - 2), paths.size() - 2);
            return false;
        } else {
            onFilterCancel(filters.get(0));
            return false;
        }
    }

    /**
     * Order matters: onFilterClick treats position 3 as the custom entry, whose extensions and
     * colour stay null and 0 until the user types them.
     */
    private void addAllFilters() {
        filters.add(new FiltersAdapter.Filter(getString(R.string.doc), new String[]{".docx", ".docm", ".dotx", ".dotm", ".docb",  ".xlsx",  ".xltx",  ".xltm",  ".pptx",  ".pptm",  ".potx",  ".potm",  ".ppam",  ".ppsx",  ".ppsm",  ".sldx",  ".sldm",  ".accdb",  ".adn",  ".accdr",  ".accdt",  ".accda"}, R.color.filter_green));
        filters.add(new FiltersAdapter.Filter(getString(R.string.books), new String[]{".pdf", ".epup", ".azw", ".lit", ".odf", ".mobi"}, R.color.filter_blue));
        filters.add(new FiltersAdapter.Filter(getString(R.string.zip_filter), new String[]{".zip", ".rar", ".arj", ".tar", ".gz", ".tgz"}, R.color.filter_red));
        filters.add(new FiltersAdapter.Filter(getString(R.string.custom), null, 0));
    }

    @Override
    public void onFilterClick(FiltersAdapter.Filter filter, int position) {
        // While all four filters are listed, a tap on one of the first three collapses the bar to
        // that filter and scans for it. Once only the active filter is listed, filters.size() is
        // 1, so tapping it does nothing.
        if (filters.size() > 1 && position != 3) {
            filters.clear();
            filters.add(filter);
            filtersAdapter.notifyDataSetChanged();
            new ScanFolderTask().execute(filter);
        }

        else if (position == 3)  {
            // The custom entry asks for a comma-separated list; ".png,.pdf" splits into [".png",
            // ".pdf"], with no trimming of spaces. The built filter goes back through
            // onFilterClick at position 0, and since the bar still holds four filters it is
            // applied like a built-in one.
            new MaterialDialog.Builder(getContext())
                    .input(".png,.pdf,.mp4", "", false, new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                            FiltersAdapter.Filter f = new FiltersAdapter.Filter(getString(R.string.custom), input.toString().split(","), R.color.filter_yellow);
                            onFilterClick(f, 0);
                        }
                    })
                    .title(R.string.custom_filter)
                    .content(R.string.seprate_with_comma)
                    .show();
        }
    }

    @Override
    public void onFilterCancel(FiltersAdapter.Filter filter) {
        // Undoes what ScanFolderTask.onPreExecute changed, restoring the search item, the full
        // filter list and the breadcrumb bar, then reloads the location the breadcrumb points to.
        showSearch();
        filterMode = false;
        filters.clear();
        addAllFilters();
        filtersAdapter.notifyDataSetChanged();
        pathsView.setVisibility(View.VISIBLE);
        if (paths.size() == 1) {
            new LoadStorageList().execute();
        } else {
            new OpenFolderTask().execute(new File(paths.get(paths.size() - 1).getPath()));
        }

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Helper.log(Log.DEBUG, TAG, "Searching for: " + query);

        // Returning false lets the SearchView also run its default submit handling.
        new SearchFolderTask().execute(query);

        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // Returning true lets the search view expand.
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Only a collapse after a search ran restores the bars and reloads the breadcrumb's
        // location, returning true so the collapse proceeds. Otherwise it returns false, which
        // under the expand-listener contract keeps the action view expanded.
        if (searchMode) {
            searchMode = false;
            pathsView.setVisibility(View.VISIBLE);
            filtersView.setVisibility(View.VISIBLE);
            if (paths.size() == 1) {
                new LoadStorageList().execute();
            } else {
                new OpenFolderTask().execute(new File(paths.get(paths.size() - 1).getPath()));
            }

            // lastFiles is set only by SearchFolderTask, so a search mode restored without a query
            // has none.
            if (lastFiles != null)
                lastFiles.clear();
            lastFiles = null;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void refresh() {
        // adapter is null until onCreateView runs.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    void onFolderClickListener(Folder folder) {

    }

    @Override
    public void onStorageClick(FilesAdapter.StorageInfo file) {
        // Opens the volume's root folder; OpenFolderTask then pushes it onto the breadcrumb.
        Helper.log(Log.DEBUG, TAG, "OnStorageClick: " + file.getPath());

        new OpenFolderTask().execute(file.getFile());

    }

    @Override
    public void onFolderOpen(FilesAdapter.FileInfo folder) {
        // Folder taps are ignored while a filter or search result is shown, since those lists are
        // not the contents of one folder.
        if (!filterMode && !searchMode) {
            new OpenFolderTask().execute(folder.getFile());
        }
    }

    @Override
    protected AndroidFile createFileInstance(Object object) {
        // A StorageInfo is returned by cast and a File is wrapped as FileInfo; any other object
        // gives null.
        if (object instanceof FilesAdapter.StorageInfo) {
            return (FilesAdapter.StorageInfo) object;

        } else if (object instanceof File) {
            return new FilesAdapter.FileInfo((File) object);

        } else {
            return null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater infalter) {
        super.onCreateOptionsMenu(menu, infalter);
        // Clearing first means repeated calls do not add the search item twice.
        menu.clear();
        infalter.inflate(R.menu.files_page_menu, menu);
        searchItem = menu.findItem(R.id.menu_search);
        // The SearchView is built in code with the action bar's themed context, so the cast
        // requires the page to be hosted in UploadActivity. Its maximum width is the screen width,
        // letting the expanded view span the bar.
        searchView = new SearchView(((UploadActivity) getContext()).getSupportActionBar().getThemedContext());
        searchView.setMaxWidth(Helper.getScreenSize(getContext()).x);
        // The collapse-action-view flag makes expandActionView and collapseActionView in
        // startSearch and stopSearch work and routes those events to this class's expand listener.
        MenuItemCompat.setShowAsAction(searchItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setActionView(searchItem, searchView);
        searchView.setOnQueryTextListener(this);
        MenuItemCompat.setOnActionExpandListener(searchItem, this);
    }

    private void startSearch() {
        searchItem.expandActionView();
    }

    private void stopSearch() {
        searchItem.collapseActionView();
    }

    /**
     * Used while a filter scan is shown: the search is collapsed before its item is hidden.
     */
    private void hideSearch() {
        stopSearch();
        searchItem.setVisible(false);
    }

    private void showSearch() {
        searchItem.setVisible(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Helper.log(Log.DEBUG, TAG, "Saving State");

        outState.putParcelableArrayList(PATHS_KEY, paths);
        outState.putBoolean(FILTER_MODE_KEY, filterMode);
        outState.putBoolean(SEARCH_MODE_KEY, searchMode);
        outState.putString(SEARCH_QUERY_KEY, searchQuery);

        // The filter is saved only while it is the single active one; restoreInstanceState then
        // puts it back alone in the list.
        if (filterMode && (filters.size() == 1)) {
            outState.putParcelable(FILTER_KEY, filters.get(0));
        }
    }

    private void restoreInstanceState(Bundle savedInstanceState) {
        Helper.log(Log.DEBUG, TAG, "Restoring State");
        filterMode = savedInstanceState.getBoolean(FILTER_MODE_KEY);

        searchMode = savedInstanceState.getBoolean(SEARCH_MODE_KEY);

        searchQuery = savedInstanceState.getString(SEARCH_QUERY_KEY);

        // A missing list leaves the empty breadcrumb from onCreateView, so onStart loads the
        // volume list.
        ArrayList<PathsAdapter.Path> pathList = savedInstanceState.getParcelableArrayList(PATHS_KEY);
        if (pathList != null) {
            paths.clear();
            paths.addAll(pathList);
        }

        FiltersAdapter.Filter filter = (FiltersAdapter.Filter) savedInstanceState.getParcelable(FILTER_KEY);
        if (filter != null) {
            filters.clear();
            filters.add(filter);
        }

    }

    /**
     * Rebuilds the root listing of storage volumes, primary external storage first and then
     * volumes found in /proc/mounts, and resets the breadcrumb to the root entry.
     */
    private class LoadStorageList extends AsyncTask<Void, Void, Void> {
        private final List<AndroidFile> found = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            isLoading = true;

            progressWheel.setVisibility(View.VISIBLE);

            paths.clear();

            // The root entry carries the STORAGE sentinel instead of a real path.
            paths.add(new PathsAdapter.Path("/", STORAGE, false));

            pathsAdapter.notifyDataSetChanged();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The list the view reads is cleared and refreshed on the main thread only, because the
            // view reads it there. The volumes go into found, which onPostExecute hands over.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    files.clear();
                    adapter.notifyDataSetChanged();
                }
            });

            String defaultPath = Environment.getExternalStorageDirectory().getPath();
            boolean defaultIsRemovable = Environment.isExternalStorageRemovable();
            String defaultState = Environment.getExternalStorageState();
            // Primary external storage is listed only when it is mounted read-write or read-only.
            boolean defaultAvailable = defaultState.equals(Environment.MEDIA_MOUNTED) || defaultState.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
            boolean defaultReadOnly = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);

            // Find all volume IDs that have previously been seen, so they can be skipped
            Set<String> knownVolIds = new HashSet<>();

            // Volume index counter: the primary storage gets 1 when removable and -1 otherwise,
            // and mounted volumes are numbered from the next free value. A non-removable primary
            // gets -1 and the first extra volume 1; a removable primary gets 1 and the first extra
            // volume 2.
            int i = 1;

            if (defaultAvailable) {
                knownVolIds.add(defaultPath);
                i = defaultIsRemovable ? 2 : 1;
                // Index 0 keeps the primary storage first in the list.
                found.add(0, createFileInstance(new FilesAdapter.StorageInfo(defaultPath, defaultReadOnly, defaultIsRemovable, defaultIsRemovable ? 1 : -1)));
            }

            BufferedReader bufReader = null;
            try {
                bufReader = new BufferedReader(new FileReader("/proc/mounts"));
                for (String line; (line = bufReader.readLine()) != null; ) {
                    // Each /proc/mounts line holds device, mount point, file system type and
                    // comma-separated options, separated by spaces; only lines mentioning vfat or
                    // /mnt are parsed.
                    if (line.contains("vfat") || line.contains("/mnt")) {
                        StringTokenizer tokens = new StringTokenizer(line, " ");
                        String unused = tokens.nextToken(); //device
                        String mountPoint = tokens.nextToken(); //mount point

                        // Skips the primary storage and any mount point already added.
                        if (knownVolIds.contains(mountPoint)) {
                            continue;
                        }

                        unused = tokens.nextToken(); //file system
                        List<String> flags = Arrays.asList(tokens.nextToken().split(",")); //flags

                        // The ro option marks a read-only mount.
                        boolean readonly = flags.contains("ro");

                        // Only vold block devices count as volumes, excluding secure, asec, obb,
                        // device-mapper and tmpfs mounts; a line "/dev/block/vold/x /mnt/extsd
                        // vfat rw,... 0 0" adds /mnt/extsd as writable with the next index.
                        if (line.contains("/dev/block/vold")) {
                            if (!line.contains("/mnt/secure")
                                    && !line.contains("/mnt/asec")
                                    && !line.contains("/mnt/obb")
                                    && !line.contains("/dev/mapper")
                                    && !line.contains("tmpfs")) {
                                knownVolIds.add(mountPoint);
                                found.add(createFileInstance(new FilesAdapter.StorageInfo(mountPoint, readonly, true, i++)));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // On a read error the volumes found so far are still shown.
                e.printStackTrace();
            } finally {
                if (bufReader != null) {
                    try {
                        bufReader.close();
                    } catch (IOException e) {
                    }
                }
            }
            // Published for ScanFolderTask, which the serial executor runs only after this
            // doInBackground returns.
            loaded = found;
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressWheel.setVisibility(View.GONE);
            // The whole list is replaced rather than appended to, so entries from an earlier task
            // do not mix in.
            files.clear();
            files.addAll(found);
            adapter.notifyDataSetChanged();
            isLoading = false;
        }
    }

    /**
     * Lists one folder with directories first, marks entries already selected, and pushes the
     * folder onto the breadcrumb.
     */
    private class OpenFolderTask extends AsyncTask<File, Void, Void> {
        private File dir;
        // Built on the worker thread; onPostExecute hands it to the list the view reads.
        private final List<AndroidFile> found = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressWheel.setVisibility(View.VISIBLE);

            isLoading = true;
        }

        @Override
        protected Void doInBackground(File... params) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    files.clear();
                    adapter.notifyDataSetChanged();
                }
            });

            dir = params[0];

            // A missing path or a regular file gives an empty listing, though the breadcrumb is
            // still updated in onPostExecute. listFiles may return null, as for an unreadable
            // folder, which also yields an empty listing.
            if (dir.exists() && !dir.isFile()) {
                File[] listsFile = dir.listFiles();

                List<File> files1 = new ArrayList<>();
                if (listsFile != null) {
                    files1.addAll(Arrays.asList(listsFile));
                }
                // Collections.sort is stable and SortFolder only separates directories from files,
                // so each group keeps the order listFiles returned.
                Collections.sort(files1, new SortFolder());

                for (File file : files1) {
                    AndroidFile androidFile = new FilesAdapter.FileInfo(file);
                    // Entries that checkSelectedFile accepts are marked selected before they are
                    // shown.
                    if (getIPage().checkSelectedFile(androidFile)) {
                        androidFile.setSelected(true);
                    }
                    found.add(androidFile);
                }

            } else {
                found.clear();
            }

            loaded = found;
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressWheel.setVisibility(View.GONE);
            files.clear();
            files.addAll(found);
            adapter.notifyDataSetChanged();

            // The breadcrumb entry is pushed only when it differs from the current last entry, so
            // reopening the same folder, as after a back step or a filter cancel, does not
            // duplicate it.
            PathsAdapter.Path lastPath = new PathsAdapter.Path(dir.getName(), dir.getAbsolutePath(), false);

            if (!paths.get(paths.size() - 1).equals(lastPath)) {
                addPath(lastPath);
            }

            isLoading = false;
        }

        /**
         * Compares only whether each entry is a directory: directories sort before files, and two
         * directories or two files compare equal.
         */
        private class SortFolder implements Comparator<File> {
            @Override
            public int compare(File first, File second) {
                if (first.isDirectory() == second.isDirectory()) {
                    return 0;
                } else if (first.isDirectory() && !second.isDirectory()) {
                    return -1;
                } else {
                    return 1;
                }
            }
        }
    }

    /**
     * Recursively finds files whose names end with one of the filter's extensions, starting from
     * the last load's listing, and shows them as a flat list with the breadcrumb and search item
     * hidden.
     */
    private class ScanFolderTask extends AsyncTask<FiltersAdapter.Filter, Void, List<AndroidFile>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            hideSearch();
            progressWheel.setVisibility(View.VISIBLE);
            filesView.setVisibility(View.INVISIBLE);
            pathsView.setVisibility(View.GONE);
            filterMode = true;
            isLoading = true;
        }

        /**
         * Only the file name is lower-cased, the extensions are used as given, so "Report.PDF"
         * matches ".pdf".
         */
        private boolean checkFile(String fileName, String[] extensions) {
            for (String extension : extensions) {
                if (fileName.toLowerCase().endsWith(extension)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Depth-first walk that appends matches to scannedFiles and returns that same list;
         * folders whose listFiles returns null are skipped.
         */
        private List<AndroidFile> scanFolder(File dir, String[] extensions, List<AndroidFile> scannedFiles) {
            Helper.log(Log.DEBUG, TAG, "Scanning: " + dir.getName());
            File[] files = dir.listFiles();

            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        scanFolder(file, extensions, scannedFiles);
                    } else {
                        if (checkFile(file.getName(), extensions)) {
                            scannedFiles.add(new FilesAdapter.FileInfo(file));
                            Helper.log(Log.DEBUG, TAG, "File added: " + file.getName());
                        }
                    }
                }
            }

            return scannedFiles;
        }

        @Override
        protected List<AndroidFile> doInBackground(FiltersAdapter.Filter... params) {

            // onPreExecute ran when execute was called, but an earlier queued load finishing after
            // that hides the progress wheel; if so, the scanning state is applied again on the
            // main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (progressWheel.getVisibility() != View.VISIBLE) {
                        onPreExecute();
                    }
                }
            });
            List<AndroidFile> result = new ArrayList<>();

            FiltersAdapter.Filter filter = params[0];

            // The scan starts from the entries the last load listed. Files are tested directly,
            // and each directory is searched recursively. At the storage root, this covers every
            // listed volume.
            for (AndroidFile currentFile : loaded) {
                File file = new File(currentFile.getPath());
                if (file.isFile()) {
                    if (checkFile(file.getName(), filter.getExtensions())) {
                        // Top-level matches keep the loaded object with its selection mark, while
                        // deeper matches are new FileInfo objects.
                        result.add(currentFile);
                        Helper.log(Log.DEBUG, TAG, "File added: " + currentFile.getName());
                    }
                } else {
                    scanFolder(new File(file.getAbsolutePath()), filter.getExtensions(), result);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<AndroidFile> files) {
            super.onPostExecute(files);
            Helper.log(Log.DEBUG, TAG, files.size() + " files found");
            // The result replaces the listed entries on the main thread only. The worker reads
            // the last load's listing and never the list the view reads.
            FilesPage.this.files.clear();
            Helper.log(Log.DEBUG, TAG, "files: " + files.toString());
            FilesPage.this.files.addAll(files);
            filesView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
            filtersAdapter.notifyDataSetChanged();
            isLoading = false;
            progressWheel.setVisibility(View.GONE);
        }
    }

    /**
     * Finds entries whose names contain the query, ignoring case, in the search snapshot and
     * everything below it; a matching directory is both listed and searched.
     */
    private class SearchFolderTask extends AsyncTask<String, Void, List<AndroidFile>> {
        // This search's own copy of the snapshot, so closing the search while it runs does not
        // take the list from under the worker.
        private List<AndroidFile> snapshot;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only the first search of a session takes the base listing; later queries reuse it.
            if (lastFiles == null) {
                lastFiles = new ArrayList<>();
                lastFiles.addAll(files);
            }
            snapshot = new ArrayList<>(lastFiles);

            filesView.setVisibility(View.INVISIBLE);
            progressWheel.setVisibility(View.VISIBLE);
            pathsView.setVisibility(View.GONE);
            filtersView.setVisibility(View.GONE);
            searchMode = true;
            isLoading = true;
        }

        private List<AndroidFile> scanFolder(File dir, String query, List<AndroidFile> scannedFiles) {
            // This clears the visible list, on the main thread, on every recursive call. Results go
            // only into scannedFiles.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    FilesPage.this.files.clear();
                    adapter.notifyDataSetChanged();
                    if (progressWheel.getVisibility() != View.VISIBLE) {
                        onPreExecute();
                    }
                }
            });
            // Stored from the worker so onSaveInstanceState saves the query being run.
            searchQuery = query;
            Helper.log(Log.DEBUG, TAG, "Scanning: " + dir.getName());
            File[] files = dir.listFiles();

            if (files != null) {
                for (File file : files) {
                    if (file.getName().toLowerCase().contains(query.toLowerCase())) {
                        scannedFiles.add(new FilesAdapter.FileInfo(file));
                        Helper.log(Log.DEBUG, TAG, "File added: " + file.getName());
                    }
                    if (file.isDirectory()) {
                        scanFolder(file, query, scannedFiles);
                    }
                }
            }

            return scannedFiles;
        }

        @Override
        protected List<AndroidFile> doInBackground(String... params) {
            List<AndroidFile> result = new ArrayList<>();

            String query = params[0];

            // With the query "cam" and a snapshot of [DCIM, Music], DCIM does not match but is
            // searched, so a DCIM/Camera folder is listed and its contents searched too; Music is
            // searched the same way.
            for (int i = 0; i < snapshot.size(); i++) {
                AndroidFile currentFile = snapshot.get(i);
                File file = new File(currentFile.getPath());
                if (file.getName().toLowerCase().contains(query.toLowerCase())) {
                    result.add(currentFile);
                    Helper.log(Log.DEBUG, TAG, "File added: " + currentFile.getName());
                }
                if (file.isDirectory()) {
                    scanFolder(new File(file.getAbsolutePath()), query, result);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<AndroidFile> files) {
            super.onPostExecute(files);
            Helper.log(Log.DEBUG, TAG, files.size() + " files found");
            Helper.log(Log.DEBUG, TAG, "files: " + files.toString());
            // The result replaces the list on the main thread, after the clears posted by
            // scanFolder.
            FilesPage.this.files.clear();
            FilesPage.this.files.addAll(files);
            filesView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
            progressWheel.setVisibility(View.GONE);
            filtersAdapter.notifyDataSetChanged();
            isLoading = false;
        }
    }
}
