/*
 * Drives downloads for the file-sharing service. setup creates a Download bound to the device's IP
 * and registers it with the parent, and it must run before shareFile. shareFile handles one
 * ProgressFile. A single file goes straight into desFolder. A folder is listed remotely and each
 * entry is downloaded into a mirrored tree under desFolder/<folder name>. Every file that lands on
 * disk bumps the files count, and the returned local path, or null, tells the caller the outcome.
 */
package com.renbeno.lazymouse2.Tools.File.Sharing.Downloading;

import android.util.Log;

import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.R;
import com.renbeno.lazymouse2.Tools.File.Sharing.FilesProgressAdapter;
import com.renbeno.lazymouse2.Tools.File.Sharing.ShareService;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class DownloadService extends ShareService {
    private static final String TAG = "DownSr";
    private Download download;

    public DownloadService() {
    }

    @Override
    public void setup() {
        setTitle(R.string.download);
        download = new Download(getDevice().getIp());
        setShareInstance(download);
    }

    @Override
    public String shareFile(FilesProgressAdapter.ProgressFile fileProgress, String desFolder, ShareService.CancelIndicator indicator) {
        File downFile;
        if (!fileProgress.isFile()) {
            // A null list means the remote listing failed; the indicator gets CONTINUE and no files
            // are fetched.
            List<FilesProgressAdapter.SubFile> files = download.getFolderFileList(fileProgress);
            if (files == null) {
                indicator.setState(CancelIndicator.CONTINUE);
                return null;
            }
            for (FilesProgressAdapter.SubFile file : files) {
                // Checked before every entry, so cancelling, or the folder reaching CANCELED, skips
                // the remaining entries while keeping files already downloaded.
                if (fileProgress.getState() == FilesProgressAdapter.ProgressFile.CANCELED || isCancel()) break;
                File parent = new File(desFolder, fileProgress.getName());
                // Backslashes in the remote parent name become doubled slashes, which File
                // collapses into nested local folders, e.g. "a\b" becomes parent/a/b.
                File saveDir = new File(parent, file.getParentName().replace("\\", "//"));
                // Entries whose folder would resolve outside the local copy of the folder are
                // skipped rather than failing the whole folder.
                if (!isWithinFolder(parent, saveDir))
                    continue;
                String saveTo = saveDir.getAbsolutePath();
                File downloaded = download.downloadFile(file.getPath(), file.getName(), saveTo);
                if (downloaded != null && downloaded.exists()) {
                    addFilesCount();
                }
            }
            // The result is the local folder path however many entries succeeded, and the
            // indicator is set to DO_NO_THING.
            downFile = new File(desFolder, fileProgress.getName());
            indicator.setState(CancelIndicator.DO_NO_THING);
        } else {
            downFile = download.downloadFile(fileProgress.getPath(), fileProgress.getName(), desFolder);
            if (downFile != null && downFile.exists()) {
                addFilesCount();
            }
            Helper.log(Log.DEBUG, TAG, "File downloaded: " + downFile);
        }
        if (downFile != null)
            return downFile.getAbsolutePath();
        else
            return null;
    }

    /**
     * Unlike Download.isInsideFolder, this accepts the folder itself, which is needed when an
     * entry's parent name is empty and it belongs at the folder root.
     */
    private static boolean isWithinFolder(File folder, File target) {
        try {
            String folderPath = folder.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            if (targetPath.equals(folderPath))
                return true;
            if (!folderPath.endsWith(File.separator))
                folderPath += File.separator;
            return targetPath.startsWith(folderPath);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean isFileExists(String destinationFile) {
        // A null path counts as not existing.
        return destinationFile == null ? false : new File(destinationFile).exists();
    }
}
