/*
 * Opens the TCP connection that carries file data for a transfer, on top of a UDP connection.
 * setUpNetwork sends the operation with the inherited write, then listens on port 3998 for the
 * other side to connect back. It keeps the accepted socket's streams and buffer sizes for
 * subclasses, which read and write through the getters. stop closes both streams.
 */
package com.renbeno.lazymouse2.Tools.File.Sharing;

import com.renbeno.lazymouse2.Connection.Operation;
import com.renbeno.lazymouse2.Connection.UdpConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public abstract class Share extends UdpConnection {
    private InputStream reader;
    private OutputStream writer;
    private int writeBufferSize;
    private int readBufferSize;
    private String ip;
    private Listener listener;

    public Share(String ip) {
        super(ip, false);
    }

    /**
     * If no client connects within 5 seconds, the listening socket is closed and the method calls
     * itself again, sending the operation again each time. Closing first is needed because the
     * next attempt binds the same port.
     */
    protected boolean setUpNetwork(Operation operation) throws IOException {
        ServerSocket serverSocket = null;
        try {
            write(operation);
            serverSocket = new ServerSocket(3998);
            serverSocket.setSoTimeout(5000);
            Socket client = serverSocket.accept();
            reader = client.getInputStream();
            writer = client.getOutputStream();
            // The connected socket's buffer sizes are kept for callers through getReadBufferSize
            // and getWriteBufferSize.
            readBufferSize = client.getReceiveBufferSize();
            writeBufferSize = client.getSendBufferSize();
            serverSocket.close();
        } catch (SocketTimeoutException e) {
            try {
                if (serverSocket != null)
                    serverSocket.close();
                setUpNetwork(operation);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return true;
    }

    public InputStream getReader() {
        return reader;
    }

    public OutputStream getWriter() {
        return writer;
    }

    public int getWriteBufferSize() {
        return writeBufferSize;
    }

    public int getReadBufferSize() {
        return readBufferSize;
    }

    /**
     * Each stream is closed in its own try, so a failure closing the reader does not stop the
     * writer from being closed.
     */
    public void stop() {
        if (reader != null)
            try {
                reader.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        if (writer != null)
            try {
                writer.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Receives each chunk that passes through the streams; ShareService implements it to count
     * progress.
     */
    public interface Listener {
        void onBufferShared(byte[] buffer, int offset, int length);
    }
}
