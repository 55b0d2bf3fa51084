/*
 * Sends local files to the remote host and gathers the contents of a local folder for upload.
 * uploadFile announces the name and target folder with operation 23, then streams the file through
 * the shared writer in chunks. It tells the listener about each chunk and returns the remote path
 * it built. getFolderFiles walks a local tree recursively and makes one SubFile per file, with its
 * parent path relative to the main folder. It also adds each file's length to the main folder's
 * size.
 */
package com.renbeno.lazymouse2.Tools.File.Sharing.Uploading;

import android.util.Log;

import com.renbeno.lazymouse2.Connection.Operation;
import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.Tools.File.Sharing.FilesProgressAdapter;
import com.renbeno.lazymouse2.Tools.File.Sharing.Share;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Upload extends Share {
    private static final String TAG = "FileUpload";
    private FileInputStream fileReader;

    public Upload(String ip) {
        super(ip);
    }

    public String uploadFile(String file, String name, String desFolder) {
        try {
            Helper.log(Log.INFO, TAG, "Uploading " + file + " To: " + desFolder);
            int readSize;
            name = Helper.getNameWithoutExt(name) + "." + Helper.getExtension(name).toLowerCase();
            // The remote path is joined with a backslash, e.g. "D:\in" and "a.txt" give
            // "D:\in\a.txt"; it is built before sending and returned only on success.
            String desPath = desFolder + "\\" + name;
            // Operation argument: "<name>?<destination folder>"
            setUpNetwork(new Operation(Operation.Types.UPLOAD_FILE, name + "?" + desFolder));
            File f = new File(file);
            // The buffer is at most the file's length, so small files don't allocate the full
            // write buffer; an empty file gets a zero-length buffer, its first read returns 0, and
            // only the header is sent.
            byte[] buffer = new byte[(int) Math.min(f.length(), getWriteBufferSize())];
            fileReader = new FileInputStream(f);
            // Stops on 0 as well as -1, which is what ends the loop for the zero-length buffer.
            while ((readSize = fileReader.read(buffer, 0, buffer.length)) > 0) {
                getWriter().write(buffer, 0, readSize);
                getWriter().flush();
                if (getListener() != null)
                    getListener().onBufferShared(buffer, 0, readSize);
                Helper.log(Log.DEBUG, TAG, "Send: " + readSize);
            }
            fileReader.close();
            stop();
            return desPath;
        } catch (IOException e) {
            e.printStackTrace();
            // A failed or cancelled send still releases the file and the connection.
            stop();
            try {
                if (fileReader != null)
                    fileReader.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return null;
        }
    }

    public List<FilesProgressAdapter.SubFile> getFolderFiles(File folder, FilesProgressAdapter.ProgressFile mainFolder) {
        List<FilesProgressAdapter.SubFile> temp = new ArrayList<>();
        File files[] = folder.listFiles();
        // listFiles gives null for a non-directory or an I/O error; the recursive call then adds
        // nothing for that branch.
        if (files == null)
            return null;
        for (File file : files) {
            if (file == null)
                continue;
            if (!file.isFile()) {
                List<FilesProgressAdapter.SubFile> sub = getFolderFiles(file, mainFolder);
                if (sub != null)
                    temp.addAll(sub);
            } else {
                Helper.log(Log.INFO, TAG, "Sub file: " + file.getAbsolutePath());
                // The main folder's path is stripped from the parent, and the substring drops the
                // leading separator, e.g. main "/sdcard/A" and file "/sdcard/A/b/c.txt" give "b";
                // files directly in A get "".
                String oldParent = file.getParentFile().getAbsolutePath().replace(mainFolder.getPath(), "");
                FilesProgressAdapter.SubFile subFile = new FilesProgressAdapter.SubFile(file.getName(), file.getPath(), oldParent.substring(Math.min(1, oldParent.length())));
                temp.add(subFile);
                // Adds to the size already stored, so sizes from separate calls on the same folder
                // accumulate.
                mainFolder.setSize(mainFolder.getSize() + file.length());
            }
        }
        return temp;
    }

    public interface Listener {
        void onBytesSent(byte[] buff, int cursor, int size);
    }
}
