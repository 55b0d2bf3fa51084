/*
 * Lists every audio file in the shared media store, newest added first, in a list backed directly
 * by a cursor. onCreateView starts LoadAudiosTask, which runs the query off the UI thread. When it
 * finishes, it builds the MusicCursorAdapter and keeps the cursor so onDestroy can close it. This
 * page has no folders, so folder clicks do nothing.
 */
package com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.Pages;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.R;
import com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.Pages.Adapters.MusicCursorAdapter;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.File;
import java.util.List;

public class MusicPage extends PageFragment {
    private static final String TAG = "LzMP";

    private List<AndroidFile> music;

    private MusicCursorAdapter adapter;
    private ListView listView;
    private Cursor cursor;

    private ProgressWheel progressWheel;

    @Override
    public void refresh() {
        // There is no adapter until the query finishes, so an earlier refresh does nothing.
        if(adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    void onFolderClickListener(Folder folder) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_music_page, container, false);
        listView = (ListView) root.findViewById(R.id.files);
        progressWheel = (ProgressWheel) root.findViewById(R.id.progress_wheel);

        // Uses the thread pool executor so the query does not queue behind other AsyncTasks.
        new LoadAudiosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return root;
    }

    @Override
    protected AndroidFile createFileInstance(Object file) {
        // Only File objects become MusicInfo entries; any other input gives null.
        if (file instanceof File)
            return new MusicCursorAdapter.MusicInfo(((File) file));
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        Helper.log(Log.DEBUG, TAG, "Cursor closed");
    }

    private class LoadAudiosTask extends AsyncTask<Void, Void, Cursor> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressWheel.setVisibility(View.VISIBLE);
        }

        @Override
        protected Cursor doInBackground(Void... voids) {
            String[] projection = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATE_ADDED, MediaStore.Files.FileColumns.DATA};
            Uri uri;
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

            // No selection, so every audio row is returned. Video.Media.DATE_ADDED names the same
            // date_added column that all media tables inherit from MediaColumns.
            return getContext().getContentResolver().query(uri,
                    projection, null, null, MediaStore.Video.Media.DATE_ADDED
                            + " DESC");
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);
            // The wheel is hidden before the adapter is set, whether or not the query returned a
            // cursor.
            progressWheel.setVisibility(View.GONE);
            adapter = new MusicCursorAdapter(getContext(), MusicPage.this, cursor, getIPage());
            listView.setAdapter(adapter);
            // Qualified with MusicPage.this because the parameter shadows the field. The cursor of
            // an earlier view is closed, and keeping this one here lets onDestroy close it.
            if (MusicPage.this.cursor != null)
                MusicPage.this.cursor.close();
            MusicPage.this.cursor = cursor;
        }
    }
}
