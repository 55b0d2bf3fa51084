/*
 * Shows a list of file transfers in a RecyclerView, one row per ProgressFile, with a thumbnail,
 * the name without its extension, a small type icon and the transfer status. onBindViewHolder
 * reads the item at the row's position from the list and passes the row's ViewHolder to
 * ProgressFile.updateView. updateView sets the progress bar, percent text, transparency and
 * options button from the file's state code. The list is held by reference, so a change made
 * elsewhere to a file's state or progress appears only when its row is bound again. Clicks on a
 * row's options button go back out through IFileProgressAdapter.
 */
package com.renbeno.lazymouse2.Tools.File.Sharing;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.R;
import com.renbeno.lazymouse2.Tools.File.FilesAdapter;
import com.bumptech.glide.Glide;

import java.util.List;

public class FilesProgressAdapter extends RecyclerView.Adapter<FilesProgressAdapter.ViewHolder> {
    /**
     * Assigned directly from the constructor argument, so getItemCount and onBindViewHolder see
     * the caller's list; the caller must notify the adapter after changing its size.
     */
    private List<ProgressFile> progressFiles;
    private Context context;
    private IFileProgressAdapter iFileProgressAdapter;

    FilesProgressAdapter(Context context, IFileProgressAdapter iFileProgressAdapter, List<ProgressFile> progressFiles) {
        this.context = context;
        this.progressFiles = progressFiles;
        this.iFileProgressAdapter = iFileProgressAdapter;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false, so the parent's layout params apply and RecyclerView
        // adds the row itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.file_progress_view, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        ProgressFile progressFile = progressFiles.get(position);
        // Every part of the row is set again on each bind because rows are recycled across
        // positions; the icon call also clears a previous file's image when this file has none.
        progressFile.setImageViewIcon(context, holder.iconView);
        // The title drops the extension; smallIcon shows the file type instead.
        holder.titleView.setText(Helper.getNameWithoutExt(progressFile.getName()));
        holder.smallIcon.setImageResource(progressFile.getSmallIcon());
        // The listener is passed down so updateView can attach the options click handler for this
        // particular file.
        progressFile.updateView(context, iFileProgressAdapter, holder);
    }

    @Override
    public int getItemCount() {
        return progressFiles.size();
    }

    /**
     * Callback for a row's options button; receives the clicked view and the file of that row.
     */
    interface IFileProgressAdapter {
        void onOptionsClick(View view, FilesProgressAdapter.ProgressFile progressFile);
    }

    /**
     * Looks up the row's child views once when the row is created, so binding reuses them instead
     * of searching the layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView titleView;
        ImageView smallIcon;
        ProgressBar progressBar;
        TextView progressText;
        TextView percentView;

        ViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.icon);
            titleView = itemView.findViewById(R.id.title);
            smallIcon = itemView.findViewById(R.id.extIcon);
            progressBar = itemView.findViewById(R.id.progress_bar);
            progressText = itemView.findViewById(R.id.progress_Values);
            percentView = itemView.findViewById(R.id.percent);
        }
    }

    /**
     * Transfer record for one file: adds to the parent's file data a state code, the bytes moved
     * so far, the path where the file was saved and whether that path held a file after the
     * transfer. The state codes are plain ints that updateView switches on; CANCELED is public,
     * the rest package level.
     */
    public static class ProgressFile extends FilesAdapter.PcFile {
        public static final int CANCELED = 6;
        static final int WAITING = 0;
        static final int PROGRESS = 1;
        static final int SUCCESS = 2;
        static final int FAILED = 3;
        static final int DELETED = 4;
        static final int IGNORED = 5;

        private String savedPath;
        private int state;
        private long progress;
        private boolean exists;

        /**
         * The parent constructor takes path before name. This one starts with an empty icon
         * string, isDirect false and state 0, which is WAITING.
         */
        public ProgressFile(String name, String path, long size, boolean isFile) {
            super(path, name, "", isFile, false, size);
        }

        /**
         * Copies only the parent's file fields; state starts at 0 (WAITING), progress at 0 and
         * savedPath at null.
         */
        ProgressFile(FilesAdapter.PcFile f) {
            super(f.getPath(), f.getName(), f.getIconBuffer(), f.isFile(), f.isDirect(), f.getSize());
        }

        /**
         * Sets an initial state; savedPath, progress and exists keep their defaults of null, 0 and
         * false.
         */
        ProgressFile(FilesAdapter.PcFile f, int state) {
            super(f.getPath(), f.getName(), f.getIconBuffer(), f.isFile(), f.isDirect(), f.getSize());
            this.state = state;
        }

        /**
         * Carries over state, progress, saved path and the exists flag in addition to the parent's
         * file fields.
         */
        ProgressFile(ProgressFile f) {
            super(f.getPath(), f.getName(), f.getIconBuffer(), f.isFile(), f.isDirect(), f.getSize());
            this.savedPath = f.getSavedPath();
            this.state = f.getState();
            this.progress = f.getProgress();
            this.exists = f.exists();
        }

        /**
         * Returns "0" for a zero-size file; otherwise it joins progress and size, each formatted
         * by Helper.getReadableBuffer, with a slash.
         */
        String getReadableProgressAndSize() {
            Helper.log(Log.DEBUG, "PRR", "Size: " + getSize());
            if (getSize() == 0)
                return "0";
            return Helper.getReadableBuffer(progress) + "/" + Helper.getReadableBuffer(getSize());
        }

        /**
         * The zero checks keep the division from running with a zero size. Example: progress 250
         * of size 1000 gives 250 / 1000 * 100 = 25.0, rounded to "25%".
         */
        String getPercent() {
            if (getSize() == 0 || progress == 0)
                return "0" + "%";
            return String.valueOf(Math.round((float) getProgress() / (float) getSize() * 100.0)) + "%";
        }

