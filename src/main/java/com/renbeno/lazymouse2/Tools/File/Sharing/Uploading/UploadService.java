/*
 * Uploads one progress entry to the device's address: a single file directly, or a folder one file
 * at a time, counting each upload that returns a result. setup must run before shareFile, since it
 * creates the Upload client and registers it with the base service.
 */
package com.renbeno.lazymouse2.Tools.File.Sharing.Uploading;

import com.renbeno.lazymouse2.R;
import com.renbeno.lazymouse2.Tools.File.Sharing.FilesProgressAdapter;
import com.renbeno.lazymouse2.Tools.File.Sharing.ShareService;

import java.io.File;
import java.util.List;

public class UploadService extends ShareService {

    private Upload upload;

    @Override
    public void setup() {
        setTitle(R.string.upload);
        upload = new Upload(getDevice().getIp());
        setShareInstance(upload);
    }

    @Override
    public String shareFile(FilesProgressAdapter.ProgressFile file, String destination, CancelIndicator cancelIndicator) {
        String uploadedFile;
        if (!file.isFile()) {
            List<FilesProgressAdapter.SubFile> files = upload.getFolderFiles(new File(file.getPath()), file);

            // A null file list marks the share state as CONTINUE and uploads nothing.
            if (files == null) {
                cancelIndicator.setState(CancelIndicator.CONTINUE);
                return null;
            }

            for (FilesProgressAdapter.SubFile f : files) {
                // Stops at state CANCELED or when cancelled. The files sent so far stay counted.
                if (file.getState() == FilesProgressAdapter.ProgressFile.CANCELED || isCancel())
                    break;


                // The remote folder joins the destination, the folder name and the sub-file's
                // parent path with backslashes, with "//" turned into one backslash. For example,
                // destination C:\D, folder pics and parent a give C:\D\pics\a.
                String result = upload.uploadFile(f.getPath(), f.getName(), destination + "\\" + file.getName() + "\\" + f.getParentName().replace("//", "\\"));
                if (result != null) {
                    addFilesCount();
                }


            }

            // Returns the folder's remote path even if some or all of its files failed to upload.
            uploadedFile = destination + "\\" + file.getName();
            cancelIndicator.setState(CancelIndicator.DO_NO_THING);
        } else {
            uploadedFile = upload.uploadFile(file.getPath(), file.getName(), destination);
            if (uploadedFile != null)
                addFilesCount();

        }
        return uploadedFile;
    }

    @Override
    public boolean isFileExists(String destination) {
        // Any non-null destination is reported as existing.
        return destination != null;
    }
}
