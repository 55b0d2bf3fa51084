/*
 * Adapter for a fixed row of file actions. addOptions fills five title-and-icon options, and a tap
 * reports its position and view to IOptionsAdapter unless the adapter is disabled. enable and
 * disable set one flag and rebind all rows; the flag is read again at tap time.
 */
package com.renbeno.lazymouse2.Tools.File;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbeno.lazymouse2.R;

import java.util.ArrayList;
import java.util.List;

class OptionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Option> options = new ArrayList<>();
    private Context context;
    private boolean isEnabled;
    private IOptionsAdapter iOptionsAdapter;

    OptionsAdapter(Context context, IOptionsAdapter iOptionsAdapter) {
        this.context = context;
        isEnabled = true;
        this.iOptionsAdapter = iOptionsAdapter;
    }

    void enable() {
        isEnabled = true;
        notifyDataSetChanged();
    }

    void disable() {
        isEnabled = false;
        notifyDataSetChanged();
    }

    /**
     * Appends without clearing, so a second call lists every option twice. Positions 0 to 4 follow
     * this order, and the position passed to onOptionClick refers to it.
     */
    void addOptions() {
        options.add(new Option(context, R.string.download, R.drawable.ic_file_download));
        options.add(new Option(context, R.string.copy, R.drawable.ic_file_copy));
        options.add(new Option(context, R.string.delete, R.drawable.ic_file_delete));
        options.add(new Option(context, R.string.properties, R.drawable.ic_file_info));
        options.add(new Option(context, R.string.more, R.drawable.ic_file_more));
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.file_option_view, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        final RecyclerView.ViewHolder holder = viewHolder;
        // The ViewHolder keeps no view references, so the icon and title are looked up on every
        // bind.
        Option option = options.get(i);
        ((ImageView) holder.itemView.findViewById(R.id.icon)).setImageResource(option.getIconRes());
        ((TextView) holder.itemView.findViewById(R.id.title)).setText(option.getTitle());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isEnabled) {
                    // getAdapterPosition is read at tap time instead of the bound index; during a
                    // pending change it can be RecyclerView.NO_POSITION, which is passed on as is.
                    iOptionsAdapter.onOptionClick(holder.getAdapterPosition(), holder.itemView);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    interface IOptionsAdapter {
        void onOptionClick(int position, View view);
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View view) {
            super(view);
        }
    }


    /**
     * The title string is resolved once when the Option is built, so it won't follow a later
     * locale change. The icon stays a resource id, and getIcon decodes a new Bitmap on each call.
     */
    private static class Option {
        private String title;
        private int icon;

        Option(String title, int icon) {
            this.title = title;
            this.icon = icon;
        }

        Option(Context context, int title, int icon) {
            this(context.getString(title), icon);
        }

        String getTitle() {
            return title;
        }

        void setTitle(String title) {
            this.title = title;
        }

        int getIconRes() {
            return icon;
        }

        Bitmap getIcon(Context context) {
            return BitmapFactory.decodeResource(context.getResources(), icon);
        }

        void setIcon(int icon) {
            this.icon = icon;
        }
    }
}
