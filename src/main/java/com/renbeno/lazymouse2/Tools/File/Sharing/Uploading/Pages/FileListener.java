/*
 * Callback for a tap on a file, which also passes its image view, and for a long press.
 */
package com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.Pages;

import android.widget.ImageView;

public interface FileListener {

    void onFileClick(ImageView v, PageFragment.AndroidFile file);

    void onFileLongClick(PageFragment.AndroidFile file);

}
