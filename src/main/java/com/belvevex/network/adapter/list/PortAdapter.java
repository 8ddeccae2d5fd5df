/*
 * Renders one ListView row per PortEntity: a title naming the port and its WAN or LAN role, and a
 * summary line with the PVID, tag mode and speed. Strings are fetched from the stored context on
 * every bind, and dividers mark the first and last rows.
 */
package com.belvevex.network.adapter.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvevex.network.entity.app.PortEntity;
import com.taotronics.router.R;

import java.util.List;

public class PortAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<PortEntity> entities;

    public PortAdapter(Context context, List<PortEntity> entities) {
        this.context = context;
        this.entities = entities;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return entities.size();
    }

    @Override
    public Object getItem(int position) {
        return entities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PortHolder holder;
        if (convertView == null) {
            holder = new PortHolder();
            convertView = inflater.inflate(R.layout.items_port, parent, false);

            holder.titleText = convertView.findViewById(R.id.items_port_title);
            holder.contentText = convertView.findViewById(R.id.items_port_content);

            holder.divider1 = convertView.findViewById(R.id.items_split1);
            holder.divider2 = convertView.findViewById(R.id.items_split2);
            holder.divider3 = convertView.findViewById(R.id.items_split3);

            convertView.setTag(holder);
        } else {
            holder = (PortHolder) convertView.getTag();
        }

        PortEntity entity = entities.get(position);

        // Port index 1 is labelled WAN; any other index n is labelled LAN n-1. For example, index
        // 3 gives the port prefix followed by "3(LAN2)".
        if (entity.getIndex() == 1) {
            holder.titleText.setText(context.getResources().getString(R.string.activity_port_port) + entity.getIndex() + "(WAN)");
        } else {
            holder.titleText.setText(context.getResources().getString(R.string.activity_port_port) + entity.getIndex() + "(LAN" + (entity.getIndex() - 1) + ")");
        }

        // Tag 0 maps to the without-tag string and any other value to the with-tag string. Speed 0
        // maps to the speed1 string; otherwise it is the number plus "M". For example, PVID 10,
        // tag 1 and speed 100 give "PVID:10/<with tag>/100M".
        String tag = entity.getTag() == 0 ? context.getResources().getString(R.string.activity_port_without_tag) : context.getResources().getString(R.string.activity_port_with_tag);
        String speed = entity.getSpeed() == 0 ? context.getResources().getString(R.string.activity_port_speed1) : (entity.getSpeed() + "M");
        holder.contentText.setText("PVID:" + entity.getPvid() + "/" + tag + "/" + speed);

        // divider1 shows only on the first row, divider2 on every row except the last, and
        // divider3 only on the last row.
        holder.divider1.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        holder.divider2.setVisibility(position == entities.size() - 1 ? View.GONE : View.VISIBLE);
        holder.divider3.setVisibility(position == entities.size() - 1 ? View.VISIBLE : View.GONE);

        return convertView;
    }

    static class PortHolder {
        TextView titleText;
        TextView contentText;

        View divider1;
        View divider2;
        View divider3;
    }
}
