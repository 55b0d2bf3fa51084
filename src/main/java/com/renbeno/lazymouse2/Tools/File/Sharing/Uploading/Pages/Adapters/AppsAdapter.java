/*
 * RecyclerView adapter that lists installed apps as AppInfo rows, each with an icon, a name, a
 * size and a checkbox that is visible only while the app is selected. Tapping a row toggles the
 * app's selected flag, syncs the checkbox and reports the app to the FileListener, which updates
 * the shared selection. Items are read by position at click time and cast to AppInfo, so the list
 * must contain only AppInfo objects.
 */
package com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.Pages.Adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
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
import com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.Pages.FileListener;
import com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.Pages.PageFragment;

import java.io.File;
import java.util.List;

public class AppsAdapter extends RecyclerView.Adapter {
    private FileListener listener;
    private List<PageFragment.AndroidFile> apps;
    private Context context;

    public AppsAdapter(Context context, FileListener listener, List<PageFragment.AndroidFile> apps) {
        this.context = context;
        this.listener = listener;
        this.apps = apps;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_view, parent, false);
        final RecyclerView.ViewHolder holder = new ViewHolder(v);
        final AppCompatCheckBox checkBox = (AppCompatCheckBox) holder.itemView.findViewById(R.id.checkbox);
        final ImageView iconView = (ImageView) holder.itemView.findViewById(R.id.icon);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only user presses count here, because isPressed is false for the setChecked
                // calls made during binding. Unchecking is routed through the row click so it runs
                // the same toggle and listener call. The box is invisible while the app is
                // unselected, so it can only be seen checked.
                if (compoundButton.isPressed() && !b) holder.itemView.performClick();
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is looked up at click time, since a recycled holder may now show a
                // different app. NO_POSITION occurs while the item is being removed or the data is
                // changing.
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    AppInfo app = (AppInfo) apps.get(holder.getAdapterPosition());
                    app.setSelected(!app.isSelected());
                    if (app.isSelected()) {
                        checkBox.setChecked(true);
                        checkBox.setVisibility(View.VISIBLE);
                    } else {
                        checkBox.setVisibility(View.INVISIBLE);
                        checkBox.setChecked(false);
                    }
                    // The selected flag is flipped before this call, so the listener sees the new
                    // state.
                    listener.onFileClick(iconView, app);
                }
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AppInfo app = (AppInfo) apps.get(position);
        ImageView iconView = (ImageView) holder.itemView.findViewById(R.id.icon);
        TextView title = (TextView) holder.itemView.findViewById(R.id.title);
        TextView size = (TextView) holder.itemView.findViewById(R.id.size);
        AppCompatCheckBox checkBox = (AppCompatCheckBox) holder.itemView.findViewById(R.id.checkbox);

        app.setImageViewIcon(context, iconView);
        title.setText(Helper.getNameWithoutExt(app.getName()));
        size.setText(app.getReadableFileSize());

        // Both branches set the checkbox explicitly, because holders are reused and would
        // otherwise keep the previous app's state.
        if (app.isSelected()) {
            checkBox.setChecked(true);
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.INVISIBLE);
            checkBox.setChecked(false);
        }
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    public static class AppInfo extends PageFragment.AndroidFile {
        private String packageNAme;

        public AppInfo(String name, String path, String packageName) {
            // The File built from path supplies the path and size. setName then replaces the file
            // name taken from it with the given display name.
            super(new File(path));
            setName(name);
            this.packageNAme = packageName;
        }

        @Override
        public void setImageViewIcon(Context context, ImageView imageView) {
            // Starts with the error icon and keeps it if the package manager cannot find
            // packageNAme. In that case the exception is only printed.
            Drawable d = Helper.getDrawable(context, R.mipmap.ic_file_error);
            try {
                d = context.getPackageManager().getApplicationIcon(packageNAme);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            imageView.setImageDrawable(d);
        }
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
