/*
 * Shows Device entries as a RecyclerView list with one host-name row each. It hands the tapped
 * row's Device to the OnClickListener given at construction and reads the list passed in on every
 * bind and click.
 */
package com.renbeno.lazymouse2.Connection.Scanning;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renbeno.lazymouse2.R;

import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter {
    private List<Device> devices;
    private OnClickListener onClickListener;

    public DeviceAdapter(List<Device> devices, OnClickListener onClickListener) {
        this.devices = devices;
        this.onClickListener = onClickListener;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.device_view, parent, false));
        // The listener is attached once per holder and looks up the position at click time,
        // because a recycled or moved holder may show a different row than when it was created.
        // NO_POSITION and the size check skip clicks on rows that are being removed.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION
                        && position < devices.size()) {
                    Device device = devices.get(position);
                    onClickListener.onClick(device);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        Device device = devices.get(position);
        TextView textView = (TextView) viewHolder.itemView.findViewById(R.id.hostName);
        textView.setText(device.getHostName());
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    interface OnClickListener {
        void onClick(Device device);
    }
}
