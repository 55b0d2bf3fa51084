/*
 * Sends text that another app shares to the PC as one TEXT message over UDP, on its own thread,
 * and tells the listener on the main thread whether it was sent.
 */
package com.renbeno.lazymouse2.Tools.Text;

import android.os.Handler;
import android.os.Looper;

import com.renbeno.lazymouse2.Connection.Operation;
import com.renbeno.lazymouse2.Connection.UdpConnection;

public class TextSender extends UdpConnection {
    private OnFinishListener listener;
    private String ip;
    private Handler handler;
    private boolean isStopped;

    public TextSender(OnFinishListener listener, String ip) {
        super(ip, false);
        this.listener = listener;
        this.ip = ip;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Sends straight to the given ip, since the shared packet's address is set on another thread
     * and may not be ready yet.
     */
    public void sendText(final String text) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean status = write(Operation.Types.TEXT, text, ip);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isStopped)
                            listener.onFinish(status);
                    }
                });
            }
        }).start();
    }

    /**
     * After stop the listener is no longer called.
     */
    public void stop() {
        isStopped = true;
    }

    public interface OnFinishListener {
        void onFinish(boolean status);
    }
}
