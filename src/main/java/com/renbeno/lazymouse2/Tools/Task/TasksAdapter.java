/*
 * Binds the fragment's task list to grid cells that show each process's icon and name next to a
 * kill button. The fragment owns and changes the list; the adapter only reads it and reports kill
 * clicks with the clicked task and its position. A task's icon arrives as text of comma-separated
 * byte values, which Task.getBuffer turns into bytes for Glide to decode.
 */
package com.renbeno.lazymouse2.Tools.Task;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbeno.lazymouse2.R;
import com.bumptech.glide.Glide;

import java.util.List;

public class TasksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TASK_VIEW = 0;
    private List<Object> items;
    private Context context;
    private TasksAdapter.TaskKillListener listener;

    public TasksAdapter(Context context, TaskKillListener listener, List<Object> items) {
        this.context = context;
        this.listener = listener;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TaskViewHolder holder = new TaskViewHolder(
                LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.task_view, parent, false));
        // The listener is set once per holder and reads the position at click time, so it follows
        // whatever row the holder is bound to after recycling. NO_POSITION means the holder no
        // longer maps to a row, for example after its item was removed, and the size check guards
        // against a list that has shrunk since the last layout.
        holder.cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION && adapterPosition < items.size()) {
                    Object object = items.get(adapterPosition);
                    if (object instanceof TasksAdapter.Task) {
                        listener.onKillClick((TasksAdapter.Task) object, adapterPosition);
                    }
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object object = items.get(position);
        int viewType = getItemViewType(position);
        // getItemViewType always gives TASK_VIEW, so in practice this check only skips entries
        // that are not Task objects.
        if (viewType == TASK_VIEW && object instanceof Task) {
            TaskViewHolder viewHolder = (TaskViewHolder) holder;
            Task task = (Task) object;
            byte[] buffer = task.getBuffer();
            // Rows with no icon data show the error icon, as a new row does, not a recycled one's.
            if (buffer != null)
                Glide.with(context.getApplicationContext()).load(buffer).error(R.mipmap.ic_file_error).thumbnail(0.5f).into(viewHolder.icon);
            else {
                // Clearing cancels any Glide load still pending for this view, which could
                // otherwise replace the error icon set next.
                Glide.clear(viewHolder.icon);
                viewHolder.icon.setImageResource(R.mipmap.ic_file_error);
            }
            viewHolder.name.setText(task.getTittle());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return TASK_VIEW;
    }

    public static class TaskViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        ImageButton cancel;
        TextView name;

        public TaskViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            cancel = itemView.findViewById(R.id.kill);
            name = itemView.findViewById(R.id.name);
        }
    }

    public static class AdViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title;
        ImageButton downloadButton;

        public AdViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
            downloadButton = itemView.findViewById(R.id.download);
        }
    }

    public static class Task {
        private int pId;
        private String tittle;
        private String iconBuffer;
        private boolean isSelected;

        public Task(int pId, String tittle, String iconBuffer) {
            this.pId = pId;
            this.tittle = tittle;
            this.iconBuffer = iconBuffer;
        }

        public int getpId() {
            return pId;
        }

        public void setpId(int pId) {
            this.pId = pId;
        }

        public String getTittle() {
            return tittle;
        }

        public void setTittle(String tittle) {
            this.tittle = tittle;
        }

        public String getIconBuffer() {
            return iconBuffer;
        }

        /**
         * Parses the icon text as comma-separated signed bytes: "12,-3" gives {12, -3}. An entry
         * of ":" is skipped and its slot stays 0, so "5,:" gives {5, 0}. Null or empty text gives
         * null, and so does any entry that is not a byte from -128 to 127, such as "200" or "a";
         * the adapter shows null as the error icon.
         */
        public byte[] getBuffer() {
            if (iconBuffer == null || iconBuffer.equals(""))
                return null;
            String[] bufferArray = iconBuffer.split(",");
            byte[] buffer = new byte[bufferArray.length];
            try {
                for (int i = 0; i < bufferArray.length; i++) {
                    if (!bufferArray[i].equals(":")) {
                        buffer[i] = Byte.parseByte(bufferArray[i]);
                    }
                }
                return buffer;
            } catch (Exception e) {
                return null;
            }
        }

        public void setIconBuffer(String iconBuffer) {
            this.iconBuffer = iconBuffer;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }

        /**
         * The text form is the process id alone.
         */
        public String toString() {
            return pId + "";
        }
    }

    interface TaskKillListener {
        void onKillClick(Task task, int index);
    }
}
