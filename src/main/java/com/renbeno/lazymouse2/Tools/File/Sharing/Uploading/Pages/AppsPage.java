/*
 * Lists installed applications as shareable APK entries in a four-column grid and loads them off
 * the UI thread. onCreateView builds the adapter over the shared apps list and starts
 * LoadAppsTask. The task clears the list on the UI thread, fills it in the background from the
 * package manager, then sorts it and shows the grid. The apps list is shared by the adapter, the
 * worker thread and the UI thread, so every change to it is made under its own lock.
 */
package com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.Pages;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.R;
import com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.Pages.Adapters.AppsAdapter;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppsPage extends PageFragment {
    private static final String TAG = "LzAP";
    /**
     * The adapter gets this same list instance, so filling or sorting it here and then calling
     * notifyDataSetChanged is all it takes to update the grid.
     */
    private final List<AndroidFile> apps = new ArrayList<>();
    private AppsAdapter adapter;
    private ProgressWheel progressWheel;
    private RecyclerView recyclerView;

    @Override
    public void refresh() {
        // The adapter exists only after onCreateView, so a refresh that arrives earlier does
        // nothing.
        if(adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    void onFolderClickListener(Folder folder) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_apps_page, container, false);
        progressWheel = (ProgressWheel) root.findViewById(R.id.progress_wheel);
        recyclerView = (RecyclerView) root.findViewById(R.id.files);

        adapter = new AppsAdapter(inflater.getContext(), this, apps);

        recyclerView.setLayoutManager(new Helper.NpaGridLayoutManager(inflater.getContext(), 4));
        recyclerView.setAdapter(adapter);

        // Uses the shared thread pool instead of the serial default executor, so the scan does not
        // wait behind other AsyncTasks.
        new LoadAppsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return root;
    }

    @Override
    protected AndroidFile createFileInstance(Object file) {
        if (file instanceof ApplicationInfo) {
            ApplicationInfo ai = ((ApplicationInfo) file);
            // The display name is the app label with .apk appended, so a label of Notes gives
            // Notes.apk. The path is the installed APK's public source file.
            String appName = ai.loadLabel(getContext().getPackageManager()).toString() + ".apk";
            String apkPath = ai.publicSourceDir;
            Helper.log(Log.DEBUG, TAG, apkPath);
            return new AppsAdapter.AppInfo(appName, apkPath, ai.packageName);
        }
        return null;
    }

    private class LoadAppsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            recyclerView.setVisibility(View.INVISIBLE);
            progressWheel.setVisibility(View.VISIBLE);
            synchronized (apps) {
                apps.clear();
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            final PackageManager pm = getContext().getPackageManager();
            // Flag 0 asks for no extra metadata and returns every installed package, not only
            // those reachable through the launcher intent.
            List<ApplicationInfo> packages = pm.getInstalledApplications(0);

            synchronized (apps) {

                for (ApplicationInfo packageInfo : packages) {
                    AppsAdapter.AppInfo appInfo = (AppsAdapter.AppInfo) createFileInstance(packageInfo);
                    // Entries already in the host page's selection are marked selected, so their
                    // checks survive a reload.
                    if(getIPage().checkSelectedFile(appInfo))
                        appInfo.setSelected(true);
                    apps.add(appInfo);
                }
                return null;
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            synchronized (apps) {
                progressWheel.setVisibility(View.GONE);
                // largest apps first
                Collections.sort(apps, new Comparator<AndroidFile>() {
                    @Override
                    public int compare(AndroidFile o1, AndroidFile o2) {
                        return Long.compare(o2.getFile().length(), o1.getFile().length());
                    }
                });
                adapter.notifyDataSetChanged();
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }
}
