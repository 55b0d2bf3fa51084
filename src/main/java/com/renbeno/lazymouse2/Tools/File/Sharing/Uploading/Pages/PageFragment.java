/*
 * Base fragment for the upload pages that list media, apps and files, along with the item types
 * they show and the host callback they report to. generatePages builds one page per title in the
 * upload_pages string array. createInstance maps each index to a concrete subclass and gives it
 * the same IPage and Context. Pages keep no selection of their own. An adapter toggles the item's
 * selected flag, then onFileClick adds the item to or removes it from the list the IPage owns, so
 * all pages built together share one selection.
 */
package com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.Pages;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.renbeno.lazymouse2.R;
import com.renbeno.lazymouse2.Tools.File.Sharing.FilesProgressAdapter;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public abstract class PageFragment extends Fragment implements FileListener, FolderListener {
    /**
     * These constants are page indexes. createInstance maps them to subclasses, and generatePages
     * relies on title i in the resource array matching constant i.
     */
    public static final int MUSIC = 0;
    public static final int VIDEOS = 1;
    public static final int PHOTOS = 2;
    public static final int APPS = 3;
    public static final int FILES = 4;

    private static final String TAG = "LzPF";
    private IPage iPage;
    private List<AndroidFile> files;
    private List<Folder> folders;
    private Context context;

    public static String[] getPagesTitles(Context context) {
        return context.getResources().getStringArray(R.array.upload_pages);
    }

    public static PageFragment[] generatePages(Context context, IPage iPage) {
        String[] titles = getPagesTitles(context);
        PageFragment[] pages = new PageFragment[titles.length];

        for (int i = 0; i < pages.length; i++) {
            // If the string array holds more than five titles, the extra slots stay null, because
            // createInstance returns null for any unknown index.
            pages[i] = createInstance(context, iPage, i);
        }

        return pages;
    }

    public static PageFragment createInstance(Context context, IPage iPage, int pageNum) {
        PageFragment page = null;
        switch (pageNum) {
            case MUSIC:
                page = new MusicPage();
                break;
            case VIDEOS:
                page = new GalleryPage();
                // Videos and photos both use GalleryPage and differ only in the isVideo flag set
                // right after construction.
                GalleryPage.class.cast(page).isVideo = true;
                break;
            case PHOTOS:
                page = new GalleryPage();
                GalleryPage.class.cast(page).isVideo = false;
                break;
            case APPS:
                page = new AppsPage();
                break;
            case FILES:
                page = new FilesPage();
                break;
        }

        // An index outside 0 to 4 matches no case, so null is returned before any setter runs.
        if (page == null) return null;

        page.setIPage(iPage);
        page.setContext(context);

        return page;
    }

    // region Files Functions
    void addFile(ImageView view, AndroidFile file) {
        // The membership check keeps a file from being added twice to the shared list.
        if (!iPage.checkSelectedFile(file))
            iPage.getSelectedFiles().add(file);
        // view may be null when there is nothing to animate. The select box is refreshed either
        // way.
        if (view != null)
            iPage.animateView(view);
        iPage.updateSelectBox();
    }

    void removeFile(AndroidFile file) {
        if (iPage.checkSelectedFile(file))
            iPage.getSelectedFiles().remove(file);
        iPage.updateSelectBox();
    }

    @Override
    public void onFileClick(ImageView view, AndroidFile file) {
        // The adapters flip the file's selected flag before calling here, so the flag already
        // holds the new state: true means add, false means remove.
        if (file.isSelected()) addFile(view, file);
        else removeFile(file);
    }

    @Override
    public void onFileLongClick(AndroidFile file) {
    }
    // endregion

    // region Folder Functions
    @Override
    public void onFolderClick(Folder folder) {
        onFolderClickListener(folder);
    }
    // endregion

    abstract void onFolderClickListener(Folder folder);

    public boolean onBackPressed() {
        return true;
    }

    public IPage getIPage() {
        return iPage;
    }

    public void setIPage(IPage iPage) {
        this.iPage = iPage;
    }

    public List<AndroidFile> getSelectedFiles() {
        return iPage.getSelectedFiles();
    }

    /**
     * Returns the Context stored by createInstance rather than the host's, so it gives that stored
     * value whether or not the fragment is attached.
     */
    @Override
    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    protected abstract AndroidFile createFileInstance(Object obj);

    public abstract void refresh();

    public static class AndroidFile extends FilesProgressAdapter.ProgressFile {
        private String name;
        private String path;
        private long size;
        private boolean isSelected;
        private File file;

        public AndroidFile(File file) {
            // The parent receives file.length() even for directories. The size field set below is
            // 0 for anything that is not a regular file, and getSize returns that field.
            super(file.getName(), file.getPath(), file.length(), true);
            this.file = file;
            name = file.getName();
            // The absolute path is stored here, while the parent got getPath, which may be
            // relative. equals and hashCode use this stored path.
            path = file.getAbsolutePath();
            size = file.isFile() ? file.length() : 0;
        }

        @Override
        public int hashCode() {
            // Hashing and equality go by path only, so name, size and selection flag are ignored.
            // Changing the path after adding the object to a hash collection would make the entry
            // unreachable.
            return getPath().hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof AndroidFile && ((AndroidFile) obj).getPath().equals(this.path);
        }

        @Override
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        @Override
        public long getSize() {
            return size;
        }

        @Override
        public void setSize(long size) {
            this.size = size;
        }

        public File getFile() {
            return file;
        }

        public void setFile(File file) {
            this.file = file;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }
    }

    public static class Folder implements Serializable {
        private File file;
        private String name;
        private String path;
        private int filesCount;
        private File firstFile;
        private boolean isSelected;

        /**
         * Folder identity is also by path. This constructor keeps the given strings unchanged,
         * while the File constructor stores the absolute path.
         */
        public Folder(String name, String path) {
            this.name = name;
            this.path = path;
            file = new File(path);
        }

        public Folder(File file) {
            this.file = file;
            path = file.getAbsolutePath();
            name = file.getName();
        }

        @Override
        public int hashCode() {
            return path.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Folder && ((Folder) obj).getPath().equals(this.path);
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public int getFilesCount() {
            return filesCount;
        }

        public void setFilesCount(int filesCount) {
            this.filesCount = filesCount;
        }

        public File getFirstFile() {
            return firstFile;
        }

        public void setFirstFile(File firstFile) {
            this.firstFile = firstFile;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }
    }

    /**
     * Implemented by the host. It owns the selection list that every page reads and changes
     * through getSelectedFiles.
     */
    public interface IPage {
        void animateView(View view);

        boolean checkSelectedFile(AndroidFile file);

        boolean checkSelectedPath(String path);

        void updateSelectBox();

        List<AndroidFile> getSelectedFiles();
    }
}
