/*
 * Lists plain strings as report entries, each row showing the string as its title. Three separator
 * views are switched per row: the first only above the top row, the second under every row but the
 * last, and the third only under the last. Rows are inflated once and recycled through a
 * ReportHolder stored in the view tag.
 */
package com.belvevex.network.adapter.report;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taotronics.router.R;

import java.util.List;

/**
 * ReportAdapter
 */

public class ReportAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;
    /**
     * The caller's list is stored uncopied and read on every count and bind.
     */
    private List<String> items = null;

    /**
     * 构造器
     *
     * @param context context
     * @param items   items
     */
    public ReportAdapter(Context context, List<String> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not tied to the strings themselves.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReportHolder holder = null;
        //缓存机制
        if (convertView == null) {
            // Inflation and the view lookups happen only for a new row; recycled rows reuse the
            // holder from the tag.
            convertView = inflater.inflate(R.layout.items_report, parent, false);
            holder = new ReportHolder();
            holder.title = (TextView) convertView.findViewById(R.id.items_report_title);
            holder.content = (TextView) convertView.findViewById(R.id.items_report_content);
            holder.nextArrow = convertView.findViewById(R.id.items_report_next);
            holder.firstSplit = convertView.findViewById(R.id.items_split1);
            holder.secondSplit = convertView.findViewById(R.id.items_split2);
            holder.thirdSplit = convertView.findViewById(R.id.items_split3);
            convertView.setTag(holder);
        } else {
            //使用holder
            holder = (ReportHolder) convertView.getTag();
        }
        //更新数据
        holder.title.setText(items.get(position));

        // Visibility is set on every bind, not only at inflate, because a recycled view may come
        // from a different position.
        holder.firstSplit.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        // For three items, row 0 shows the first and second splits, row 1 only the second, and row
        // 2 only the third.
        holder.secondSplit.setVisibility(position == items.size() - 1 ? View.GONE : View.VISIBLE);
        holder.thirdSplit.setVisibility(position == items.size() - 1 ? View.VISIBLE : View.GONE);

        // A single-item list shows the first and third splits on its one row, but not the second.
        return convertView;
    }

    /**
     * ReportHolder
     */
    static class ReportHolder {
        TextView title;
        TextView content;
        View nextArrow;
        View firstSplit;
        View secondSplit;
        View thirdSplit;
    }
}
