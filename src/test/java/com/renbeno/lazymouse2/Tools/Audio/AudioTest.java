/*
 * Runs the app's audio jobs in Robolectric against the PC that Pc plays on loopback, and checks
 * what reaches the speaker and the recordings folder. setUp hooks the shadows: every AudioTrack
 * write is appended to played, every MediaPlayer created joins players, and opening a file can be
 * held at gate. A test usually builds a Pc before the action whose UDP request it must read. It
 * reads that request with pc.next, answers over the connect-back with sources() or stream(), and
 * waits with played() until the streamed PCM shows up in the track output. tearDown destroys any
 * service still set and closes each Peer so its streaming thread ends.
 */
package com.renbeno.lazymouse2.Tools.Audio;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renbeno.lazymouse2.Connection.Scanning.Device;
import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.Main.MainActivity;
import com.renbeno.lazymouse2.Main.ToolActivity;
import com.renbeno.lazymouse2.Main.ToolsFragment;
import com.renbeno.lazymouse2.Pc;
import com.renbeno.lazymouse2.R;
import com.renbeno.lazymouse2.Tools.Image.ImageViewer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import cn.pedant.SweetAlert.SweetAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio jobs (J23, J25-J30) with the PC played on loopback: it lists its sources over the
 * connect-back (31:0) and streams 44100 Hz mono 16-bit PCM after 42:n, then silence, as it does
 * when nothing plays. Pro jobs are tried from behind their gate.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    /**
     * Each Peer sends 2 * CHUNK bytes of patterned PCM first, then endless silent chunks of CHUNK
     * bytes.
     */
    private static final int CHUNK = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Everything written to any AudioTrack, in write order. It is locked on itself because the
     * listener runs on the app's audio threads while played() reads from the test thread.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Each distinct AudioTrack that got data; stalledStreamRestarts counts these to see that each
     * restart used a new track.
     */
    private final Set<AudioTrack> tracks = new HashSet<>();
    /**
     * Registered in setUp and removed in tearDown, so one test's listener never collects another
     * test's audio.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener track = (t, data, format) -> {
        synchronized (played) {
            played.write(data, 0, data.length);
            tracks.add(t);
        }
    };
    /**
     * In creation order, so the last element is the player the app opened most recently.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /** While set, opening a file waits for it; the threads that waited are kept. */
    private volatile CountDownLatch gate;
    /**
     * A concurrent set because the media info provider runs on whichever thread the app opens
     * files on; recordingsList waits until two such threads have passed the gate and ended.
     */
    private final Set<Thread> scans = ConcurrentHashMap.newKeySet();
    /**
     * One Peer per stream() call, in call order, so peers.get(0) is the first stream and
     * peers.size() seeds the next pattern.
     */
    private final List<Peer> peers = new ArrayList<>();
    /**
     * Set only by tests that start AudioService themselves, so tearDown can destroy it;
     * recordSpeaker clears it after its own destroy.
     */
    private ServiceController<AudioService> service;
    private File audios;

    @Before
    public void setUp() throws IOException {
        Pc.wifi();
        Pc.allowStorage();
        // The folder the app keeps recordings in; it is not created here, so tests can check that
        // nothing made it.
        audios = new File(Environment.getExternalStorageDirectory(), "Lazy Mouse/Lazy Audios");
        ShadowAudioTrack.addAudioDataListener(track);
        // Any file plays for 2 s, but for notes.txt, which MediaPlayer cannot open.
        File notesFile = new File(audios, "notes.txt");
        // notes.txt is matched both by its path and by the Uri Helper.getFileUri gives, since the
        // app may open it either way.
        DataSource notes = DataSource.toDataSource(notesFile.getPath());
        DataSource shared = DataSource.toDataSource(app, Helper.getFileUri(app, notesFile));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // The thread is added before awaiting, so scans already counts a thread that is still
            // blocked.
            if (gate != null)
                try {
                    scans.add(Thread.currentThread());
                    gate.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            // MediaInfo(2000, 0) is a 2000 ms duration with no preparation delay, which the list
            // shows as 00:02; null gives notes.txt no media info.
            return source.equals(notes) || source.equals(shared) ? null : new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() {
        if (service != null)
            service.destroy();
        // Closing the socket makes the Peer's next write fail, which ends its thread.
        for (Peer peer : peers)
            peer.close();
        ShadowAudioTrack.removeAudioDataListener(track);
    }

    /** J25: the audio screen lists the PC's sources, and the chosen one plays through AudioService. */
    @Test
    public void liveAudio() throws Exception {
        // Built first so that the Listener is stopped before the screen sends its source request.
        Pc pc = new Pc();
        ToolActivity tool = Robolectric.buildActivity(ToolActivity.class, new Intent(app, ToolActivity.class)
                .putExtra(ToolActivity.DEVICE_KEY, new Device("PC", Pc.IP))
                .putExtra(ToolActivity.TOOL_TAG_KEY, "audio_tag")).setup().get();
        View fab = tool.findViewById(R.id.fab);
        Pc.until(() -> fab.getVisibility() == View.VISIBLE);
        fab.performClick();
        // The app asks for the source list with message 31 and value "0".
        assertEquals("0", pc.next(31).getValue());
        sources("Line In", "Stereo Mix");
        // "Stereo Mix" is the second name, at index 1, so the service is started with type_key 1
        // and then sends 42 with value "1".
        choose(R.string.choose_audio, "Stereo Mix");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(1, started.getIntExtra("type_key", 0));
        assertFalse(started.hasExtra("record_key"));
        // Robolectric only records started services, so the test builds and starts AudioService
        // from the recorded intent.
        service = Robolectric.buildService(AudioService.class, started).create().startCommand(0, 1);
        assertEquals("1", pc.next(42).getValue());
        played(stream());
        // Without record_key nothing is saved, so the recordings folder is never created.
        assertFalse(audios.exists());
    }

    /** The tiles of J25-J27 are pro: each only shows the pro dialog. */
    @Test
    public void audioTilesOnlyShowTheProDialog() {
        int tiles = 0;
        // The tiles may sit on any page, so every fragment is searched; the count proves that all
        // three were found once.
        for (Fragment page : main().getSupportFragmentManager().getFragments()) {
            RecyclerView list = page.getView().findViewById(R.id.toolsView);
            for (String title : new String[]{"Audio Sharing", "Record Speaker", "Record Mic"}) {
                View tile = Pc.find(list, title);
                if (tile == null)
                    continue;
                // Climbs from the matching text view to the row that is a direct child of the
                // list, and clicks that row.
                while (tile.getParent() != list)
                    tile = (View) tile.getParent();
                tile.performClick();
                assertEquals(title, ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());
                tiles++;
            }
        }
        assertEquals(3, tiles);
        // A pro tile only shows its dialog: no service or screen is started.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** J26 behind the gate: the PC speaker (42:-1) is recorded into a WAV of what arrived, then reviewed. */
    @Test
    public void recordSpeaker() throws Exception {
        ToolsFragment page = tools(main());
        Pc pc = new Pc();
        // The arguments are passed as the tools fragment receives them from a tile tap behind the
        // gate.
        page.onClick("record_speaker", "Record Speaker", "", true, false);
        Intent started = shadowOf(app).getNextStartedService();
        assertTrue(started.getBooleanExtra("record_key", false));
        service = Robolectric.buildService(AudioService.class, started).create().startCommand(0, 1);
        assertEquals("-1", pc.next(42).getValue());
        byte[] pcm = stream();
        played(pcm);
        // Destroying the service ends the recording and starts the review screen. The Peer keeps
        // sending, so sent() is read right after.
        service.destroy();
        byte[] sent = peers.get(0).sent();
        // Already destroyed, so tearDown must not destroy it a second time.
        service = null;

        Intent review = shadowOf(app).getNextStartedActivity();
        assertEquals(SavingRecordActivity.class.getName(), review.getComponent().getClassName());
        File record = new File(review.getStringExtra(SavingRecordActivity.FILE_PATH));
        assertEquals(audios, record.getParentFile());
        // WAV header fields are little-endian.
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(record.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // The header takes 44 bytes; the rest is sample data.
        int size = wav.capacity() - 44;
        assertEquals("RIFF", text(wav, 0));
        // The RIFF size counts everything after its first 8 bytes: 36 header bytes plus the data.
        assertEquals(36 + size, wav.getInt(4));
        assertEquals("WAVEfmt ", text(wav, 8) + text(wav, 12));
        // The fmt chunk is 16 bytes long with format 1 (PCM) and one channel at 44100 Hz.
        assertEquals(16, wav.getInt(16));
        assertEquals(1, wav.getShort(20));
        assertEquals(1, wav.getShort(22));
        assertEquals(44100, wav.getInt(24));
        // The byte rate is 44100 samples × 1 channel × 2 bytes = 88200, the block align is 2 and
        // there are 16 bits per sample.
        assertEquals(88200, wav.getInt(28));
        assertEquals(2, wav.getShort(32));
        assertEquals(16, wav.getShort(34));
        assertEquals("data", text(wav, 36));
        assertEquals(size, wav.getInt(40));
        // The file holds at least the PCM that was played, and never more than the Peer had sent
        // when the service ended.
        assertTrue(size >= pcm.length && size <= sent.length);
        // The data must be exactly the start of what the Peer sent, with no bytes dropped or
        // reordered.
        assertArrayEquals(Arrays.copyOf(sent, size), Arrays.copyOfRange(wav.array(), 44, wav.capacity()));
    }

    /** J27 behind the gate: the chosen PC microphone (31:0, then 42:n) is recorded. */
    @Test
    public void recordMic() throws Exception {
        ToolsFragment page = tools(main());
        Pc pc = new Pc();
        page.onClick("record_mic", "Record Mic", "", true, false);
        assertEquals("0", pc.next(31).getValue());
        sources("Mic A", "Mic B");
        choose(R.string.choose_mic, "Mic B");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(1, started.getIntExtra("type_key", 0));
        assertTrue(started.getBooleanExtra("record_key", false));
        service = Robolectric.buildService(AudioService.class, started).create().startCommand(0, 1);
        assertEquals("1", pc.next(42).getValue());
        // The stream is only started, not awaited; the check is that the recording created exactly
        // one file.
        stream();
        assertEquals(1, audios.listFiles().length);
    }

    /** J28: the recordings, newest first, play from their play/pause view; open, share, delete, refresh. */
    @Test
    public void recordingsList() throws Exception {
        // Names without a dot get .wav. The modification times are in ms, so newer sorts first.
        File older = record("older", 1000000), newer = record("newer", 2000000);
        // notes.txt has no media info; the list still shows only two rows.
        record("notes.txt", 0);
        ToolActivity tool = Robolectric.buildActivity(ToolActivity.class, new Intent(app, ToolActivity.class)
                .putExtra(ToolActivity.TOOL_TAG_KEY, "audio_tag")).setup().get();
        RecyclerView list = tool.findViewById(R.id.recycler_view);
        Pc.until(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 2);
        assertEquals("newer", text(list.getChildAt(0), R.id.title));
        assertEquals("00:02", text(list.getChildAt(0), R.id.duration));
        // Exactly two players, the ones used to read the two durations, have been released.
        assertEquals(2, players.stream().filter(p -> shadowOf(p).getState() == ShadowMediaPlayer.State.END).count());

        // Row 1 is older.wav, because the newest row comes first.
        list.getChildAt(1).findViewById(R.id.play_pause_view).performClick();
        Dialog player = ShadowDialog.getLatestDialog();
        // The last player created is the one the player dialog started.
        MediaPlayer playing = players.get(players.size() - 1);
        assertTrue(playing.isPlaying());
        player.dismiss();
        // Dismissing the dialog must stop playback.
        Pc.until(() -> !playing.isPlaying());

        menu(list.getChildAt(1), "Open");
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The view intent uses audio/mp3 even for a .wav file.
        assertEquals("audio/mp3", open.getType());
        assertTrue(open.getData().getPath().endsWith("older.wav"));
        menu(list.getChildAt(1), "Share");
        // Share goes through a chooser, whose EXTRA_INTENT holds the actual send intent.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("older.wav"));
        menu(list.getChildAt(0), "Delete");
        assertFalse(newer.exists());
        assertTrue(older.exists());
        Pc.until(() -> list.getChildCount() == 1);

        // Its time, 3000000, puts it above older.wav once the list is refreshed.
        record("latest", 3000000);
        AudioFragment fragment = (AudioFragment) tool.getSupportFragmentManager().getFragments().get(0);
        fragment.onRefresh();
        Pc.until(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 2);
        assertEquals("latest", text(list.getChildAt(0), R.id.title));

        // A refresh while the last one still reads lists each record once.
        gate = new CountDownLatch(1);
        fragment.onRefresh();
        fragment.onRefresh();
        gate.countDown();
        // Waits until both threads that blocked have finished reading.
        Pc.until(() -> scans.size() == 2 && scans.stream().noneMatch(Thread::isAlive));
        // Pc.until(() -> true) idles the main looper once and returns, so the finished reads reach
        // the adapter.
        Pc.until(() -> true);
        // Two records, not four: the overlapping refreshes did not both add their rows.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    /** J28: a "Lazy Audios" that is no folder shows the empty state. */
    @Test
    public void unlistableRecordings() throws Exception {
        assertTrue(audios.getParentFile().mkdirs());
        // An empty file takes the folder's name, so it cannot be listed.
        Files.write(audios.toPath(), new byte[0]);
        ToolActivity tool = Robolectric.buildActivity(ToolActivity.class, new Intent(app, ToolActivity.class)
                .putExtra(ToolActivity.TOOL_TAG_KEY, "audio_tag")).setup().get();
        // fab_layout turns visible for the empty state.
        Pc.until(() -> tool.findViewById(R.id.fab_layout).getVisibility() == View.VISIBLE);
    }

    /** J29: a just-saved recording plays, keeps its content when renamed, opens, shares and deletes. */
    @Test
    public void reviewSavedRecording() throws Exception {
        // Saved as 123.wav, whose content is the text 123.
        File record = record("123", 0);
        byte[] content = Files.readAllBytes(record.toPath());
        ActivityController<SavingRecordActivity> controller = review(record);
        SavingRecordActivity review = controller.get();
        View root = review.getWindow().getDecorView();
        root.findViewById(R.id.play_pause_view).performClick();
        assertTrue(players.get(players.size() - 1).isPlaying());

        // The name of another recording is refused: both files stay as they were.
        File other = record("other.mp3", 0);
        // The rename adds .mp3 to the typed name, so "other" would become other.mp3, which already
        // exists.
        rename(root, "other");
        assertArrayEquals("other.mp3".getBytes(), Files.readAllBytes(other.toPath()));
        assertTrue(record.exists());
        rename(root, "talk");
        // The renamed file is talk.mp3, although the source was 123.wav.
        File renamed = new File(audios, "talk.mp3");
        assertFalse(record.exists());
        assertArrayEquals(content, Files.readAllBytes(renamed.toPath()));

        Pc.find(root, "Open").performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getData().getPath().endsWith("talk.mp3"));
        Pc.find(root, "Share").performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
        Pc.find(root, "Delete").performClick();
        assertFalse(renamed.exists());
        // Deleting also finishes the screen; destroying it must release its player.
        assertTrue(review.isFinishing());
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(players.size() - 1)).getState());

        // A file MediaPlayer cannot open leaves the controls idle.
        controller = review(record("notes.txt", 0));
        // The click must not throw, although the player could not be prepared.
        controller.get().findViewById(R.id.play_pause_view).performClick();
        controller.destroy();
    }

    /**
     * J25: a stalled stream starts again (42:n once more) after its track is released; a stop
     * while the PC is awaited ends it, and the end is told once.
     */
    @Test
    public void stalledStreamRestarts() throws Exception {
        Pc pc = new Pc();
        // An array so that the anonymous listener can count the calls.
        int[] closed = {0};
        AudioSharing sharing = new AudioSharing(app, new AudioSharing.IAudioSharing() {
            @Override
            public void bufferReceived(byte[] bytes, int offset, int length) {
            }

            @Override
            public void closed() {
                closed[0]++;
            }

            @Override
            public void deviceChoose(int position) {
            }
        }, Pc.IP);
        // startSharing blocks for the whole session, so it runs on its own thread.
        Thread session = new Thread(() -> sharing.startSharing(-1));
        session.start();
        // Each pass reads a 42 request, streams, and then closes that Peer; the app then makes a
        // new request.
        for (int i = 0; i < 2; i++) {
            assertEquals("-1", pc.next(42).getValue());
            played(stream());
            peers.get(i).close();
        }
        assertEquals("-1", pc.next(42).getValue());
        synchronized (played) {
            // Both stalled tracks were released before the next request, which leaves them
            // uninitialized.
            assertEquals(2, tracks.size());
            for (AudioTrack stalled : tracks)
                assertEquals(AudioTrack.STATE_UNINITIALIZED, stalled.getState());
        }
        // Stops while the app waits for the third connect-back, which no Peer answers.
        sharing.stopSharing();
        session.join(15000);
        assertFalse(session.isAlive());
        // closed() must be called exactly once, however many restarts came before.
        assertEquals(1, closed[0]);
    }

    /** J30: the notification's Record starts and stops a recording, and its Cancel stops the service. */
    @Test
    public void notificationControls() throws Exception {
        Pc pc = new Pc();
        // Started directly with the PC's address and type_key -1, the speaker.
        service = Robolectric.buildService(AudioService.class, new Intent(app, AudioService.class)
                .putExtra("ip_key", Pc.IP).putExtra("type_key", -1)).create().startCommand(0, 1);
        // Only the request is consumed; its value is not checked.
        pc.next(42);
        stream();
        assertFalse(audios.exists());
        action(0, R.string.record);
        File[] records = audios.listFiles();
        assertEquals(1, records.length);
        // The file grows past its 44-byte header once streamed data arrives.
        Pc.until(() -> records[0].length() > 44);
        action(0, R.string.stop_recording);
        Intent review = shadowOf(app).getNextStartedActivity();
        assertEquals(records[0].getPath(), review.getStringExtra(SavingRecordActivity.FILE_PATH));
        // Stopping the recording must not stop the service; only Cancel, action 1, does.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        action(1, R.string.cancel);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** J23 behind each toggle's reward: the viewer plays the PC speaker, then the chosen microphone instead of it. */
    @Test
    public void viewerSpeakerAndMic() throws Exception {
        Pc pc = new Pc();
        ActivityController<ImageViewer> controller = Robolectric.buildActivity(ImageViewer.class,
                new Intent(app, ImageViewer.class).putExtra(ImageViewer.DEVICE_KEY, new Device("PC", Pc.IP))
                        .putExtra(ImageViewer.TYPE_KEY, 1).putExtra(ImageViewer.REAL_TIME_KEY, true)).setup();
        ImageViewer viewer = controller.get();
        // Lets the screen finish the work it posted to the main looper before the menu is used.
        Pc.until(() -> true);
        // Without a reward, the speaker toggle only shows the gate dialog.
        shadowOf(viewer).clickMenuItem(R.id.speaker);
        assertEquals(app.getString(R.string.image_speaker), ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());
        reward(viewer);
        shadowOf(viewer).clickMenuItem(R.id.speaker);
        // After the reward the same toggle asks the PC for the speaker, value "-1".
        assertEquals("-1", pc.next(42).getValue());
        played(stream());
        Menu menu = ((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu();
        assertEquals(app.getString(R.string.speaker_is_on), menu.findItem(R.id.speaker).getTitle());
        // The mic toggle needs its own reward. Turning the mic on turns the speaker off.
        reward(viewer);
        shadowOf(viewer).clickMenuItem(R.id.mic);
        assertEquals(app.getString(R.string.speaker_is_off), menu.findItem(R.id.speaker).getTitle());
        assertEquals(app.getString(R.string.mic_is_on), menu.findItem(R.id.mic).getTitle());
        assertEquals("0", pc.next(31).getValue());
        sources("Mic A", "Mic B");
        choose(R.string.choose_mic, "Mic B");
        assertEquals("1", pc.next(42).getValue());
        played(stream());
        controller.pause().stop().destroy();
    }

    /** The PC's answer to 31:0: one source name a line. */
    private static void sources(String... names) throws IOException {
        // Port 1398 is the app's connect-back. The names go one per line, and the socket is closed
        // when the list is written.
        try (Socket socket = Pc.connectBack(1398)) {
            socket.getOutputStream().write(String.join("\n", names).getBytes());
        }
    }

    /** Picks an item of the source dialog with that title. */
    private void choose(int title, String item) {
        // Waits until the showing dialog is a MaterialDialog with that title, so an earlier dialog
        // is not used.
        Dialog dialog = Pc.until(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest instanceof MaterialDialog && latest.isShowing() && ((MaterialDialog) latest)
                    .getTitleView().getText().toString().equals(app.getString(title)) ? latest : null;
        });
        ((View) Pc.find(dialog.getWindow().getDecorView(), item).getParent()).performClick();
    }

    /** The PC streams PCM over the connect-back for 42:n; returns the PCM it sent before the silence. */
    private byte[] stream() {
        // Byte i is i*7 plus the number of earlier streams: the first stream is 0, 7, 14, …, the
        // second 1, 8, 15, …, so played() can tell the streams apart.
        byte[] pcm = new byte[2 * CHUNK];
        for (int i = 0; i < pcm.length; i++)
            pcm[i] = (byte) (i * 7 + peers.size());
        // The Peer connects and starts sending as it is constructed.
        peers.add(new Peer(pcm));
        return pcm;
    }

    /** Waits until the AudioTrack has played that PCM. */
    private void played(byte[] pcm) {
        // Passes once the PCM appears as one contiguous run anywhere in the track output, so
        // silence before or after it does not matter.
        Pc.until(() -> {
            synchronized (played) {
                return Collections.indexOfSubList(Arrays.asList(box(played.toByteArray())), Arrays.asList(box(pcm))) >= 0;
            }
        });
    }

    /**
     * Collections.indexOfSubList needs lists of objects, hence the boxing.
     */
    private static Byte[] box(byte[] bytes) {
        Byte[] boxed = new Byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            boxed[i] = bytes[i];
        return boxed;
    }

    private MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("device_extra", new Device("PC", Pc.IP))).setup().get();
        // Idles the main looper once so the screen's posted setup runs.
        Pc.until(() -> true);
        return main;
    }

    private static ToolsFragment tools(MainActivity main) {
        // The tools page is the third fragment the activity's manager holds.
        return (ToolsFragment) main.getSupportFragmentManager().getFragments().get(2);
    }

    /** Sends the notification action at that index, once it has that title. */
    private void action(int index, int title) throws Exception {
        // Reads the action from the service's current foreground notification, so its title shows
        // the current state.
        Notification.Action action = shadowOf(service.get()).getLastForegroundNotification().actions[index];
        assertEquals(app.getString(title), action.title.toString());
        // Sends the action's PendingIntent, then idles the main looper so the service handles it.
        action.actionIntent.send();
        Pc.until(() -> true);
    }

    /** The rewarded video's reward, which the stand-in never grants, for the next audio toggle. */
    private static void reward(ImageViewer viewer) throws ReflectiveOperationException {
        // Sets the private field directly, which is what the reward would set.
        Field isPro = ImageViewer.class.getDeclaredField("isPro");
        isPro.setAccessible(true);
        isPro.set(viewer, true);
    }

    private ActivityController<SavingRecordActivity> review(File record) {
        return Robolectric.buildActivity(SavingRecordActivity.class, new Intent(app, SavingRecordActivity.class)
                .putExtra(SavingRecordActivity.FILE_PATH, record.getPath())).setup();
    }

    private static void rename(View root, String name) {
        Pc.find(root, "Rename").performClick();
        MaterialDialog rename = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Types the name into the dialog's input and confirms it with the positive button.
        rename.getInputEditText().setText(name);
        rename.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** Picks an item of a recording's menu. */
    private static void menu(View row, String item) {
        // The row's menu opens a popup window whose content is a ListView of the items.
        row.findViewById(R.id.menu).performClick();
        Pc.until(() -> true);
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        View view = Pc.find(items, item);
        // Clicks through the list, with the item's position, so its item click listener runs.
        items.performItemClick(view, items.getPositionForView(view), 0);
        Pc.until(() -> true);
    }

    private File record(String name, long modified) throws IOException {
        // The folder may already exist from an earlier record() call.
        assertTrue(audios.isDirectory() || audios.mkdirs());
        File file = new File(audios, name.contains(".") ? name : name + ".wav");
        // The file holds its own name as bytes, so tests can tell files apart by content.
        Files.write(file.toPath(), name.getBytes());
        // Asserted because setLastModified returns false when it fails, which would break the
        // ordering.
        assertTrue(file.setLastModified(modified));
        return file;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String text(ByteBuffer buffer, int at) {
        // Reads the 4 ASCII bytes of a header tag at that offset.
        return new String(buffer.array(), at, 4);
    }

    /** The PC on the connect-back of 42:n: the PCM, then silence in chunks until closed. */
    private static class Peer extends Thread {
        /**
         * Connects as the field is initialized, before the thread starts, so construction waits
         * until the app's server socket accepts.
         */
        private final Socket socket = Pc.connectBack(1398);
        private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        private final byte[] pcm;

        Peer(byte[] pcm) {
            this.pcm = pcm;
            start();
        }

        @Override
        public void run() {
            try {
                // The first chunk is the PCM; every later one is a new, zero-filled CHUNK of
                // silence.
                for (byte[] chunk = pcm; ; chunk = new byte[CHUNK]) {
                    socket.getOutputStream().write(chunk);
                    // Locked because sent() reads it from the test thread while this thread
                    // writes.
                    synchronized (sent) {
                        sent.write(chunk, 0, chunk.length);
                    }
                    // Paces the stream so that silence does not flood the app's buffers.
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException ignored) {
            }
        }

        byte[] sent() {
            synchronized (sent) {
                return sent.toByteArray();
            }
        }

        /**
         * Closing makes the next write in run throw, which ends the thread.
         */
        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
