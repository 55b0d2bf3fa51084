/*
 * Shows the peer's running processes in a three-column grid and lets the user kill them. Each load
 * runs on an AsyncTask: onPreExecute clears the shared items list, and the background step blocks
 * in TaskManger.readProcess. Each line read comes back through processFound and is posted into
 * items on the main thread, then onPostExecute refreshes the adapter and logs the count. Kills
 * travel from the adapter's button through onKillClick to a looper thread that writes them one at
 * a time. onDestroy ends that thread and tells TaskManger to stop waiting for the peer.
 */
package com.renbeno.lazymouse2.Tools.Task;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.renbeno.lazymouse2.Connection.Scanning.Device;
import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.Main.MainActivity;
import com.renbeno.lazymouse2.Main.ToolActivity;
import com.renbeno.lazymouse2.R;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.startapp.android.publish.ads.banner.banner3d.Banner3D;

import java.util.ArrayList;
import java.util.List;

public class TaskMangerFragment extends ToolActivity.ToolFragment implements TasksAdapter.TaskKillListener, TaskManger.Listener {
    private static final String TAG = "TaskFragment";
    private RecyclerView recyclerView;
    private List<Object> items;
    private ProgressWheel progressWheel;
    private TasksAdapter adapter;
    private TaskManger taskManger;
    private KillThread killThread;
    private Handler handler;
    private Device device;
    private SwipeRefreshLayout refreshLayout;
    private Switch isAllSwitch;
    private FirebaseAnalytics firebaseAnalytics;
    private Context context;


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_task_manger, container, false);
        // When MainActivity.isStartApp is false, the StartApp banner is hidden and a Google AdView
        // is requested instead; the AdView is made visible only after an ad has loaded.
        if (!MainActivity.isStartApp) {
            Banner3D banner = view.findViewById(R.id.startAppBanner);
            banner.hideBanner();
            banner.setVisibility(View.GONE);
            final AdView adView = view.findViewById(R.id.adView);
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
        firebaseAnalytics = FirebaseAnalytics.getInstance(inflater.getContext());
        // Created on the main thread, so runnables that processFound posts from the loader's
        // background thread run on the main thread.
        handler = new Handler();
        if (getToolActivity().getSupportActionBar() != null) {
            getToolActivity().getSupportActionBar().setElevation(0);
        }
        device = getDevice();
        items = new ArrayList<>();
        taskManger = new TaskManger(getToolActivity(), this, device.getIp());
        progressWheel = view.findViewById(R.id.progress_wheel);
        recyclerView = view.findViewById(R.id.tasks);
        // The adapter gets the same items list this fragment changes, so every add, clear or
        // remove here shows up once the adapter is notified.
        adapter = new TasksAdapter(inflater.getContext(), this, items);
        recyclerView.setLayoutManager(new Helper.NpaGridLayoutManager(inflater.getContext(), 3));
        recyclerView.setAdapter(adapter);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        isAllSwitch = view.findViewById(R.id.isAll);
        isAllSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // isPressed is true only for a toggle made by the user, so a change made in code
                // starts no load; a user toggle reloads with the progress wheel shown.
                if (compoundButton.isPressed())
                    loadTasks(b, true);
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull to refresh keeps the current mode and relies on the refresh spinner rather
                // than the progress wheel.
                loadTasks(isAllSwitch.isChecked(), false);
            }
        });
        // The kill thread is started before the first load; its handler is set only once its run
        // method has prepared the looper, so a kill clicked before that is ignored.
        killThread = new KillThread();
        killThread.start();
        loadTasks(false, true);
        return view;

    }

    @Override
    public void onKillClick(TasksAdapter.Task task, int index) {
        // The kill is handed to the kill thread only when it is ready; otherwise the click does
        // nothing and the row stays in the list.
        if (killThread != null && killThread.isAlive() && killThread.handler != null) {
            Answers.getInstance().logCustom(new CustomEvent("Kill Task"));
            Bundle bundle = new Bundle();
            bundle.putString("process_name", task.getTittle());
            bundle.putInt("process_id", task.getpId());
            Helper.logEvent(firebaseAnalytics, "process_kill", bundle);
            // The pid travels as a boxed Integer in message.obj, which KillThread casts back
            // before writing it.
            Message message = Message.obtain(killThread.handler);
            message.obj = task.getpId();
            message.sendToTarget();
            // The row is removed at once, without waiting for the peer to confirm that the process
            // ended.
            items.remove(index);
            adapter.notifyItemRemoved(index);

        }
    }

    /**
     * isInit only decides whether the progress wheel is shown; every call starts a new
     * LoadTasksTask with the given mode.
     */
    private void loadTasks(boolean isAll, boolean isInit) {
        if (isInit)
            progressWheel.setVisibility(View.VISIBLE);
        new LoadTasksTask().execute(isAll);
    }

    /**
     * Called on the loader's background thread; the task is added to items on the main thread,
     * where the adapter reads them, and the adapter is notified in onPostExecute.
     */
    @Override
    public void processFound(String processDisplay) {
        try {
            // Expected form is "pid<>title<>icon". A line with fewer than three parts is skipped.
            String[] parts = processDisplay.split("<>");
            int pId = Integer.parseInt(parts[0]);
            String tittle = parts[1];
            String iconBuffer = parts[2];
            final TasksAdapter.Task task = new TasksAdapter.Task(pId,
                    tittle,
                    iconBuffer);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    items.add(task);
                }
            });
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException ignore) {
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quits the looper once the kills sent before are out, which ends the thread.
        if (killThread != null && killThread.isAlive() && killThread.handler != null) {
            killThread.handler.post(new Runnable() {
                @Override
                public void run() {
                    Looper.myLooper().quit();
                }
            });
        }
        // A load still waiting for the peer to connect gives up after its current 5-second wait
        // instead of asking again.
        if (taskManger != null)
            taskManger.stop();
    }


    /**
     * Own looper so kill writes run off the main thread in order; onDestroy quits it.
     */
    private class KillThread extends Thread {
        /**
         * Null until run has prepared the looper, which is why onKillClick and onDestroy check it
         * before posting.
         */
        Handler handler;

        @Override
        public void run() {
            super.run();
            Looper.prepare();
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Runs on this thread, so writes to the peer are made one message at a time in
                    // the order the kills were clicked.
                    taskManger.kill((Integer) msg.obj);
                }
            };
            Looper.loop();
        }
    }

    private class LoadTasksTask extends AsyncTask<Boolean, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The switch stays disabled until onPostExecute, so toggling it cannot start a second
            // load while this one reads.
            isAllSwitch.setEnabled(false);
            items.clear();
            adapter.notifyDataSetChanged();
            // The grid stays hidden while the read fills items, and onPostExecute shows it again.
            recyclerView.setVisibility(View.INVISIBLE);
        }

        @Override
        protected Void doInBackground(Boolean... booleans) {
            boolean isAll = booleans[0];
            // Blocks until the peer closes the stream, the connection fails, or the load is
            // stopped before a peer connects.
            taskManger.readProcess(isAll);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Answers.getInstance().logCustom(new CustomEvent("Read Tasks")
                    .putCustomAttribute("Count", items.size())
                    .putCustomAttribute("All Process Mode", (isAllSwitch.isChecked() ? "On" : "Off")));
            isAllSwitch.setEnabled(true);
            progressWheel.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);
            // One full notify covers every task added during the read, since processFound only
            // adds to items without notifying.
            adapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
            Bundle bundle = new Bundle();
            bundle.putInt("tasks_size", items.size());
            bundle.putBoolean("is_all", isAllSwitch.isChecked());
            Helper.logEvent(firebaseAnalytics, "tasks_read", bundle);
        }
    }
}
