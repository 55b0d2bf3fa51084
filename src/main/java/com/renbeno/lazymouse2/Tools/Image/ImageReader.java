/*
 * Requests images from a server and turns the byte stream it sends back into images for an
 * IImageReader caller. The flow starts with getImage(type): web cam streams first go through
 * GetCameras, which fetches camera names and lets the user pick one, and every stream then goes
 * through GetAvailableResolution, which picks a resolution and starts GetImage. GetImage calls
 * setUpNetwork, which sends a request through the inherited UDP write and then accepts a TCP
 * connection back from the server on a fixed local port. It then reads length-framed images from
 * that connection until it is cancelled or the stream ends. The tasks share the outer fields type,
 * resolution, camPosition, interval, isRealTime, reader and maxBuffer, so these must be set before
 * a task that reads them starts. showResolutions and restart stop the current GetImage and start a
 * new one with the current settings.
 */
package com.renbeno.lazymouse2.Tools.Image;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renbeno.lazymouse2.Connection.Listener;
import com.renbeno.lazymouse2.Connection.Operation;
import com.renbeno.lazymouse2.Connection.Scanning.Device;
import com.renbeno.lazymouse2.Connection.UdpConnection;
import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("deprecation")
public class ImageReader extends UdpConnection {

    /**
     * Stream type codes passed to getImage; the value picks the request sent in setUpNetwork and
     * decides whether progress dialogs are shown and how frames reach the caller.
     */
    public static final int WEB_CAM = 0;
    public static final int SCREEN_SHARING = 1;
    public static final int RDP = 2;
    public static final int CLIPBOARD = 3;
    public static final int DESKTOP_WALLPAPER = 4;


    private final String TAG = "STREAMING";

    /**
     * Sent as text in the last colon-separated field of every request, so a changed value only
     * takes effect with the next request, for example after restart; getImage forces "100" for web
     * cam.
     */
    private String interval = "50";
    private int type;
    /**
     * Input stream of the accepted TCP socket, set by setUpNetwork and read by GetImage;
     * stopStreaming closes it to break a blocking read.
     */
    private InputStream reader;
    /**
     * Index of the camera chosen in the GetCameras dialog; it is only sent in web cam requests.
     */
    private int camPosition;
    /**
     * Its toString form "WxH" is embedded in every request; showResolutions replaces it and
     * restarts the stream.
     */
    private Resolution resolution;
    private List<Resolution> availableResolutions;
    private GetImage getImage;
    private Handler handler;
    /**
     * Receive buffer size of the accepted socket, used by GetImage as the size of its read buffer
     * and of each read.
     */
    private int maxBuffer;
    private Device device;

    /**
     * Cleared at the start of every GetImage run and set after the first successful read; if still
     * false when the task ends, the caller is told to cancel.
     */
    private boolean isLoadedOnce;
    private IImageReader caller;
    private Context context;
    /**
     * Selects the real-time request values, a 2 second read timeout on the socket, and whether
     * frames are handed over as Bitmaps on the UI thread or as raw bytes.
     */
    private boolean isRealTime;

    /**
     * The Handler binds to the Looper of the constructing thread, so restart's delayed runnables
     * run there; registering with the Listener singleton replaces any reader registered before.
     */
    public ImageReader(Context context, Device device, IImageReader caller) {
        super(device.getIp(), false);
        this.context = context;
        this.caller = caller;
        this.device = device;
        handler = new Handler();
        Listener.getInstance().imageReader = this;
    }

    public Context getContext() {
        return context;
    }

    public boolean isRealTime() {
        return isRealTime;
    }

