/*
 * Turns touch gestures and soft-keyboard input into remote-desktop operations sent over a UDP
 * connection to the device's IP. Each MotionEvent passed to onTouch is handled in two ways.
 * Single-finger taps and drags, plus the gesture detector's long press and double tap, become
 * clicks, holds and moves at positions normalized to the landscape screen size. Two- and
 * three-finger moves become relative axis moves and scroll amounts. Every operation goes through
 * sendOperation, which queues a write on one lazily started looper thread so writes leave in call
 * order. The keyboard hooks are installed on the first showKeyboard call and forward typed
 * characters, backspace and enter through a KeyBoard.
 */
package com.renbeno.lazymouse2.Tools.Image;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renbeno.lazymouse2.Connection.Operation;
import com.renbeno.lazymouse2.Connection.Scanning.Device;
import com.renbeno.lazymouse2.Connection.UdpConnection;
import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.Tools.Mouse.KeyBoard;

class RemoteDesktop extends UdpConnection {

    private final String TAG = "RDP";

    private Context context;
    /**
     * Screen size in pixels, stored as landscape (width is the longer side); touch coordinates are
     * divided by these to get fractions.
     */
    private int width, height;

    /**
     * Set once a second finger goes down and cleared on the next ACTION_DOWN; while set,
     * single-finger click, hold and move handling is skipped.
     */
    private boolean isMoveAxis = false;
    /**
     * Last touch position as fractions of width and height, e.g. a touch at (960, 270) on a
     * 1920x1080 screen gives 0.5, 0.25.
     */
    private double x, y;

    private VelocityTracker mVelocityTracker;
    /**
     * Cleared once a click is sent or a second finger goes down, so one gesture yields at most one
     * tap click.
     */
    private boolean isClickAllowed;
    private long downTime;
    /**
     * Time of the last multi-finger move; 0 after a finger lifts, which makes the next move only
     * restart the timer instead of sending a delta.
     */
    private long lastMove;
    private Sender sender;
    private GestureDetector detector;
    private ImageReader reader;

    private KeyBoard keyBoard;

    private EditText keyView;
    /**
     * Text before the current edit, used to tell whether characters were added or removed.
     */
    private String lastEdit;
    private InputMethodManager manager;
    /**
     * True between a sent RDP_HOLD and its RDP_RELEASE.
     */
    private boolean isHold;

    RemoteDesktop(Context context, Device device, ImageReader reader, EditText editText) {
        super(device.getIp(), false);

        this.context = context;

        // Width and height must be set before any touch arrives, because every position is divided
        // by them.
        doMath();

        detector = new GestureDetector(context, new GestureCapture());

        this.reader = reader;
        this.keyView = editText;
    }

    private void doMath() {
        Point size = Helper.getScreenSize(context);

        this.width = size.x;
        this.height = size.y;

        // Use landscape orientation: the longer side is the width
        int max = Math.max(width, height);
        int min = Math.min(height, width);


        this.width = max;
        this.height = min;
    }

