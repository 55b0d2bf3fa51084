/*
 * Draws saved devices as RecyclerView rows with host name, IP, a lock icon for the security option
 * and a round wallpaper thumbnail. Row taps and menu-button taps go to a DeviceListener along with
 * the Device and its current position. Click handlers are set once in onCreateViewHolder.
 * onBindViewHolder refreshes every per-row view, border and image included, because holders are
 * reused across rows.
 */
package com.renbeno.lazymouse2.Connection.Scanning;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

class SavedDeviceAdapter extends RecyclerView.Adapter<SavedDeviceAdapter.ViewHolder> {
    private List<Device> devices;
    private DeviceListener deviceListener;
    private Context context;

    SavedDeviceAdapter(Context context,List<Device> devices, DeviceListener deviceListener) {
        this.context = context;
        this.devices = devices;
        this.deviceListener = deviceListener;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.saved_device_view, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is resolved on click, not captured at creation, so a recycled
                // holder reports the row it shows now; removed rows give NO_POSITION and are
                // ignored.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION
                        && position < devices.size()) {
                    deviceListener.onClick(devices.get(position), position);
                }
            }
        });
        // The menu callback also receives the tapped view, so the listener has a view to anchor
        // to.
        holder.itemView.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION
                        && position < devices.size()) {
                    deviceListener.onMenuClick(v, devices.get(position), position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Device device = devices.get(position);
        holder.hostNameView.setText(device.getHostName());
        holder.ipView.setText(device.getIp());
        // Any security option other than OPEN, such as PIN_CODE or ASK_BEFORE_CONNECT, shows the
        // closed lock at the end of the host name.
        if (device.getSecurityOption() != Device.OPEN) {
            holder.hostNameView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    Helper.getDrawable(context, R.drawable.ic_lock_outline), null);
        } else {
            holder.hostNameView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    Helper.getDrawable(context, R.drawable.ic_lock_open), null);
        }
        // Reset to white on every bind so a reused holder does not keep the accent border of a
        // previous row; the accent is set again only once the new image loads.
        holder.icon.setBorderColor(Color.WHITE);
        // A null path, or a path naming a missing file, falls back to the bundled device icon.
        if (device.getDesktopWallpaperPath() != null) {
            File wallpaperFile = new File(device.getDesktopWallpaperPath());
            if (wallpaperFile.exists())
                Glide.with(context.getApplicationContext())
                        .load(wallpaperFile)
                        .fitCenter().centerCrop()
                        .bitmapTransform(new CropCircleTransformation(context))
                        .listener(new RequestListener<File, GlideDrawable>() {
                            // Returning false in both callbacks leaves Glide's own handling in
                            // place, so a loaded image is still set into the icon.
                            @Override
                            public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                // Runs only on a successful load, marking rows whose wallpaper
                                // thumbnail is actually shown.
                                holder.icon.setBorderColor(Helper.getColor(context,R.color.colorAccent));
                                return false;
                            }
                        })
                        .into(holder.icon);
            else
                holder.icon.setImageResource(R.mipmap.device_icon);
        } else
            holder.icon.setImageResource(R.mipmap.device_icon);

    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    /**
     * Looks up the three views once per holder so binding needs no repeated findViewById calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView hostNameView, ipView;
        CircleImageView icon;

        public ViewHolder(View view) {
            super(view);
            hostNameView = (TextView) view.findViewById(R.id.host_name);
            ipView = (TextView) view.findViewById(R.id.ip);
            icon = (CircleImageView) view.findViewById(R.id.icon);
        }

    }

    interface DeviceListener {
        void onClick(Device device, int position);

        void onMenuClick(View anchorView, Device device, int position);
    }
}
