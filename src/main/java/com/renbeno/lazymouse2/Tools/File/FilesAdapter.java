/*
 * RecyclerView adapter for remote PC entries with a multi-select mode. Listeners are attached once
 * per holder in onCreateViewHolder and look up the item through getAdapterPosition when the event
 * fires, so they stay correct after rows are recycled. A tap opens an entry or toggles its check,
 * and a long press enters checking mode. The checked state lives on each PcFile and is reapplied
 * on bind. PcFile also parses the '<>'-separated lines from the PC and decodes their
 * comma-separated icon bytes.
 */
package com.renbeno.lazymouse2.Tools.File;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.R;
import com.bumptech.glide.Glide;

import java.util.List;

public class FilesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * The caller's list, held by reference; entries that aren't PcFile are ignored by the
     * listeners and the binder.
     */
    private List<Object> items;
    private IFileAdapter iFileAdapter;
    /**
     * Setting this does not redraw rows; the caller must notify the adapter to show or hide
     * checkboxes.
     */
    private boolean isCheckingMode;
    private static final int PC_FILE_VIEW = 0;

    void setCheckingMode(boolean isCheckingMode) {
        this.isCheckingMode = isCheckingMode;
    }

    boolean isCheckingMode() {
        return isCheckingMode;
    }

    FilesAdapter(Context context, IFileAdapter iFileAdapter, List<Object> items) {
        this.context = context;
        this.iFileAdapter = iFileAdapter;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final FileViewHolder holder = new FileViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.file_view, parent, false));
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only real touches on the checkbox count. setChecked calls from refresh or from
                // the row click also fire this listener, but isPressed is false then, so no change
                // is reported twice.
                if (compoundButton.isPressed()) {
                    int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        // Guards against a list that shrank before the layout caught up.
                        if (position < items.size()) {
                            Object object = items.get(position);
                            if (object instanceof PcFile) {
                                PcFile pcFile = ((PcFile) object);
                                pcFile.setChecked(b);
                                iFileAdapter.onFileCheckedChange(pcFile, position, b);
                            }
                        }
                    }
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    if (position < items.size()) {
                        Object object = items.get(position);
                        if (object instanceof PcFile) {
                            PcFile pcFile = ((PcFile) object);
                            if (!isCheckingMode) {
                                iFileAdapter.onFileClick(pcFile, position);
                            } else {
                                // Flips the checkbox in code and reports the new state once; the
                                // isPressed guard keeps the checkbox listener quiet.
                                holder.checkBox.setChecked(!holder.checkBox.isChecked());
                                pcFile.setChecked(holder.checkBox.isChecked());
                                iFileAdapter.onFileCheckedChange(pcFile, position, holder.checkBox.isChecked());
                            }
                        }
                    }
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press only starts checking mode from normal mode. It marks the pressed
                // item and leaves redrawing the other rows to the onFileLongClick handler.
                // Returning true always stops a normal click from firing as well.
                if (!isCheckingMode()) {
                    isCheckingMode = true;
                    int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        if (position < items.size()) {
                            Object object = items.get(position);
                            if (object instanceof PcFile) {
                                PcFile pcFile = ((PcFile) object);
                                pcFile.setChecked(true);
                                iFileAdapter.onFileLongClick(pcFile, position);
                            }
                        }
                    }
                }
                return true;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        Object object = items.get(position);
        switch (getItemViewType(position)) {
            case PC_FILE_VIEW:
                if (object instanceof PcFile) {
                    FileViewHolder fileViewHolder = ((FileViewHolder) viewHolder);
                    PcFile pcFile = ((PcFile) object);
                    byte[] thumbArray = pcFile.getBuffer();
                    if (thumbArray != null) {
                        // The application context ties the Glide request to the app rather than to
                        // an activity.
                        Glide.with(context.getApplicationContext()).load(thumbArray)
                                .into(fileViewHolder.iconView);
                    } else {
                        // A recycled row drops the previous entry's icon and any load still
                        // running for it.
                        Glide.clear(fileViewHolder.iconView);
                    }
                    fileViewHolder.nameView.setText(pcFile.getName());
                    // Holders are reused, so checkbox visibility and state are reapplied on every
                    // bind.
                    fileViewHolder.refresh(isCheckingMode, pcFile.isChecked);
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return PC_FILE_VIEW;
    }


    public static class FileViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView nameView;
        AppCompatCheckBox checkBox;

        FileViewHolder(View view) {
            super(view);
            iconView = (ImageView) view.findViewById(R.id.icon);
            nameView = (TextView) view.findViewById(R.id.name);
            checkBox = (AppCompatCheckBox) view.findViewById(R.id.checkbox);
        }

        void refresh(boolean checkingMode, boolean checked) {
            if (checkingMode) {
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setChecked(checked);
            } else {
                // INVISIBLE keeps the checkbox's space, so row layout doesn't shift between modes.
                checkBox.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * Equality and hash use only the path, so two entries with the same path are equal whatever
     * their name or checked state. The path must be non-null for hashCode.
     */
    public static class PcFile {
        private String path, name, iconBuffer;
        private boolean isFile, isChecked, isDirect;
        private long size;

        public PcFile(String path, String name, String iconBuffer, boolean isFile, boolean isDirect, long size) {
            this.path = path;
            this.name = name;
            this.iconBuffer = iconBuffer;
            this.isFile = isFile;
            this.size = size;
            this.isDirect = isDirect;
        }

        @Nullable
        public static PcFile getPcFileFromValues(String values) {
            // Needs at least path, name, icon and isFile. A fifth field sets isDirect, and a sixth
            // field sets size only for files. "C:\a.txt<>a.txt<><>true<>false<>1024" gives size
            // 1024, while "C:\d<>d<><>false" gives isDirect false and size 0. Anything but "true"
            // in any case parses as false, and a bad size throws NumberFormatException.
            String[] items = values.split("<>");
            if (items.length > 3) {
                String path = items[0];
                String name = items[1];
                String iconBuffer = items[2];
                boolean isFile = Boolean.parseBoolean(items[3]);
                boolean isDirect = items.length > 4 && !items[4].equals("") ? Boolean.parseBoolean(items[4]) : false;
                long size = isFile && items.length > 5 && !items[5].equals("") ? Long.parseLong(items[5]) : 0;
                return new PcFile(path, name, iconBuffer, isFile, isDirect, size);
            } else {
                return null;
            }
        }

        @Override
        public String toString() {
            // Writes the same format getPcFileFromValues reads; isChecked is not included.
            return path + "<>" + name + "<>" + iconBuffer + "<>" + isFile + "<>" + isDirect + "<>" + size;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public boolean isDirect() {
            return isDirect;
        }

        public void setDirect(boolean direct) {
            isDirect = direct;
        }

        public String getPath() {
            return path;
        }

        void setPath(String path) {
            this.path = path;
        }

        public String getName() {
            return name;
        }

        void setName(String name) {
            this.name = name;
        }

        public String getIconBuffer() {
            return iconBuffer;
        }

        void setIconBuffer(String iconBuffer) {
            this.iconBuffer = iconBuffer;
        }

        public boolean isFile() {
            return isFile;
        }

        void setFile(boolean file) {
            isFile = file;
        }

        public Bitmap getIcon(Context context) {
            byte[] thumbArray = getBuffer();
            // BitmapFactory returns null when the bytes aren't a decodable image.
            if (thumbArray != null) {
                return BitmapFactory.decodeByteArray(thumbArray, 0, thumbArray.length);
            } else {
                return null;
            }
        }

        /**
         * iconBuffer holds comma-separated signed byte values, each from -128 to 127. A ":" entry
         * leaves that byte 0, and any other bad entry makes the whole result null: "12,:,-3" gives
         * {12, 0, -3}. The array is decoded afresh on every call.
         */
        public byte[] getBuffer() {
            if (iconBuffer != null && !iconBuffer.equals("")) {
                String[] values = iconBuffer.split(",");
                byte[] b = new byte[values.length];
                try {
                    for (int i = 0; i < values.length; i++) {
                        if (!values[i].equals(":")) {
                            b[i] = Byte.parseByte(values[i]);
                        }
                    }
                    return b;
                } catch (Exception e) {
                    return null;
                }
            } else {
                return null;
            }
        }

        boolean isChecked() {
            return isChecked;
        }

        void setChecked(boolean checked) {
            isChecked = checked;
        }

        public String getReadableFileSize() {
            return Helper.getReadableBuffer(getSize());
        }

        @Override
        public int hashCode() {
            return path.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            return (obj instanceof PcFile) && (getPath().equals(((PcFile) obj).getPath()));
        }
    }

    /**
     * Holds an icon and a title view, looked up by id in the given view.
     */
    public static class AdViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView titleView;

        public AdViewHolder(View view) {
            super(view);
            iconView = (ImageView) view.findViewById(R.id.icon);
            titleView = (TextView) view.findViewById(R.id.title);
        }
    }

    /**
     * Before each call the checked state is already stored on the PcFile.
     */
    interface IFileAdapter {
        void onFileClick(PcFile pcFile, int position);
        void onFileLongClick(PcFile pcFile, int position);
        void onFileCheckedChange(PcFile pcFile, int position, boolean checked);
    }
}
