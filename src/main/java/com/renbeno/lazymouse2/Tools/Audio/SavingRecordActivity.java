/*
 * Shows one just-saved recording with playback and rename, open, delete and share actions. On
 * first start the path comes from the FILE_PATH extra, and the activity finishes at once without
 * it; after recreation the path comes back from the saved state. An AudioPlayer bound to the seek
 * bar and play/pause view plays the current file, and renaming releases it, moves the file and
 * sets it up again on the new path. The player is released when the activity is destroyed.
 */
package com.renbeno.lazymouse2.Tools.Audio;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.R;
import com.ohoussein.playpause.PlayPauseView;

import java.io.File;

public class SavingRecordActivity extends AppCompatActivity {
    static final String FILE_PATH = "file_path";

    private final String TAG = "SRA";
    private AudioPlayer player;
    private File record;
    private PlayPauseView playPauseView;
    private SeekBar seekBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saving_record);

        // Keeps the activity open when the user touches outside it.
        setFinishOnTouchOutside(false);

        playPauseView = (PlayPauseView) findViewById(R.id.play_pause_view);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);

        if (savedInstanceState == null) {
            if (getIntent() == null || getIntent().getStringExtra(FILE_PATH) == null) {
                finish();
                return;
            }
            record = new File(getIntent().getStringExtra(FILE_PATH));
        } else restoreInstate(savedInstanceState);

        // Made on every onCreate, so a recreated activity gets a new player on the restored file.
        player = new AudioPlayer(this, seekBar, playPauseView);
        player.setup(record, false);
    }


    public void onRenameClick(View view) {
        new MaterialDialog.Builder(this)
                .title(R.string.enter_name)
                .input(getString(R.string.name), "", false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        // Playback is paused and the MediaPlayer released before the move, so the
                        // old path is no longer in use when it is renamed.
                        playPauseView.change(true, true);
                        player.pause();
                        if (player.player != null)
                            player.player.release();
                        Helper.log(Log.DEBUG, TAG, "Mp3 File path before renaming: " + record.getAbsolutePath());
                        // The new file stays in the same folder, and ".mp3" is added unless the
                        // name already ends with it: "talk" becomes "talk.mp3". A name that another
                        // file already has is refused, and a failed rename keeps the old path.
                        File newFile = new File(record.getParent(), input.toString().endsWith(".mp3") ? input.toString() : input.toString() + ".mp3");
                        boolean renamed = !newFile.exists() && record.renameTo(newFile);
                        Helper.log(Log.INFO, TAG, "Mp3 File renaming result: " + renamed);
                        Helper.log(Log.DEBUG, TAG, "Mp3 File path after renaming: " + newFile.getAbsolutePath());
                        if (renamed)
                            record = newFile;
                        else
                            Toast.makeText(SavingRecordActivity.this, R.string.failed, Toast.LENGTH_SHORT).show();
                        player.setup(record, false);
                    }
                })
                .show();

    }


    public void onOpenClick(View view) {
        Helper.openFile(this, record.getPath(), "audio/mp3");
    }

    public void onDeleteClick(View view) {
        // The activity closes only when the file existed and was really deleted; otherwise it
        // stays open.
        if (record != null && record.exists() && record.delete())
            finish();
    }

    public void onShareClick(View view) {
        Helper.shareFile(this, record.getPath(), "audio/mp3");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.pause();
            if (player.player != null) {
                player.player.release();
                // A sync loop still posted then sees no player and ends
                player.player = null;
            }
        }
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the current path, including any rename, so restoreInstate can rebuild the file
        // after recreation.
        outState.putString(FILE_PATH, record.getAbsolutePath());
        super.onSaveInstanceState(outState);
    }

    private void restoreInstate(Bundle savedInstance) {
        String path = savedInstance.getString(FILE_PATH);
        // If the bundle has no path, record keeps its previous value.
        if (path != null)
            record = new File(path);
    }
}
