/*
 * Plays one audio file with a seek bar and a play/pause button. setup must be called first: it
 * wires both controls, creates the MediaPlayer and sizes the seek bar, and play, pause and the
 * click and seek handlers all act on that player. syncSeekBar posts a main-thread task that moves
 * the bar every 100 ms while the player plays and stops reposting once it does not, so each play
 * call starts it again.
 */
package com.renbeno.lazymouse2.Tools.Audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;

import com.renbeno.lazymouse2.Helper;
import com.ohoussein.playpause.PlayPauseView;

import java.io.File;
import java.io.Serializable;

class AudioPlayer implements SeekBar.OnSeekBarChangeListener, Serializable {

    private static final String TAG = "AudioPlayer";
    /**
     * Null until setup runs, and stays null when the file cannot be opened.
     */
    MediaPlayer player;
    private SeekBar seekBar;
    private PlayPauseView playPauseView;
    private Context context;

    AudioPlayer(Context context, SeekBar seekBar, PlayPauseView playPauseView) {
        this.seekBar = seekBar;
        this.playPauseView = playPauseView;
        this.context = context;
    }

    void setup(File file, boolean startPlaying) {
        playPauseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayPauseClick();
            }
        });
        seekBar.setOnSeekBarChangeListener(this);

        Helper.log(Log.INFO, TAG, "Record Path: " + file.getAbsolutePath());
        player = MediaPlayer.create(context, Helper.getFileUri(context, file));
        // A missing or unplayable file gives no player; the controls then do nothing.
        if (player == null)
            return;
        player.setLooping(false);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // At the end of the file the button returns to its play look and the bar is pinned
                // full.
                playPauseView.change(true, true);
                seekBar.setProgress(seekBar.getMax());
            }
        });

        // The bar's range is the duration in milliseconds, floored at 1 so an unknown or zero
        // duration still gives a valid range; a 90 s file gives max 90000.
        seekBar.setMax(Math.max(1, player.getDuration()));
        syncSeekBar();

        Helper.log(Log.INFO, TAG, "Setup finished");
        Helper.log(Log.INFO, TAG, "Duration: " + player.getDuration());

        if (startPlaying) {
            playPauseView.change(false, true);
            play();
        }
    }

    private void play() {
        Helper.log(Log.DEBUG, TAG, "Playing");
        // The posted task runs after this method returns, by which time start has run, so its
        // isPlaying check passes.
        syncSeekBar();
        player.start();
    }

    void pause() {
        Helper.log(Log.DEBUG, TAG, "Pausing");
        if (player != null)
            player.pause();
    }

    // Moves the seek bar along with playback every 100 ms while playing
    private void syncSeekBar() {
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (player != null && player.isPlaying()) {
                    // Progress is floored at 1, so the bar never reads as fully empty while
                    // playing.
                    seekBar.setProgress(Math.max(1, player.getCurrentPosition()));
                    Helper.log(Log.DEBUG, TAG, "Player current position: " + player.getCurrentPosition());
                    handler.postDelayed(this, 100);
                }
            }
        });
    }

    private void onPlayPauseClick() {
        if (player == null)
            return;
        // The button is toggled before the state check, so its look flips in both directions.
        playPauseView.toggle(true);
        if (player.isPlaying())
            pause();
        else
            play();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek; progress set by syncSeekBar would otherwise seek the player to
        // where it already is.
        if (fromUser && player != null) {
            // Dragging while paused starts playback first, so the seek lands on a playing file.
            if (!player.isPlaying()) {
                playPauseView.change(false, true);
                play();
            }
            Helper.log(Log.DEBUG, TAG, "Seeking to: " + progress);
            // Progress equals milliseconds because the bar's max was set to the duration.
            player.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
