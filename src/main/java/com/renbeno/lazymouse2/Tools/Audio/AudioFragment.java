/*
 * Lists the audio recordings kept on external storage as playable rows, and lets the user play,
 * open, share or delete them, or start streaming audio from a connected device. On view creation
 * the fragment builds the shared records list and its adapter, then readRecords scans the folder
 * on a background thread and posts every view change back through a Handler made on the main
 * thread. Tapping either floating button asks the user to connect when no device is known, or
 * otherwise asks AudioSharing to load its sources; its deviceChoose callback then starts
 * AudioService with the device address and the chosen source. The isPlaying flag lets one player
 * dialog open at a time.
 */
package com.renbeno.lazymouse2.Tools.Audio;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.renbeno.lazymouse2.Connection.Scanning.Device;
import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.Main.ToolActivity;
import com.renbeno.lazymouse2.R;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ohoussein.playpause.PlayPauseView;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings("UnusedParameters")
public class AudioFragment extends ToolActivity.ToolFragment implements View.OnClickListener,
                                                            AudioSharing.IAudioSharing,
                                                            RecordsAdapter.IRecordsAdapter,
                                                            SwipeRefreshLayout.OnRefreshListener {

    static final String TAG = "AudioFragment";
    /**
     * The same list instance backs the adapter, so it is changed only on the UI thread and each
     * change is followed by an adapter notification.
     */
    private List<RecordsAdapter.Record> records;
    private RecordsAdapter adapter;
    /**
     * Null when getDevice returned nothing at view creation; then no AudioSharing is built and the
     * buttons ask the user to connect instead.
     */
    private Device device;
    /**
     * Set by whichever onAttach overload the platform calls; the scan thread, popup menu, dialogs
     * and service start all use it.
     */
    private Context context;
    private LayoutInflater inflater;

    private ProgressWheel progressWheel;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private RelativeLayout fabLayout;
    private FloatingActionButton fab, fab2;
    private AudioSharing audioSharing;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * True while a player dialog is open; play taps on other rows are ignored until that dialog's
     * dismiss listener clears it.
     */
    private boolean isPlaying;

    public AudioFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so onPlayPauseClick can inflate the player layout later.
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_audio, container, false);
        firebaseAnalytics = FirebaseAnalytics.getInstance(inflater.getContext());

        progressWheel = (ProgressWheel) view.findViewById(R.id.progress_wheel);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        refreshLayout.setOnRefreshListener(this);

        fabLayout = (RelativeLayout) view.findViewById(R.id.fab_layout);
        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab2 = (FloatingActionButton) view.findViewById(R.id.fab2);

        device = getDevice();
        if (device != null) {
            audioSharing = new AudioSharing(inflater.getContext(), this, device.getIp());
        }

        records = new ArrayList<>();
        adapter = new RecordsAdapter(this, records);

        RecyclerView.LayoutManager layoutManager = new Helper.NpaLinerLayoutManager(inflater.getContext());
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        // The first scan starts as soon as the view is built; a swipe refresh or deleting the last
        // row runs it again.
        readRecords();
        return view;
    }

    @Override
    public void onRefresh() {
        readRecords();
    }

    /**
     * Rescans the recordings folder and switches the screen between the record list and an empty
     * state that shows the first floating button. Must be called on the UI thread, because it
     * changes views directly and the Handler it creates binds to the calling thread's looper.
     */
    private void readRecords() {
        final Handler handler = new Handler();

        // The shared list is emptied and the adapter told at once, so a refresh never shows stale
        // rows while the rescan runs.
        records.clear();
        adapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.INVISIBLE);

        // File listing and MediaPlayer probing run off the UI thread; every view change inside
        // goes through the handler.
        new Thread(new Runnable() {
            File file;

            @Override
            public void run() {
                file = new File(Environment.getExternalStorageDirectory() + "/Lazy Mouse");
                if (!file.exists()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressWheel.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.GONE);
                            fab2.setVisibility(View.GONE);
                            // Empty state: the list is hidden, the first button is shown inside
                            // its layout with this fragment as click target, and the refresh
                            // spinner stops.
                            fabLayout.setVisibility(View.VISIBLE);
                            fab.setVisibility(View.VISIBLE);
                            fab.setOnClickListener(AudioFragment.this);
                            refreshLayout.setRefreshing(false);
                        }
                    });
                    return;
                }

                // Recordings are read only from the Lazy Audios folder inside the app folder
                // checked above.
                final File folder = new File(file + "/Lazy Audios");
                File[] files = folder.listFiles();
                // A missing folder, one that cannot be listed and one with no files all get the
                // same empty state as a missing app folder.
                if (!folder.exists() || files == null || !(files.length > 0))  {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressWheel.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.GONE);
                            fab2.setVisibility(View.GONE);
                            fabLayout.setVisibility(View.VISIBLE);
                            fab.setVisibility(View.VISIBLE);
                            fab.setOnClickListener(AudioFragment.this);
                            refreshLayout.setRefreshing(false);
                        }
                    });
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reached only when files exist; the second button gets its click target
                        // and the action bar loses its elevation.
                        fab2.setOnClickListener(AudioFragment.this);
                        if (getToolActivity().getSupportActionBar() != null)
                            getToolActivity().getSupportActionBar().setElevation(0);
                    }
                });

                // Newest records first
                if (files != null && files.length > 1)
                    Arrays.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(File o1, File o2) {
                            // Sorts by modification time, descending: a file modified at 2000
                            // against one at 1000 gives Long(1000).compareTo(2000) = -1, so the
                            // newer file comes first.
                            return Long.valueOf(o2.lastModified()).compareTo(o1.lastModified());
                        }
                    });

                if (files != null) {
                    // Read into a list of this scan's own; the UI thread alone touches records.
                    final List<RecordsAdapter.Record> found = new ArrayList<>();
                    for (File f : files) {
                        RecordsAdapter.Record record;
                        try {
                            // MediaPlayer.create returns null for a file it cannot open, so
                            // getDuration throws and the catch skips that file. The list holds
                            // only playable files, with durations in milliseconds. The player
                            // is released once its duration is read.
                            MediaPlayer player = MediaPlayer.create(context, Uri.parse(f.getAbsolutePath()));
                            record = new RecordsAdapter.Record(f.getAbsolutePath(),
                                    Helper.getNameWithoutExt(f.getName()),
                                    player.getDuration());
                            player.release();
                            found.add(record);
                        } catch (Exception e) {
                        }
                    }

                    // The logged count is the number of playable files, which can be lower than
                    // the number of files listed.
                    Answers.getInstance().logCustom(new CustomEvent("Read Records")
                            .putCustomAttribute("Count", found.size()));
                    // The list is filled and revealed in one step after all files are read, so
                    // the adapter never sees a half-filled list, and a scan that ends after
                    // another replaces its rows rather than adding to them.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            records.clear();
                            records.addAll(found);
                            progressWheel.setVisibility(View.GONE);
                            adapter.notifyDataSetChanged();
                            recyclerView.setVisibility(View.VISIBLE);
                            refreshLayout.setRefreshing(false);
                            fabLayout.setVisibility(View.GONE);
                            fab.setVisibility(View.GONE);
                            // With rows shown, the first button and its layout are hidden and the
                            // second button takes over as the stream control.
                            fab2.setVisibility(View.VISIBLE);
                            Bundle bundle = new Bundle();
                            bundle.putInt("records_count", records.size());
                            Helper.logEvent(firebaseAnalytics, "records_read", bundle);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void onClick(View view) {
        // Both floating buttons lead to the same action; which one is visible depends on whether
        // records were found.
        switch (view.getId()) {
            case R.id.fab:
            case R.id.fab2:
                if (device == null)
                    Helper.askUserToConnect(getContext(), null, getToolActivity().getTag(),
                                     getToolActivity().title);
                else
                    startSharing();
                break;
        }
    }

    private void startSharing() {
        // audioSharing exists only when a device was present at view creation, so without one this
        // call does nothing.
        if (audioSharing != null)
            audioSharing.loadSources(AudioSharing.ALL);
    }

    @Override
    public void deviceChoose(int deviceId) {
        Answers.getInstance().logCustom(new CustomEvent("Stream Audio")
                .putCustomAttribute("Source", deviceId == AudioSharing.RUNNING_AUDIO ? "Speaker" : "Microphone"));
        Bundle bundle = new Bundle();
        bundle.putString("type", deviceId == AudioSharing.RUNNING_AUDIO ? "speaker" : "mic");
        Helper.logEvent(firebaseAnalytics, "share_audio", bundle);

        Intent intent = new Intent(context, AudioService.class);
        intent.putExtra("ip_key", device.getIp());
        intent.putExtra("type_key", deviceId);
        context.startService(intent);

        AudioSharing.showTips(context);
    }

    @Override
    public void closed() {

    }

    @Override
    public void onMenuClick(final RecordsAdapter.Record record, final int position, View view) {
        PopupMenu popupMenu = new PopupMenu(context, view);
        popupMenu.getMenuInflater().inflate(R.menu.record_popup_menu, popupMenu.getMenu());
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.open:
                        record.open(context);
                        return false;
                    case R.id.share:
                        record.share(context);
                        break;
                    case R.id.delete:
                        record.delete();
                        records.remove(record);
                        adapter.notifyItemRemoved(position);
                        if (records.size() == 0)
                            readRecords();
                        break;
                }
                return false;
            }
        });
    }

    @Override
    public void onPlayPauseClick(final PlayPauseView playPauseView, RecordsAdapter.Record record,
                                 @SuppressWarnings("unused") int position) {
        if (!isPlaying) {
            Bundle bundle = new Bundle();
            bundle.putString("duration", record.getDuration());
            bundle.putString("title", record.getTitle());
            bundle.putString("path", record.getPath());
            Helper.logEvent(firebaseAnalytics, "record_play", bundle);

            isPlaying = true;
            playPauseView.toggle(true);

            // No parent is given because the layout becomes the dialog's custom view.
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.audio_play_view, null,
                                                                  false);
            final AudioPlayer audioPlayer = new AudioPlayer(context,
                    (SeekBar) layout.findViewById(R.id.seek_bar),
                    (PlayPauseView) layout.findViewById(R.id.play_pause_view));
            audioPlayer.setup(new File(record.getPath()), true);
            new MaterialDialog
                    .Builder(context)
                    .customView(layout, false)
                    .dismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            try {
                                isPlaying = false;
                                playPauseView.change(true, true);
                                audioPlayer.pause();
                            } catch (Exception e) {
                            }
                        }
                    })
                    .show();
        }
    }

    @Override
    public void bufferReceived(byte[] buffer, int offset, int size) {
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }
}
