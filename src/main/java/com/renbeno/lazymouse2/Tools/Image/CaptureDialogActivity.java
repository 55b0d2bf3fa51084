/*
 * Fetches one image of a requested type from a device through ImageReader with real-time mode off,
 * then shows it in a dialog-style activity. The device and type come from the intent on first
 * launch and from saved state after recreation, and without a device nothing is requested. Each
 * received image is kept in memory for saving and written to a temporary bmp.jpeg for sharing. On
 * save, a timestamped JPEG is written to a folder for its type and registered in MediaStore. The
 * temporary file is deleted in onDestroy.
 */
package com.renbeno.lazymouse2.Tools.Image;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.renbeno.lazymouse2.Connection.Scanning.Device;
import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.R;
import com.bumptech.glide.Glide;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class CaptureDialogActivity extends AppCompatActivity implements ImageReader.IImageReader {

    public static final String TYPE_KEY = "type_key";
    public static final String DEVICE_KEY = "device_key";
    private static final String TAG = "CapDAc";
    private ImageReader imageReader;
    private Device device;
    private int type;
    private ImageView imageView;
    private byte[] buffer;
    private File bmpFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_capture_dialog);
        imageView = (ImageView) findViewById(R.id.shot);
        if (savedInstanceState == null) {
            device = (Device) getIntent().getSerializableExtra(DEVICE_KEY);
            // The type is -1 when the intent has no type extra.
            type = getIntent().getIntExtra(TYPE_KEY, -1);
        } else {
            restoreSavedState(savedInstanceState);
        }
        // With no device, no image is requested: share finds no file, and save writes nothing but
        // still logs the analytics event.
        if (device == null)
            return;
        imageReader = new ImageReader(this, device, this);
        imageReader.setRealTime(false);
        imageReader.getImage(type);
    }

    public void onSaveClick(View view) {
        saveImage();
    }

    public void onShareClick(View view) {
        if (bmpFile != null && bmpFile.exists())
            Helper.shareFile(this, bmpFile.getAbsolutePath(), Helper.getMimeType(bmpFile.getName()));
    }

    public void onCancelClick(View view) {
        finish();
    }

    @Override
    public void imageLoaded(final byte[] bytes, final int offset, final int length) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                byte[] imageByte = Arrays.copyOfRange(bytes, offset, offset + length);
                buffer = imageByte;
                Glide.with(getApplicationContext()).load(imageByte).into(imageView);
                createBmp(imageByte);
            }
        });
    }

    @Override
    public void imageLoaded(Bitmap bitmap) {
    }

    private void createBmp(byte[] bytes) {
        try {
            // The fixed name means each new image overwrites the previous temporary copy.
            // onShareClick and deleteBmp use the same path.
            bmpFile = new File(Environment.getExternalStorageDirectory(), "bmp.jpeg");
            FileOutputStream fos = new FileOutputStream(bmpFile);
            fos.write(bytes);
            fos.close();
        } catch (FileNotFoundException e) {
            Helper.log(Log.ERROR, "Error", e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteBmp() {
        try {
            File file = new File(Environment.getExternalStorageDirectory(), "bmp.jpeg");
            if (file.exists())
                Helper.log(Log.DEBUG, TAG, "Delete Bmp result: " + file.delete());
        } catch (Exception ignored) {
        }
    }

    private void saveImage() {
        try {
            String shotMode = "";
            // A type not listed leaves shotMode empty, so the sub-folder becomes "Lazy s" and the
            // gallery description is empty.
            switch (type) {
                case ImageReader.WEB_CAM:
                    shotMode = "WebCam";
                    break;
                case ImageReader.SCREEN_SHARING:
                case ImageReader.RDP:
                    shotMode = "ScreenShot";
                    break;
                case ImageReader.CLIPBOARD:
                    shotMode = "ClipBoard";
                    break;
            }
            File lazyMouseFolderFile = new File(Environment.getExternalStorageDirectory() + "/Lazy Mouse");
            if (!lazyMouseFolderFile.exists())
                Helper.log(Log.DEBUG, TAG, "Create Lazy Mouse folder result: " + lazyMouseFolderFile.mkdirs());
            File screenShotFolder = new File(lazyMouseFolderFile + "/Lazy " + shotMode + "s");
            if (!screenShotFolder.exists())
                Helper.log(Log.DEBUG, TAG, "Create Lazy Mouse sub folder result: " + screenShotFolder.mkdirs());
            // The current time in milliseconds gives each saved shot its own file name.
            File file = new File(screenShotFolder, System.currentTimeMillis() + ".jpeg");
            if (buffer != null) {
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(buffer);
                fos.close();
                addImageToGallery(this, file.getAbsolutePath(), "Lazy Mouse", shotMode);
                Toast.makeText(this, "Image Saved" + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception ignored) {
        }
        String imageMode;
        // Screen sharing, RDP and any other type are all reported as "Screen".
        switch (type) {
            case ImageReader.WEB_CAM:
                imageMode = "Web Cam";
                break;
            case ImageReader.CLIPBOARD:
                imageMode = "Clipboard";
                break;
            default:
                imageMode = "Screen";
                break;
        }
        Answers.getInstance().logCustom(new
                CustomEvent("Take Shot")
                .putCustomAttribute("From Shortcut", "Yes")
                .putCustomAttribute("Return to another app", "No")
                .putCustomAttribute("Source", imageMode)
                .putCustomAttribute("Real Time", "Off"));
    }

    /**
     * Inserts a row whose DATA column points at the existing file, so the gallery indexes that
     * file instead of copying it. The title and description come from the arguments, with the time
     * taken set to now.
     */
    public static Uri addImageToGallery(Context context, String filePath, String title, String description) {

        ContentValues values = new ContentValues();

        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.DATA, filePath);

        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (imageReader != null)
            imageReader.stopStreaming();
        deleteBmp();
    }

    @Override
    public void cancel() {
        onCancelClick(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saving the device and type lets a recreated activity request the image again without
        // reading the intent.
        outState.putSerializable(DEVICE_KEY, device);
        outState.putInt(TYPE_KEY, type);
        super.onSaveInstanceState(outState);
    }

    private void restoreSavedState(Bundle savedInstanceState) {
        device = (Device) savedInstanceState.getSerializable(DEVICE_KEY);
        // getInt returns 0 when the key is missing.
        type = savedInstanceState.getInt(TYPE_KEY);
    }
}
