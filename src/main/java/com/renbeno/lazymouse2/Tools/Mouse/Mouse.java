/*
 * Turns finger motion and gestures on the phone screen into mouse Operations and sends them from a
 * background thread. Either onTouch (dp position deltas) or onTouchVelocity (VelocityTracker
 * speeds) turns moves into an axis or scroll Operation. A GestureDetector driving GestureCaptur
 * turns taps, double taps and long presses into clicks and hold/release. Operations built here go
 * as SEND_VALUE messages to the Sender thread's handler, which hands them to the inherited write,
 * so startControlling must run before anything is sent. Flags such as isHold, isClickAllowed,
 * isHoldAllowed and isHoldFromTouch carry state from the raw touch handlers to the gesture
 * callbacks, and MouseThings reports clicks and holds back to the owner.
 */
package com.renbeno.lazymouse2.Tools.Mouse;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.view.VelocityTrackerCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import com.renbeno.lazymouse2.Connection.Operation;
import com.renbeno.lazymouse2.Connection.UdpConnection;
import com.renbeno.lazymouse2.Helper;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class Mouse extends UdpConnection {

    static final String TAG = "MOUSE";
    /**
     * True while exactly two fingers move; it makes sendAxis send the vertical delta as a SCROLL
     * operation instead of a move.
     */
    private boolean isScroll;
    /**
     * Last finger position in dp (pixels divided by display density), the base that onTouch
     * subtracts from the next move.
     */
    private float x, y;
    /**
     * Multiplies each dp delta before the pace factor is applied; it starts at 0 until setSpeed is
     * called, so until then onTouch sends zero moves.
     */
    private float speed;
    /**
     * While scrolling, its negation replaces the pace factor, so a finger moving down scrolls by a
     * negative amount.
     */
    private float scrollSpeed = 1;
    private Context context;
    private GestureDetector detector;
    private float limit;
    private Point screenSize;
    private Sender sender;
    /**
     * Operation type used for plain pointer moves; sendAxis overrides it with SCROLL while
     * isScroll is set.
     */
    private int type;
    /**
     * Set only when a finger lifts within 150 ms of touching down; onSingleTapConfirmed clicks
     * only if it is set.
     */
    private boolean isClickAllowed;
    private MouseThings mouseThings;
    private boolean isHold;
    private boolean isHoldAllowed;
    /**
     * Time of the last ACTION_DOWN, used for the 150 ms tap window.
     */
    private long lastTime;
    /**
     * Time the second finger touched down, used for the two-finger tap that gives a right click.
     */
    private long pointerDown;
    /**
     * Time of the previous move, used to turn a move's distance into a pace; 0 means no move yet
     * since the last lift.
     */
    private long lastMoveTime;
    /**
     * Marks a hold that was started by a long press, so that lifting the finger releases it.
     */
    private boolean isHoldFromTouch;

    public Mouse(Context context, String ip, MouseThings mouseThings) {
        super(ip,false);
        this.context = context;
        this.mouseThings = mouseThings;

    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Point getScreenSize() {
        return screenSize;
    }

    public void setScreenSize(Point screenSize) {
        this.screenSize = screenSize;
    }

    boolean isScroll() {
        return isScroll;
    }

    void setScroll(boolean scroll) {
        isScroll = scroll;
    }

    public float getX() {
        return x;
    }

    void setX(float x) {
        this.x = x;
    }

    float getY() {
        return y;
    }

    void setY(float y) {
        this.y = y;
    }

    boolean setXY(float x, float y) {
        setX(x);
        setY(y);
        return false;
    }

    float getSpeed() {
        return speed;
    }

    void setSpeed(float speed) {
        this.speed = speed;
    }

    float getScrollSpeed() {
        return scrollSpeed;
    }

    void setScrollSpeed(float scrollSpeed) {
        this.scrollSpeed = scrollSpeed;
    }

    float getLimit() {
        return limit;
    }

    void setLimit(float limit) {
        this.limit = limit;
    }

    /**
     * Builds the Operation on the calling thread and queues it to the Sender thread. If
     * startControlling has not run, sender is null, the NullPointerException is swallowed and the
     * move is dropped.
     */
    void sendAxis(float X, float Y) {
        try {
            Message message = Message.obtain(sender.handler);
            message.what = Sender.SEND_VALUE;
            String msg = "";
            msg = X + "," + Y;
            // Local copy, so that a scroll does not overwrite the type field used for later moves.
            int type = this.type;
            if (isScroll()) {
                // Scrolls send only the whole part of Y: 3.9 becomes "3" and -0.7 becomes "0".
                msg = "" + (int) Y;
                type = Operation.Types.SCROLL;
            }
            message.obj = new Operation(type, msg);
            message.sendToTarget();
        } catch (NullPointerException e) {

        }
    }

    /**
     * Position-delta tracking. Each move sends the change since the last event, scaled by speed
     * and by a pace factor, and then stores the new position as the base. The event is then passed
     * to the detector, and its result is returned.
     */
    boolean onTouch(MotionEvent event) {
        int pointerIndex = event.getActionIndex();
        int action = event.getActionMasked();
        event.getPointerId(pointerIndex);
        // Dividing by density makes deltas the same physical size on any screen; at density 2, 220
        // px becomes 110 dp.
        float scale = context.getResources().getDisplayMetrics().density;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                isClickAllowed = false;
                isHoldAllowed = false;
                lastTime = System.currentTimeMillis();
                lastMoveTime = System.currentTimeMillis();

                x = event.getX() / scale;
                y = event.getY() / scale;
                break;
            // The empty block falls through into ACTION_UP, so a cancelled gesture is finished the
            // same way as a lift.
            case MotionEvent.ACTION_CANCEL: {
            }
            case MotionEvent.ACTION_UP: {
                if (System.currentTimeMillis() - lastTime <= 150) {
                    isClickAllowed = true;
                }
                // Only a hold started by a long press is released on lift; a hold set by other
                // callers of hold() survives.
                if (isHold && isHoldFromTouch) {
                    release();
                    Helper.log(Log.DEBUG, TAG, "Event: Release");
                }
                isHoldFromTouch = false;
                isHoldAllowed = false;
                lastMoveTime = 0;
                // Drops the tracker reference that onTouchVelocity uses, so its next ACTION_DOWN
                // obtains a fresh one.
                mVelocityTracker = null;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {

                // A second finger lifted within 150 ms of landing counts as a two-finger tap and
                // is reported to the owner as a right click.
                if (event.getPointerCount() == 2 && System.currentTimeMillis() - pointerDown <= 150)
                    mouseThings.rightClick();
                // The first finger left after this becomes pointer 0: later moves go on from it.
                x = event.getX(pointerIndex == 0 ? 1 : 0) / scale;
                y = event.getY(pointerIndex == 0 ? 1 : 0) / scale;
                // Returns without calling the detector, so lifting the second finger does not feed
                // a tap to it.
                return false;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2)
                    pointerDown = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:

                // Two fingers scroll; any other count moves the pointer.
                setScroll(event.getPointerCount() == 2);
                Helper.log(Log.DEBUG, TAG, "Scale:" + scale);
                float X = ((event.getX() / scale) - x);
                float Y = (event.getY() / (scale) - y);
                X *= speed;
                Y *= speed;
                // Worked example: a delta of 10 dp at speed 1.5 is 15, and 30 ms since the last
                // move gives 15/30*0.5 = 0.25, so 3.75 is sent. The pace factor is capped at 5, so
                // a zero time gives infinity, which becomes 5.
                double time = System.currentTimeMillis() - lastMoveTime;
                double distance = Math.sqrt((X * X) + (Y * Y));
                double pSpeed = Math.min((distance / time) * 0.5, 5);

                Helper.log(Log.DEBUG, TAG, "Axis: " + X + "," + Y);
                Helper.log(Log.DEBUG, TAG, "Speed " + pSpeed);
                Helper.log(Log.DEBUG, TAG, "Distance: " + distance);
                Helper.log(Log.DEBUG, TAG, "Data{Speed: " + pSpeed + ",Distance: " + distance + ",Time: " + time + "}");
                // Only a very slow move (pace factor under 0.03) keeps a pending long press able
                // to start a hold.
                isHoldAllowed = pSpeed < 0.03;
                pSpeed = isScroll() ? scrollSpeed * -1 : pSpeed;
                sendAxis((float) (X * pSpeed), (float) (Y * pSpeed));

                // The time and position are refreshed only after sending, so the next delta and
                // pace are measured from this event.
                lastMoveTime = System.currentTimeMillis();
                x = event.getX() / scale;
                y = event.getY() / scale;
                break;

        }
        return detector.onTouchEvent(event);
    }

    private VelocityTracker mVelocityTracker = null;

    /**
     * Velocity-based tracking. Each move reads the finger's velocity instead of a position delta
     * and scales it by a pace factor. The tracker must be created by ACTION_DOWN before the first
     * ACTION_MOVE.
     */
    boolean onTouchVelocity(MotionEvent event) {
        int pointerIndex = event.getActionIndex();
        int action = event.getActionMasked();
        int pointer = event.getPointerId(pointerIndex);
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                isClickAllowed = false;
                isHoldAllowed = false;
                lastTime = System.currentTimeMillis();
                // One tracker is reused across gestures and cleared on each new touch, so old
                // motion does not affect the speed.
                if (mVelocityTracker == null) {
                    mVelocityTracker = VelocityTracker.obtain();
                } else {
                    mVelocityTracker.clear();
                }
                mVelocityTracker.addMovement(event);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (System.currentTimeMillis() - lastTime <= 150) {
                    isClickAllowed = true;
                }
                if (isHold && isHoldFromTouch) {
                    release();
                    Helper.log(Log.DEBUG, TAG, "Event: Release");
                }
                isHoldFromTouch = false;
                isHoldAllowed = false;
                lastMoveTime = 0;
                // The tracker is returned to the system pool, so the field is nulled and the next
                // ACTION_DOWN obtains a new one.
                if (mVelocityTracker != null)
                    mVelocityTracker.recycle();
                mVelocityTracker = null;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {

                if (event.getPointerCount() == 2 && System.currentTimeMillis() - pointerDown <= 150)
                    mouseThings.rightClick();
                return false;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2)
                    pointerDown = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE: {
                setScroll(event.getPointerCount() == 2);
                mVelocityTracker.addMovement(event);

                // The velocity unit is 500 ms, so speeds come out as pixels per half second.
                mVelocityTracker.computeCurrentVelocity(500);
                float scale = context.getResources().getDisplayMetrics().density;
                Helper.log(Log.DEBUG, TAG, "Scale:" + scale);
                float X = VelocityTrackerCompat.getXVelocity(mVelocityTracker, pointer);
                // At density 2 the factor is 0.25, so 400 px per 500 ms becomes 100.
                X = (0.5f / scale) * X;
                float Y = VelocityTrackerCompat.getYVelocity(mVelocityTracker, pointer);
                Y = (0.5f / scale) * Y;
                // lastMoveTime is 0 on the first move after a lift, because ACTION_DOWN here does
                // not set it; that move sends the raw scaled velocity.
                if (lastMoveTime != 0) {
                    double time = System.currentTimeMillis() - lastMoveTime;
                    double distance = Math.sqrt((X * X) + (Y * Y));
                    double pSpeed = Math.min((distance / time) * 0.4f, 5);
                    Helper.log(Log.DEBUG, TAG, "Axis: " + X + "X" + Y);
                    // A pace under 0.009 counts as holding still: nothing is sent, the hold is
                    // allowed, and returning early skips the detector and leaves lastMoveTime
                    // unchanged.
                    if (pSpeed < 0.009f) {
                        isHoldAllowed = true;
                        Helper.log(Log.DEBUG, TAG, "Speed " + pSpeed);
                        return false;
                    }
                    Helper.log(Log.DEBUG, TAG, "Speed " + pSpeed);
                    pSpeed = isScroll() ? scrollSpeed * -1 : pSpeed;
                    sendAxis((float) (X * pSpeed), (float) (Y * pSpeed));
                } else {
                    sendAxis(X, Y);
                }

                lastMoveTime = System.currentTimeMillis();
                break;
            }
        }
        return detector.onTouchEvent(event);
    }

    void startControlling() {
        //Start Gesture Detector
        detector = new GestureDetector(context, new GestureCaptur());
        //Start the sending thread and tell it to set up once its handler exists
        if (sender == null || !sender.isAlive()) {
            // A new thread is made only when none exists or the old one has ended, so calling this
            // twice does not start two senders.
            sender = new Sender();
            sender.start();
            // Created on the calling thread, so that thread needs a Looper; it polls every 100 ms
            // until the Sender's run has set its handler.
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (sender.handler == null) {
                        handler.postDelayed(this, 100);
                    } else {
                        Helper.log(Log.DEBUG, TAG, "Sending Thread is working");
                        Message message = Message.obtain(sender.handler);
                        message.what = Sender.SETUP_NETWORK;
                        message.sendToTarget();
                    }
                }
            });
        }
    }


    /**
     * Sends HOLD, vibrates for 400 ms as feedback and tells the owner; isHold is set first so a
     * tap in onSingleTapConfirmed releases instead of clicking.
     */
    void hold() {
        isHold = true;
        performHold();
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(400);
        mouseThings.hold();
    }

    /**
     * Clears isHold before sending RELEASE, so later taps click again.
     */
    void release() {
        isHold = false;
        performRelease();
        mouseThings.release();

    }

    /**
     * Built when the Mouse is created, so the constructor must run on a thread with a Looper;
     * long-press delays run on that thread.
     */
    private Handler handler = new Handler();
    int count = 0;

    /**
     * Marks the Sender stopped, closes its TCP writer if one was opened and interrupts the thread.
     */
    public void stopControlling() {
        sender.isWorking = false;
        sender.stopSending();
        sender.interrupt();
    }

    /**
     * Each perform method queues a MOUSE_CLICK operation to the Sender thread, so sender must be
     * started or sender.handler throws.
     */
    void performLeftClick() {
        Message message = Message.obtain(sender.handler);
        message.what = Sender.SEND_VALUE;
        message.obj = new Operation(Operation.Types.MOUSE_CLICK, Operation.Values.LEFT_CLICK);
        message.sendToTarget();
        Helper.log(Log.DEBUG, TAG, "Left Click");
    }

    void performRightClick() {
        Message message = Message.obtain(sender.handler);
        message.what = Sender.SEND_VALUE;
        message.obj = new Operation(Operation.Types.MOUSE_CLICK, Operation.Values.RIGHT_CLICK);
        message.sendToTarget();
        Helper.log(Log.DEBUG, TAG, "Right Click");
    }

    void performDoubleClick() {
        Message message = Message.obtain(sender.handler);
        message.what = Sender.SEND_VALUE;
        message.obj = new Operation(Operation.Types.MOUSE_CLICK, Operation.Values.DOUBLE_CLICK);
        message.sendToTarget();
        Helper.log(Log.DEBUG, TAG, "Double Click");

    }

    /**
     * Private, because hold() must also update isHold and notify the owner.
     */
    private void performHold() {
        Message message = Message.obtain(sender.handler);
        message.what = Sender.SEND_VALUE;
        message.obj = new Operation(Operation.Types.MOUSE_CLICK, Operation.Values.HOLD);
        message.sendToTarget();
        Helper.log(Log.DEBUG, TAG, "Hold");

    }

    private void performRelease() {
        Message message = Message.obtain(sender.handler);
        message.what = Sender.SEND_VALUE;
        message.obj = new Operation(Operation.Types.MOUSE_CLICK, Operation.Values.RELEASE);
        message.sendToTarget();
        Helper.log(Log.DEBUG, TAG, "Release");

    }

    /**
     * Keys go through the same Sender queue as moves and clicks, so they stay in order with them.
     */
    public void sendKey(String key) {
        Message message = Message.obtain(sender.handler);
        message.what = Sender.SEND_VALUE;
        message.obj = new Operation(Operation.Types.KEYBOARD, key);
        message.sendToTarget();
    }

    /**
     * Forwards key text to the owner; nothing is sent from here.
     */
    public void autoKeyboard(String key) {
        mouseThings.autoKeyboard(key);
    }

    /**
     * A Looper thread that takes every queued Operation and writes it on its own thread, in the
     * order the messages arrived.
     */
    private class Sender extends Thread {

        public static final int SETUP_NETWORK = 0;
        public static final int SEND_VALUE = 1;
        private BufferedWriter writer;
        boolean isWorking;
        Handler handler;

        /**
         * Closes the TCP writer only if setupNetwork opened one; an IOException is only printed.
         */
        public void stopSending() {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        void send(Operation op) {
            write(op);
        }

        /**
         * Sends a TCP_MOUSE request, then waits up to 5000 ms on port 19998 for a peer to connect.
         * It keeps the accepted socket's writer and closes the listening socket. On timeout it
         * closes the listener and calls itself again, so it retries until a peer connects.
         */
        private void setupNetwork() throws IOException {
            ServerSocket serverSocket = null;
            try {
                Helper.log(Log.DEBUG, TAG, "Going to build connection");
                write(Operation.Types.TCP_MOUSE, "");

                serverSocket = new ServerSocket(19998);
                serverSocket.setSoTimeout(5000);
                Socket socket = serverSocket.accept();
                // Turning off Nagle's algorithm sends small writes at once instead of batching
                // them.
                socket.setTcpNoDelay(true);
                writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                serverSocket.close();
                Helper.log(Log.DEBUG, TAG, "Connection build");
            } catch (SocketTimeoutException e) {
                try {
                    if (serverSocket != null)
                        serverSocket.close();
                    setupNetwork();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

        }


        @Override
        public void run() {
            // The Looper must be prepared before the Handler is made, because the Handler binds to
            // this thread's Looper.
            isWorking = true;
            Looper.prepare();
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case SEND_VALUE:
                            send((Operation) msg.obj);
                            break;
                    }
                }
            };

            // Blocks here processing messages until the Looper quits.
            Looper.loop();
        }
    }

    /**
     * Gets only the events that onTouch or onTouchVelocity pass on, and turns them into clicks,
     * double clicks and holds using the flags those methods set.
     */
    private class GestureCaptur extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The detector's tap timing alone is not enough; the finger must also have lifted
            // within the 150 ms window.
            if (isClickAllowed) {
                if (isHold) {
                    release();
                    return false;
                }
                Helper.log(Log.DEBUG, TAG, "Event: SingleTapConfirmed");
                mouseThings.leftClick();
                Helper.log(Log.DEBUG, TAG, "Event: Left");
                Helper.log(Log.DEBUG, TAG, "Click: Clicked");

            }

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Waits another 500 ms and then checks that the finger stayed slow and no hold is
            // active before starting one.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isHold && isHoldAllowed) {
                        isHoldFromTouch = true;
                        hold();
                        Helper.log(Log.DEBUG, TAG, "Event: Hold");
                    }
                }
            }, 500);

        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double taps go straight to the network instead of through MouseThings.
            performDoubleClick();
            Helper.log(Log.DEBUG, TAG, "Event: DoubleTap");
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true makes detector.onTouchEvent, and so onTouch, return true for the down
            // event.
            return true;
        }
    }

    /**
     * Callbacks the owner implements to react to gestures; Mouse itself sends only hold and
     * release before calling them.
     */
    interface MouseThings {
        public void hold();

        public void release();

        public void leftClick();


        public void rightClick();


        public void autoKeyboard(String key);


    }
}
