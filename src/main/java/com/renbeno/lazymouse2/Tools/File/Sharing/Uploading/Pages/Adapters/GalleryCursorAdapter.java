/*
 * Fills a grid of image or video thumbnails from a MediaStore cursor and lets the user toggle
 * files for upload. Each row view stores its cursor position as a tag. A click moves the shared
 * cursor to that row, reads the file path, asks the IPage whether that path is already selected,
 * flips the state, updates the checkbox and hands a GalleryInfo to the FileListener. Selection
 * lives in the IPage rather than in the adapter, so bindView reads it again every time a view is
 * reused.
 */
package com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.Pages.Adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import com.renbeno.lazymouse2.R;
import com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.Pages.FileListener;
import com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.Pages.PageFragment;
import com.bumptech.glide.Glide;

import java.io.File;

public class GalleryCursorAdapter extends CursorAdapter {

    private FileListener listener;
    /**
     * Source of truth for which paths are selected; queried on every bind and every click.
     */
    private PageFragment.IPage iPage;
    private boolean isVideo;

    public GalleryCursorAdapter(Context context, FileListener listener, Cursor c, PageFragment.IPage iPage,
                                boolean isVideo) {
        // Flags of 0 mean CursorAdapter neither requeries nor registers a content observer on its
        // own, so the owner must swap or refresh the cursor.
        super(context, c, 0);
        this.listener = listener;
        this.iPage = iPage;
        this.isVideo = isVideo;
    }

    @Override
    public View newView(final Context context, final Cursor cursor, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.image_view, parent, false);


        // Tags the view with its row so the click handler can find that row later; bindView
        // overwrites the tag on reuse.
        view.setTag(cursor.getPosition());

        final AppCompatCheckBox checkBox = (AppCompatCheckBox) view.findViewById(R.id.checkbox);
        final ImageView imageView = view.findViewById(R.id.image);

        // setChecked calls made from code leave isPressed false, so the click and bind paths below
        // do not loop back through this listener.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking by hand goes through the item click to deselect the file
                if (buttonView.isPressed()) {
                    if (!isChecked) {
                        view.performClick();
                    }
                }
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter's current cursor (the owner may have swapped it since this view was
                // made) may sit on any row after other binds, so it is moved to this view's row
                // before reading; the tag holds the Integer set by newView or bindView.
                getCursor().moveToPosition((int) v.getTag());
                String imagePath = getCursor().getString(getCursor().getColumnIndex(MediaStore.Files
                        .FileColumns.DATA));
                GalleryInfo info = new GalleryInfo(new File(imagePath), isVideo);

                // The new state is the opposite of what the IPage reports: an unselected path
                // becomes selected and a selected one deselected. The IPage itself is not changed
                // here; the listener receives info carrying the new state.
                info.setSelected(!iPage.checkSelectedPath(imagePath));

                if (info.isSelected()) {

                    checkBox.setChecked(true);
                    checkBox.setVisibility(View.VISIBLE);
                } else {

                    checkBox.setVisibility(View.INVISIBLE);
                    checkBox.setChecked(false);
                }


                // Hands the tapped thumbnail view to the listener together with the file info.
                listener.onFileClick(imageView, info);


            }
        });
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // Recycled views must point at the row they now show
        view.setTag(cursor.getPosition());

        ImageView image = view.findViewById(R.id.image);
        AppCompatCheckBox checkBox = view.findViewById(R.id.checkbox);

        String imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
        // Uses the static helper because no GalleryInfo exists at bind time.
        GalleryInfo.setImageViewIcon(context, image, new File(imagePath));


        // The checkbox is rebuilt from the IPage on every bind, because the view may previously
        // have shown a different row.
        if (iPage.checkSelectedPath(imagePath)) {
            checkBox.setChecked(true);
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.INVISIBLE);
            checkBox.setChecked(false);
        }

    }

    /**
     * Upload entry for a gallery file that also records whether the grid shows videos.
     */
    public static class GalleryInfo extends PageFragment.AndroidFile {

        private boolean isVideo;

        public GalleryInfo(File file, boolean isVideo) {
            super(file);
            this.isVideo = isVideo;
        }

        public boolean isVideo() {
            return isVideo;
        }

        public void setVideo(boolean video) {
            isVideo = video;
        }

        @Override
        public void setImageViewIcon(Context context, ImageView imageView) {
            setImageViewIcon(context, imageView, getFile());
        }

        /**
         * Static so bindView can load a thumbnail straight from a File. The placeholder shows
         * until Glide finishes, and the application context ties the request to the app's lifetime
         * rather than to an Activity.
         */
        public static void setImageViewIcon(Context context, ImageView imageView, File
                imageFile) {


            Glide.with(context.getApplicationContext()).load(imageFile).placeholder(R.mipmap
                    .picaso_holder).centerCrop().into(imageView);

        }
    }

}
