package com.renbeno.lazymouse2.Tools.Task;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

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
    private Context context;
    private BufferedReader reader;

    public TaskManger(Context context, Listener listener, String ip) {
        super(ip, false);
        this.context = context;
        this.listener = listener;
        handler = new Handler();
    }

    public void kill(int pid) {
        write(19, pid + "");
    }

    public interface Listener {
        void processFound(String process);
    }

    /**
     * Sends request 18, then waits up to 5 seconds for the peer to connect. On timeout it closes
     * the listener and recurses, so it keeps retrying with no limit; the recursive result is
     * discarded, and this call then returns false.
     */
    private boolean setUpNetwork(final boolean isAll) throws IOException {
        ServerSocket serverSocket = null;
        try {
            write(18, isAll ? "1" : "0");
            // The listener is opened after the request is sent, so a peer that connects
            // immediately may find no socket yet and the attempt relies on the timeout retry.
            serverSocket = new ServerSocket(19998);
            serverSocket.setSoTimeout(5000);
            Socket socket = serverSocket.accept();
            socket.setTcpNoDelay(true);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // Only the accepted socket is kept; closing the listener frees port 19998 for the next
            // read.
            serverSocket.close();
            return true;
        } catch (SocketTimeoutException e2) {
            // no connection in time: ask again
            try {
                serverSocket.close();
                setUpNetwork(isAll);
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
            setUpNetwork(isAll);
            String line;
            // reader is null if setup returned false, and this line then throws a
            // NullPointerException rather than an IOException.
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
