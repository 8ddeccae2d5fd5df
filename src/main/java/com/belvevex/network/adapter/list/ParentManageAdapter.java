/*
 * Lists parental control groups by name with a network status text. The enable and disable strings
 * are read once from resources in the constructor. Each row's status depends on two flags of its
 * entry. When management is on (enable equals 1), the internet flag decides between the two texts.
 * When it is off, the row shows the enable text.
 */
package com.belvevex.network.adapter.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvevex.network.entity.app.ParentManageEntity;
import com.taotronics.router.R;

import java.util.List;

/**
 * 绑定家长管理组列表适配器
 *
 */
public class ParentManageAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<ParentManageEntity> groups;

    /**
     * Resolved once so each bind only picks between the two strings.
     */
    private String enableText;
    private String disableText;

    public ParentManageAdapter(Context context, List<ParentManageEntity> entities) {
        inflater = LayoutInflater.from(context);
        groups = entities;

        enableText = context.getResources().getString(R.string.act_parent_manage_detail_net_enable);
        disableText = context.getResources().getString(R.string.act_parent_manage_detail_net_disable);
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            // Inflated only when no recycled row is available; the holder caches the child lookups
            // for later binds.
            convertView = inflater.inflate(R.layout.items_parent_manage, parent, false);

            holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.items_parent_manage_text);
            holder.statusView = (TextView) convertView.findViewById(R.id.items_parent_manage_status);

            holder.splitView1 = convertView.findViewById(R.id.items_split1);
            holder.splitView2 = convertView.findViewById(R.id.items_split2);
            holder.splitView3 = convertView.findViewById(R.id.items_split3);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Traced cases: enable 1 with internet 1 shows the enable text, and enable 1 with internet
        // 0 shows the disable text. Enable 0 (or any value other than 1) shows the enable text
        // whatever internet holds.
        holder.textView.setText(groups.get(position).getGroupName());
        // 是否启用上网管理
        if (groups.get(position).getEnable() == 1) {
            // 是否启用宽带
            holder.statusView.setText(groups.get(position).getInternet() == 1 ? enableText : disableText);
        } else {
            // 未启用上网管理
            holder.statusView.setText(enableText);
        }

        // The first row shows splitView1, the last row shows splitView3, and splitView2 separates
        // every row except the last.
        holder.splitView1.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        holder.splitView2.setVisibility(position == groups.size() - 1 ? View.GONE : View.VISIBLE);
        holder.splitView3.setVisibility(position == groups.size() - 1 ? View.VISIBLE : View.GONE);

        return convertView;
    }

    static class ViewHolder {
        TextView textView;
        TextView statusView;

        View splitView1;
        View splitView2;
        View splitView3;
    }
}
