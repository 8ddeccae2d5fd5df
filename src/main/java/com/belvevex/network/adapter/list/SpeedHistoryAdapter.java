/*
 * Shows a speed-test history, flattened into NodeEntity rows, in a ListView. Each row's type picks
 * one of three sections in a single layout: 0 is a timestamp line, 1 and 3 are a column header
 * (device or node variant), and 2 is a node result with name, ping and speed. Each handled branch
 * sets the visibility of all three sections, so recycled rows switch cleanly between kinds.
 */
package com.belvevex.network.adapter.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvevex.network.entity.wifi.NodeEntity;
import com.taotronics.router.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SpeedHistoryAdapter extends BaseAdapter {
    private List<NodeEntity> nodes;
    private LayoutInflater inflater;

    public SpeedHistoryAdapter(Context context, List<NodeEntity> nodes) {
        inflater = LayoutInflater.from(context);
        this.nodes = nodes;
    }

    @Override
    public int getCount() {
        return nodes.size();
    }

    @Override
    public Object getItem(int position) {
        return nodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SpeedHistoryHolder holder;

        if (convertView == null) {
            holder = new SpeedHistoryHolder();
            convertView = inflater.inflate(R.layout.items_speed_history, parent, false);

            holder.timeView = convertView.findViewById(R.id.items_speed_history_time);
            holder.titleLayout = convertView.findViewById(R.id.items_speed_history_titleLy);
            holder.deviceTitleView = convertView.findViewById(R.id.items_speed_history_titleDevice);
            holder.nodeTitleView = convertView.findViewById(R.id.items_speed_history_titleNode);
            holder.contentLayout = convertView.findViewById(R.id.items_speed_history_contentLy);

            holder.nameView = convertView.findViewById(R.id.items_speed_history_name);
            holder.pingView = convertView.findViewById(R.id.items_speed_history_ping);
            holder.speedView = convertView.findViewById(R.id.items_speed_history_speed);

            convertView.setTag(holder);
        } else {
            holder = (SpeedHistoryHolder) convertView.getTag();
        }

        NodeEntity entity = nodes.get(position);
        // Types other than 0 to 3 match no branch, so a recycled row keeps its previous sections
        // and text.
        if (entity.getType() == 0) {
            holder.timeView.setVisibility(View.VISIBLE);
            holder.titleLayout.setVisibility(View.GONE);
            holder.contentLayout.setVisibility(View.GONE);

            // The timestamp is treated as seconds and multiplied by 1000L so the product is a
            // long; for example, 1500000000 becomes 1500000000000 ms. It is formatted as
            // yyyy-MM-dd HH:mm in the device's default time zone.
            Date date = new Date(entity.getTimestamp() * 1000L);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String dateString = format.format(date);
            holder.timeView.setText(dateString);
        } else if (entity.getType() == 1 || entity.getType() == 3) {
            holder.timeView.setVisibility(View.GONE);
            holder.titleLayout.setVisibility(View.VISIBLE);

            // Type 1 shows the device title and type 3 the node title; only one of the two is
            // visible.
            holder.deviceTitleView.setVisibility(entity.getType() == 1 ? View.VISIBLE : View.GONE);
            holder.nodeTitleView.setVisibility(entity.getType() == 3 ? View.VISIBLE : View.GONE);

            holder.contentLayout.setVisibility(View.GONE);
        } else if (entity.getType() == 2) {
            holder.timeView.setVisibility(View.GONE);
            holder.titleLayout.setVisibility(View.GONE);
            holder.contentLayout.setVisibility(View.VISIBLE);

            // Falls back to the serial when the nickname is null or empty.
            if (TextUtils.isEmpty(entity.getNickName())) {
                holder.nameView.setText(entity.getNodeSn());
            } else {
                holder.nameView.setText(entity.getNickName());
            }
            // Ping and speed are turned into text by string concatenation.
            holder.pingView.setText(entity.getPing() + "");
            holder.speedView.setText(entity.getSpeed() + "");
        }

        return convertView;
    }

    /**
     * Views for all three sections are cached together, since one layout serves every row kind.
     */
    static class SpeedHistoryHolder {
        TextView timeView;

        View titleLayout;
        TextView deviceTitleView;
        TextView nodeTitleView;

        View contentLayout;
        TextView nameView;
        TextView pingView;
        TextView speedView;
    }
}
