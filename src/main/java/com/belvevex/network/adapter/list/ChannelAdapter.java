/*
 * Lists nodes with one setting summary each, and the constructor's type picks which setting is
 * shown: 0 for channel, 1 for transmit power, 2 for bandwidth. The type is fixed at construction
 * and read again in getView to choose one of three formatters. Each formatter turns a stored value
 * of 0 into the localized auto text held in autoText. getDisplayName applies the same
 * nickname-or-serial rule as the rows, with a bounds check, so callers can label a position
 * outside getView.
 */
package com.belvevex.network.adapter.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvevex.network.entity.app.ChannelEntity;
import com.taotronics.router.R;

import java.util.List;

/**
 * 获取信道ListView适配器
 *
 */
public class ChannelAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<ChannelEntity> channels;
    /**
     * Chooses the row summary: 0 channel, 1 power, 2 bandwidth; any other value sets no state text
     * at all.
     */
    private int type;

    /**
     * Shared by all three formatters as the text written for a selection of 0.
     */
    private String autoText;
    private String[] channelChoices;
    private String[] channelChoices5g;
    private String[] channelChoices5gHigh;

    public ChannelAdapter(Context context, List<ChannelEntity> channelEntities, int type) {
        inflater = LayoutInflater.from(context);
        channels = channelEntities;
        this.type = type;

        autoText = context.getResources().getString(R.string.activity_lab_si_channel_auto);
        if (type == 0) { // 信道
            channelChoices = new String[]{context.getResources().getString(R.string.activity_lab_si_channel_auto), "1", "2", "3", "4", "5",
                    "6", "7", "8", "9", "10", "11", "12", "13"};
            channelChoices5g = new String[]{context.getResources().getString(R.string.activity_lab_si_channel_auto), "36", "40", "44", "48", "52", "56", "60", "64"};
            channelChoices5gHigh = new String[]{context.getResources().getString(R.string.activity_lab_si_channel_auto), "149", "153", "157", "161", "165"};

        } else if (type == 1) { // 发射功率
            channelChoices = new String[]{context.getResources().getString(R.string.activity_lab_si_channel_auto), "100%", "90%", "80%", "70%", "60%", "50%"
                    , "40%", "30%"};

        } else if (type == 2) { // 2.4G,5G,高频带宽
            channelChoices = new String[]{context.getResources().getString(R.string.activity_lab_si_channel_auto), "80M", "40M", "20M"};
        }
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int position) {
        return channels.get(position);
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

        // Uses the serial when the nickname is null or empty, the same rule getDisplayName
        // follows.
        if (TextUtils.isEmpty(channels.get(position).getNickName())) {
            holder.nameView.setText(channels.get(position).getNodeSn());
        } else {
            holder.nameView.setText(channels.get(position).getNickName());
        }

        // The constructor's type picks the formatter; channel and bandwidth pass all three
        // selections, while power passes only the first.
        if (type == 0) {
            holder.stateView.setText(formatSelection3(channels.get(position).getSelection1(), channels.get(position).getSelection2(),
                    channels.get(position).getSelection3()));

        } else if (type == 1) {
            holder.stateView.setText(formatPercent(channels.get(position).getSelection1()));

        } else if (type == 2) {
            holder.stateView.setText(formatBandwidth(channels.get(position).getSelection1(), channels.get(position).getSelection2(),
                    channels.get(position).getSelection3()));
        }

        // The first row shows splitView1, the last row shows splitView3, and splitView2 separates
        // every row except the last.
        holder.splitView1.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        holder.splitView2.setVisibility(position == channels.size() - 1 ? View.GONE : View.VISIBLE);
        holder.splitView3.setVisibility(position == channels.size() - 1 ? View.VISIBLE : View.GONE);

        return convertView;
    }

    /**
     * Joins the first two selections with a slash, writing the auto text for a 0. For example, 6
     * and 44 give "6/44", and 0 and 44 give the auto text followed by "/44".
     */
    private String formatSelection3(int selection1, int selection2, int selection3) {
        StringBuilder builder = new StringBuilder();

        if (selection1 == 0) {
            builder.append(autoText);
            builder.append("/");
        } else {
            builder.append(selection1);
            builder.append("/");
        }

        if (selection2 == 0) {
            builder.append(autoText);
        } else {
            builder.append(selection2);
        }

        return builder.toString();
    }

    /**
     * Returns the auto text for 0 and otherwise the value with a percent sign, so 80 gives "80%";
     * the value is not range-checked.
     */
    private String formatPercent(int allPower) {
        if (allPower == 0) {
            return autoText;
        } else {
            return allPower + "%";
        }
    }

    /**
     * Builds three slash-separated parts in argument order, each 0 becoming the auto text. For
     * example, 80, 0 and 20 give "80/", then the auto text, then "/20". Numbers are written
     * without a unit.
     */
    private String formatBandwidth(int selection1, int selection2, int selection3) {
        StringBuilder builder = new StringBuilder();
        if (selection1 == 0) {
            builder.append(autoText);
            builder.append("/");
        } else {
            builder.append(selection1);
            builder.append("/");
        }

        if (selection2 == 0) {
            builder.append(autoText);
            builder.append("/");
        } else {
            builder.append(selection2);
            builder.append("/");
        }

        if (selection3 == 0) {
            builder.append(autoText);
        } else {
            builder.append(selection3);
        }

        return builder.toString();
    }

    /**
     * Returns the row label with the nickname-or-serial fallback. For an index outside 0 to size-1
     * it returns an empty string instead of throwing.
     */
    public String getDisplayName(int position) {
        if (position >= 0 && position < channels.size()) {
            if (TextUtils.isEmpty(channels.get(position).getNickName())) {
                return channels.get(position).getNodeSn();
            } else {
                return channels.get(position).getNickName();
            }
        } else {
            return "";
        }
    }

    static class ViewHolder {
        TextView nameView;
        TextView stateView;

        View splitView1;
        View splitView2;
        View splitView3;
    }
}
