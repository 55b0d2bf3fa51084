/*
 * Lists media folders in a RecyclerView and keeps a single highlighted selection among them. The
 * adapter tracks the selected folder and the background view currently painted blue. A tap clears
 * the old pair, marks the new one, and then tells the FolderListener. Binding restores the
 * highlight from each folder's own selected flag, so the flag on the Folder objects is the lasting
 * record, while the cached view serves to clear the previous highlight quickly.
 */
package com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.Pages.Adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbeno.lazymouse2.R;
import com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.Pages.FolderListener;
import com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.Pages.PageFragment;
import com.bumptech.glide.Glide;

import java.util.List;

public class FoldersAdapter extends RecyclerView.Adapter<FoldersAdapter.ViewHolder>{
    private Context context;
    private FolderListener listener;
    private List<PageFragment.Folder> folders;
    private boolean isVideo;
    /**
     * Public so callers can read the current selection; set on each tap and whenever a selected
     * folder is bound.
     */
    public PageFragment.Folder selectedFolder;
    /**
     * The row background last painted blue, turned transparent again on the next tap.
     */
    private FrameLayout selectedView;

    public  FoldersAdapter(Context context,FolderListener listener,List<PageFragment.Folder> folders,boolean isVideo){
        this.context = context;
        this.listener = listener;
        this.folders = folders;
        this.isVideo=isVideo;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder =new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gallery_folder_view,parent,false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips taps on rows whose position is -1, such as rows being removed.
                if(holder.getAdapterPosition()!=RecyclerView.NO_POSITION) {
                    PageFragment.Folder folder = folders.get(holder.getAdapterPosition());
                    folder.setSelected(true);
                    // Clears the flag and highlight of whichever other folder was selected before
                    // this tap.
                    if (selectedFolder != null && selectedFolder != folder)
                        selectedFolder.setSelected(false);
                    if(selectedView!=null)
                        selectedView.setBackgroundResource(android.R.color.transparent);
                    selectedFolder = folder;
                    selectedView = holder.backGroundLayout;
                    selectedView.setBackgroundResource(android.R.color.holo_blue_dark);
                    listener.onFolderClick(folders.get(holder.getAdapterPosition()));

                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder,
                                 int position) {
        final  PageFragment.Folder folder = folders.get(position);
        // Binding a selected folder also takes over selectedFolder and selectedView, so the
        // highlight cache follows whichever holder now shows it.
        if (folder.isSelected())
        {
            holder.backGroundLayout.setBackgroundResource(android.R.color.holo_blue_dark);
            selectedFolder = folder;
            selectedView = holder.backGroundLayout;
        }
        else {
            holder.backGroundLayout.setBackgroundResource(android.R.color.transparent);
        }

        // The title shows the name followed by the count in brackets; for example, a folder named
        // Camera holding 12 files reads Camera(12).
        holder.title.setText(folder.getName()+"("+folder.getFilesCount()+")");
        // No thumbnail is requested when the folder has no first file.
        if(folder.getFirstFile()!=null) {
            Glide.with(context.getApplicationContext()).load(folder.getFirstFile()).centerCrop().fitCenter().into(holder.imageView);
        }

    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{
        private ImageView imageView;
        private FrameLayout backGroundLayout;
        private TextView title;
        ViewHolder(View itemView) {
            super(itemView);
            imageView =itemView.findViewById(R.id.imageView);
            // The background layout is taken as the image view's direct parent, so the row layout
            // must wrap the image in a FrameLayout or this cast throws.
            backGroundLayout =(FrameLayout) imageView.getParent();
            title = itemView.findViewById(R.id.title);
        }
    }
}
