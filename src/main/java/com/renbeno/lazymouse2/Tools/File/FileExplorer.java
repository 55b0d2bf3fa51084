/*
 * Drives a file browser on a remote PC through the UdpConnection it extends. Each action sends a
 * numeric code and a payload joined with '?' through write. A folder listing also makes the phone
 * listen on TCP port 19998 for the PC to connect back and send one entry per line. ReadFiles reads
 * that stream on the thread-pool executor, parses each line into a PcFile and passes it to
 * IFileExplorer on the main thread, then signals finished. Each listing task reads its own reader;
 * the reader field also keeps the latest one for stop, which closes it. FileProperties uses the same
 * connect-back pattern to fill localized property arrays.
 */
package com.renbeno.lazymouse2.Tools.File;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.renbeno.lazymouse2.Connection.Operation;
import com.renbeno.lazymouse2.Connection.UdpConnection;
import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.R;
import com.renbeno.lazymouse2.Tools.File.FilesAdapter.PcFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.DecimalFormat;
import java.util.List;

public class FileExplorer extends UdpConnection {
    static final String DRIVERS = "DRIVERS";
    static final String CLIPBOARD_FILES = "CLIPBOARD_FILES";
    /**
     * Input stream of the current listing's TCP connection; each successful setUpNetwork replaces
     * it, and stop or the end of ReadFiles closes it.
     */
    private BufferedReader reader;
    private IFileExplorer iFileExplorer;
    private Handler handler;

    public FileExplorer(String ipAddress, IFileExplorer iFileExplorer) {
        super(ipAddress, false);
        this.iFileExplorer = iFileExplorer;
        // new Handler() binds to the calling thread's Looper, so FileExplorer must be built on a
        // thread that has one, such as the UI thread.
        handler = new Handler();
    }

    void readFiles(String path) {
        // Uses the shared thread-pool executor instead of AsyncTask's default serial one, so a
        // listing doesn't queue behind other AsyncTasks in the app.
        new ReadFiles().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
    }

