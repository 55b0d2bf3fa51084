/*
 * RecyclerView adapter for a file browser that mixes storage volume rows with file and folder rows
 * in one list. Each item's class picks its view type: StorageInfo items get a storage row with a
 * usage bar, and all other items get a file row. Storage taps go to StorageListener, and folder
 * row taps go to FolderListener for navigation. File taps and folder checkbox taps toggle the
 * item's selected flag and go to FileListener. StorageInfo extends FileInfo, and binding casts
 * every item to FileInfo, so the list must hold only FileInfo objects.
 */
package com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.Pages.Adapters;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.R;
import com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.Pages.FileListener;
import com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.Pages.PageFragment;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

public class FilesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    private static final int STORAGE_TYPE = 0;
    private static final int FILES_TYPE = 1;

    private FileListener fileListener;
    private StorageListener storageListener;
    private FolderListener folderListener;
    private List<PageFragment.AndroidFile> files;
    private Context context;

    public FilesAdapter(Context context, FileListener fileListener, StorageListener storageListener, FolderListener folderListener, List<PageFragment.AndroidFile> files) {
        this.context = context;
        this.fileListener = fileListener;
        this.storageListener = storageListener;
        this.folderListener = folderListener;
        this.files = files;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        switch (viewType) {
            case STORAGE_TYPE:
                final StorageHolder storageHolder = new StorageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.storage_view, parent, false));
                holder = storageHolder;
                storageHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read at click time. The cast holds because only
                        // StorageInfo items get this view type.
                        if (storageHolder.getAdapterPosition() != RecyclerView.NO_POSITION)
                            storageListener.onStorageClick((StorageInfo) files.get(storageHolder.getAdapterPosition()));
                    }
                });
                break;
            default:
                final FileHolder fileHolder = new FileHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.page_file_view, parent, false));
                holder = fileHolder;
                fileHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The instanceof check skips items that are not FileInfo instead of
                        // throwing.
                        if (fileHolder.getAdapterPosition() != RecyclerView.NO_POSITION && files.get(fileHolder.getAdapterPosition()) instanceof FileInfo) {
                            FileInfo file = (FileInfo) files.get(fileHolder.getAdapterPosition());
                            // Regular files toggle their selection in place. Anything else, such
                            // as a directory, is opened instead of selected.
                            if (file.isFile()) {
                                file.setSelected(!file.isSelected());
                                if (file.isSelected()) {
                                    fileHolder.checkBox.setVisibility(View.VISIBLE);
                                } else {
                                    fileHolder.checkBox.setVisibility(View.INVISIBLE);
                                }
                                fileHolder.checkBox.setChecked(file.isSelected());
                                fileListener.onFileClick(fileHolder.iconView, file);
                            } else {
                                folderListener.onFolderOpen(file);
                            }
                        }
                    }
                });

                fileHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // Only user presses react, so setChecked during binding does not loop back
                        // here. For a file, the press is forwarded to the row click so both paths
                        // share one toggle. For a folder, it selects or deselects the whole folder
                        // without opening it, because the row click would navigate into it.
                        if (fileHolder.getAdapterPosition() != RecyclerView.NO_POSITION && compoundButton.isPressed()
                                && files.get(fileHolder.getAdapterPosition()) instanceof FileInfo) {
                            FileInfo file = (FileInfo) files.get(fileHolder.getAdapterPosition());
                            if (file.isFile()) {
                                fileHolder.itemView.performClick();
                            } else {
                                file.setSelected(!file.isSelected());
                                fileListener.onFileClick(fileHolder.iconView, file);
                            }
                        }
                    }
                });
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast happens before the switch, so an item that is not a FileInfo throws here even
        // on the storage path.
        FileInfo info = (FileInfo) files.get(position);
        switch (getItemViewType(position)) {
            case STORAGE_TYPE:
                if (!(info instanceof StorageInfo) || !(holder instanceof StorageHolder)) break;

                StorageInfo storageInfo = (StorageInfo) files.get(position);
                StorageHolder storageHolder = (StorageHolder) holder;
                storageInfo.setImageViewIcon(context, storageHolder.iconView);
                storageHolder.titleView.setText(storageInfo.getName());
                // Bytes are divided by 1000 so the values fit an int. For example, 64,000,000,000
                // bytes become 64,000,000, well below the int limit of 2,147,483,647, whereas the
                // raw byte count would overflow the cast.
                storageHolder.progressBar.setMax((int) (storageInfo.getFullSpace() / 1000));
                storageHolder.progressBar.setProgress((int) (storageInfo.getTakenSpace() / 1000));
                storageHolder.takenSizeView.setText(Helper.getReadableBuffer(storageInfo.getTakenSpace()));
                storageHolder.fullSizeView.setText("/" + Helper.getReadableBuffer(storageInfo.getFullSpace()));

                break;
            case FILES_TYPE:
                if (!(holder instanceof FileHolder)) break;

                FileHolder fileHolder = (FileHolder) holder;
                info.setImageViewIcon(context, fileHolder.iconView);
                fileHolder.titleView.setText(info.getName());

                // Folders always show the checkbox so they can be selected without being opened.
                // Files show it only while selected.
                if (!info.isFile() || info.isSelected()) {
                    fileHolder.checkBox.setChecked(info.isSelected());
                    fileHolder.checkBox.setVisibility(View.VISIBLE);
                } else {
                    fileHolder.checkBox.setVisibility(View.INVISIBLE);
                }

                // Only files show a size. GONE removes the size view from the layout for folders.
                if (info.isFile()) {
                    fileHolder.sizeView.setVisibility(View.VISIBLE);
                    fileHolder.sizeView.setText(info.getReadableFileSize());
                } else fileHolder.sizeView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item's class alone decides the row type.
        return files.get(position) instanceof StorageInfo ? STORAGE_TYPE : FILES_TYPE;
    }

    public static class StorageInfo extends FileInfo {
        static final int INTERNAL = 0;
        static final int SD_CARD = 1;
        /**
         * These title strings get no value here and must be set before getName runs. Otherwise
         * StringBuilder appends the text null.
         */
        public static String INTERNAL_TITLE;
        public static String SD_CARD_TITLE;
        public static String READ_ONLY_TITLE;
        private final int number;
        private final boolean removable;
        private final boolean readonly;

        public StorageInfo(String path, boolean readonly, boolean removable, int number) {
            // Any /mnt/media_rw in the path is replaced with /storage before the File is built.
            // setPath then overwrites the absolute path stored by the parent constructor with this
            // rewritten string, so equality uses it exactly as given.
            super(new File(path.replace("/mnt/media_rw", "/storage")));
            setPath(path.replace("/mnt/media_rw", "/storage"));
            this.readonly = readonly;
            this.removable = removable;
            this.number = number;
        }

        @Override
        public int getState() {
            // Non-removable volumes are INTERNAL, and every removable one is SD_CARD whatever its
            // number.
            if (!removable)
                return INTERNAL;
            if (number > 1)
                return SD_CARD;
            return SD_CARD;
        }

        @Override
        public String getName() {
            final StringBuilder name = new StringBuilder();
            // For example, a removable volume numbered 2 is named SD_CARD_TITLE followed by 2,
            // number 1 gets no suffix, and a read-only volume also gets READ_ONLY_TITLE appended.
            if (!removable) {
                name.append(INTERNAL_TITLE);
            } else if (number > 1) {
                name.append(SD_CARD_TITLE);
                name.append(number);
            } else {
                name.append(SD_CARD_TITLE);
            }

            if (readonly) {
                name.append(READ_ONLY_TITLE);
            }
            return name.toString();
        }

        @SuppressWarnings("deprecation")
        public long getTakenSpace() {
            // Returns 0 when the path does not exist. Otherwise it is full space minus available
            // space: 32,000,000,000 total and 12,000,000,000 available give 20,000,000,000 taken.
            // getFullSpace runs its own StatFs query.
            long totalTaken = 0;

            if (getFile().exists()) {
                final StatFs statFs = new StatFs(getFile().getAbsolutePath());
                long available = 0;
                long total = 0;
                // Before API 18 only int getters exist, so one factor is cast to long before
                // multiplying. For example, 4,096-byte blocks times 1,000,000 blocks is
                // 4,096,000,000, past the int range.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    available = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
                    total = statFs.getBlockCountLong() * statFs.getBlockSizeLong();
                } else {
                    available = (long) statFs.getBlockSize() * statFs.getAvailableBlocks();
                    total = (long) statFs.getBlockCount() * statFs.getBlockSize();
                }
                totalTaken = getFullSpace() - available;
            }
            return totalTaken;
        }

        @SuppressWarnings("deprecation")
        public long getFullSpace() {
            // Total stays 0 when the path does not exist, which gives the storage progress bar a
            // maximum of 0.
            long total = 0;
            if (getFile().exists()) {
                final StatFs statFs = new StatFs(getFile().getAbsolutePath());
                long available = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    available = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
                    total = statFs.getBlockCountLong() * statFs.getBlockSizeLong();
                } else {
                    available = (long) statFs.getBlockSize() * statFs.getAvailableBlocks();
                    total = (long) statFs.getBlockCount() * statFs.getBlockSize();
                }
            }

            return total;
        }

        @Override
        public void setImageViewIcon(Context context, ImageView imageView) {
            // The icon follows getState, whose only return values are INTERNAL and SD_CARD.
            switch (getState()) {
                case INTERNAL:
                    imageView.setImageResource(R.drawable.ic_storage_48dp);
                    break;
                case SD_CARD:
                    imageView.setImageResource(R.drawable.ic_sd_storage_48dp);
                    break;
            }
        }

    }

    public static class FileInfo extends PageFragment.AndroidFile {
        public FileInfo(File file) {
            super(file);
        }

        @Override
        public boolean isFile() {
            // Asks the file system on every call, so a path that no longer exists reports false
            // and is handled like a folder by the adapter.
            return getFile().isFile();
        }

        @Override
        public void setImageViewIcon(Context context, ImageView imageView) {
            if (!isFile()) {
                // Folders get the accent tint. Files clear it because image views are recycled and
                // would otherwise keep a folder's tint over the thumbnail.
                imageView.setColorFilter(Helper.getColor(context, R.color.colorAccent));
                imageView.setImageResource(R.drawable.ic_folder_48dp);
            } else {
                imageView.setColorFilter(null);
                // The extension is lowercased so JPG and jpg both match. Image and video types get
                // a Glide thumbnail loaded with the application context, cropped to fill, with the
                // error icon as fallback. Other types get the icon from Helper.getExtDrawable.
                switch (Helper.getExtension(getName()).toLowerCase()) {
                    case "jpg":
                    case "jpeg":
                    case "png":
                    case "gif":
                    case "mp4":
                    case "avi":
                        Glide.with(context.getApplicationContext())
                                .load(getFile())
                                .centerCrop()
                                .error(R.mipmap.ic_file_error)
                                .into(imageView);
                        break;
                    default:
                        imageView.setImageDrawable(Helper.getExtDrawable(context, getFile()));
                }
            }
        }
    }

    private static class StorageHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView titleView;
        private TextView fullSizeView;
        private TextView takenSizeView;
        private ProgressBar progressBar;

        /**
         * Child views are looked up once per holder, so binding does not search the layout again.
         */
        public StorageHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            titleView = (TextView) itemView.findViewById(R.id.title);
            fullSizeView = (TextView) itemView.findViewById(R.id.fullSize);
            takenSizeView = (TextView) itemView.findViewById(R.id.takenSize);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
        }
    }

    private static class FileHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView titleView;
        private TextView sizeView;
        private CheckBox checkBox;

        /**
         * As with StorageHolder, the row's views are found once here and reused on every bind.
         */
        public FileHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            titleView = (TextView) itemView.findViewById(R.id.title);
            sizeView = (TextView) itemView.findViewById(R.id.size);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
        }
    }

    public interface StorageListener {
        void onStorageClick(StorageInfo info);
    }

    public interface FolderListener {
        void onFolderOpen(FileInfo info);
    }
}
