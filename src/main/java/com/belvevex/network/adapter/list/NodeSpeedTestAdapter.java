/*
 * Shows per-node speed-test progress from NodeEntity rows in a ListView, where each node's type
 * field is also its test state. Zero or above is shown as a number, -1 means complete, -2 failed
 * and -3 waiting. getView sets the name, ping, speed and status badge text and style from that
 * state, and isFinished scans the same field to tell callers when every node has reached a final
 * state. The three status labels are loaded once in the constructor.
 */
package com.belvevex.network.adapter.list;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvevex.network.entity.wifi.NodeEntity;
import com.belvevex.network.util.FormatUtils;
import com.taotronics.router.R;

import java.util.List;

public class NodeSpeedTestAdapter extends BaseAdapter {
    private List<NodeEntity> nodes;
    private LayoutInflater inflater;

    /**
     * Localized labels for the complete (-1), failed (-2) and waiting (-3) states.
     */
    private String completeText;
    private String failText;
    private String waitText;

    public NodeSpeedTestAdapter(Context context, List<NodeEntity> nodes) {
        inflater = LayoutInflater.from(context);
        this.nodes = nodes;

        waitText = context.getResources().getString(R.string.wait);
        failText = context.getResources().getString(R.string.fail);
        completeText = context.getResources().getString(R.string.complete1);
    }

    // True once every node is either complete (-1) or failed (-2).
    public boolean isFinished() {
        // An empty list counts as finished. The scan returns false at the first node that is
        // waiting (-3) or still has a non-negative type.
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).getType() != -1 && nodes.get(i).getType() != -2) {
                return false;
            }
        }

        return true;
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
        SpeedTestHolder holder;
        if (convertView == null) {
            holder = new SpeedTestHolder();
            convertView = inflater.inflate(R.layout.items_speed_test, parent, false);

            holder.icon = convertView.findViewById(R.id.items_speed_test_img);
            holder.nameView = convertView.findViewById(R.id.items_speed_test_name);
            holder.pingView = convertView.findViewById(R.id.items_speed_test_ping);
            holder.speedView = convertView.findViewById(R.id.items_speed_test_speed);
            holder.statusView = convertView.findViewById(R.id.items_speed_test_status);

            holder.divider1 = convertView.findViewById(R.id.items_split1);
            holder.divider2 = convertView.findViewById(R.id.items_split2);
            holder.divider3 = convertView.findViewById(R.id.items_split3);

            convertView.setTag(holder);
        } else {
            holder = (SpeedTestHolder) convertView.getTag();
        }

        NodeEntity entity = nodes.get(position);
        // The icon comes from the node serial. The name falls back to the serial when the nickname
        // is null or empty.
        holder.icon.setBackgroundResource(FormatUtils.getDeviceIconRes(entity.getNodeSn()));
        if (!TextUtils.isEmpty(entity.getNickName())) {
            holder.nameView.setText(entity.getNickName());
        } else {
            holder.nameView.setText(entity.getNodeSn());
        }

        // A non-negative type becomes the status text itself, with dashes for ping and speed; for
        // example, type 45 shows "45".
        if (entity.getType() >= 0) {
            holder.statusView.setText(entity.getType() + "");
            holder.pingView.setText("-");
            holder.speedView.setText("-");

            holder.statusView.setTextColor(Color.parseColor("#EB6100"));
            holder.statusView.setBackgroundResource(R.drawable.bg_speed_oval);
        } else if (entity.getType() == -1) {
            // Only a complete node shows measured values. Ping is set as returned, and speed is
            // turned into text by string concatenation.
            holder.pingView.setText(entity.getPing());
            holder.speedView.setText(entity.getSpeed() + "");

            holder.statusView.setText(completeText);
            holder.statusView.setTextColor(Color.parseColor("#EB6100"));
            holder.statusView.setBackgroundResource(R.drawable.bg_speed_oval);
        } else if (entity.getType() == -2) {
            holder.pingView.setText("-");
            holder.speedView.setText("-");

            holder.statusView.setText(failText);
            // Failure is the only state drawn in red with the alternate oval background; every
            // other state uses the orange style.
            holder.statusView.setTextColor(Color.parseColor("#D0021B"));
            holder.statusView.setBackgroundResource(R.drawable.bg_speed_oval1);
        } else if (entity.getType() == -3) {
            holder.pingView.setText("-");
            holder.speedView.setText("-");

            holder.statusView.setText(waitText);
            holder.statusView.setTextColor(Color.parseColor("#EB6100"));
            holder.statusView.setBackgroundResource(R.drawable.bg_speed_oval);
        }

        // Same divider pattern as the other lists: a top line on the first row, and a bottom line
        // instead of the inner separator on the last row.
        holder.divider1.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        holder.divider2.setVisibility(position == nodes.size() - 1 ? View.GONE : View.VISIBLE);
        holder.divider3.setVisibility(position == nodes.size() - 1 ? View.VISIBLE : View.GONE);

        return convertView;
    }

    static class SpeedTestHolder {
        ImageView icon;
        TextView statusView;
        View divider1;
        View divider2;
        View divider3;

        TextView nameView;
        TextView pingView;
        TextView speedView;
    }
}
