/*
 * Fetches files and folder listings from the remote host over the connection that Share opens,
 * writing the bytes to local storage. downloadFile checks the destination folder and the resolved
 * target path, sends operation 12 with the remote path, then copies the reader's stream chunk by
 * chunk to disk. Each chunk is also passed to the share listener. getFolderFileList sends
 * operation 39 and turns the line-based reply into SubFile entries, storing a size on the given
 * folder. Both methods need setUpNetwork before getReader is used.
 */
package com.renbeno.lazymouse2.Tools.File.Sharing.Downloading;

import android.util.Log;

import com.renbeno.lazymouse2.Connection.Operation;
import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.Tools.File.Sharing.FilesProgressAdapter;
import com.renbeno.lazymouse2.Tools.File.Sharing.Share;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

class Download extends Share {
    private static final String TAG = "Download";

    Download(String ip) {
        super(ip);
    }

    File downloadFile(String filePath, String fileName, String desFolder) {
        File des = new File(desFolder);
        // A missing destination folder is created with its parents; if that fails, the method
        // returns null before touching the network.
        if (!des.exists()) {
            if (!des.mkdirs())
                return null;
            else
                Helper.log(Log.DEBUG, TAG, "Des folder created: " + des.getAbsolutePath());
        }
        // The name is rebuilt with its extension lowercased, so the local file name can differ
        // from the remote one only in the case of its extension.
        fileName = Helper.getNameWithoutExt(fileName) + "." + Helper.getExtension(fileName).toLowerCase();
        Helper.log(Log.DEBUG, TAG, "Downloading: " + fileName);
        File file = new File(des, fileName);
        // Rejects names that resolve outside des, such as one containing "..", before any
        // connection is made.
        if (!isInsideFolder(des, file))
            return null;
        try {
            FileOutputStream writer = new FileOutputStream(file);
            setUpNetwork(new Operation(Operation.Types.DOWNLOAD_FILE, filePath));
            int readSize;
            byte[] readBuffer = new byte[getReadBufferSize()];
            // Reads until the stream reports end (-1); each chunk is handed to the listener before
            // it is written, so listener and file see the same bytes in the same order.
            while ((readSize = getReader().read(readBuffer, 0, getReadBufferSize())) != -1) {
                if (getListener() != null)
                    getListener().onBufferShared(readBuffer, 0, readSize);
                writer.write(readBuffer, 0, readSize);
                writer.flush();
                Helper.log(Log.DEBUG, TAG, "READ: " + readSize);
            }
            writer.close();
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            // On a failed transfer the partial file is removed and the connection stopped, so
            // callers get null and no leftover file.
            if (file.exists())
                Helper.log(Log.DEBUG, TAG, "Deleting file on error result: " + file.delete());
            stop();
            return null;
        }
    }

    List<FilesProgressAdapter.SubFile> getFolderFileList(FilesProgressAdapter.ProgressFile folder) {
        try {
            setUpNetwork(new Operation(Operation.Types.GET_FOLDER_FILES_LIST, folder.getPath()));
            BufferedReader reader = new BufferedReader(new InputStreamReader(getReader()));
            List<FilesProgressAdapter.SubFile> files = new ArrayList<>();
            String line;
            // Each line overwrites size, so the folder ends up with the fourth field of the last
            // line; an empty reply leaves it at 0.
            long size = 0;
            // Each line: path<>parentName<>name<>size
            while ((line = reader.readLine()) != null) {
                // A line with fewer than four "<>" fields throws an unchecked index exception,
                // which the IOException handler does not catch.
                String[] parts = line.split("<>");
                String path = parts[0];
                String parentName = parts[1];
                String name = parts[2];
                files.add(new FilesProgressAdapter.SubFile(name, path, parentName));
                size = Long.parseLong(parts[3]);
            }
            reader.close();
            stop();
            folder.setSize(size);
            return files;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Appending the separator makes "/a/b" not match "/a/bc/x"; a target equal to the folder
     * itself also fails, since its canonical path lacks the trailing separator.
     */
    private static boolean isInsideFolder(File folder, File target) {
        try {
            String folderPath = folder.getCanonicalPath();
            if (!folderPath.endsWith(File.separator))
                folderPath += File.separator;
            return target.getCanonicalPath().startsWith(folderPath);
        } catch (IOException e) {
            return false;
        }
    }

    interface Listener {
        void onBytesReceived(byte[] buff, int cursor, int size);
    }
}
