/*
 * Shows a coverage report table in which position 0 is a header with four column titles from
 * resources. Each later position i shows entry i - 1: connection name, signal level, connection
 * rate and ping. It uses the same row layout and tv1 to tv4 ids as the node speed table. Rows are
 * recycled through ReportListHolder, and the closing split is shown only under the last row.
 */
package com.belvevex.network.adapter.report;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvevex.network.entity.report.CoverEntity;
import com.taotronics.router.R;

import java.util.List;

/**
 * 覆盖报告列表，首行为表头
 */
public class ReportListAdapter extends BaseAdapter {
    /**
     * Needed to read the header strings from resources.
     */
    private Context context = null;
    private LayoutInflater inflater = null;
    private List<CoverEntity> covers = null;

    /**
     * @param context context
     * @param covers  covers
     */
    public ReportListAdapter(Context context, List<CoverEntity> covers) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.covers = covers;
    }

    @Override
    public int getCount() {
        // One extra row for the header, so an empty list still yields a count of 1.
        return covers.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // The header has no backing entity and maps to null; entry i is at position i + 1.
        return position == 0 ? null : covers.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // Unlike the node table, ids here are the raw positions, so the header has id 0.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReportListHolder holder = null;
        //缓存机制
        if (convertView == null) {
            // Views are looked up only for a newly inflated row; recycled rows reuse the holder
            // from the tag.
            convertView = inflater.inflate(R.layout.items_report_list, parent, false);
            holder = new ReportListHolder();
            holder.point = (TextView) convertView.findViewById(R.id.items_report_list_tv1);
            holder.level = (TextView) convertView.findViewById(R.id.items_report_list_tv2);
            holder.speed = (TextView) convertView.findViewById(R.id.items_report_list_tv3);
            holder.ping = (TextView) convertView.findViewById(R.id.items_report_list_tv4);
            holder.thirdSplit = convertView.findViewById(R.id.items_split3);
            holder.row = convertView.findViewById(R.id.items_report_list_ly);
            convertView.setTag(holder);
        } else {
            //使用holder
            holder = (ReportListHolder) convertView.getTag();
        }

        if (position == 0) {
            holder.point.setText(context.getResources().getString(R.string.act_report_cover_point));
            holder.level.setText(context.getResources().getString(R.string.act_report_cover_level));
            holder.speed.setText(context.getResources().getString(R.string.act_report_cover_speed));
            holder.ping.setText(context.getResources().getString(R.string.act_report_cover_ping));
        } else {
            CoverEntity coverEntity = covers.get(position - 1);
            holder.point.setText(coverEntity.getConnectName());
            // The numeric fields are turned into text by concatenating an empty string.
            holder.level.setText(coverEntity.getRssi() + "");
            holder.speed.setText(coverEntity.getConnectRate() + "");
            holder.ping.setText(coverEntity.getPing() + "");
        }

        // This container is hidden on every bind, header included, regardless of position.
        holder.row.setVisibility(View.GONE);
        // For two entries, getCount() is 3, so only position 2 shows the split.
        holder.thirdSplit.setVisibility(position == getCount() - 1 ? View.VISIBLE : View.GONE);

        return convertView;
    }

    /**
     * 报告的list
     */
    static class ReportListHolder {

        TextView point;
        TextView level;
        TextView speed;
        TextView ping;
        View thirdSplit;
        View row;

    }
}
