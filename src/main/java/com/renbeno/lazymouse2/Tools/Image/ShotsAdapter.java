/*
 * Feeds a RecyclerView one list that mixes screenshot Files and ad views, choosing each row's
 * layout from the item's class: File items get the shot layout and anything else the ad layout.
 * Shot rows show the file's modified date and a Glide-loaded image. Their click, delete and share
 * buttons report the file and position to a Listener, looking up the row's position when tapped.
 * Ad rows take the ad view object from the list itself and move it into the row's frame.
 */
package com.renbeno.lazymouse2.Tools.Image;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdView;
import com.startapp.android.publish.ads.banner.Mrec;

import java.io.File;
import java.util.List;

public class ShotsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int SHOT_VIEW = 0;
    private static final int AD_VIEW = 1;

    private Context context;
    private Listener listener;
    /**
     * Read directly by every callback, so changes to it must be followed by the matching notify
     * call.
     */
    private List<Object> items;

    public ShotsAdapter(Context context, Listener listener, List<Object> items) {
        this.context = context;
        this.listener = listener;

        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SHOT_VIEW) {
            final ShotsHolder holder = new ShotsHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.shot_view, parent, false));
            // Listeners are attached once per holder rather than per bind, and read the position
            // at click time so they follow moved or recycled rows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int position = holder.getAdapterPosition();

                    // NO_POSITION occurs while the row is pending layout or removed; the size
                    // check also guards a list that shrank before the click was handled.
                    if (position != RecyclerView.NO_POSITION && position < items.size()) {
                        Object item = items.get(position);

                        if (item instanceof File) {
                            File file = (File) item;

                            listener.onImageClick(file, position);
                        }
                    }
                }
            });

            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int position = holder.getAdapterPosition();

                    if (position != RecyclerView.NO_POSITION && position < items.size()) {
                        Object item = items.get(position);

                        if (item instanceof File) {
                            File file = (File) item;

                            listener.onDeleteClick(file, position);
                        }
                    }
                }
            });

            holder.share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();

                    if (position != RecyclerView.NO_POSITION && position < items.size()) {
                        Object item = items.get(position);

                        if (item instanceof File) {
                            File file = (File) item;

                            listener.onShareClick(file, position);
                        }
                    }
                }
            });

            return holder;
        }

        // Any view type other than SHOT_VIEW gets the ad layout.
        return new AdHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.shot_ad_view, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (position != RecyclerView.NO_POSITION && position < items.size()) {
            Object item = items.get(position);

            // The view type is checked as well as the item class, since the holder cast below
            // depends on the type.
            if (getItemViewType(position) == SHOT_VIEW) {
                if (item instanceof File) {
                    final ShotsHolder shotsHolder = (ShotsHolder) holder;

                    File file = (File) item;

                    // Dates are formatted as day/month/year with a 12-hour clock.
                    shotsHolder.date.setText(Helper.getDate(file.lastModified(), "dd/MM/yyyy hh:mm"));

                    // Glide is tied to the application context, so loads are not bound to an
                    // activity lifecycle.
                    Glide.with(context.getApplicationContext())
                            .load(file)
                            .listener(new RequestListener<File, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    ((View) shotsHolder.date.getParent()).setVisibility(View.VISIBLE);

                                    return false;
                                }
                            })
                            .into(shotsHolder.imageView);
                }
            } else {
                // Ad items are views themselves; other non-File objects leave the ad row empty.
                if (item instanceof AdView || item instanceof Mrec) {
                    AdHolder adHolder = (AdHolder) holder;

                    View view = (View) item;
                    // The shot_ad_view layout's root must be a FrameLayout for this cast to hold.
                    FrameLayout frameLayout = (FrameLayout) adHolder.itemView;

                    if (frameLayout.getChildCount() > 0) {
                        frameLayout.removeAllViews();
                    }
                    // A view can have only one parent, so an ad still attached to another row is
                    // detached first.
                    if (view.getParent() != null) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }

                    frameLayout.addView(view);
                }
            }

        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any object that is not a File is treated as an ad.
        Object object = items.get(position);
        return object instanceof File ? SHOT_VIEW : AD_VIEW;
    }

    /**
     * Called only for File items, with the adapter position current when the click was handled.
     */
    interface Listener {
        void onImageClick(File file, int position);

        void onDeleteClick(File file, int position);

        void onShareClick(File file, int position);
    }

    public static class ShotsHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView date;
        ImageButton share;
        ImageButton delete;

        public ShotsHolder(View itemView) {
            super(itemView);

            this.imageView = (ImageView) itemView.findViewById(R.id.image);
            this.date = (TextView) itemView.findViewById(R.id.date);
            this.share = (ImageButton) itemView.findViewById(R.id.share);
            this.delete = (ImageButton) itemView.findViewById(R.id.delete);
        }
    }

    /**
     * Holds no fields; its FrameLayout root receives the ad view during binding.
     */
    public static class AdHolder extends RecyclerView.ViewHolder {
        public AdHolder(View itemView) {
            super(itemView);
        }
    }

}
