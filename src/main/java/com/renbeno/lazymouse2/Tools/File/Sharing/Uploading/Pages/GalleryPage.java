/*
 * Browses photos or videos from the shared media store, grouped by parent folder, with a folder
 * list beside a grid of the chosen folder's media. onCreateView restores any saved state and
 * starts LoadFoldersTask, which turns every media row into Folder entries with counts. When that
 * task finishes, it reselects the saved folder or the first one and clicks its row, so the folder
 * loads as if tapped, and onFolderClickListener starts LoadMediaTask to swap in a new cursor
 * adapter. The select-all and select-none menu items run SelectAllMediaInFolder, which walks the
 * same query and edits the host page's selection.
 */
package com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.Pages;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.R;
import com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.Pages.Adapters.FoldersAdapter;
import com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.Pages.Adapters.GalleryCursorAdapter;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryPage extends PageFragment {
    private static final String TAG = "LzGP";

    /**
     * Bundle keys for the media type and the last chosen folder, written in onSaveInstanceState
     * and read in restoreInstanceState.
     */
    private static final String SELECTED_FOLDER_KEY = "selected_folder_key";
    private static final String IS_VIDEO_KEY = "IS_VIDEO_KEY";

    private List<Folder> folders;
    private FoldersAdapter foldersAdapter;
    private RecyclerView foldersView;
    private GridView galleryView;
    private GalleryCursorAdapter galleryAdapter;
    /**
     * Cursor behind the current gallery adapter. Each LoadMediaTask closes the one it replaces,
     * and onDestroy closes whichever one is held last.
     */
    private Cursor cursor;

    /**
     * Folder whose media is shown. It is also the folder that select all and select none work on,
     * and the one reselected after a restore.
     */
    private Folder selectedFolder;

    private ProgressWheel progressWheel;

    /**
     * True for videos, false for images. It picks the media store URI in every query and is passed
     * to both adapters and to each GalleryInfo.
     */
    boolean isVideo;

    @Override
    public void refresh() {
        if (galleryAdapter != null)
            galleryAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_gallery_page, container, false);
        setHasOptionsMenu(true);
        progressWheel = (ProgressWheel) root.findViewById(R.id.progress_wheel);
        foldersView = (RecyclerView) root.findViewById(R.id.folders);
        galleryView = (GridView) root.findViewById(R.id.files);

        folders = new ArrayList<>();

        // Restoring runs before the folders adapter takes isVideo and before LoadFoldersTask
        // starts, so that task's onPostExecute can reselect the saved folder instead of falling
        // back to the first one.
        if(savedInstanceState != null)
            restoreInstanceState(savedInstanceState);

        foldersAdapter = new FoldersAdapter(inflater.getContext(), this, folders, isVideo);
        foldersView.setLayoutManager(new Helper.NpaLinerLayoutManager(inflater.getContext()));
        foldersView.setAdapter(foldersAdapter);

        new LoadFoldersTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return root;
    }

    @Override
    void onFolderClickListener(Folder folder) {
        selectedFolder = folder;
        // The folder path is the task's only argument and becomes its LIKE patterns.
        new LoadMediaTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, folder.getPath());
    }

    @Override
    protected AndroidFile createFileInstance(Object file) {
        if (file instanceof File)
            return new GalleryCursorAdapter.GalleryInfo(((File) file), isVideo);
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The isClosed check skips a cursor that is already closed, and a fragment that never
        // loaded media has no cursor at all.
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        Helper.log(Log.DEBUG, TAG, "Cursor closed");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.gallary_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Before a folder is shown (folders still loading, or no media at all) there is nothing
        // to walk.
        if (selectedFolder == null || galleryAdapter == null)
            return super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.select_all:
                // True adds every media item of the selected folder to the selection and false
                // removes them. Plain execute runs on the default serial executor.
                new SelectAllMediaInFolder().execute(true);
                break;
            case R.id.select_none:
                new SelectAllMediaInFolder().execute(false);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Helper.log(Log.DEBUG, TAG, "Saving state");
        outState.putBoolean(IS_VIDEO_KEY, isVideo);
        // Folder goes into the bundle as a Serializable, so a restored fragment gets a
        // deserialized copy. Reselection in LoadFoldersTask therefore relies on folders.contains,
        // which uses equals, rather than on object identity.
        outState.putSerializable(SELECTED_FOLDER_KEY, selectedFolder);
    }

    private void restoreInstanceState(Bundle savedInstanceState){
        Helper.log(Log.DEBUG, TAG, "Restoring State");
        isVideo = savedInstanceState.getBoolean(IS_VIDEO_KEY);
        selectedFolder = (Folder) savedInstanceState.getSerializable(SELECTED_FOLDER_KEY);
    }

    /**
     * Adds or removes every media item under the selected folder in the host page's selection
     * while a cancellable progress dialog is shown. The worker only reads paths and publishes each
     * one, and the selection list is changed in onProgressUpdate, on the UI thread.
     */
    private class SelectAllMediaInFolder extends AsyncTask<Boolean, String, Void> {
        private Folder folder;
        private boolean isChecked;
        private SweetAlertDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.PROGRESS_TYPE);
            progressDialog.setTitleText(getString(R.string.loading));
            progressDialog.getProgressHelper().setBarColor(Helper.getColor(getContext(), R.color.colorAccent));
            progressDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    // cancel(false) does not interrupt the worker; the loop notices it through
                    // isCancelled at its next row.
                    cancel(false);
                }
            });
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Boolean... params) {
            isChecked = params[0];
            // The folder is read once when the walk starts, so tapping another folder later does
            // not redirect a walk that is already running.
            folder = selectedFolder;
            String selection;
            String[] selectionArgs;
            String[] projection = {MediaStore.Files.FileColumns._ID, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Files.FileColumns.DATA};
            Uri uri;
            if (isVideo)
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            else
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // Only the files directly in the folder match, as in the grid and the folder count:
            // /sdcard/DCIM matches /sdcard/DCIM/a.jpg, not /sdcard/DCIM/Camera/a.jpg or
            // /sdcard/DCIM2/a.jpg.
            selection = MediaStore.Files.FileColumns.DATA + " like ? and " + MediaStore.Files.FileColumns.DATA + " not like ? ";
            selectionArgs = new String[]{folder.getPath() + "/%", folder.getPath() + "/%/%"};

            Cursor cursor = getContext().getContentResolver().query(uri,
                    projection, selection, selectionArgs, MediaStore.Images.Media.DATE_TAKEN
                            + " DESC");

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // moveToFirst only guards against an empty result; after that, each row is
                    // reached by its position.
                    for (int i = 0; i < cursor.getCount(); i++) {
                        if (isCancelled())
                            break;
                        cursor.moveToPosition(i);
                        String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                        publishProgress(filePath);
                    }
                }
                cursor.close();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            String path = values[0];
            // A fresh GalleryInfo is built for each path, and checkSelectedFile decides whether it
            // matches an entry already selected. Adding therefore skips duplicates, and removing
            // acts only on a match.
            GalleryCursorAdapter.GalleryInfo galleryInfo = ((GalleryCursorAdapter.GalleryInfo) createFileInstance(new File(path)));
            // Marked selected before it is stored, so an entry that gets added is already checked.
            galleryInfo.setSelected(true);
            if (isChecked) {
                if (!getIPage().checkSelectedFile(galleryInfo))
                    getIPage().getSelectedFiles().add(galleryInfo);
            } else {
                if (getIPage().checkSelectedFile(galleryInfo))
                    getIPage().getSelectedFiles().remove(galleryInfo);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // After the walk, the host updates its select box and the grid redraws its check
            // marks.
            getIPage().updateSelectBox();
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            galleryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Queries the clicked folder's media, newest taken first, and on the UI thread hands the
     * cursor to a new GalleryCursorAdapter.
     */
    private class LoadMediaTask extends AsyncTask<String, Void, Cursor> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Cursor doInBackground(String... selectedPath) {

            String selection;
            String[] selectionArgs;
            String[] projection = {MediaStore.Files.FileColumns._ID, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Files.FileColumns.DATA};
            Uri uri;
            if (isVideo)
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            else
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // The folder's own files only, as counted in LoadFoldersTask.
            selection = MediaStore.Files.FileColumns.DATA + " like ? and " + MediaStore.Files.FileColumns.DATA + " not like ? ";
            selectionArgs = new String[]{selectedPath[0] + "/%", selectedPath[0] + "/%/%"};

            // Returns the cursor without reading it, because the adapter reads it afterwards. A
            // null from the resolver is passed on to the adapter unchanged.
            return getContext().getContentResolver().query(uri,
                    projection, selection, selectionArgs, MediaStore.Images.Media.DATE_TAKEN
                            + " DESC");
        }

        @Override
        protected void onPostExecute(Cursor files) {
            super.onPostExecute(files);
            galleryAdapter = new GalleryCursorAdapter(getContext(), GalleryPage.this, files, getIPage(), isVideo);
            galleryView.setAdapter(galleryAdapter);
            // The grid no longer reads the cursor of the folder shown before.
            if (cursor != null)
                cursor.close();
            cursor = files;
        }
    }

    /**
     * Builds the folder list from every row of the image or video store, counting items per parent
     * directory, then selects a folder and loads its media.
     */
    private class LoadFoldersTask extends AsyncTask<Void, Void, Void> {
        // Built on the worker thread and handed to the adapter's list on the UI thread.
        private final List<Folder> found = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            folders.clear();
            // The background is white while loading and switches to simi_black in onPostExecute.
            foldersView.setBackgroundResource(android.R.color.white);
            progressWheel.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            String[] projection = {MediaStore.Files.FileColumns._ID, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Files.FileColumns.DATA};
            Cursor cursor;
            if (!isVideo) {
                // No selection, so every image or video in the store is read. DATE_TAKEN DESC puts
                // the newest first.
                cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection, null, null, MediaStore.Images.Media.DATE_TAKEN
                                + " DESC");
            } else {
                cursor = getContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        projection, null, null, MediaStore.Video.Media.DATE_TAKEN
                                + " DESC");
            }
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToPosition(i);
                        String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                        File file = new File(filePath);
                        // A folder is identified by the file's parent directory: its name is for
                        // display and its full path is for matching.
                        String folderPath = file.getParentFile().getPath();
                        String folderName = file.getParentFile().getName();

                        Folder newFolder = new Folder(folderName, folderPath);
                        int index = indexOf(newFolder);
                        // On the first sighting, the row is the folder's newest item under the
                        // DESC order, so it becomes the first file and the count starts at 1.
                        // Later rows only raise the count: for /a/1.jpg, /a/2.jpg and /b/3.jpg the
                        // list ends as a with 2 and b with 1.
                        if (index == -1) {
                            newFolder.setFirstFile(file);
                            newFolder.setFilesCount(1);
                            found.add(newFolder);
                        } else {
                            newFolder = found.get(index);
                            newFolder.setFilesCount(newFolder.getFilesCount() + 1);
                        }
                    }
                }
                cursor.close();
            }

            return null;
        }

        /**
         * Linear search by equals that returns the position or -1, so each row costs one pass over
         * the folders found so far.
         */
        private int indexOf(Folder folder) {
            for (int i = 0; i < found.size(); i++) {
                if (folder.equals(found.get(i)))
                    return i;
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            folders.addAll(found);
            foldersView.setBackgroundResource(R.color.simi_black);
            // Stays -1, meaning nothing to load, when the store returned no media.
            int folderSelectedToLoadPhotos = -1;
            if(folders.size() > 0) {
                // A saved folder is kept if an equal one is in the fresh list. Otherwise the first
                // folder, which holds the newest item, is chosen.
                if(selectedFolder != null && folders.contains(selectedFolder)) {
                    folderSelectedToLoadPhotos = folders.indexOf(selectedFolder);
                } else {
                    selectedFolder = folders.get(0); // select the first folder by default
                    folderSelectedToLoadPhotos = 0;
                }
            }
            final int finalSelectedIndex = folderSelectedToLoadPhotos;
            progressWheel.setVisibility(View.GONE);
            foldersAdapter.notifyDataSetChanged();
            if(finalSelectedIndex > -1) {
                // Scrolls first so the row gets laid out and its view holder can appear.
                foldersView.scrollToPosition(finalSelectedIndex);
                final Handler handler = new Handler();
                // retry until the folder's view holder is laid out, then click it to load its media
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RecyclerView.ViewHolder holder = foldersView.findViewHolderForAdapterPosition(finalSelectedIndex);
                        if(holder == null)
                            handler.postDelayed(this, 100);
                        else
                            holder.itemView.performClick();
                    }
                }, 100);
            }
        }
    }
}
