/*
 * Lists audio files from a MediaStore cursor, showing a title, a size and a selection checkbox for
 * each. It follows the gallery adapter's pattern: each view's tag holds its cursor row, and a
 * click moves the shared cursor there. The click then flips the selection relative to what the
 * IPage reports and passes a MusicInfo to the FileListener, while bindView rebuilds the checkbox
 * from the IPage. Music rows show a fixed icon instead of a thumbnail of the file.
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
import android.widget.TextView;

import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.R;
import com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.Pages.FileListener;
import com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.Pages.PageFragment;
import com.bumptech.glide.Glide;

import java.io.File;

public class MusicCursorAdapter extends CursorAdapter {
    private FileListener listener;
    private PageFragment.IPage iPage;
    public MusicCursorAdapter(Context context, FileListener listener,Cursor c, PageFragment.IPage iPage) {
        // Flags of 0: CursorAdapter does not requery or observe the cursor by itself, so the owner
        // must swap or refresh it.
        super(context, c, 0);
        this.listener = listener;
        this.iPage = iPage;
    }

    @Override
    public View newView(final Context context, final Cursor cursor, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.file_audio_view, parent, false);
        // Stores the cursor row this view was created for, which the click handler reads back.
        view.setTag(cursor.getPosition());
        final AppCompatCheckBox checkBox = view.findViewById(R.id.checkbox);
        // setChecked calls made from code see isPressed false and are ignored here, so only the
        // user's own uncheck reaches the click path.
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
                // Moves the adapter's current cursor onto this view's row before reading the path,
                // since other binds may have left it anywhere.
                getCursor().moveToPosition((int) v.getTag());
                String audioPath = getCursor().getString(getCursor().getColumnIndex(MediaStore.Files.FileColumns.DATA));
                MusicInfo info = new MusicInfo(new File(audioPath));

                // Selection toggles: a path the IPage already holds is sent as deselected, and any
                // other path as selected.
                info.setSelected(!iPage.checkSelectedPath(audioPath));

                if (info.isSelected()) {

                    checkBox.setChecked(true);
                    checkBox.setVisibility(View.VISIBLE);
                } else {

                    checkBox.setVisibility(View.INVISIBLE);
                    checkBox.setChecked(false);
                }


                // The icon view is looked up inside the clicked row and handed to the listener
                // with the info.
                listener.onFileClick((ImageView) v.findViewById(R.id.icon), info);


            }
        });
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // Recycled views must point at the row they now show
        view.setTag(cursor.getPosition());

        AppCompatCheckBox checkBox = view.findViewById(R.id.checkbox);
        String audioPath = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
        // The title and size come from the file itself. File.length is read at bind time and
        // returns 0 when the file no longer exists, and that byte count is what
        // Helper.getReadableBuffer receives.
        File file = new File(audioPath);
        ((TextView) view.findViewById(R.id.title)).setText(Helper.getNameWithoutExt(file.getName
                ()));
        ((TextView) view.findViewById(R.id.size)).setText(Helper.getReadableBuffer(file.length
                ()));
        // Rebuilds the checkbox from the IPage, since a recycled view may still carry another
        // row's state.
        if (iPage.checkSelectedPath(audioPath)) {
            checkBox.setChecked(true);
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.INVISIBLE);
            checkBox.setChecked(false);
        }
    }

    /**
     * Upload entry for an audio file whose icon is always the music drawable.
     */
    public static class MusicInfo extends PageFragment.AndroidFile {


        private File file;

        public MusicInfo(File file) {
            super(file);
        }

        @Override
        public File getFile() {
            return file;
        }

        @Override
        public void setFile(File file) {
            this.file = file;
        }

        @Override
        public void setImageViewIcon(Context context, ImageView imageView) {

            // Ignores the file and always loads the music icon drawable into the view.
            Glide.with(context.getApplicationContext()).load(R.drawable.music_file_icon).fitCenter().centerCrop().into(imageView);
        }
    }
}
