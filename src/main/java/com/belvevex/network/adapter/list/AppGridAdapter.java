/*
 * Supplies GridView cells that pair a label with an icon. The text comes from one list and the
 * drawable resource id from a second list at the same index. The name list alone sets the count,
 * so the icon list must hold at least as many entries, or binding throws an index error. Cells are
 * reused through a ViewHolder kept in the view tag.
 */
package com.belvevex.network.adapter.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taotronics.router.R;

import java.util.List;

/**
 * 应用列表GridView适配器
 *
 */
public class AppGridAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<String> names;
    private List<Integer> iconResIds;

    public AppGridAdapter(Context context, List<String> nameList, List<Integer> drawableResIdList) {
        inflater = LayoutInflater.from(context);
        names = nameList;
        iconResIds = drawableResIdList;
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.items_application_grid, parent, false);
            holder.textView = (TextView) convertView.findViewById(R.id.items_application_grid_text);
            holder.iconView = (ImageView) convertView.findViewById(R.id.items_application_grid_img);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.textView.setText(names.get(position));
        // The icon is applied as the ImageView background rather than its image source.
        holder.iconView.setBackgroundResource(iconResIds.get(position));

        return convertView;
    }

    static class ViewHolder {
        TextView textView;
        ImageView iconView;
    }
}
