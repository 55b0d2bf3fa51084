package com.renbeno.lazymouse2.Tools.Task;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.renbeno.lazymouse2.Connection.Operation;
import com.renbeno.lazymouse2.Connection.UdpConnection;
import com.renbeno.lazymouse2.Helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Asks the peer for a process list and kills processes over UDP; the list itself comes back over a
 * TCP connection the peer opens to port 19998.
 */
public class TaskManger extends UdpConnection {
    private Handler handler;
    private Listener listener;
    private boolean isFailed;
    private volatile boolean isStopped;
    private Context context;
    private BufferedReader reader;

    public TaskManger(Context context, Listener listener, String ip) {
        super(ip, false);
        this.context = context;
        this.listener = listener;
        handler = new Handler();
    }

    public void kill(int pid) {
        write(Operation.Types.PROCESS_KILL, pid + "");
    }

    /**
     * Ends a load that is still waiting for the peer once its current wait times out.
     */
    public void stop() {
        isStopped = true;
    }

    public interface Listener {
        void processFound(String process);
    }

    /**
     * Opens the listener, sends request 18, then waits up to 5 seconds for the peer to connect. On
     * timeout it closes the listener and asks again until it connects or stop is called. Returns
     * whether the peer connected; a retry that fails or is stopped gives false.
     */
    private boolean setUpNetwork(final boolean isAll) throws IOException {
        ServerSocket serverSocket = null;
        try {
            // The listener is open before the request goes out, so a peer that connects at once
            // finds it.
            serverSocket = new ServerSocket(19998);
            write(Operation.Types.TASK_MANGER, isAll ? "1" : "0");
            serverSocket.setSoTimeout(5000);
            Socket socket = serverSocket.accept();
            socket.setTcpNoDelay(true);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // Only the accepted socket is kept; closing the listener frees port 19998 for the next
            // read.
            serverSocket.close();
            return true;
        } catch (SocketTimeoutException e2) {
            // no connection in time: ask again, unless stopped
            try {
                serverSocket.close();
                if (!isStopped)
                    return setUpNetwork(isAll);
            } catch (IOException e3) {
                e3.printStackTrace();
            }
        }
        return false;
    }


    /**
     * Blocks until the peer closes the stream, reporting each line to the listener, so it must run
     * off the main thread.
     */
    public void readProcess(boolean isAll) {
        try {
            if (!setUpNetwork(isAll))
                return;
            String line;
            while ((line = reader.readLine()) != null) {
                listener.processFound(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Helper.log(Log.ERROR, "Error", e.getMessage());
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
