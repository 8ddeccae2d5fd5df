/*
 * Fills a ListView with pie-chart legend rows: a coloured swatch, the entity name and a value
 * label formatted by the constructor's type. It uses the same row layout and type rules as the
 * RecyclerView legend, but it cycles through five swatch drawables. Type 5 has extra handling for
 * entries whose name contains "5.8". Those can show the text "Backhaul" instead of a number,
 * depending on the shared MeshApplication.retryCount. Views are recycled through a PieListHolder
 * kept in the row's tag.
 */
package com.belvevex.network.adapter.net;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.entity.net.PieTextEntity;
import com.belvevex.network.util.FormatUtils;
import com.taotronics.router.R;

import java.util.List;

/**
 * PieListAdapter
 */

public class PieListAdapter extends BaseAdapter {
    private Context context = null;
    private int type;
    private LayoutInflater inflater = null;
    private List<PieTextEntity> entities = null;
    /**
     * Five swatch drawables, so colours repeat every five rows here, not every six.
     */
    private int[] backgrounds;

    /**
     * 构造器
     *
     * @param type     type
     * @param context  context
     * @param entities 实体数据
     */
    public PieListAdapter(int type, Context context, List<PieTextEntity> entities) {
        this.type = type;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.entities = entities;
        backgrounds = new int[]{R.drawable.bg_oval_ap,
                R.drawable.bg_oval_ap1,
                R.drawable.bg_oval_ap2,
                R.drawable.bg_oval_ap3,
                R.drawable.bg_oval_ap4
        };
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
        // Ids are plain positions, so they change whenever the list contents shift.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PieListHolder holder = null;
        //缓存机制
        if (convertView == null) {
            // A new row is inflated only when the list has no view to recycle; otherwise the
            // holder comes back from the tag.
            convertView = inflater.inflate(R.layout.items_net_status_pie, parent, false);
            holder = new PieListHolder();
            holder.view = convertView.findViewById(R.id.items_net_status_pie_view);
            holder.name = (TextView) convertView.findViewById(R.id.items_net_status_pie_text);
            holder.tag = (TextView) convertView.findViewById(R.id.items_net_status_pie_tag);
            convertView.setTag(holder);
        } else {
            //使用holder
            holder = (PieListHolder) convertView.getTag();
        }
        //更新数据
        PieTextEntity entity = entities.get(position);
        // For example, position 6 gives 6 % 5 = 1, so the row uses bg_oval_ap1.
        holder.view.setBackgroundResource(backgrounds[position % 5]);
        holder.name.setText(entity.getName());
        if (type == 3 || type == 7) {
            holder.tag.setText(FormatUtils.formatByteSize(entity.getTotal()));
        }
        // Type 5 is left out here because it gets its own branch below.
        if (type == 4 || type == 6) {
            holder.tag.setText(entity.getTotal() + "");
        }
        if (type == 5) {
            // The match is a substring test on the display name, so any name containing "5.8"
            // takes this path.
            if (entity.getName().contains("5.8")) {
                // For example, with retryCount 2 and a total of 0 the label reads "Backhaul". With
                // retryCount 1, or any non-zero total, it shows the number.
                if (MeshApplication.retryCount >= 2 && entity.getTotal() == 0) {
                    holder.tag.setText("Backhaul");
                } else {
                    holder.tag.setText(entity.getTotal() + "");
                }
            } else {
                holder.tag.setText(entity.getTotal() + "");
            }
        }
        if (type == 8) {
            holder.tag.setText(FormatUtils.formatDurationShort(entity.getTotal(), context));
        }
        if (type == 9) {
            // The total is followed directly by the localized suffix, as in the RecyclerView
            // legend.
            holder.tag.setText(entity.getTotal() + context.getResources().getString(R.string.act_integral_t));
        }

        return convertView;
    }

    /**
     * 类型ListHolder
     */
    static class PieListHolder {
        View view;
        TextView name;
        TextView tag;
    }
}
