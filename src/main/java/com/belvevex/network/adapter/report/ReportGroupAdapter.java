/*
 * Shows a speed-test table of mesh nodes in which position 0 is a header row and positions 1
 * onward map to nodes at position minus one. Each node row shows a shortened device label. The
 * rest of the row depends on the node's online flag and type: blank for type 0, a spinning loading
 * icon for type 1, speed and ping figures with a success icon for type 2, and a failure icon for
 * type 3 or an offline node. The spinning animator is kept in the loading view's tag between binds
 * so a recycled view can stop it. Rows share one layout and are recycled through
 * ReportGroupHolder.
 */
package com.belvevex.network.adapter.report;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvevex.network.entity.wifi.NodeEntity;
import com.taotronics.router.R;

import java.util.List;

/**
 * nodes
 */
public class ReportGroupAdapter extends BaseAdapter {
    /**
     * Needed to read the header strings from resources.
     */
    private Context context = null;
    private LayoutInflater inflater = null;
    private List<NodeEntity> nodes = null;

    /**
     * 构造器
     *
     * @param context context
     * @param nodes   nodes
     */
    public ReportGroupAdapter(Context context, List<NodeEntity> nodes) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.nodes = nodes;
    }

    @Override
    public int getCount() {
        // One extra row for the header, so an empty node list still yields a count of 1 and shows
        // the header.
        return nodes.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // The header has no backing entity, so it maps to null; node i is at position i + 1.
        return position == 0 ? null : nodes.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // Ids are shifted by one to match node indexes, so the header gets -1 and the first node
        // 0.
        return position - 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReportGroupHolder holder = null;
        //缓存机制
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.items_report_list, parent, false);
            holder = new ReportGroupHolder();
            holder.device = (TextView) convertView.findViewById(R.id.items_report_list_tv1);
            holder.speed = (TextView) convertView.findViewById(R.id.items_report_list_tv2);
            holder.ping = (TextView) convertView.findViewById(R.id.items_report_list_tv3);
            holder.pingMax = (TextView) convertView.findViewById(R.id.items_report_list_tv4);
            holder.successView = convertView.findViewById(R.id.items_report_list_success);
            holder.loadingView = convertView.findViewById(R.id.items_report_list_load);
            holder.failureView = convertView.findViewById(R.id.items_report_list_fail);
            holder.thirdSplit = convertView.findViewById(R.id.items_split3);
            convertView.setTag(holder);
        } else {
            //使用holder
            holder = (ReportGroupHolder) convertView.getTag();
        }
        // Any animator a type 1 bind left in the loading view's tag stops before the view is bound
        // again (the tag is null if the view was never bound as type 1).
        ObjectAnimator previousAnimator = (ObjectAnimator) holder.loadingView.getTag();
        if (previousAnimator != null) {
            previousAnimator.cancel();
        }
        // The header writes column titles into the same text views the node rows use and hides all
        // three status icons.
        if (position == 0) {
            holder.device.setText(context.getResources().getString(R.string.act_report_group_t_device));
            holder.speed.setText(context.getResources().getString(R.string.act_report_group_t_speed1));
            holder.ping.setText(context.getResources().getString(R.string.act_report_group_t_ping));
            holder.pingMax.setText(context.getResources().getString(R.string.act_report_group_t_ping1));
            holder.successView.setVisibility(View.GONE);
            holder.loadingView.setVisibility(View.GONE);
            holder.failureView.setVisibility(View.GONE);
        } else {
            //更新数据
            NodeEntity entity = nodes.get(position - 1);
            if (!TextUtils.isEmpty(entity.getNickName())) {
                String s = entity.getNickName();
                // Nicknames of more than five characters become the first two and last two
                // characters around "...". For example, "Kitchen" becomes "Ki...en".
                if (s.length() > 5) {
                    holder.device.setText(s.substring(0, 2) + "..." + s.substring((s.length() - 2)));
                } else {
                    holder.device.setText(s);
                }
            } else {
                // Without a nickname the serial number is shortened to its first four and last
                // four characters. For example, "ABCD12345678" becomes "ABCD...5678". The serial
                // must have at least four characters for these substring calls.
                String s = entity.getNodeSn();
                holder.device.setText(s.substring(0, 4) + "..." + s.substring(s.length() - 4));
            }
            // The online flag is checked before the type, so an offline node shows the failure
            // icon whatever its type.
            if (entity.getOnLine() == 1) {
                if (entity.getType() == 0) {
                    // Type 0 clears the figures and hides all icons, leaving only the device
                    // label.
                    holder.speed.setText("");
                    holder.ping.setText("");
                    holder.pingMax.setText("");
                    holder.successView.setVisibility(View.GONE);
                    holder.loadingView.setVisibility(View.GONE);
                    holder.failureView.setVisibility(View.GONE);
                } else if (entity.getType() == 1) {
                    holder.speed.setText("");
                    holder.ping.setText("");
                    holder.pingMax.setText("");
                    holder.successView.setVisibility(View.GONE);
                    holder.loadingView.setVisibility(View.VISIBLE);
                    holder.failureView.setVisibility(View.GONE);
                    // One full turn every 1000 ms at a constant rate. A repeat count of -1 repeats
                    // without end, and RESTART begins each turn again from 0 degrees.
                    ObjectAnimator loadAnimator = ObjectAnimator.ofFloat(holder.loadingView, "rotation", 0F, 360.0F);
                    loadAnimator.setDuration(1000);
                    loadAnimator.setInterpolator(new LinearInterpolator());
                    loadAnimator.setRepeatCount(-1);
                    loadAnimator.setRepeatMode(ValueAnimator.RESTART);
                    // The animator is kept in the loading view's tag so a later bind of the same
                    // view can find it and cancel it.
                    holder.loadingView.setTag(loadAnimator);
                    loadAnimator.start();
                } else if (entity.getType() == 2) {
                    // Only type 2 fills the speed, ping and maximum ping columns, each converted
                    // to text by concatenation.
                    holder.speed.setText(entity.getSpeed() + "");
                    holder.ping.setText(entity.getPing() + "");
                    holder.pingMax.setText(entity.getPingMax() + "");
                    holder.successView.setVisibility(View.VISIBLE);
                    holder.loadingView.setVisibility(View.GONE);
                    holder.failureView.setVisibility(View.GONE);
                } else if (entity.getType() == 3) {
                    holder.speed.setText("");
                    holder.ping.setText("");
                    holder.pingMax.setText("");
                    holder.successView.setVisibility(View.GONE);
                    holder.loadingView.setVisibility(View.GONE);
                    holder.failureView.setVisibility(View.VISIBLE);
                }
            } else {
                holder.speed.setText("");
                holder.ping.setText("");
                holder.pingMax.setText("");
                holder.successView.setVisibility(View.GONE);
                holder.loadingView.setVisibility(View.GONE);
                holder.failureView.setVisibility(View.VISIBLE);
            }
        }
        // getCount() includes the header, so the split appears under the last node, or under the
        // header when there are no nodes.
        holder.thirdSplit.setVisibility(position == getCount() - 1 ? View.VISIBLE : View.GONE);

        return convertView;
    }

    /**
     * ReportGroupHolder
     */
    static class ReportGroupHolder {
        TextView device;
        TextView speed;
        TextView ping;
        TextView pingMax;
        View successView;
        View loadingView;
        View failureView;
        View thirdSplit;
    }
}
