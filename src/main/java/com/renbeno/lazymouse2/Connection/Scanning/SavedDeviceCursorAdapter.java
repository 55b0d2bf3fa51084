/*
 * Shows saved devices straight from a database Cursor, one row per device with host name, IP, lock
 * icon and round wallpaper thumbnail, and reports row and menu taps to a DeviceListener. Each row
 * view stores its cursor position as its tag: newView sets it and bindView updates it when a view
 * is reused. The click handlers move the adapter's current cursor to that tagged position before
 * passing the cursor on. The listener therefore reads the tapped row from the cursor as positioned
 * at call time.
 */
package com.renbeno.lazymouse2.Connection.Scanning;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

class SavedDeviceCursorAdapter extends CursorAdapter {
    private DeviceListener deviceListener;

    SavedDeviceCursorAdapter(Context context, DeviceListener deviceListener, Cursor c) {
        // Flags of 0 register no content observer and ask for no automatic requery, so new data
        // shows up only when a new cursor is given to the adapter.
        super(context, c, 0);
        this.deviceListener = deviceListener;
    }

    @Override
    public View newView(Context context, final Cursor cursor, ViewGroup parent) {
        final View view = LayoutInflater.from(context).inflate(R.layout.saved_device_view, parent, false);
        // The int casts in the click handlers rely on this tag always holding an Integer position.
        view.setTag(cursor.getPosition());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cursor can be swapped after the view was made, so the adapter's current one is
                // used; moving a closed cursor would throw.
                if (!getCursor().isClosed()) {
                    getCursor().moveToPosition((int) view.getTag());
                    deviceListener.onClick(getCursor());
                }
            }
        });
        // Same position lookup as the row click, but the tapped menu view is also handed over as
        // an anchor.
        view.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!getCursor().isClosed()) {
                    getCursor().moveToPosition((int) view.getTag());
                    deviceListener.onMenuClick(v, getCursor());
                }
            }
        });
        return view;
    }

    @Override
    public void bindView(final View v, final Context context, Cursor cursor) {
        // A closed cursor cannot be read, so the row keeps its old content when the cursor has
        // already been closed.
        if (!cursor.isClosed()) {
            // Recycled views must point at the row they now show
            v.setTag(cursor.getPosition());
            // Columns are read by name, so the cursor given to the adapter must contain HOST_NAME,
            // IP, WALLPAPER_PATH and SECURITY_OPTION.
            String hostName = cursor.getString(cursor.getColumnIndex("HOST_NAME"));
            String ip = cursor.getString(cursor.getColumnIndex("IP"));
            String wallpaperPath = cursor.getString(cursor.getColumnIndex("WALLPAPER_PATH"));
            int securityOption = cursor.getInt(cursor.getColumnIndex("SECURITY_OPTION"));
            TextView hostNameView = (TextView) v.findViewById(R.id.host_name);
            hostNameView.setText(hostName);
            TextView ipView = (TextView) v.findViewById(R.id.ip);
            ipView.setText(ip);
            // Any value other than Device.OPEN shows the closed lock.
            if (securityOption != Device.OPEN) {
                hostNameView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        Helper.getDrawable(context, R.drawable.ic_lock_outline), null);
            } else {
                hostNameView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        Helper.getDrawable(context, R.drawable.ic_lock_open), null);
            }
            // Final so the Glide listener below can change its border once the image arrives.
            final CircleImageView icon = (CircleImageView) v.findViewById(R.id.icon);
            // With no path, or when the file no longer exists, the bundled device icon is shown
            // instead.
            if (wallpaperPath != null) {
                File wallpaperFile = new File(wallpaperPath);
                if (wallpaperFile.exists())
                    Glide.with(context.getApplicationContext())
                            .load(wallpaperFile)
                            .fitCenter().centerCrop()
                            .bitmapTransform(new CropCircleTransformation(context))
                            .listener(new RequestListener<File, GlideDrawable>() {
                                // Both callbacks return false so Glide still applies its own
                                // result handling and places the image into the icon on success.
                                @Override
                                public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    icon.setBorderColor(Helper.getColor(context, R.color.colorAccent));
                                    return false;
                                }
                            })
                            .into(icon);
                else
                    icon.setImageResource(R.mipmap.device_icon);
            } else
                icon.setImageResource(R.mipmap.device_icon);
        }
    }

    interface DeviceListener {
        void onClick(Cursor cursor);

        void onMenuClick(View anchor, Cursor cursor);
    }
}
