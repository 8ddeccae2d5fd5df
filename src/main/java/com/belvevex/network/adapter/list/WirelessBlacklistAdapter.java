/*
 * Lists devices with a display name and a MAC, each row carrying an action image whose background
 * shows remove or add, depending on the mode given at construction. Tapping the image reports the
 * row's position to the listener set through setClickListener; the adapter changes no data itself.
 * The device list is the caller's own list and is read on every bind and count.
 */
package com.belvevex.network.adapter.list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvevex.network.entity.app.DeviceEntity;
import com.belvevex.network.util.FormatUtils;
import com.taotronics.router.R;

import java.util.List;

public class WirelessBlacklistAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    private List<DeviceEntity> list;
    private int index;//0: remove button, otherwise add button
    /**
     * Stays null until setClickListener is called; taps are ignored while it is null.
     */
    private ImageClickListener clickListener;

    public WirelessBlacklistAdapter(int index, Context context, List<DeviceEntity> groups) {
        list = groups;
        this.index = index;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    public BlacklistHolder inflateHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.items_wireless_blacklist, parent, false);
        BlacklistHolder holder = new BlacklistHolder(itemView);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindHolder((BlacklistHolder) holder, position);
    }

    public void bindHolder(BlacklistHolder holder, final int position) {
        DeviceEntity entity = list.get(position);
        holder.nameText.setText(FormatUtils.getDeviceDisplayName(entity));
        holder.macText.setText(entity.getMac());
        if (index == 0) {
            holder.actionImg.setBackgroundResource(R.drawable.remove_bg);
        } else {
            holder.actionImg.setBackgroundResource(R.drawable.add_bg);
        }
        // Each bind replaces the listener with a new one that carries the position of this bind.
        holder.actionImg.setOnClickListener(view -> {
            handleImgClick(position, view);
        });
        // Only the first row shows the top divider and only the last row shows the bottom one;
        // every row but the last shows the middle one. A single row shows split1 and split3.
        holder.split1.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        holder.split2.setVisibility(position == list.size() - 1 ? View.GONE : View.VISIBLE);
        holder.split3.setVisibility(position == list.size() - 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Forwards only the position, and only when a listener is set.
     */
    private void handleImgClick(int position, View view) {
        if (clickListener != null) {
            clickListener.onImgClicked(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void setClickListener(ImageClickListener listener) {
        clickListener = listener;
    }

    static class BlacklistHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView macText;
        ImageView actionImg;
        View split1;
        View split2;
        View split3;

        BlacklistHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.items_wireless_blacklist_name);
            macText = view.findViewById(R.id.items_wireless_blacklist_mac);
            actionImg = view.findViewById(R.id.items_wireless_blacklist_img);
            split1 = view.findViewById(R.id.items_split1);
            split2 = view.findViewById(R.id.items_split2);
            split3 = view.findViewById(R.id.items_split3);
        }
    }

    /**
     * Receives the adapter position of the row whose action image was tapped.
     */
    public interface ImageClickListener {
        void onImgClicked(int position);
    }
}