    public void setRealTime(boolean realTime) {
        isRealTime = realTime;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    String getInterval() {
        return interval;
    }

    void setInterval(String interval) {
        this.interval = interval;
    }


    /**
     * Send a request to server to start streaming
     *
     * @param request message for the server
     */
    private void sendRequset(String request) {
        // Builds the colon-separated request; for example a web cam request with resolution
        // 480x360, camera 0 and interval 100 becomes request + ":480x360:0:100", and the other
        // types drop the camera field.
        if (type == WEB_CAM)
            write(Operation.Types.IMAGE, request + ":" + resolution + ":" + camPosition
                    + ":" + interval);
        else
            write(Operation.Types.IMAGE, request + ":" + resolution + ":" + interval);
    }

    /**
     * Create TCP Socket connection and accept incoming client connection from Server
     *
     * @param task Asynk Task mainly used only for checking if it is canceld by the user or not
     * @throws IOException
     */
    private void setUpNetwork(AsyncTask task) throws IOException {
        // A cancelled task returns before sending anything or touching reader.
        if (task.isCancelled())
            return;
        // Types outside the five constants send no request but still go on to listen for a
        // connection.
        switch (type) {
            case WEB_CAM:
                //Send request to web cam in loop or if cancle in loop
                if (isRealTime)
                    sendRequset(Operation.Values.WEBCAMREALTIME);
                else
                    sendRequset(Operation.Values.WEB_CAM);
                break;
            case SCREEN_SHARING:
                //Send request to Desktop in loop or if cancle in loop
                if (isRealTime)
                    sendRequset(Operation.Values.SCREEN_SHOT_REAL_TIME);
                else
                    sendRequset(Operation.Values.SCREENSHOT);
                break;
            case CLIPBOARD:
                //Send request for the clipboard image
                sendRequset(Operation.Values.CLIPBOARD_IMAGE);
                break;
            case RDP:
                //Send request for the remote desktop
                sendRequset(Operation.Values.REMOTE_CONTROL);
                break;
            case DESKTOP_WALLPAPER:
                //Send request for the desktop wallpaper
                sendRequset(Operation.Values.DESKTOP_WALLPAPER);
                break;
        }
        // The server connects back to this port; accept waits up to 5000 ms, and on timeout the
        // socket is closed and the whole method runs again, which re-sends the request, so the
        // handshake repeats until a connection arrives or the task is cancelled.
        ServerSocket serverSocket = null;
        try {
            serverSocket = new ServerSocket(19998);
            try {
                serverSocket.setSoTimeout(5000);
                Socket incomingSocket = serverSocket.accept();
                // Only real-time streams get a read timeout, so only they can raise the
                // SocketTimeoutException that GetImage answers with restart.
                incomingSocket.setTcpNoDelay(false);
                if (isRealTime)
                    incomingSocket.setSoTimeout(2000);
                // The receive buffer size sets the chunk size GetImage reads with.
                maxBuffer = incomingSocket.getReceiveBufferSize();
                Helper.log(Log.DEBUG, "BufferSize", maxBuffer + "");
                reader = incomingSocket.getInputStream();
                // The listening socket is closed after a single accept, freeing the port for the
                // next task; the accepted socket stays open through reader.
                serverSocket.close();
            } catch (SocketTimeoutException e) {
                if (serverSocket != null)
                    serverSocket.close();
                setUpNetwork(task);
            }
        } catch (SocketTimeoutException e) {
            try {
                if (serverSocket != null)
                    serverSocket.close();
                setUpNetwork(task);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * If the reader is not null, Kill it to stop streaming
     */
    void stopStreaming() {
        // Closing the stream makes a pending read in GetImage throw, so its loop ends through the
        // generic catch.
        if (reader != null) {
            try {
                reader.close();
                Helper.log(Log.INFO, TAG, "Stream Closed");
            } catch (IOException e) {
                Helper.log(Log.ERROR, TAG, "Closing Stream Error: " + e.getMessage());
            }
        }
        // cancel(false) does not interrupt the worker thread; the loop only notices at its next
        // isCancelled check.
        if (getImage != null)
            getImage.cancel(false);
    }

    /**
     * Stop streaming and start getting images again once the current task has finished
     */
    void restart() {
        stopStreaming();
        // Checks every 1000 ms and only creates a new GetImage once the old one has left RUNNING,
        // so two tasks never share the reader field at the same time.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getImage != null && getImage.getStatus() == AsyncTask.Status.RUNNING) {
                    handler.postDelayed(this, 1000);
                } else {
                    Helper.log(Log.INFO, TAG, "Going to restart");
                    getImage = new GetImage();
                    getImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }, 1000);
    }

    /**
     * Start getting images from server
     *
     * @param type one of WEB_CAM, SCREEN_SHARING, RDP, CLIPBOARD or DESKTOP_WALLPAPER
     */
    public void getImage(int type) {
        // type must be stored before any task starts, because every task reads it; the web cam
        // interval override replaces any value from setInterval.
        this.type = type;
        if (type == WEB_CAM)
            interval = "100";
        // Web cam goes through the camera chooser, which starts GetAvailableResolution itself
        // after a choice; other types start it directly.
        if (type == WEB_CAM)
            new GetCameras().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            new GetAvailableResolution().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Does nothing until GetAvailableResolution has stored the list; the current entry is
     * preselected, and the fallback 360p resolution is not in the list, so indexOf gives -1 and
     * nothing is preselected.
     */
    void showResolutions() {
        if (availableResolutions != null) {
            CharSequence[] items = new CharSequence[availableResolutions.size()];
            for (int i = 0; i < availableResolutions.size(); i++)
                items[i] = availableResolutions.get(i).getTitle();

            new MaterialDialog.Builder(context).items(items)
                    .itemsCallbackSingleChoice(availableResolutions.indexOf(resolution), new
                            MaterialDialog.ListCallbackSingleChoice() {
                                @Override
                                public boolean onSelection(MaterialDialog dialog, View
                                        itemView, int which, CharSequence text) {
                                    // Picking an entry replaces the resolution and restarts the
                                    // stream, so the next request carries the new size.
                                    resolution = availableResolutions.get(which);
                                    restart();
                                    return true;
                                }
                            }).show();
        }
    }

    private void logFirebase() {

    }

    //Interface to called on every image update
    public interface IImageReader {
        /**
         * The Bitmap version is called on the UI thread from onProgressUpdate; the byte version is
         * called on the worker thread with GetImage's whole buffer plus the offset and length of
         * one encoded image.
         */
        void imageLoaded(Bitmap image);

        void imageLoaded(byte[] image, int offset, int length);

        /**
         * Called when a progress dialog or the camera dialog is cancelled, and when GetImage ends
         * without reading any bytes.
         */
        void cancel();
    }

    //Named stream resolution
    private class Resolution {
        private String title;
        private Point resolution;

        Resolution(String Title, Point Resolution) {
            this.title = Title;
            this.resolution = Resolution;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public Point getResolution() {
            return resolution;
        }

        public void setResolution(Point resolution) {
            this.resolution = resolution;
        }

        @Override
        public String toString() {
            // Gives the "WxH" form used in requests, for example "1280x720".
            return resolution.x + "x" + resolution.y;
        }
    }

    //Finds the resolutions that fit both the phone and the PC screen, then starts streaming
    private class GetAvailableResolution extends AsyncTask<Object, Object, List<Resolution>> {
        private final String TAG = "AvailableResolution";
        private SweetAlertDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // No dialog for wallpaper, so progressDialog stays null in that case and every later
            // use checks the type first.
            if (type != DESKTOP_WALLPAPER) {
                progressDialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
                progressDialog.getProgressHelper().setBarColor(Helper.getColor(context, R.color
                        .colorAccent));
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setTitleText("Loading...");
                // Cancelling the dialog cancels the task and notifies the caller.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        GetAvailableResolution.this.cancel(false);
                        caller.cancel();
                    }
                });
                // Any exception from show is swallowed, so the task still runs without a visible
                // dialog.
                try {
                    progressDialog.show();
                } catch (Exception e) {
                }
            }
        }

        /**
         * Presets are listed from smallest to largest and filtered in that order, so the last
         * entry is the largest that fits; with limits 1080x1920 only 352x240, 480x360 and 858x480
         * remain, because 1280 exceeds 1080.
         */
        private List<Resolution> generateResolutions(int maxWidth, int maxHeight) {
            Resolution SD = new Resolution("240p (SD)", new Point(352, 240));
            Resolution _360P = new Resolution("360p", new Point(480, 360));
            Resolution _480P = new Resolution("480p", new Point(858, 480));
            Resolution HD = new Resolution("720p (Half HD)", new Point(1280, 720));
            Resolution FullHD = new Resolution("1080p (Full HD)", new Point(1920, 1080));
            Resolution _4K = new Resolution("2160p (4K)", new Point(3860, 2160));
            List<Resolution> resolutions = new ArrayList<>();
            List<Resolution> filteredResolutions = new ArrayList<>();

            resolutions.add(SD);
            resolutions.add(_360P);
            resolutions.add(_480P);
            resolutions.add(HD);
            resolutions.add(FullHD);
            resolutions.add(_4K);

            for (int i = 0; i < resolutions.size(); i++) {
                if (resolutions.get(i).resolution.x <= maxWidth && resolutions.get(i).resolution.y
                        <= maxHeight)
                    filteredResolutions.add(resolutions.get(i));
            }
            return filteredResolutions;
        }

        @Override
        protected List<Resolution> doInBackground(Object... voids) {
            // Runs on the worker thread; the phone size is the limit for web cam or when the
            // device reports no screen size.
            int mobileWidth = Helper.getScreenSize(context).x;
            int mobileHeight = Helper.getScreenSize(context).y;
            Helper.log(Log.INFO, TAG, "Mobile size: " + mobileWidth + "x" + mobileHeight);
            //Show user only the resolutions available on both phone and server
            if (type != WEB_CAM && device.getScreenSize() != null) {
                int pcWidth = device.getScreenSize().roundX();
                int pcHeight = device.getScreenSize().roundY();
                Helper.log(Log.INFO, TAG, "PC size: " + pcWidth + "x" + pcHeight);
                mobileWidth = Math.min(pcWidth, mobileWidth);
                mobileHeight = Math.min(pcHeight, mobileHeight);
                Helper.log(Log.INFO, TAG, "Max size: " + mobileWidth + "x" + mobileHeight);
                return generateResolutions(mobileWidth, mobileHeight);
            } else {
                return generateResolutions(mobileWidth, mobileHeight);
            }
        }

        @Override
        protected void onPostExecute(List<Resolution> availableResolutions) {
            super.onPostExecute(availableResolutions);
            if (type != DESKTOP_WALLPAPER)
                progressDialog.dismiss();
            ImageReader.this.availableResolutions = availableResolutions;
            if (availableResolutions.size() > 0) {
                // Real-time screen sharing, web cam and remote control start at the second preset
                // (480x360 when at least two fit); clipboard, wallpaper and non-real-time streams
                // take the largest that fits.
                if ((isRealTime && type != CLIPBOARD && type != DESKTOP_WALLPAPER)) {
                    if (availableResolutions.size() > 1)
                        resolution = availableResolutions.get(1);
                    else
                        resolution = availableResolutions.get(0);
                } else {
                    resolution = availableResolutions.get(availableResolutions.size() - 1);
                }
            } else {
                // When nothing fits, a 480x360 resolution that is not in the list is used.
                resolution = new Resolution("360p", new Point(480, 360));
            }
            logFirebase();
            // Streaming always starts here once a resolution is set; the task is kept in getImage
            // so stopStreaming and restart can reach it.
            getImage = new GetImage();
            getImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    //Gets the names of the server's web cams and lets the user choose one
    private class GetCameras extends AsyncTask<Void, String, Void> {
        /**
         * This reader shadows the outer stream field and carries text lines instead of image
         * bytes.
         */
        private BufferedReader reader;
        private List<String> names;
        private SweetAlertDialog progressDialog;
        /**
         * Index of the camera the user selected, copied to camPosition when Start is pressed.
         */
        private int which;

        /**
         * Same connect-back handshake as the outer setUpNetwork, but it asks for camera names and
         * waits up to 10000 ms per accept.
         */
        private void setUpNetwork(AsyncTask task) throws IOException {
            if (task.isCancelled())
                return;
            //Send request to Web cam to return list of its names
            write(Operation.Types.IMAGE, Operation.Values.LOAD_CAMERAS);
            ServerSocket serverSocket = null;
            try {
                serverSocket = new ServerSocket(19998);
                try {
                    serverSocket.setSoTimeout(10000);
                    Socket incomingSocket = serverSocket.accept();
                    incomingSocket.setTcpNoDelay(true);
                    reader = new BufferedReader(new InputStreamReader(incomingSocket
                            .getInputStream()));
                    serverSocket.close();
                } catch (SocketTimeoutException e) {
                    if (serverSocket != null)
                        serverSocket.close();
                    setUpNetwork(task);
                }
            } catch (SocketTimeoutException e) {
                try {
                    if (serverSocket != null)
                        serverSocket.close();
                    setUpNetwork(task);
                } catch (IOException ignored) {
                }
            }
        }

        /**
         * Selecting an item only records the index (the callback returns false); Start uses the
         * dialog's selected index, or 0 when nothing was chosen, and then looks up resolutions.
         */
        private void showDevices() {
            new MaterialDialog.Builder(context)
                    .items(names).title(context.getString(R.string.choose_camera))
                    .limitIconToDefaultSize().iconRes(R.mipmap.capture_camera)
                    .cancelable(true).canceledOnTouchOutside(true)
                    .positiveText(context.getString(R.string.start))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction
                                which) {
                            GetCameras.this.which = Math.max(dialog.getSelectedIndex(), 0);
                            Helper.log(Log.ERROR, "Device", names.get(GetCameras.this.which));
                            ImageReader.this.camPosition = GetCameras.this.which;
                            // execute() runs on the default serial executor, unlike the other
                            // tasks, which use the thread pool.
                            new GetAvailableResolution().execute();
                        }
                    })
                    .cancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            caller.cancel();
                        }
                    }).itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice
                    () {
                @Override
                public boolean onSelection(MaterialDialog dialog, View itemView, int which,
                                           CharSequence text) {
                    GetCameras.this.which = which;
                    return false;
                }
            }).show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The list is rebuilt on every run, so names never carry over between runs.
            names = new ArrayList<>();
            progressDialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
            progressDialog.getProgressHelper().setBarColor(Helper.getColor(context, R.color
                    .colorAccent));
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setTitleText("Loading...");
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    GetCameras.this.cancel(false);
                    caller.cancel();
                }
            });
            try {
                progressDialog.show();
            } catch (Exception e) {
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                setUpNetwork(GetCameras.this);
                String data;
                // Each line is one camera name, published to the UI thread; the loop ends on end
                // of stream or cancel, and an IOException keeps the names read so far.
                while (!GetCameras.this.isCancelled() && (data = reader.readLine()) != null)
                    publishProgress(data);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null)
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Progress updates and onPostExecute are both delivered on the UI thread in posting
            // order, so all names are present by the time onPostExecute runs.
            names.add(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            // With no names, no chooser is shown and the caller is not notified.
            if (names.size() > 0)
                showDevices();
        }
    }


    //Receives the image stream and hands every complete image to the caller
    private class GetImage extends AsyncTask<Void, Bitmap, Void> {
        private SweetAlertDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Helper.log(Log.INFO, TAG, "Starts with resolution: " + resolution + " And " +
                    "interval: " + interval);
            isLoadedOnce = false;
            if (type != DESKTOP_WALLPAPER) {
                progressDialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
                progressDialog.getProgressHelper().setBarColor(Helper.getColor(context, R.color
                        .colorAccent));
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setTitleText("Loading...");
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        GetImage.this.cancel(false);
                        caller.cancel();
                    }
                });
                try {
                    progressDialog.show();
                } catch (Exception e) {
                }
            }
        }

        /**
         * The new frame is drawn 1:1 at the origin over a mutable copy of the previous one; since
         * it is only called for equal sizes, it covers the whole frame, and any transparent pixels
         * in the new frame keep the old ones.
         */
        private Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
            Bitmap bmOverlay = bmp1.copy(bmp1.getConfig(), true);
            Canvas canvas = new Canvas(bmOverlay);
            canvas.drawBitmap(bmp2, null, new Rect(0, 0, bmp2.getWidth(), bmp2.getHeight()), null);
            return bmOverlay;
        }

        /**
         * Collections.indexOfSubList needs object lists, and Arrays.asList on a primitive byte[]
         * would give a one-element List<byte[]>, so the bytes are boxed first.
         */
        private Byte[] bytesToObjects(byte[] bytesPrim) {
            Byte[] bytes = new Byte[bytesPrim.length];
            int i = 0;
            for (byte b : bytesPrim) bytes[i++] = b; //Autoboxing
            return bytes;
        }

        /**
         * Returns the first index where sub starts in source, or -1 when it is absent.
         */
        private int findArray(Byte[] source, Byte[] sub) {
            return Collections.indexOfSubList(Arrays.asList(source), Arrays.asList(sub));
        }

        private boolean isSizesEqual(int w1, int h1, int w2, int h2) {
            return (w1 == w2 && h1 == h2);
        }

        /**
         * Each frame is a start marker, the image length as ASCII decimal digits, an end marker,
         * and then that many bytes of encoded image; bytes build up in finalBuffer until a whole
         * frame is present.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                setUpNetwork(GetImage.this);
                Helper.log(Log.INFO, TAG, "Connection setup Finished");
                int bytesRead;
                ByteArrayOutputStream finalBuffer = new ByteArrayOutputStream();
                byte[] buffer = new byte[maxBuffer];
                Byte[] beforeLength = new Byte[]{0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07
                        , 0x08,
                        0x09, 0x09, 0x08, 0x07, 0x06, 0x05, 0x04, 0x03, 0x02, 0x01, 0x00};
                Byte[] afterLength = new Byte[]{0x09, 0x08, 0x07, 0x06, 0x05, 0x04, 0x03, 0x02,
                        0x01, 0x00, 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09};
                // Positions of both markers within finalBuffer's current contents; dataLength 0
                // means the length has not been parsed yet.
                int beforeLengthIndex = 0;
                int afterLengthIndex = 0;
                int dataLength = 0;
                Bitmap oldBitmap = null;
                Bitmap image;
                boolean hasRest = false;
                while (!isCancelled()) {
                    try {
                        //Read the next chunk from the stream, unless the last one still holds bytes of a next image
                        if (hasRest) {
                            hasRest = false;
                        } else if ((bytesRead = reader.read(buffer, 0, maxBuffer)) == -1) {
                            break;
                        } else {
                            isLoadedOnce = true;
                            Helper.log(Log.DEBUG, TAG, bytesRead + "");
                            finalBuffer.write(buffer, 0, bytesRead);
                            finalBuffer.flush();
                        }
                        //If we didn't receive the length of image yet
                        if (dataLength == 0) {
                            beforeLengthIndex = findArray(bytesToObjects(finalBuffer.toByteArray()),
                                    beforeLength);
                            afterLengthIndex = findArray(bytesToObjects(finalBuffer.toByteArray()),
                                    afterLength);
                            if (beforeLengthIndex > -1) {
                                if (afterLengthIndex > beforeLengthIndex) {
                                    String length = new String(Arrays.copyOfRange
                                            (finalBuffer.toByteArray(), beforeLengthIndex +
                                                    beforeLength.length, afterLengthIndex), "ASCII");
                                    dataLength = Integer.parseInt(length);
                                    Helper.log(Log.DEBUG, TAG, "Length: " + length);
                                }
                            }
                        }
                        byte[] toDecodedBuffer = finalBuffer.toByteArray();
                        //If the finalBuffer Contains the whole image
                        if (dataLength != 0 && afterLengthIndex + afterLength.length
                                + dataLength <= toDecodedBuffer.length) {
                            // decodeByteArray gives null for undecodable data; such a frame is not
                            // published as a Bitmap but is still passed as raw bytes in the
                            // non-real-time path.
                            image = BitmapFactory.decodeByteArray(toDecodedBuffer,
                                    afterLengthIndex + afterLength.length, dataLength);
                            //Draw the new image over the previous one when both have the same size
                            if (image != null && oldBitmap != null && isSizesEqual(image.getWidth(),
                                    image.getHeight(), oldBitmap.getWidth(),
                                    oldBitmap.getHeight())) {
                                // Web cam frames are never overlaid and never kept as the previous
                                // frame.
                                if (type != WEB_CAM) {
                                    image = overlay(oldBitmap, image);
                                }
                            }
                            Helper.log(Log.DEBUG, TAG, "Going to publish progress");
                            // Non-real-time streams other than wallpaper receive the raw bytes on
                            // this worker thread; the rest get the decoded Bitmap through
                            // publishProgress on the UI thread.
                            if (!isRealTime && type != DESKTOP_WALLPAPER) {
                                caller.imageLoaded(toDecodedBuffer, afterLengthIndex + afterLength
                                        .length, dataLength);
                            } else if (image != null) {
                                GetImage.this.publishProgress(image);
                            }
                            Helper.log(Log.DEBUG, TAG, "Going to publish progress");
                            // Bytes after the image end are copied back into the emptied buffer
                            // and hasRest is set, so the start of the next frame is parsed before
                            // the next read.
                            finalBuffer.reset();
                            if (toDecodedBuffer.length >
                                    (afterLength.length + dataLength) + beforeLength.length) {
                                int imageEnd = afterLength.length + afterLengthIndex + dataLength;
                                finalBuffer.write(toDecodedBuffer, imageEnd,
                                        toDecodedBuffer.length - imageEnd);
                            }
                            finalBuffer.flush();
                            hasRest = finalBuffer.size() > 0;
                            // A same-size scaled bitmap is kept as the base for overlaying the
                            // next frame.
                            if (type != WEB_CAM && image != null)
                                oldBitmap = Bitmap.createScaledBitmap(image, image.getWidth(),
                                        image.getHeight(), true);
                            // Resetting the length makes the next pass look for markers again.
                            dataLength = 0;
                        }
                    } catch (SocketTimeoutException timeout) {
                        Helper.log(Log.ERROR, TAG, "Time Out");
                        restart();
                    } catch (Exception e) {
                        Helper.log(Log.ERROR, TAG, "Reading buffer IO Error: " + e.getMessage());
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The shared stream is closed however the loop ended, so the accepted connection
                // does not outlive the task.
                try {
                    if (reader != null)
                        reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Bitmap... values) {
            super.onProgressUpdate(values);
            // In real-time mode the first frame dismisses the dialog; the type check keeps the
            // null wallpaper dialog from being used.
            if (isRealTime && type != DESKTOP_WALLPAPER && progressDialog.isShowing())
                progressDialog.dismiss();
            caller.imageLoaded(values[0]);
            Helper.log(Log.DEBUG, TAG, "Finished");
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Non-real-time streams keep their dialog until the task ends.
            if (!isRealTime && type != DESKTOP_WALLPAPER && progressDialog.isShowing())
                progressDialog.dismiss();
            // A run that read no bytes at all tells the caller to cancel.
            if (!isLoadedOnce)
                caller.cancel();
        }
    }
}
