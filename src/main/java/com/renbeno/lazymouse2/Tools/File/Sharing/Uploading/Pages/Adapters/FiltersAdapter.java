/*
 * Shows a list of file-type filters as chips in a RecyclerView and reports taps back through its
 * Listener. The adapter keeps a reference to the list it was given rather than a copy, so the
 * owner can change that list and must then notify the adapter. Each click handler looks up its row
 * by adapter position at tap time instead of capturing a position at bind time. A filter with
 * extensions gets its own colour painted onto the row background, while one with null extensions
 * gets the rounded button look, and Filter can travel in a Parcel or through Java serialisation.
 */
package com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.Pages.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.R;

import java.io.Serializable;
import java.util.List;

public class FiltersAdapter extends RecyclerView.Adapter<FiltersAdapter.ViewHolder>
{

    /**
     * Used only to resolve colour resources while binding rows.
     */
    private Context context;
    private Listener listener;

    /**
     * Callbacks fired from row taps: a click passes the position so the caller can act on the same
     * index, while cancel passes only the filter.
     */
    public interface Listener
    {
        void onFilterClick(Filter filter, int position);

        void onFilterCancel(Filter filter);
    }

    /**
     * Backing data; its size drives getItemCount and also decides whether the cancel button is
     * shown.
     */
    private List<Filter> filters;

    public FiltersAdapter(Context context, Listener listener, List<Filter> filters)
    {
        this.context = context;
        this.listener = listener;
        this.filters = filters;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Listeners are attached once per holder here, not on every bind, so they must read the
        // current position when clicked.
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.files_filter_view, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int position = holder.getAdapterPosition();
                // getAdapterPosition returns -1 while the row is being removed or a data change is
                // pending layout, and the size check also skips a list that shrank before the
                // adapter was notified; for example, a tap on a row mid-removal gives -1 and no
                // callback fires.
                if (position != RecyclerView.NO_POSITION && position < filters.size())
                {
                    Filter filter = filters.get(position);
                    listener.onFilterClick(filter, position);
                }
            }
        });
        holder.cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int position = holder.getAdapterPosition();
                // Same guard as the row click, so a cancel tap on a stale row is ignored.
                if (position != RecyclerView.NO_POSITION && position < filters.size())
                {
                    Filter filter = filters.get(position);
                    listener.onFilterCancel(filter);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {

        Filter filter = filters.get(position);

        holder.nameView.setText(filter.getName());

        // Non-null extensions mark a type filter coloured by its colorRes; null is drawn in the
        // plain, accent-coloured style.
        if (filter.getExtensions() != null)
        {
            // A recycled row may still show the rounded button look, so the chip background and
            // black text of the row layout are set again; setColor then tints that shape to the
            // filter's colour.
            holder.itemView.setBackgroundResource(R.drawable.filter_chip);
            holder.nameView.setTextColor(Color.BLACK);
            GradientDrawable drawable = (GradientDrawable) holder.itemView.getBackground();
            drawable.setColor(ContextCompat.getColor(context, filter.getColorRes()));
        } else
        {
            // Swaps in the rounded button background and accent text colour so this filter stands
            // apart from the coloured ones.
            holder.itemView.setBackgroundResource(R.drawable.rounded_button);
            holder.nameView.setTextColor(Helper.getColor(context, R.color.colorAccent));
        }

        // The cancel button appears only when the list holds exactly one filter; with two or more,
        // every row hides it.
        if (filters.size() == 1)
        {
            holder.cancelButton.setVisibility(View.VISIBLE);
        } else
        {
            holder.cancelButton.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount()
    {
        return filters.size();
    }

    /**
     * Caches the name and cancel views so binding does not search the row each time.
     */
    static class ViewHolder extends RecyclerView.ViewHolder
    {
        TextView nameView;
        ImageButton cancelButton;


        public ViewHolder(View itemView)
        {
            super(itemView);

            nameView = itemView.findViewById(R.id.name);
            cancelButton = itemView.findViewById(R.id.cancel);
        }
    }


    /**
     * Plain data holder; colorRes must be a colour resource id, since the adapter passes it to
     * ContextCompat.getColor.
     */
    public static class Filter implements Parcelable, Serializable
    {
        private String name;
        private String[] extensions;
        private int colorRes;

        public Filter(String name, String[] extensions, int colorRes)
        {
            this.name = name;
            this.extensions = extensions;
            this.colorRes = colorRes;
        }

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public String[] getExtensions()
        {
            return extensions;
        }

        public void setExtensions(String[] extensions)
        {
            this.extensions = extensions;
        }

        public int getColorRes()
        {
            return colorRes;
        }

        public void setColorRes(int colorRes)
        {
            this.colorRes = colorRes;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        /**
         * The field order written here must match the Parcel constructor below: name, then
         * extensions, then colour.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(this.name);
            dest.writeStringArray(this.extensions);
            dest.writeInt(this.colorRes);
        }

        /**
         * Reads back in exactly the order writeToParcel wrote; createStringArray restores a null
         * array as null, which keeps the plain-style case intact.
         */
        protected Filter(Parcel in)
        {
            this.name = in.readString();
            this.extensions = in.createStringArray();
            this.colorRes = in.readInt();
        }

        /**
         * Required by Parcelable so the platform can rebuild Filter objects, and arrays of them,
         * from a Parcel.
         */
        public static final Creator<Filter> CREATOR = new Creator<Filter>()
        {
            @Override
            public Filter createFromParcel(Parcel source)
            {
                return new Filter(source);
            }

            @Override
            public Filter[] newArray(int size)
            {
                return new Filter[size];
            }
        };
    }
}
