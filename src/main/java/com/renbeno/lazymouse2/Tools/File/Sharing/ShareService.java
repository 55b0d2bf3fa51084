/*
 * Runs a queue of file transfers in a bound Android service and reports progress to a listener
 * and, in background mode, to a notification. startSharingFiles calls the subclass's setup, which
 * must already have supplied the Share through setShareInstance. A worker thread then walks the
 * list, passes each WAITING or PROGRESS file to the subclass's shareFile, and sets the file's
 * final state from the CancelIndicator and isFileExists. Byte counts arrive through
 * onBufferShared, which updates the current file's progress, the running total, the speed and the
 * notification. cancelOne and cancelAll mark files CANCELED and stop the Share while the worker
 * runs.
 */
package com.renbeno.lazymouse2.Tools.File.Sharing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.renbeno.lazymouse2.Connection.Scanning.Device;
import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.R;
import com.renbeno.lazymouse2.Tools.File.Sharing.Downloading.DownloadService;

import java.util.List;

public abstract class ShareService extends Service implements Share.Listener {
    /**
     * Static reference set each time a client calls ShareBinder.getInstance.
     */
    public static ShareService shareService;
    private static final String CHANNEL = "download_channel";
    private static final int NOTIFICATION_ID = 999;
    private final ShareBinder binder = new ShareBinder();
    private FilesProgressAdapter.ProgressFile currentFile;
    private List<FilesProgressAdapter.ProgressFile> progressFiles;
    /**
     * Running byte total added to by onBufferShared and passed to onSharingFinished.
     */
    private long sharedBuffer;
    private Device device;
    private Listener listener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;
    private String title;
    private boolean isBackground;
    /**
     * Wall-clock time of the last notification progress update, used to allow at most one update
     * every 5 seconds.
     */
    private long lastUpdate;
    /**
     * Byte total and nanoTime at the start of the current speed window.
     */
    private long lastSharedBuffer;
    private long lastSharedTime;
    private double speed;
    private boolean isCancel;
    private Share share;
    private int filesCount;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Returns at once: the transfers run on a new thread, and the listener callbacks are made on
     * that thread.
     */
    public void startSharingFiles(final List<FilesProgressAdapter.ProgressFile> progressFiles, final String path) {
        setup();
        this.progressFiles = progressFiles;
        share.setListener(this);
        isCancel = false;
        filesCount = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ShareService.CancelIndicator cancelIndicator = new ShareService.CancelIndicator();
                for (FilesProgressAdapter.ProgressFile progressFile : progressFiles) {
                    // isCancel is set by cancelAll and checked only between files; the file in
                    // progress is ended through share.stop instead.
                    if (isCancel)
                        break;
                    // Only unfinished files are sent; entries already SUCCESS, FAILED, DELETED,
                    // IGNORED or CANCELED are skipped.
                    if (progressFile.getState() == FilesProgressAdapter.ProgressFile.WAITING || progressFile.getState() == FilesProgressAdapter.ProgressFile.PROGRESS) {
                        currentFile = progressFile;
                        if (isBackground) {
                            builder.setContentText(currentFile.getName());
                            notificationManager.notify(NOTIFICATION_ID, builder.build());
                        }
                        progressFile.setState(FilesProgressAdapter.ProgressFile.PROGRESS);
                        String savedPath = shareFile(progressFile, path, cancelIndicator);
                        // shareFile sets the indicator. CONTINUE marks the file IGNORED and goes
                        // to the next file; BREAK leaves the loop with this file still in
                        // PROGRESS; DO_NO_THING falls through to the existence check. One
                        // indicator is shared by every file of the run.
                        if (cancelIndicator.decide() == CancelIndicator.CONTINUE) {
                            progressFile.setState(FilesProgressAdapter.ProgressFile.IGNORED);
                            if (listener != null)
                                listener.onSharingSingleFinished(progressFile, getCurrentIndex());
                            continue;
                        } else if (cancelIndicator.decide() == CancelIndicator.BREAK)
                            break;
                        // Success is judged only by whether the saved path exists after shareFile
                        // returns.
                        boolean success = isFileExists(savedPath);
                        // A file that cancelOne marked CANCELED during the transfer keeps that
                        // state even if its output exists. Its saved path is still recorded, and
                        // because exists is then true, updateView keeps the row's options button.
                        if (progressFile.getState() != FilesProgressAdapter.ProgressFile.CANCELED) {
                            if (success) {
                                progressFile.setState(FilesProgressAdapter.ProgressFile.SUCCESS);
                                progressFile.setSavedPath(savedPath);
                            } else
                                progressFile.setState(FilesProgressAdapter.ProgressFile.FAILED);
                        } else {
                            if (success)
                                progressFile.setSavedPath(savedPath);
                        }
                        progressFile.setIsExists(success);
                        if (listener != null)
                            listener.onSharingSingleFinished(progressFile, getCurrentIndex());
                    }
                }
                // When every file is done, the background notification becomes a finished,
                // non-ongoing one showing the done icon and filesCount, which subclasses raise
                // through addFilesCount.
                if (isBackground) {
                    builder.setContentTitle(getString(R.string.finshed));
                    builder.setContentText(filesCount + " " + getString(R.string.files));
                    builder.setDefaults(Notification.DEFAULT_ALL).setProgress(0, 0, false)
                            .setSmallIcon(ShareService.this instanceof DownloadService ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_sys_upload_done)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
                    builder.setOngoing(false);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        builder.setPriority(Notification.PRIORITY_MAX);
                    notificationManager.notify(NOTIFICATION_ID, builder.build());
                }
                if (listener != null)
                    listener.onSharingFinished(filesCount, sharedBuffer, isBackground);
            }
        }).start();

    }

    public abstract String shareFile(FilesProgressAdapter.ProgressFile progressFile, String path, CancelIndicator cancelIndicator);

    public abstract void setup();

    public abstract boolean isFileExists(String path);

    @Override
    public void onBufferShared(byte[] buffer, int offset, int length) {
        // Progress is capped at the file size so the percent and the bar never go past 100%.
        currentFile.setProgress(Math.min(currentFile.getProgress() + length, currentFile.getSize()));
        sharedBuffer += length;
        long diff = sharedBuffer - lastSharedBuffer;
        // Speed is recomputed only after more than a second has passed: 3,000,000 bytes over 1.5 s
        // gives 2,000,000 bytes/s, and a new window then starts.
        double duration = (System.nanoTime() - lastSharedTime) / 1000000000.0;

        if (duration > 1.0) {
            speed = diff / duration;
            lastSharedBuffer = sharedBuffer;
            lastSharedTime = System.nanoTime();
        }
        if (isBackground) {
            // Refreshes the notification at most once every 5 seconds. The bar is in thousands of
            // bytes, so a size of 2,500,000 gives a max of 2500.
            if (System.currentTimeMillis() - lastUpdate >= 5000) {
                builder.setProgress(Math.round(currentFile.getSize() / 1000.0F), Math.round(currentFile.getProgress() / 1000.0F), false);
                notificationManager.notify(NOTIFICATION_ID, builder.build());
                lastUpdate = System.currentTimeMillis();
            }
        }
    }

    public String getSpeed() {
        return Helper.getReadableBuffer(Math.round(speed)) + "/s";
    }

    /**
     * Marks only the current file CANCELED and closes the Share streams; isCancel is left
     * unchanged, so the loop goes on with the next file.
     */
    public void cancelOne() {
        if (currentFile != null)
            currentFile.setState(FilesProgressAdapter.ProgressFile.CANCELED);
        if (share != null)
            share.stop();
    }

    /**
     * Marks every unfinished file CANCELED and sets isCancel, so the loop stops at its next check
     * and sends no remaining file.
     */
    public void cancelAll() {
        if (progressFiles != null)
            for (FilesProgressAdapter.ProgressFile progressFile : progressFiles)
                if (progressFile.getState() == FilesProgressAdapter.ProgressFile.WAITING || progressFile.getState() == FilesProgressAdapter.ProgressFile.PROGRESS)
                    progressFile.setState(FilesProgressAdapter.ProgressFile.CANCELED);
        isCancel = true;
        if (share != null)
            share.stop();
    }

    /**
     * Notification channels exist only from Android O on; earlier versions use the builder without
     * one.
     */
    public void initChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        NotificationManager notificationManager =
                (NotificationManager) getApplicationContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(CHANNEL, getString(R.string.sharing_files), NotificationManager.IMPORTANCE_DEFAULT);
        channel.setBypassDnd(true);
        channel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(getString(R.string.sharing_notifcation_details));

        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Must be called while a file is current, since its name and progress fill the notification; a
     * zero-size file gets an indeterminate bar. isBackground is set last, so onBufferShared uses
     * the builder only after it exists.
     */
    public void enableBackground() {
        initChannels();
        Intent notificationIntent = new Intent(getApplicationContext(), FilesProgressActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (notificationManager == null)
            notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL);
        builder.setSmallIcon(this instanceof DownloadService ? android.R.drawable.stat_sys_download : android.R.drawable.stat_sys_upload)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title).setContentText(currentFile.getName())
                .setOngoing(true).setAutoCancel(true).setContentIntent(intent).setProgress(Math.round(currentFile.getSize() / 1000.0F), Math.round(currentFile.getProgress() / 1000.0F), currentFile.getSize() == 0);

        notificationManager.notify(NOTIFICATION_ID, builder.build());
        isBackground = true;
    }

    /**
     * Relies on enableBackground having set notificationManager.
     */
    public void disableBackground() {
        isBackground = false;
        notificationManager.cancel(NOTIFICATION_ID);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setDevice(@NonNull Device device) {
        this.device = device;
    }

    public Device getDevice() {
        return device;
    }

    public void addFilesCount() {
        filesCount++;
    }

    public boolean isCancel() {
        return isCancel;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitle(int title) {
        this.title = getString(title);
    }

    public void setShareInstance(Share share) {
        this.share = share;
    }

    /**
     * Position of the current file in the list, found with equals, or -1 if it is not there.
     */
    public int getCurrentIndex() {
        return progressFiles.indexOf(currentFile);
    }

    public FilesProgressAdapter.ProgressFile getCurrentFie() {
        return currentFile;
    }

    public interface Listener {
        void onSharingFinished(int filesCount, long bufferShared, boolean background);

        void onSharingSingleFinished(FilesProgressAdapter.ProgressFile progressFile, int position);
    }

    /**
     * Hands bound clients the running service and also stores it in the static shareService field.
     */
    public class ShareBinder extends Binder {
        public ShareService getInstance() {
            shareService = ShareService.this;
            return shareService;
        }
    }

    /**
     * Outcome a subclass reports from shareFile; state starts at 0, DO_NO_THING.
     */
    public class CancelIndicator {
        public static final int DO_NO_THING = 0;
        public static final int BREAK = 1;
        public static final int CONTINUE = 2;
        private int state;

        protected CancelIndicator() {
        }

        private int decide() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }
    }
}
