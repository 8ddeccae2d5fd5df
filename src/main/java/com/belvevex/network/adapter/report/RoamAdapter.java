/*
 * Shows roam report entries, one row each, with a count, a content text and a ping time in
 * milliseconds. Rows reuse a holder cached in the view tag, and only the last row shows the bottom
 * separator.
 */
package com.belvevex.network.adapter.report;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvevex.network.entity.report.RoamEntity;
import com.taotronics.router.R;

import java.util.List;

public class RoamAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<RoamEntity> entities;

    public RoamAdapter(Context context, List<RoamEntity> entities) {
        inflater = LayoutInflater.from(context);
        this.entities = entities;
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
        RoamViewHolder viewHolder;
        // Views are looked up only when a row is first inflated; recycled rows take the holder
        // from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.items_report_roam, parent, false);
            viewHolder = new RoamViewHolder();
            viewHolder.countView = (TextView) convertView.findViewById(R.id.items_report_roamTv1);
            viewHolder.contentView = (TextView) convertView.findViewById(R.id.items_report_roamTv2);
            viewHolder.pingView = (TextView) convertView.findViewById(R.id.items_report_roamTv3);
            viewHolder.splitView = convertView.findViewById(R.id.items_split3);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (RoamViewHolder) convertView.getTag();
        }

        RoamEntity entity = entities.get(position);

        viewHolder.countView.setText(entity.getCount());
        viewHolder.contentView.setText(entity.getContent());
        // The ping value gets an "ms" suffix by string concatenation; for example, 35 becomes
        // "35ms".
        viewHolder.pingView.setText(entity.getPing() + "ms");
        // The bottom separator shows only on the last row, where position equals getCount() minus
        // one.
        viewHolder.splitView.setVisibility(position == getCount() - 1 ? View.VISIBLE : View.GONE);

        return convertView;
    }

    static class RoamViewHolder {
        TextView countView;
        TextView contentView;
        TextView pingView;
        View splitView;
    }

}
