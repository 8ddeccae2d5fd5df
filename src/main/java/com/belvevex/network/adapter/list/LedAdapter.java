/*
 * Lists nodes with a name and a switch whose checked state mirrors each entry's led value. Rows
 * reuse their views through a ViewHolder in the tag. No change listener is attached here, so
 * toggling a switch reaches neither the entries nor any caller through this adapter.
 */
package com.belvevex.network.adapter.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvevex.network.entity.app.LedEntity;
import com.belvevex.network.view.IOSSwitchButton;
import com.taotronics.router.R;

import java.util.List;

/**
 * 指示灯ListView适配器
 *
 */
public class LedAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<LedEntity> leds;

    public LedAdapter(Context context, List<LedEntity> ledEntities) {
        inflater = LayoutInflater.from(context);
        leds = ledEntities;
    }

    @Override
    public int getCount() {
        return leds.size();
    }

    @Override
    public Object getItem(int position) {
        return leds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // New views are inflated only when no recycled row is offered; otherwise the cached holder
        // from the tag is used.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.items_led, parent, false);

            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.items_led_title);
            holder.ledSwitch = (IOSSwitchButton) convertView.findViewById(R.id.items_led_switch);

            holder.splitView1 = convertView.findViewById(R.id.items_split1);
            holder.splitView2 = convertView.findViewById(R.id.items_split2);
            holder.splitView3 = convertView.findViewById(R.id.items_split3);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Uses the node serial when the nickname is null or empty.
        if (TextUtils.isEmpty(leds.get(position).getNickName())) {
            holder.titleView.setText(leds.get(position).getNodeSn());
        } else {
            holder.titleView.setText(leds.get(position).getNickName());
        }

        // Only a led value of exactly 1 checks the switch; 0 or any other value leaves it off. The
        // state is set on every bind so a recycled row never keeps the previous row's state.
        holder.ledSwitch.setChecked(leds.get(position).getLed() == 1);

        // The first row shows splitView1, the last row shows splitView3, and splitView2 separates
        // every row except the last.
        holder.splitView1.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        holder.splitView2.setVisibility(position == leds.size() - 1 ? View.GONE : View.VISIBLE);
        holder.splitView3.setVisibility(position == leds.size() - 1 ? View.VISIBLE : View.GONE);

        return convertView;
    }

    static class ViewHolder {
        TextView titleView;
        IOSSwitchButton ledSwitch;

        View splitView1;
        View splitView2;
        View splitView3;
    }
}