        /**
         * Directories get the folder icon; files are matched on their lowercased extension, and
         * any extension not listed gets the generic file icon.
         */
        @DrawableRes
        int getSmallIcon() {
            if (!this.isFile())
                return R.drawable.ic_folder_12dp;
            switch (Helper.getExtension(getName()).toLowerCase()) {
                case "png":
                case "jpeg":
                case "jpg":
                case "gif":
                    return R.drawable.ic_image_file_12dp;
                case "mp4":
                    return R.drawable.ic_video_file_12dp;
                case "mp3":
                case "wav":
                    return R.drawable.ic_audio_file_12dp;
                case "apk":
                    return R.drawable.ic_apk_file_12dp;
                default:
                    return R.drawable.ic_file_12dp;
            }
        }

        public String getSavedPath() {
            return savedPath;
        }

        public void setSavedPath(String savedPath) {
            this.savedPath = savedPath;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        public long getProgress() {
            return progress;
        }

        public void setProgress(long progress) {
            this.progress = progress;
        }

        /**
         * Glide is given the application context, so the load is tied to the application's
         * lifecycle rather than to the screen showing the list.
         */
        public void setImageViewIcon(Context context, ImageView iconView) {
            byte[] buffer = getBuffer();
            // With no icon buffer the view is cleared, so a recycled row drops the previous file's
            // image and any load still running for it.
            if (buffer != null)
                Glide.with(context.getApplicationContext()).load(buffer).error(R.mipmap.ic_file_error).into(iconView);
            else
                Glide.clear(iconView);
        }

        public boolean exists() {
            return exists;
        }

        public void setIsExists(boolean exists) {
            this.exists = exists;
        }

        /**
         * Redraws the status parts of the row from state; a value matching none of the cases
         * leaves those views as an earlier bind set them, while the progress text and options
         * button are set for every state.
         */
        public void updateView(Context context, final FilesProgressAdapter.IFileProgressAdapter iFileProgressAdapter, final FilesProgressAdapter.ViewHolder holder) {
            switch (state) {
                case WAITING:
                    holder.progressBar.setVisibility(View.GONE);
                    holder.percentView.setText(context.getString(R.string.waiting));
                    holder.itemView.setAlpha(1.0F);
                    break;
                case PROGRESS:
                    holder.progressBar.setVisibility(View.VISIBLE);
                    // Starts indeterminate and turns into a real bar only once some bytes have
                    // arrived, so a PROGRESS file with zero progress shows a moving bar.
                    holder.progressBar.setIndeterminate(true);
                    holder.percentView.setText(getPercent());
                    if (progress > 0) {
                        holder.progressBar.setIndeterminate(false);
                        // Max and progress are in thousands of bytes: size 5,000,000 with progress
                        // 1,200,000 gives max 5000 and progress 1200.
                        holder.progressBar.setMax(Math.round(getSize() / 1000));
                        // The bar's progress is set only while progress does not exceed size.
                        if (getSize() >= getProgress())
                            holder.progressBar.setProgress(Math.round(getProgress() / 1000));
                    }
                    holder.itemView.setAlpha(1.0F);
                    break;
                case SUCCESS:
                    holder.progressBar.setVisibility(View.GONE);
                    holder.percentView.setText(R.string.success);
                    holder.itemView.setAlpha(1.0F);
                    break;
                case FAILED:
                    holder.progressBar.setVisibility(View.GONE);
                    holder.percentView.setText(R.string.failed);
                    holder.itemView.setAlpha(1.0F);
                    break;
                case DELETED:
                    holder.progressBar.setVisibility(View.GONE);
                    holder.percentView.setText(R.string.deleted);
                    holder.itemView.setAlpha(1.0F);
                    break;
                case IGNORED:
                    holder.progressBar.setVisibility(View.GONE);
                    holder.percentView.setText(R.string.ignored);
                    // Ignored files are drawn at half opacity; every other state sets alpha back
                    // to full, which a recycled row needs.
                    holder.itemView.setAlpha(0.5F);
                    break;
                case CANCELED:
                    holder.progressBar.setVisibility(View.GONE);
                    holder.percentView.setText(R.string.canceled);
                    holder.itemView.setAlpha(1.0F);
                    break;
            }
            holder.progressText.setText(getReadableProgressAndSize());
            final ImageButton options = holder.itemView.findViewById(R.id.options);

            // Options are hidden for deleted or ignored files, and for failed or canceled ones
            // whose saved file is missing; otherwise a new click listener replaces any listener
            // set by an earlier bind.
            if (((getState() == FAILED || getState() == CANCELED) && !exists()) || getState() == DELETED || getState() == IGNORED) {
                options.setVisibility(View.GONE);
            } else {
                options.setVisibility(View.VISIBLE);
                options.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A position of -1 means the row is no longer tied to an item in the
                        // adapter, so the click is dropped.
                        if (holder.getAdapterPosition() > -1)
                            iFileProgressAdapter.onOptionsClick(view, ProgressFile.this);
                    }
                });
            }
        }
    }

    /**
     * Holds a file's name and path together with the name of its parent folder; its setters are
     * package level.
     */
    public static class SubFile {
        private String name;
        private String path;
        private String parentName;
        private long size;

        public SubFile(String name, String path, String parentName) {
            this.name = name;
            this.path = path;
            this.parentName = parentName;
        }

        public String getName() {
            return name;
        }

        void setName(String name) {
            this.name = name;
        }

        public String getPath() {
            return path;
        }

        void setPath(String path) {
            this.path = path;
        }

        public String getParentName() {
            return parentName;
        }

        void setParentName(String parentName) {
            this.parentName = parentName;
        }
    }
}
