/*
 * Binds a list of recordings to rows showing each title and duration, and forwards play/pause and
 * menu clicks to an IRecordsAdapter owner. The list is kept by reference, so changes the owner
 * makes to it are shown after the usual RecyclerView notify calls. Record holds a file path with
 * its display title and duration text, and wraps deleting, sharing and opening that file. Each
 * click reports the row's current adapter position, read when the click happens.
 */
package com.renbeno.lazymouse2.Tools.Audio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.R;
import com.ohoussein.playpause.PlayPauseView;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

class RecordsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private IRecordsAdapter iRecordsAdapter;
    private List<Record> records;

    public RecordsAdapter(IRecordsAdapter iRecordsAdapter, List<Record> records) {
        this.iRecordsAdapter = iRecordsAdapter;
        this.records = records;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.record_view, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Listeners are rebuilt on every bind so they capture the record now shown in this row.
        final Record record = records.get(position);
        ((TextView) holder.itemView.findViewById(R.id.title)).setText(record.getTitle());
        ((TextView) holder.itemView.findViewById(R.id.duration)).setText(record.getDuration());
        final PlayPauseView playPauseView = (PlayPauseView) holder.itemView.findViewById(R.id.play_pause_view);
        playPauseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time so it stays right after rows move; it is
                // RecyclerView.NO_POSITION (-1) if the row was removed meanwhile.
                iRecordsAdapter.onPlayPauseClick(playPauseView, record, holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap anywhere on the row acts exactly like a tap on the play/pause control.
                playPauseView.performClick();
            }
        });
        ((ImageButton) holder.itemView.findViewById(R.id.menu)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iRecordsAdapter.onMenuClick(record, holder.getAdapterPosition(), v);
            }
        });
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    interface IRecordsAdapter {

        void onPlayPauseClick(PlayPauseView playPauseView, Record record, int position);

        void onMenuClick(Record record, int position, View view);
    }

    /**
     * Only the int constructor formats the duration; the String constructor stores the text as
     * given.
     */
    static class Record {
        private String duration;
        private String title;
        private String path;

        Record(String path, String title, String duration) {
            this.path = path;
            this.title = title;
            this.duration = duration;
        }

        Record(String path, String title, int duration) {
            this.path = path;
            this.title = title;
            this.duration = convertDuration(duration);
        }


        /**
         * Turns milliseconds into minutes and leftover seconds; for 125000 ms, minutes are 2 and
         * seconds 125 - 120 = 5, giving "02:05". Past 99 minutes the minutes part grows to three
         * digits.
         */
        private String convertDuration(int duration) {
            return String.format(Locale.getDefault(),
                    "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(duration),
                    TimeUnit.MILLISECONDS.toSeconds(duration) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
        }


        String getTitle() {
            return title;
        }

        void setTitle(String title) {
            this.title = title;
        }

        String getDuration() {
            return duration;
        }

        void setDuration(String duration) {
            this.duration = duration;
        }

        String getPath() {
            return path;
        }

        void setPath(String path) {
            this.path = path;
        }

        /**
         * Does nothing if the file is gone; the delete result is only logged, not returned.
         */
        void delete() {
            File record = new File(path);
            if (record.exists())
                Helper.log(Log.DEBUG, "AudioFragment", "Record deleted result" + record.delete());
        }

        /**
         * Always uses the audio/mp3 type, whatever the file's extension.
         */
        void share(Context context) {
            Helper.shareFile(context, path, "audio/mp3");
        }

        void open(Context context) {
            Helper.openFile(context, path, "audio/mp3");
        }

    }

    private static class Holder extends RecyclerView.ViewHolder {

        Holder(View itemView) {
            super(itemView);
        }
    }
}
