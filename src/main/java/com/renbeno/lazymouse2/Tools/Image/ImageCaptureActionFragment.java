/*
 * Shows a capture screen that hands its result back to the calling activity. On creation it reads
 * a capture type and an optional output Uri from its arguments, or restores them, and then either
 * launches ScannerActivity to pick a device or asks an ImageReader for one still image. Received
 * bytes are rendered with Glide into the ImageView. When a path was requested the raw bytes are
 * also written there; otherwise the view's drawing cache is polled for a bitmap. The done button
 * appears only after one of these succeeds, and clicking it stops the reader, sets RESULT_OK (with
 * a 64x64 thumbnail when a bitmap exists) and finishes the host.
 */
package com.renbeno.lazymouse2.Tools.Image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.renbeno.lazymouse2.Connection.Listener;
import com.renbeno.lazymouse2.Connection.Scanning.Device;
import com.renbeno.lazymouse2.Connection.Scanning.ScannerActivity;
import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.LazyMouseDatabaseHelper;
import com.renbeno.lazymouse2.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class ImageCaptureActionFragment extends Fragment implements ImageReader.IImageReader, View.OnClickListener {

    /**
     * The same keys name the fragment arguments, the scanner's Device extra and the saved-state
     * entries. PATH_KEY holds a Uri in the arguments but a plain String in saved state.
     */
    public static final String DEVICE_KEY = "device_key";
    public static final String PATH_KEY = "path_key";
    public static final String TYPE_KEY = "type_key";
    private static final String TAG = "IMCap";
    private ImageReader reader;
    private Device device;
    /**
     * Set in onAttach. Every result path casts it to AppCompatActivity, so the host must be one.
     */
    private Context context;
    /**
     * Stays null in path mode. In bitmap mode it is set only once the drawing cache has produced
     * an image.
     */
    private Bitmap bitmap;
    private ImageView imageView;
    private Handler handler;
    private int type;
    /**
     * Null selects bitmap mode; otherwise the received bytes are written to this file path.
     */
    private String requestedPath;
    private ImageButton doneButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_capture_action, container, false);
        context.getPackageManager().clearPackagePreferredActivities(context.getPackageName());
        Listener.getInstance().start();
        doneButton = (ImageButton) view.findViewById(R.id.done);
        doneButton.setOnClickListener(this);
        handler = new Handler();

        imageView = (ImageView) view.findViewById(R.id.shot);
        // Enables the drawing cache so the polling loop in imageLoaded can get a Bitmap of what
        // Glide drew.
        imageView.setDrawingCacheEnabled(true);

        if (savedInstanceState == null) {
            type = getArguments().getInt(TYPE_KEY);
            Uri uri = getArguments().getParcelable(PATH_KEY);
            if (uri != null) {
                // Only the path component of the Uri is kept, and saveImage later opens it
                // directly as a File.
                requestedPath = uri.getPath();
                Helper.log(Log.DEBUG, TAG, requestedPath);
            }
        } else restoreSavedState(savedInstanceState);

        // On first creation no device is known, so the scanner is launched and the shot waits for
        // onActivityResult. After recreation the restored device lets the shot be taken at once.
        if (device == null) {
            startActivityForResult(new Intent(inflater.getContext(), ScannerActivity.class), ScannerActivity.REQUEST_CODE);
        } else takeShot();
        return view;
    }

    @Override
    public void onClick(View view) {
        String src;
        // Every type other than WEB_CAM is reported as the screen.
        if (type != ImageReader.WEB_CAM) src = "Screen";
        else src = "Web Cam";
        Answers.getInstance().logCustom(new CustomEvent("Take Shot")
                .putCustomAttribute("From Shortcut", "No")
                .putCustomAttribute("Return to another app", "Yes")
                .putCustomAttribute("Source", src)
                .putCustomAttribute("Real Time", "Off"));

        if (reader != null) {
            reader.stopStreaming();
        }
        Intent dataBack = new Intent();
        if (bitmap != null) {
            Helper.log(Log.DEBUG, TAG, "returning bitmap");
            // extractThumbnail scales and centre-crops to exactly 64x64 before the bitmap goes
            // into the "data" extra.
            dataBack.putExtra("data", ThumbnailUtils.extractThumbnail(bitmap, 64, 64));
            ((AppCompatActivity) context).setResult(Activity.RESULT_OK, dataBack);
        } else {
            ((AppCompatActivity) context).setResult(Activity.RESULT_OK);
        }
        ((AppCompatActivity) context).finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A failed scan or any other request code finishes the host with RESULT_CANCELED.
        if (requestCode == ScannerActivity.REQUEST_CODE) {
            if (resultCode == AppCompatActivity.RESULT_OK) {
                switch (data.getAction()) {
                    case "device_id_action":
                        // The scanner reports a device either as a database row id, looked up
                        // here, or as a serialized Device (next case). A missing extra gives id 0;
                        // an unmatched row leaves device null and takes no shot.
                        long id = data.getLongExtra("device_id_key", 0);
                        LazyMouseDatabaseHelper lazyMouseDatabaseHelper = new LazyMouseDatabaseHelper(context);
                        Cursor cursor = lazyMouseDatabaseHelper.getReadableDatabase().query("DEVICE",
                                new String[]{"_id", "HOST_NAME", "IP"}, "_id = ?", new String[]{"" + id},
                                null, null, null, null);
                        if (cursor.moveToFirst()) {
                            String hostName = cursor.getString(cursor.getColumnIndex("HOST_NAME"));
                            String ip = cursor.getString(cursor.getColumnIndex("IP"));
                            device = new Device(hostName, ip);
                            takeShot();
                        }
                        // Closed after both the found and not-found cases.
                        cursor.close();
                        break;
                    case "device_action":
                        device = (Device) data.getSerializableExtra(DEVICE_KEY);
                        takeShot();
                        break;
                }
            } else cancel();
        } else cancel();
    }

    private void takeShot() {
        if (device != null) {
            // The reader is created once and reused. Real-time is switched off before each request
            // so a single image is fetched; with no device this does nothing.
            if (reader == null) reader = new ImageReader(context, device, this);
            reader.setRealTime(false);
            reader.getImage(type);
        }
    }

    @Override
    public void imageLoaded(final byte[] bytes, final int start, final int limit) {
        // Posts to the handler made in onCreateView, so the copy, the Glide call and the view
        // updates run on that handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // limit is used as a length, not an end index: start 4 and limit 100 copy indices
                // 4 through 103.
                final byte[] bites = Arrays.copyOfRange(bytes, start, limit + start);
                Glide.with(context.getApplicationContext()).load(bites).listener(new RequestListener<byte[], GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, byte[] model, Target<GlideDrawable> target, boolean isFirstResource) {
                        // Returning false leaves failure handling to Glide; the done button stays
                        // hidden.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, byte[] model, Target<GlideDrawable> target,
                                                   boolean isFromMemoryCache, boolean isFirstResource) {
                        if (requestedPath != null) {
                            // model is the copied byte array, so the file gets the encoded bytes
                            // as received, not a re-encoded image.
                            File file = saveImage(model);
                            if (file != null && file.exists()) {
                                doneButton.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Poll until the view's drawing cache holds the rendered image
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The cache is null until the view has drawn the image, so
                                    // this retries every 10 ms until a bitmap appears.
                                    bitmap = imageView.getDrawingCache();
                                    if (bitmap == null) handler.postDelayed(this, 10);
                                    else doneButton.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                        // Returning false lets Glide still set the drawable into imageView.
                        return false;
                    }
                }).into(imageView);
            }
        });
    }

    /**
     * This callback variant has no effect here; only the byte form is handled.
     */
    @Override
    public void imageLoaded(Bitmap bitmap) {
    }

    /**
     * Returns the written file. It returns null when the path is inside the app's data directory,
     * when bytes are null, or when any exception occurs.
     */
    private File saveImage(byte[] bytes) {
        try {
            File imageFile = new File(requestedPath);
            if (isInsideAppData(imageFile)) {
                Helper.log(Log.DEBUG, TAG, "refusing output path " + requestedPath);
                return null;
            }
            if (bytes != null) {
                // FileOutputStream truncates an existing file, so a previous image at that path is
                // overwritten.
                FileOutputStream fos = new FileOutputStream(imageFile);
                try {
                    fos.write(bytes);
                } finally {
                    // Closing in finally releases the stream even when write throws; that
                    // IOException is caught below.
                    fos.close();
                }
                return imageFile;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception ignored) {
        }
        return null;
    }

    private boolean isInsideAppData(File file) throws IOException {
        // Canonical paths resolve ".." segments and symbolic links before the prefix test. If the
        // data dir is D, then D/files/a.png and D/x/../a.png are refused, but D2/a.png is not,
        // because a separator is appended to D before startsWith.
        String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both onAttach overloads store the host, so context is set whichever one the framework
        // calls.
        this.context = context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public void onDestroy() {
        try {
            // Errors while stopping are swallowed so super.onDestroy always runs.
            if (reader != null) reader.stopStreaming();
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    public void cancel() {
        ((AppCompatActivity) context).setResult(Activity.RESULT_CANCELED);
        ((AppCompatActivity) context).finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written under the same keys that restoreSavedState reads back.
        outState.putSerializable(DEVICE_KEY, device);
        outState.putString(PATH_KEY, requestedPath);
        outState.putInt(TYPE_KEY, type);
        super.onSaveInstanceState(outState);
    }

    /**
     * Called from onCreateView only when a saved bundle exists.
     */
    public void restoreSavedState(Bundle savedInstanceState) {
        device = (Device) savedInstanceState.getSerializable(DEVICE_KEY);
        requestedPath = savedInstanceState.getString(PATH_KEY);
        type = savedInstanceState.getInt(TYPE_KEY);
    }
}
