/*
 * Renders bridge entries as rows, each showing the node's display name and an on/off state text.
 * The two state strings are read from resources once in the constructor and reused for every row.
 * getView recycles rows through a ViewHolder in the tag. On each call it sets the name, the state
 * and three separator lines, so a reused row always reflects its current position.
 */
package com.belvevex.network.adapter.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvevex.network.entity.app.BridgeStaticIPEntity;
import com.taotronics.router.R;

import java.util.List;

/**
 * 组网信息列表适配器
 *
 */
public class BridgeListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<BridgeStaticIPEntity> bridges;

    /**
     * Resolved once per adapter so binding a row only picks between them.
     */
    private String stateOffText;
    private String stateOnText;

    public BridgeListAdapter(Context context, List<BridgeStaticIPEntity> entities) {
        inflater = LayoutInflater.from(context);
        bridges = entities;

        stateOffText = context.getString(R.string.activity_lab_si_bridge_items1);
        stateOnText = context.getString(R.string.activity_lab_si_bridge_items2);
    }

    @Override
    public int getCount() {
        return bridges.size();
    }

    @Override
    public Object getItem(int position) {
        return bridges.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.items_lab_si_channel, parent, false);

            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.items_lab_si_channel_tv1);
            holder.stateView = (TextView) convertView.findViewById(R.id.items_lab_si_channel_tv2);

            holder.splitView1 = convertView.findViewById(R.id.items_split1);
            holder.splitView2 = convertView.findViewById(R.id.items_split2);
            holder.splitView3 = convertView.findViewById(R.id.items_split3);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Falls back to the node serial when the nickname is null or empty, since
        // TextUtils.isEmpty treats both alike.
        if (TextUtils.isEmpty(bridges.get(position).getNickName())) {
            holder.nameView.setText(bridges.get(position).getNodeSn());
        } else {
            holder.nameView.setText(bridges.get(position).getNickName());
        }

        // Only a state of exactly 0 shows the off text; any other value, such as 1 or 2, shows the
        // on text.
        if (bridges.get(position).getBrState() == 0) {
            holder.stateView.setText(stateOffText);
        } else {
            holder.stateView.setText(stateOnText);
        }

        holder.splitView1.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        holder.splitView2.setVisibility(position == bridges.size() - 1 ? View.GONE : View.VISIBLE);
        holder.splitView3.setVisibility(position == bridges.size() - 1 ? View.VISIBLE : View.GONE);

        return convertView;
    }

    static class ViewHolder {
        TextView nameView;
        TextView stateView;

        View splitView1;
        View splitView2;
        View splitView3;
    }
}