    /**
     * Closing the reader unblocks a pending readLine in ReadFiles, which then ends its loop; does
     * nothing when no listing has started.
     */
    void stop() {
        try {
            if (reader != null)
                reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void openFile(final String path) {
        // Each remote command writes on a new thread so the caller, usually the UI thread, never
        // waits on network I/O.
        new Thread(new Runnable() {
            @Override
            public void run() {
                write(Operation.Types.FILE_OPEN, path);
            }
        }).start();
    }

    void rename(final String path, final String newName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Payload is the old path, '?' and the new name, e.g. "C:\a.txt?b.txt".
                write(Operation.Types.FILE_RENAME, path + "?" + newName);
            }
        }).start();
    }

    void copy(final List<PcFile> files, final String path) {
        // Each source path is followed by '*', then '?' and the destination: [C:\a, C:\b]
        // to D:\ gives "C:\a*C:\b*?D:\"; an empty list sends just "?D:\". Built before the
        // thread starts, because the caller then moves the files to their new paths.
        String data = "";
        for (PcFile pcFile : files) {
            data += pcFile.getPath() + "*";
        }
        final String paths = data;
        new Thread(new Runnable() {
            @Override
            public void run() {
                write(Operation.Types.FILE_COPY, paths + "?" + path);
            }
        }).start();
    }

    void cut(final List<PcFile> files, final String path) {
        String data = "";
        for (PcFile pcFile : files) {
            data += pcFile.getPath() + "*";
        }
        final String paths = data;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Same payload format as copy, sent with code 15 instead of 14.
                write(Operation.Types.FILE_CUT, paths + "?" + path);
            }
        }).start();
    }

    public void delete(final String path, final int option) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The int option is appended in decimal after '?', e.g. "C:\a?1".
                write(Operation.Types.FILE_DELETE, path + "?" + option);
            }
        }).start();
    }

    /**
     * Sends code 10 with the folder path, then listens on port 19998 for up to 5000 ms for the PC
     * to connect back. On success the socket's input becomes the task's reader and reader, and the
     * listener is closed so the port can be bound again by the next request. Returns false without
     * sending anything once the task is cancelled; other IOExceptions from any attempt reach the
     * caller.
     */
    private boolean setUpNetwork(ReadFiles asyncTask, String file) throws IOException {
        if (asyncTask.isCancelled()) {
            return false;
        }
        ServerSocket serverSocket = null;
        try {
            write(Operation.Types.READ_FILES, file);
            serverSocket = new ServerSocket(19998);
            serverSocket.setSoTimeout(5000);
            Socket socket = serverSocket.accept();
            socket.setTcpNoDelay(true);
            asyncTask.reader = reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            serverSocket.close();
            return true;
        } catch (SocketTimeoutException e) {
            // No connection from the PC in time: retry
            try {
                // Closing the timed-out listener frees port 19998 so the recursive call can bind
                // it again. Each retry resends the request, and retries go on until a connection
                // arrives, the task is cancelled or some other IOException is thrown.
                if (serverSocket != null) {
                    serverSocket.close();
                }
                setUpNetwork(asyncTask, file);
            } catch (IOException e1) {
                throw e1;
            }
        }
        return false;
    }


    /**
     * Both callbacks run on the main thread. fileReceived gets one call per received line and gets
     * null for a line that doesn't parse. finished is not called after a cancel, because AsyncTask
     * then runs onCancelled instead of onPostExecute.
     */
    public interface IFileExplorer {
        void fileReceived(PcFile pcFile);

        void finished();
    }


    /**
     * Fetches properties for a selection from the PC with the same send-then-accept handshake,
     * keeping its own reader. Each received line is appended to a label array loaded from
     * resources.
     */
    static class FileProperties extends UdpConnection {
        private BufferedReader reader;

        FileProperties(String IpAddress) {
            super(IpAddress, false);
        }

        /**
         * Same handshake as the outer setUpNetwork, but it takes a ready Operation and has no
         * cancellation check.
         */
        private boolean setUpNetwork(Operation operation) throws IOException {
            ServerSocket serverSocket = null;
            try {
                write(operation);
                serverSocket = new ServerSocket(19998);
                serverSocket.setSoTimeout(5000);
                Socket socket = serverSocket.accept();
                socket.setTcpNoDelay(true);
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                serverSocket.close();
                return true;
            } catch (SocketTimeoutException e) {
                // No connection from the PC in time: retry
                try {
                    if (serverSocket != null) {
                        serverSocket.close();
                    }
                    setUpNetwork(operation);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            return false;
        }

        /**
         * Picks the layout from the selection: one file, one folder formatted for display, or
         * several entries. An empty list goes to getMultiProperties and yields zero size and
         * count. Any exception, including a NumberFormatException from parsing, turns into an
         * empty array, so callers must handle length 0. It blocks on sockets, so call it off the
         * main thread.
         */
        String[] getProperties(Context context, List<PcFile> files) {
            try {
                if (files.size() == 1) {
                    PcFile pcFile = files.get(0);
                    if (pcFile.isFile()) {
                        return getFileProperties(context, pcFile);
                    } else {
                        return getFolderProperties(context, pcFile, true);
                    }
                } else {
                    return getMultiProperties(context, files);
                }
            } catch (Exception e) {
                return new String[0];
            }
        }

        private String[] getFileProperties(Context context, PcFile pcFile) {
            DecimalFormat decimalFormat = new DecimalFormat("#,###,###");
            // Slots 0 to 2 are filled locally; every later slot takes the next line from the PC,
            // so the array's length decides how many lines are read. A size of 1234567 shows as
            // "1,234,567" followed by the bytes string.
            String[] properties = context.getResources().getStringArray(R.array.file_prop);

            properties[0] += context.getString(R.string.file);
            properties[1] += " " + pcFile.getPath();
            properties[2] += " " + pcFile.getReadableFileSize() + "(" + decimalFormat.format(pcFile.getSize())
                    + context.getString(R.string.bytes) + ")";


            try {
                setUpNetwork(new Operation(Operation.Types.FILE_PROP, pcFile.getPath()));
                for (int i = 3; i < properties.length; i++) {
                    String line = reader.readLine();
                    // An early end of stream leaves the remaining labels without values.
                    if (line == null) {
                        break;
                    }
                    properties[i] += " " + line;
                }
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return properties;
        }


        private String[] getFolderProperties(Context context, PcFile pcFile, boolean readable) {
            DecimalFormat decimalFormat = new DecimalFormat("#,###,###");
            // Slot 2 is the size in bytes and slot 3 the file count. With readable=false both hold
            // the raw text, so getMultiProperties can parse them back. Only IOException is caught
            // here, so a non-numeric size or count reaches the caller.
            String[] properties = context.getResources().getStringArray(R.array.folder_prop);

            properties[0] += " " + context.getString(R.string.folder);
            properties[1] += " " + pcFile.getPath();

            try {
                setUpNetwork(new Operation(Operation.Types.FOLDER_PROP, pcFile.getPath()));
                for (int i = 2; i < properties.length; i++) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    if (i == 2) {
                        if (readable) {
                            // E.g. "2048" gives getReadableBuffer(2048) followed by "(2,048", the
                            // bytes string and ")".
                            properties[2] += " " + Helper.getReadableBuffer(Long.parseLong(line)) + "(" + decimalFormat.format(Long.parseLong(line)) + context.getString(R.string.bytes) + ")";
                        } else {
                            properties[2] = line;
                        }
                    } else if (i == 3) {
                        if (readable) {
                            properties[3] += " " + decimalFormat.format(Integer.parseInt(line)) + " " + context.getString(R.string.file);
                        } else
                            properties[3] = line;
                    } else
                        properties[i] += " " + line;
                }
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return properties;
        }

        /**
         * A file adds 1 to the count and its own size. A folder costs one PC round trip in raw
         * mode, and its size and count are parsed and added. An entry that throws is skipped
         * silently. Example: a 100-byte file plus a folder reporting "500" and "3" gives size 600
         * and count 4.
         */
        private String[] getMultiProperties(Context context, List<PcFile> files) {
            DecimalFormat decimalFormat = new DecimalFormat("#,###,###");
            String[] properties = context.getResources().getStringArray(R.array.multi_prop);
            int filesCount = 0;
            long size = 0;
            for (PcFile pcFile : files) {
                try {
                    if (pcFile.isFile()) {
                        filesCount++;
                        size += pcFile.getSize();
                    } else {
                        String[] prop = getFolderProperties(context, pcFile, false);
                        size += Long.parseLong(prop[2]);
                        filesCount += Integer.parseInt(prop[3]);
                    }
                } catch (Exception e) {
                }
            }
            properties[0] += " " + Helper.getReadableBuffer(size) + "(" + decimalFormat.format(size) + context.getString(R.string.bytes) + ")";
            properties[1] += " " + decimalFormat.format(filesCount) + " " + context.getString(R.string.file);
            return properties;
        }

    }

    /**
     * Runs one listing: the background thread connects and reads lines until end of stream or
     * cancellation, and each parsed line is published to the main thread.
     */
    private class ReadFiles extends AsyncTask<String, PcFile, Void> {
        private BufferedReader reader;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... strings) {
            try {
                setUpNetwork(ReadFiles.this, strings[0]);
                // Cancellation is only checked between lines; a blocked readLine ends when stop
                // closes the reader.
                while (!isCancelled()) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    } else {
                        // A malformed line parses to null and is still published.
                        publishProgress(PcFile.getPcFileFromValues(line));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closing in finally releases the connection however the loop ended, including
                // after an IOException.
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(PcFile... values) {
            super.onProgressUpdate(values);
            // values itself is checked, but values[0] can still be null.
            if (values != null) {
                iFileExplorer.fileReceived(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Also runs when reading stopped on an IOException, since doInBackground swallows it
            // and returns normally.
            iFileExplorer.finished();
        }
    }

}
