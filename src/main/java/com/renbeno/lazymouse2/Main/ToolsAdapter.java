/*
 * Binds a RecyclerView over a mixed list: Tool entries become tool rows, and every other entry
 * becomes an ad row that is filled only if it is a Helper.NativeAd. getItemViewType decides the
 * row kind by instanceof, onCreateViewHolder picks the layout and attaches one click listener per
 * holder, and onBindViewHolder fills the title, icon and pro label. Tool clicks go to the owner's
 * OnClickListener with the clicked position; ad clicks, and the first bind of each ad, are
 * reported through the ad object. Tool carries a tool's display data and the tag strings that
 * ToolActivity dispatches on.
 */
package com.renbeno.lazymouse2.Main;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.R;
import com.bumptech.glide.Glide;

import java.util.List;

public  class ToolsAdapter extends RecyclerView.Adapter<ToolsAdapter.ToolHolder> {

    private static final int TOOL_VIEW = 0;
    private static final int AD_VIEW = 1;
    /**
     * Held by reference, not copied, so any change the owner makes to this list must be followed
     * by a notify call for the rows to update.
     */
    private List<Object> tools;
    private OnClickListener onClickListener;
    /**
     * True picks the main_tool_view layout for tool rows and enables the pro label; false picks
     * mini_tool_view and leaves the label untouched.
     */
    private boolean isMain;
    private Context context;

    ToolsAdapter(Context context, OnClickListener onClickListener, List<Object> tools, boolean isMain) {
        this.tools = tools;
        this.onClickListener = onClickListener;
        this.isMain = isMain;
        this.context = context;

    }

