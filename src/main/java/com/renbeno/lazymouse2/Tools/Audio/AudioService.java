/*
 * Plays PC audio in the background: each start runs one AudioSharing session for its "ip_key" and
 * "type_key" (-1 the PC speaker, n >= 0 the PC input n), replacing any running one, since the
 * session's socket holds port 1398. Its notification toggles recording and cancels through
 * AudioNotiReciver, whose "record_key" and "cancel_key" preferences are followed here and reset on
 * each start ("record_key" to the start's own extra). A recording is the received PCM (44100 Hz
 * mono 16-bit) behind a WAV header in "Lazy Mouse/Lazy Audios", and SavingRecordActivity opens it
 * when it ends. The service stops when the stream closes or on cancel.
 */
package com.renbeno.lazymouse2.Tools.Audio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.R;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Two threads touch the recording: the main thread starts and stops it from onStartCommand,
 * onDestroy and the preference listener, while the session's thread appends buffers, so every
 * method that reads or replaces wav is synchronized on the service.
 */
public class AudioService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "AudioService";
    private static final String CHANNEL = "audio_channel";
    private static final int NOTIFICATION_ID = 998;
    private static final String RECORD_KEY = "record_key";
    private static final String CANCEL_KEY = "cancel_key";
    private static final int SAMPLE_RATE = 44100;
    /**
     * 44 bytes is the plain PCM WAV header: the 12-byte RIFF chunk, the 24-byte fmt chunk and the
     * 8-byte data chunk header.
     */
    private static final int HEADER_SIZE = 44;
    /**
     * The running session; buffers and the end of any older one are ignored.
     */
    private volatile Session session;
    /**
     * Made in onCreate on the main thread, so closed() callbacks posted to it run there, in order
     * with onStartCommand.
     */
    private Handler handler;
    /**
     * Non-null exactly while recording; showNotification reads it to pick the record or stop
     * label.
     */
    private RandomAccessFile wav;
    private File record;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After this the old Session still runs until its stream ends, but the replacement of
        // session below makes its buffers and its closed() no-ops.
        if (session != null)
            session.sharing.stopSharing();
        // A recording of the previous session is finished (and opened for review if not empty)
        // before the new one may start.
        stopRecording();
        boolean isRecord = intent.getBooleanExtra(RECORD_KEY, false);
        // Resetting cancel_key to false lets a later tap write true as a change the listener sees.
        // When record_key does change, the listener may already have started recording, and the
        // call below then returns at its wav check.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(RECORD_KEY, isRecord).putBoolean(CANCEL_KEY, false).commit();
        // An unchanged "record_key" calls no listener, so recording is started here as well.
        if (isRecord)
            startRecording();
        // A missing "type_key" falls back to RUNNING_AUDIO.
        session = new Session(intent.getStringExtra("ip_key"),
                intent.getIntExtra("type_key", AudioSharing.RUNNING_AUDIO));
        // startSharing runs on the session's own thread, not on the main thread that called
        // onStartCommand.
        session.start();
        showNotification();
        return START_NOT_STICKY;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if (RECORD_KEY.equals(key)) {
            // The notification's toggle writes record_key; true opens a new file, false writes the
            // header and closes it, then the notification is rebuilt so its label and the state
            // sent back flip.
            if (preferences.getBoolean(key, false))
                startRecording();
            else
                stopRecording();
            showNotification();
        } else if (CANCEL_KEY.equals(key) && preferences.getBoolean(key, false))
            stopSelf();
    }

    @Override
    public void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        if (session != null)
            session.sharing.stopSharing();
        session = null;
        stopRecording();
        super.onDestroy();
    }

    /**
     * Returning while wav is set keeps one file per recording, however many times start is asked.
     */
    private synchronized void startRecording() {
        if (wav != null)
            return;
        File folder = new File(Environment.getExternalStorageDirectory() + "/Lazy Mouse/Lazy Audios");
        if (!folder.exists())
            Helper.log(Log.DEBUG, TAG, "Create Lazy Audios folder result: " + folder.mkdirs());
        record = new File(folder, System.currentTimeMillis() + ".wav");
        try {
            wav = new RandomAccessFile(record, "rw");
            // Room for the header, which is written once the size is known.
            wav.write(new byte[HEADER_SIZE]);
        } catch (IOException e) {
            Helper.log(Log.ERROR, TAG, "Recording failed: " + e.getMessage());
            // Left null, writeRecord drops the buffers and the notification shows no recording.
            wav = null;
        }
    }

    private synchronized void writeRecord(byte[] bytes, int offset, int length) {
        if (wav == null)
            return;
        try {
            wav.write(bytes, offset, length);
        } catch (IOException e) {
            Helper.log(Log.ERROR, TAG, "Writing record failed: " + e.getMessage());
        }
    }

    private synchronized void stopRecording() {
        if (wav == null)
            return;
        try {
            // Example: 2 seconds of audio is 44100 × 2 seconds × 2 bytes = 176400 bytes, so the
            // file is 176444 long and size is 176400.
            int size = (int) wav.length() - HEADER_SIZE;
            ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
            // Little-endian fields: RIFF size 36 + size (176436 in the example, the file length
            // minus 8), fmt length 16, format 1 for PCM, 1 channel, 44100 Hz, byte rate 88200,
            // block align 2, 16 bits, then the data size.
            header.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16)
                    .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                    .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(size);
            wav.seek(0);
            wav.write(header.array());
            wav.close();
        } catch (IOException e) {
            Helper.log(Log.ERROR, TAG, "Saving record failed: " + e.getMessage());
        }
        // Cleared even when the header could not be written, so the next start opens a fresh file.
        wav = null;
        // Nothing arrived, so there is no record to review.
        if (record.length() <= HEADER_SIZE) {
            Helper.log(Log.DEBUG, TAG, "Empty record deleted: " + record.delete());
            return;
        }
        // A service context has no task of its own, so the review activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        startActivity(new Intent(this, SavingRecordActivity.class)
                .putExtra(SavingRecordActivity.FILE_PATH, record.getAbsolutePath())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private void showNotification() {
        // Channels exist only from Android O; creating the same id again on every rebuild keeps
        // the one channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.audio_sharing), NotificationManager.IMPORTANCE_LOW));
        boolean isRecording = wav != null;
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.mipmap.ic_audio)
                .setContentTitle(getString(R.string.audio_sharing))
                .setContentText(isRecording ? getString(R.string.recording) : null)
                .setOngoing(true)
                .addAction(R.mipmap.record_speaker, getString(isRecording ? R.string.stop_recording : R.string.record),
                        action(AudioNotiReciver.RECORD_ACTION, !isRecording))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.cancel),
                        action(AudioNotiReciver.CANCEL_ACTION, true))
                .build());
    }

    private PendingIntent action(String action, boolean state) {
        Intent intent = new Intent(this, AudioNotiReciver.class).setAction(action)
                .putExtra(AudioNotiReciver.STATE_KEY, state);
        // Both actions share request code 0 but differ by action, so they are separate
        // PendingIntents, and FLAG_UPDATE_CURRENT swaps in the new state extra on each rebuild.
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private class Session extends Thread implements AudioSharing.IAudioSharing {
        private final AudioSharing sharing;
        private final int type;

        Session(String ip, int type) {
            sharing = new AudioSharing(AudioService.this, this, ip);
            this.type = type;
        }

        @Override
        public void run() {
            sharing.startSharing(type);
        }

        @Override
        public void bufferReceived(byte[] bytes, int offset, int length) {
            if (session == this)
                writeRecord(bytes, offset, length);
        }

        @Override
        public void closed() {
            // closed() may come from the sharing's thread; the check runs on the main thread, so a
            // session replaced meanwhile by onStartCommand does not stop its successor.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (session == Session.this)
                        stopSelf();
                }
            });
        }

        @Override
        public void deviceChoose(int position) {
        }
    }
}
