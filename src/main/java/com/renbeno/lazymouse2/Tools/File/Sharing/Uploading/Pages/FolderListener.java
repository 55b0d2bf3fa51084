/*
 * Callback that receives the folder the user picked.
 */
package com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.Pages;

public interface FolderListener {
    void onFolderClick(PageFragment.Folder folder);
}