    @Override
    public ToolHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ToolHolder toolHolder;
        switch (viewType) {
            case TOOL_VIEW:
                if (isMain) {
                    toolHolder = new ToolHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.main_tool_view, parent, false));
                } else {
                    toolHolder = new ToolHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.mini_tool_view, parent, false));
                }
                // The listener reads the position at click time rather than capturing it, so it
                // stays correct after items move. NO_POSITION and an index past the current list
                // size are ignored.
                toolHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = toolHolder.getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION && position < tools.size()) {
                            Object tool = tools.get(position);
                            if (tool instanceof Tool) {
                                onClickListener.onClick((Tool) tool, position);
                            }
                        }
                    }
                });
                break;
                // Ad rows always use main_tool_view, whatever isMain is.
                default:
                    toolHolder = new ToolHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.main_tool_view, parent, false));
                    toolHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = toolHolder.getAdapterPosition();
                            if (position != RecyclerView.NO_POSITION && position < tools.size()) {
                                Object object = tools.get(position);
                                if (object instanceof Helper.NativeAd) {
                                    Helper.NativeAd nativeAd = (Helper.NativeAd) object;
                                    // Click reporting goes through the ad object with the
                                    // adapter's context; no OnClickListener call is made for ads.
                                    nativeAd.getAd().sendClick(context);
                                }
                            }
                        }
                    });
        }
        return toolHolder;
    }

    @Override
    public void onBindViewHolder(final ToolHolder holder, final int position) {
        Object object = tools.get(position);
        switch (getItemViewType(position)){
            case TOOL_VIEW:
                if (object instanceof Tool) {
                    Tool tool = (Tool) object;

                    holder.title.setText(tool.getTitle());
                    // An icon of 0 means none, so the image a recycled holder last showed is cleared.
                    if (tool.getIcon() != 0)
                        holder.icon.setImageResource(tool.getIcon());
                    else
                        holder.icon.setImageDrawable(null);
                    // Only main rows touch the pro label; mini rows leave it alone.
                    if (isMain) {
                        if (tool.isPro()) {
                            holder.proLabel.setVisibility(View.VISIBLE);
                        } else
                            holder.proLabel.setVisibility(View.GONE);
                    }
                }
            break;
                case AD_VIEW:
                    if (object instanceof Helper.NativeAd) {
                        Helper.NativeAd nativeAd = (Helper.NativeAd) object;
                        // The ad tracks whether its impression was sent, so rebinding the same ad
                        // while scrolling reports it only once.
                        if (!nativeAd.hasSentImpression()) {
                            nativeAd.sendImpression(context);
                        }
                        // Glide is given the application context, so the load follows the app's
                        // lifecycle rather than an activity's.
                        Glide.with(context.getApplicationContext())
                                .load(nativeAd.getAd().getImageUrl())
                                .into(holder.icon);
                        holder.title.setText(nativeAd.getAd().getTitle());
                        // Holders are recycled only within their view type, so this one-line limit
                        // never carries over to a tool row.
                        holder.title.setMaxLines(1);
                        if (isMain) {
                            holder.proLabel.setVisibility(View.GONE);
                        }
                    }

        }

    }

    /**
     * Animates back to full opacity only from exactly 0.5, the value disable sets, so views at any
     * other alpha are left alone.
     */
    private void enable(View view) {
        if (view.getAlpha() == 0.5f)
            view.animate().alpha(1.0f).setDuration(300).start();
    }

    private void disable(View view) {
        view.setAlpha(0.5f);
    }

    @Override
    public int getItemCount() {
        return tools.size();
    }

    /**
     * Every non-Tool entry, including null, is treated as an ad.
     */
    @Override
    public int getItemViewType(int position) {
        if(tools.get(position) instanceof Tool)
            return TOOL_VIEW;
        return AD_VIEW;
    }

    /**
     * Implemented by the adapter's owner; it receives the clicked Tool and its adapter position.
     */
    interface OnClickListener {
        void onClick(Tool tool, int position);

    }


    public class ToolHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView icon;
        TextView proLabel;

        ToolHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            proLabel = (TextView) itemView.findViewById(R.id.proLabel);

        }

    }

    /**
     * The tag constants are the keys ToolActivity switches on. Two Tools are equal when their tags
     * are equal, whatever their titles, icons or flags.
     */
    public static class Tool {
        static final String MOUSE_TAG = "mouse_tag";
        static final String FULL_KEYBOARD_TAG = "full_keyboard_tag";
        static final String TASK_MANGER_TAG = "task_manger_tag";
        public static final String CAPTURE_CAMERA = "capture_camera";
        static final String CAMERA_TAG = "camera_tag";
        public static final String CAPTURE_SCREEN = "capture_screen";
        static final String SCREEN_SHARING_TAG = "screen_sharing_tag";
        static final String AUDIO_TAG = "audio_tag";
        static final String FILE_TAG = "file_tag";
        static final String RDP_TAG = "rdp_tag";
        static final String SCANNER_TAG = "scanner_tag";
        public static final String FILE_UPLOAD_TAG = "file_upload_tag";
        public static final String FILE_DOWNLOAD_TAG = "file_download_tag";
        public static final String CLIPBOARD_FILES = "clipboard_files";
        static final String FEATURE_APPS_TAG = "feature_apps_tag";
        static final String CLIPBOARD = "clipboard";
        public static final String WEB_BROWSER_CONTROLLER = "web_browser_controller";
        public static final String MEDIA_CONTROLLER = "media_controller";
        public static final String POWER_POINT_CONTROLLER = "power_point_controller";
        public static final String POWER_CONTROLLER = "power_controller";
        public static final String RECORD_MIC = "record_mic";
        public static final String RECORD_SPEAKER = "record_speaker";

        private String title;
        private String tag;
        private String details;
        private int icon;
        private boolean isPro;
        private boolean isAd;
        private boolean isDeviceRequired;

        /**
         * Short form: not pro, not an ad, and details left null.
         */
        Tool(String title, String tag, int icon, boolean isDeviceRequired) {
            this.title = title;
            this.tag = tag;
            this.icon = icon;
            this.isPro = false;
            this.isAd = false;
            this.isDeviceRequired = isDeviceRequired;
        }

        /**
         * Runs the short constructor first, then overrides the pro and ad flags and sets details.
         */
        Tool(String title, String tag, String details, int icon, boolean isPro, boolean isAd, boolean isDeviceRequired) {
            this(title, tag, icon, isDeviceRequired);
            this.isPro = isPro;
            this.isAd = isAd;
            this.details = details;
        }

        public String getDetails() {
            return details;
        }

        public void setDetails(String details) {
            this.details = details;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTag() {
            return tag;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public int getIcon() {
            return icon;
        }

        public void setIcon(int icon) {
            this.icon = icon;
        }

        public boolean isPro() {
            return isPro;
        }

        public void setPro(boolean pro) {
            isPro = pro;
        }

        public boolean isAd() {
            return isAd;
        }

        public void setAd(boolean ad) {
            isAd = ad;
        }

        public boolean isDeviceRequired() {
            return isDeviceRequired;
        }

        public void setDeviceRequired(boolean deviceRequired) {
            isDeviceRequired = deviceRequired;
        }

        /**
         * Hash and equality both use only the tag, which keeps them consistent for hashed
         * collections; the tag must be non-null when a Tool is hashed or compared.
         */
        @Override
        public int hashCode() {
            return tag.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if(obj instanceof Tool)
                return tag.equals(((Tool) obj).getTag());
            return false;
        }
    }
}
