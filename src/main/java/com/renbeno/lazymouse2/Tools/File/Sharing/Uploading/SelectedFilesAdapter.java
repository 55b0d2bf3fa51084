/*
 * Shows the selectable file list in a RecyclerView, with each row giving an icon, a name, a size
 * for plain files and a checkbox. The adapter holds the same list object as its host, so flipping
 * a file's selected flag here is seen there directly. A row click is the one place where selection
 * flips. A user tap on the checkbox is routed into that click, so the model changes once and the
 * listener is told once.
 */
package com.renbeno.lazymouse2.Tools.File.Sharing.Uploading;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbeno.lazymouse2.R;
import com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.Pages.PageFragment;

import java.util.List;

public class SelectedFilesAdapter extends RecyclerView.Adapter<SelectedFilesAdapter.ViewHolder> {
    private Context context;
    /**
     * Held by reference, not copied, so the host's later pruning changes what getItemCount
     * reports.
     */
    private List<PageFragment.AndroidFile> files;
    private OnSelectChangeListener onSelectChangeListener;

    public SelectedFilesAdapter(Context context, OnSelectChangeListener listener, List<PageFragment.AndroidFile> files) {
        this.context = context;
        this.onSelectChangeListener = listener;
        this.files = files;
    }

    @Override
    public SelectedFilesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new SelectedFilesAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.selected_file_view, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time because holders are reused; NO_POSITION
                // during layout changes and an index past the end after the list shrinks are
                // ignored.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION || pos >= files.size())
                    return;
                PageFragment.AndroidFile selectedFile = files.get(pos);
                selectedFile.setSelected(!selectedFile.isSelected());
                // Syncing the checkbox fires onCheckedChanged, but isPressed is false for this
                // programmatic change, so it does not click again.
                holder.checkBox.setChecked(selectedFile.isSelected());
                if (selectedFile.isSelected())
                    onSelectChangeListener.onSelect(selectedFile, pos);
                else
                    onSelectChangeListener.onUnSelect(selectedFile, pos);
            }
        });
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a user's touch on the checkbox forwards to the row click; a tap has already
                // toggled the box, and the click then flips the model to match. Changes made by
                // binding or by the click itself are filtered out, so the same tap is not applied
                // twice.
                if (buttonView.isPressed())
                    holder.itemView.performClick();
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(SelectedFilesAdapter.ViewHolder holder, int position) {
        PageFragment.AndroidFile file = files.get(position);
        file.setImageViewIcon(context, holder.icon);
        holder.tittle.setText(file.getName());
        // Visibility is set in both branches because a recycled holder may carry the state of its
        // previous row.
        if (file.isFile()) {
            holder.size.setVisibility(View.VISIBLE);
            holder.size.setText(file.getReadableFileSize());
        } else
            holder.size.setVisibility(View.GONE);
        // Binding sets the box from the model; the checked listener ignores it because the box is
        // not pressed.
        holder.checkBox.setChecked(file.isSelected());
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView tittle;
        TextView size;
        AppCompatCheckBox checkBox;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            tittle = (TextView) itemView.findViewById(R.id.title);
            size = (TextView) itemView.findViewById(R.id.size);
            checkBox = (AppCompatCheckBox) itemView.findViewById(R.id.checkbox);
        }
    }

    /**
     * Implemented by the host so it can refresh after each change; the position is the adapter
     * position at click time.
     */
    interface OnSelectChangeListener {
        void onSelect(PageFragment.AndroidFile androidFile, int position);

        void onUnSelect(PageFragment.AndroidFile androidFile, int position);
    }
}
