/*
 * Sends keystrokes to a peer as newline-terminated text over a TCP connection that the peer opens
 * back to this device. start launches a looper thread, then polls on the caller's thread every 100
 * ms until that thread's handler exists, and posts a setup message to it. Setup sends a
 * FULL_KEYBOARD operation through the inherited write, then listens on port 19998 and keeps only a
 * connection from the configured address. Setup and every send run on that one thread, and the
 * writer it creates is shared with stop, which closes the writer, the listener and the looper in
 * that order.
 */
package com.renbeno.lazymouse2.Tools.FullKeyboard;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.renbeno.lazymouse2.Connection.Operation;
import com.renbeno.lazymouse2.Connection.UdpConnection;
import com.renbeno.lazymouse2.Helper;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * This class will handle Full Keyboard and send Keys using same connection
 */

public class FullKeyboard extends UdpConnection {
    public final static String TAG = "FKey";
    private BufferedWriter writer;
    private SendingThread sendingThread;
    private final String peerIp;

    public FullKeyboard(String ip) {
        super(ip,false);
        peerIp = ip;
    }

    /**
     * Resolves peerIp again on each call and compares it with the socket's remote address; if the
     * name cannot be resolved the connection is refused.
     */
    private boolean isExpectedPeer(Socket socket) {
        try {
            InetAddress expected = InetAddress.getByName(peerIp);
            return expected.equals(socket.getInetAddress());
        } catch (UnknownHostException e) {
            return false;
        }
    }

    public void start() {
        sendingThread = new SendingThread();
        sendingThread.start();
        // A no-argument Handler binds to the calling thread's looper, so start must be called from
        // a looper thread such as the main thread.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The sending thread assigns its handler only after Looper.prepare inside run, so
                // for a short time after start it can still be null.
                if (sendingThread.handler == null) {
                    handler.postDelayed(this, 100);
                } else {
                    Helper.log(Log.DEBUG, TAG,"Sending Thread is working");
                    Message message = Message.obtain(sendingThread.handler);
                    message.what = SendingThread.SETUP_NETWORK;
                    message.sendToTarget();
                }
            }
        });
    }

    /**
     * Closing the writer first makes any later send fail with an IOException that is only logged.
     * Closing the listener ends a setup still waiting for the peer, and quitting the looper ends
     * the thread.
     */
    public void stop() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (sendingThread != null && sendingThread.isAlive()) {
            // The interrupt flag is what the timeout retry in setupNetwork checks before it
            // listens again.
            sendingThread.interrupt();
            try {
                if (sendingThread.serverSocket != null)
                    sendingThread.serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Quitting the looper discards any queued messages, so pending keys are dropped.
            if (sendingThread.handler != null)
                sendingThread.handler.getLooper().quit();
        }
    }

    /**
     * Keys are dropped without notice until the sending thread's handler exists. Later keys queue
     * behind a setup that is still running, because the handler works through messages one at a
     * time.
     */
    public void sendKey(String key) {
        if (sendingThread != null && sendingThread.isAlive() && sendingThread.handler != null) {
            Message message = Message.obtain(sendingThread.handler);
            message.what = SendingThread.SEND_KEY;
            message.obj = key;
            message.sendToTarget();
        }
    }

    private class SendingThread extends Thread {

        /**
         * handleMessage tests only for SEND_KEY, so any other code, SETUP_NETWORK included, runs
         * setup.
         */
        final static int SETUP_NETWORK = 0x0;
        final static int SEND_KEY = 0x1;

        Handler handler;
        ServerSocket serverSocket;

        @Override
        public void run() {
            super.run();
            // Looper.prepare must come before the Handler is built so that the Handler binds to
            // this thread and not to the main thread.
            Looper.prepare();
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == SEND_KEY) {
                        sendKey((String) msg.obj);
                    } else {
                        try {
                            setupNetwork();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            // Blocks here and dispatches messages until stop quits the looper.
            Looper.loop();
        }

        /**
         * Writing "a" sends "a\n", and the flush pushes it out at once. Before setup finishes, or
         * after it fails, writer is null and the key is skipped.
         */
        private void sendKey(String key) {
            if (writer != null) {
                try {
                    writer.write(key);
                    writer.newLine();
                    writer.flush();
                    Helper.log(Log.DEBUG, TAG,key + " sent");
                } catch (IOException e) {
                    e.printStackTrace();
                    Helper.log(Log.DEBUG, TAG,"Error: " + e.getMessage());
                }
            }
        }

        private void setupNetwork() throws IOException {
            try {
                Helper.log(Log.DEBUG, TAG,"Going to build connection");
                // The empty FULL_KEYBOARD operation asks the peer to connect back. It is sent
                // again on each timeout retry.
                write(Operation.Types.FULL_KEYBOARD,"");
                serverSocket = new ServerSocket(19998);
                serverSocket.setSoTimeout(5000);
                // Throws SocketTimeoutException after 5 seconds without a connection. Other
                // IOExceptions reach handleMessage, which only prints them and leaves writer null.
                Socket clientSocket = serverSocket.accept();
                // Connections from other addresses are closed, and each further accept gets its
                // own 5-second timeout.
                while (!isExpectedPeer(clientSocket)) {
                    clientSocket.close();
                    clientSocket = serverSocket.accept();
                }
                clientSocket.setTcpNoDelay(true);
                writer = new BufferedWriter(new OutputStreamWriter(clientSocket.getOutputStream()));
                // Only the listener is closed here; the accepted socket stays open behind the
                // writer.
                serverSocket.close();
                Helper.log(Log.DEBUG, TAG,"Connection build");
            } catch (SocketTimeoutException e) {
                // No client connected in time: close and try again
                try {
                    // The listener must be closed before a retry can bind port 19998 again.
                    if (serverSocket != null)
                        serverSocket.close();
                    // Retries recursively until stop, so a peer that never connects keeps this
                    // thread waiting and deepens the stack on every 5 s timeout.
                    if (!isInterrupted())
                        setupNetwork();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

    }
}