    /**
     * Runs once, from showKeyboard; the non-null manager afterwards marks the hooks as installed.
     */
    private void setupKeyboard() {
        manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyBoard = new KeyBoard(getIp());

        keyView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    keyBoard.sendKey(KeyBoard.BACK_SPACE);
                } else if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    keyBoard.sendKey(KeyBoard.ENTER);
                }

                // Returning false lets the EditText still process the key after it has been
                // forwarded.
                return false;
            }
        });

        keyView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                lastEdit = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the field in showKeyboard fires this with an empty sequence, which is
                // ignored here.
                if (s.length() == 0) {
                    return;
                }
                String text = s.subSequence(s.length() - 1, s.length()).toString();
                // Only growth is sent, and only the last character: "ab" becoming "abc" sends "c".
                // Shrinking text sends nothing here, since deletions go through the key listener
                // as BACK_SPACE.
                if (!TextUtils.isEmpty(s) && s.length() > lastEdit.length()) {

                    Helper.log(Log.ERROR, "TEXT", text);
                    keyBoard.sendKey(text);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    boolean onTouch(MotionEvent motionEvent) {
        final int pointerIndex = motionEvent.getActionIndex();
        final int action = motionEvent.getActionMasked();
        final int id = motionEvent.getPointerId(pointerIndex);
        final int pointerCount = motionEvent.getPointerCount();

        switch (action) {
            case MotionEvent.ACTION_UP:
                // A lift counts as a tap only for one finger and when no second finger joined the
                // gesture.
                if (motionEvent.getPointerCount() == 1 && !isMoveAxis) {
                    if (isHold) {
                        sendOperation(Operation.Types.RDP_RELEASE, "");
                        isHold = false;

                        Helper.log(Log.DEBUG, TAG, "Release");
                    }

                    // A click needs the finger down for at most 100 ms; longer presses are left to
                    // the hold logic or the long-press detector.
                    if (isClickAllowed && System.currentTimeMillis() - downTime <= 100) {
                        sendOperation(Operation.Types.RDP_CLICK, x + "," + y);
                        Log.d("FUCK", x + ":" + y);
                        isClickAllowed = false;

                        Helper.log(Log.DEBUG, TAG, "Left Click");
                    }
                }

                // Drop the velocity tracker until the next touch.
                mVelocityTracker = null;
                break;
            case MotionEvent.ACTION_DOWN:
                // Normalize to 0..1 so the receiver can map the point onto its own screen size.
                x = motionEvent.getX() / width;
                y = motionEvent.getY() / height;

                downTime = System.currentTimeMillis();
                isClickAllowed = true;
                isMoveAxis = false;

                // Retrieve a new VelocityTracker object to watch the velocity of a motion.
                if (mVelocityTracker == null) {
                    mVelocityTracker = VelocityTracker.obtain();
                } else {
                    // Reset the velocity tracker back to its initial state.
                    mVelocityTracker.clear();
                }

                // Add a user's movement to the tracker.
                mVelocityTracker.addMovement(motionEvent);

                lastMove = System.currentTimeMillis();
                break;

            case MotionEvent.ACTION_MOVE:
                // computeCurrentVelocity(100) gives pixels per 100 ms; scaling by 1000/width makes
                // it thousandths of the screen per 100 ms. For example, 50 px on a 2000 px width
                // gives 25.
                mVelocityTracker.addMovement(motionEvent);

                long period = 100;
                mVelocityTracker.computeCurrentVelocity((int) period);

                float velocityX = mVelocityTracker.getXVelocity(id) * (1000f / width);
                float velocityY = mVelocityTracker.getYVelocity(id) * (1000f / height);

                if (!isMoveAxis) {
                    // Movement in the first 100 ms is ignored so a quick tap is not turned into a
                    // drag.
                    if (System.currentTimeMillis() - downTime >= 100) {
                        x = motionEvent.getX() / width;
                        y = motionEvent.getY() / height;

                        //Calculating move speed
                        double speed = Math.sqrt(velocityX * velocityX + velocityY * velocityY);

                        // Above 10, that is 1% of the screen per 100 ms, a drag starts by sending
                        // HOLD once; after that every move is forwarded while the hold lasts,
                        // whatever the speed.
                        if (speed > 10 || isHold) {
                            if (!isHold) {
                                Helper.log(Log.DEBUG, TAG, "HOLD");

                                sendOperation(Operation.Types.RDP_HOLD, x + "," + y);
                                isHold = true;
                            }

                            sendOperation(Operation.Types.RDP_MOVE, (float) x + "," + (float) y);
                        }
                    }
                    // Leaves the single-finger path here so the multi-finger branch below is not
                    // reached.
                    break;
                }

                if (pointerCount >= 2
                        && mVelocityTracker != null) {

                    isClickAllowed = false;

                    // The delta grows with speed divided by elapsed ms, capped at 5. For example,
                    // speed 25 over 20 ms gives a factor of 25/20*0.3 = 0.375, so velocityX 20
                    // becomes a move of 7.5.
                    if (lastMove != 0) {
                        period = System.currentTimeMillis() - lastMove;

                        //Calculating move speed
                        double speed = Math.sqrt(velocityX * velocityX + velocityY * velocityY);
                        double factor = speed / period * 0.3;
                        factor = Math.min(factor, 5);

                        double powX = velocityX * factor;
                        double powY = velocityY * factor;

                        float moveX = (float) powX;
                        float moveY = (float) powY;

                        Helper.log(Log.DEBUG, TAG, "Delta: " + moveX + "," + moveY);

                        if (pointerCount == 2) {
                            sendOperation(Operation.Types.RDP_MOVE_AXIS, moveX + "," + moveY);
                        } else if (pointerCount == 3) {
                            // Three fingers scroll by half the vertical delta, rounded, so a moveY
                            // of 7.5 sends 4.
                            sendOperation(Operation.Types.SCROLL, Math.round(moveY * 0.5f) + "");
                        }
                    }

                    lastMove = System.currentTimeMillis();
                }

                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger ends any hold and switches the gesture into axis mode.
                sendOperation(Operation.Types.RDP_RELEASE, "");
                isClickAllowed = false;
                lastMove = System.currentTimeMillis();
                isMoveAxis = true;

                break;
            case MotionEvent.ACTION_POINTER_UP:
                lastMove = 0;
                break;
        }

        // The gesture detector sees every event too, so long press and double tap can fire
        // alongside the handling above.
        return detector.onTouchEvent(motionEvent);
    }

    void zoomIn() {
        sendOperation(Operation.Types.RDP_ZOOM_IN, "");
    }

    void zoomOut() {
        sendOperation(Operation.Types.RDP_ZOOM_OUT, "");
    }

    /**
     * Does nothing without a reader. Otherwise it asks for a 1 to 3 digit number, prefilled with
     * the current interval, stores it in the reader, and restarts the reader on the positive
     * button.
     */
    void setInterval() {
        if (this.reader != null) {
            new MaterialDialog.Builder(context)
                    .title("Enter interval")
                    .inputType(InputType.TYPE_CLASS_NUMBER)
                    .inputRange(1, 3, Color.RED)
                    .input("Ex: " + 150, reader.getInterval(), false, new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                            reader.setInterval(input.toString());
                        }
                    }).onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    reader.restart();
                }
            }).show();
        }
    }

    void showKeyboard() {
        if (manager == null) {
            setupKeyboard();
        }

        if (keyView != null) {
            // Clearing first gives the text watcher an empty baseline, so the next typed character
            // counts as growth.
            keyView.setText("");
            keyView.requestFocus();
            manager.showSoftInput(keyView, 0);
        }
    }

    void showDesktop() {
        sendOperation(Operation.Types.SHOW_DESKTOP, "");
    }

    private void sendOperation(int operation, String arg) {
        sendOperation(new Operation(operation, arg));
    }

    /**
     * Writes run one at a time, in order, on a single looper thread. Its handler is created
     * asynchronously, so the first call waits for it on the calling thread, which may be the UI
     * thread.
     */
    private void sendOperation(final Operation operation) {
        // The sender is created on first use and kept for the life of this object; later calls
        // skip the wait.
        if (sender == null) {
            sender = new Sender();
            sender.start();
            // Wait until the sender thread has created its handler
            try {
                while (sender.handler == null)
                    Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Posting to the handler runs write() on the sender thread in submission order.
        sender.handler.post(new Runnable() {
            @Override
            public void run() {
                write(operation.getType(), operation.getValue());
            }
        });
    }

    private class GestureCapture extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true claims the gesture so the detector keeps receiving events and can
            // report long presses and double taps.
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            x = e.getX() / width;
            y = e.getY() / height;
            // A long press sends a right click at the pressed point, in the same normalized form
            // as left clicks.
            sendOperation(Operation.Types.RDP_RIGHT_CLICK, x + "," + y);

            Helper.log(Log.DEBUG, TAG, "Right Click");
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            x = e.getX() / width;
            y = e.getY() / height;

            sendOperation(Operation.Types.RDP_DOUBLE_CLICK, x + "," + y);

            Helper.log(Log.DEBUG, TAG, "Double Click");
            return true;
        }
    }

    // Background looper thread that performs the writes
    private class Sender extends Thread {
        /**
         * Volatile so the thread polling in sendOperation sees the value assigned on this thread.
         */
        public volatile Handler handler;

        @Override
        public void run() {
            super.run();

            Looper.prepare();

            // Created after Looper.prepare so it binds to this thread's looper; Looper.loop then
            // blocks, handling posted writes.
            handler = new Handler();

            Looper.loop();
        }
    }
}
