/*
 * The breadcrumb bar of the file browsers: one crumb per visited folder, its name followed by an
 * arrow where showArrow is set. The list is kept by reference, so the owner changes it and then
 * notifies the adapter. A tap reports the crumb and its position to the IPathsAdapter owner.
 */
package com.renbeno.lazymouse2.Tools.File;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbeno.lazymouse2.R;

import java.util.Arrays;
import java.util.List;

public class PathsAdapter extends RecyclerView.Adapter<PathsAdapter.ViewHolder> {
    private IPathsAdapter iPathsAdapter;
    private List<Path> paths;

    public PathsAdapter(IPathsAdapter iPathsAdapter, List<Path> paths) {
        this.iPathsAdapter = iPathsAdapter;
        this.paths = paths;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.path_view, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time; NO_POSITION means the row is being removed.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && position < paths.size())
                    iPathsAdapter.onPathClick(paths.get(position), position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Path path = paths.get(position);
        holder.nameView.setText(path.name);
        holder.arrowView.setVisibility(path.showArrow ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    public interface IPathsAdapter {
        void onPathClick(Path path, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        ImageView arrowView;

        ViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
            arrowView = itemView.findViewById(R.id.arrow);
        }
    }

    /**
     * name is the label shown, path the folder it opens (or a marker such as "DRIVERS"). Two paths
     * are equal when both are, whatever their arrows, so a restored crumb matches the one it was
     * saved from.
     */
    public static class Path implements Parcelable {
        private String name;
        private String path;
        private boolean showArrow;

        public Path(String name, String path, boolean showArrow) {
            this.name = name;
            this.path = path;
            this.showArrow = showArrow;
        }

        public String getPath() {
            return path;
        }

        public void setShowArrow(boolean showArrow) {
            this.showArrow = showArrow;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Path && TextUtils.equals(name, ((Path) o).name)
                    && TextUtils.equals(path, ((Path) o).path);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(new Object[]{name, path});
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.name);
            dest.writeString(this.path);
            dest.writeByte(this.showArrow ? (byte) 1 : (byte) 0);
        }

        protected Path(Parcel in) {
            this.name = in.readString();
            this.path = in.readString();
            this.showArrow = in.readByte() != 0;
        }

        public static final Creator<Path> CREATOR = new Creator<Path>() {
            @Override
            public Path createFromParcel(Parcel source) {
                return new Path(source);
            }

            @Override
            public Path[] newArray(int size) {
                return new Path[size];
            }
        };
    }
}
