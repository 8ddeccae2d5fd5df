/*
 * Shows one list row per SystemUpdateEntity with a title, the installed version and a marker
 * flagging an available newer version. getView inflates items_update only for a fresh row, keeps
 * its child views in an UpdateViewHolder set as the view tag, and rebinds values on reuse. The
 * Context is kept to load the fallback text shown when the installed version is unknown.
 */
package com.belvevex.network.adapter.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvevex.network.entity.app.SystemUpdateEntity;
import com.taotronics.router.R;

import java.util.List;

/**
 * 版本更新列表适配器
 */

public class UpdateListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<SystemUpdateEntity> updates;
    private Context context;

    public UpdateListAdapter(Context context, List<SystemUpdateEntity> deviceList) {
        inflater = LayoutInflater.from(context);
        this.updates = deviceList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return updates.size();
    }

    @Override
    public Object getItem(int position) {
        return updates.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        UpdateViewHolder holder;

        if (view == null) {
            holder = new UpdateViewHolder();

            view = inflater.inflate(R.layout.items_update, parent, false);

            holder.titleView = view.findViewById(R.id.items_update_title);
            holder.newIcon = view.findViewById(R.id.items_update_new);
            holder.versionView = view.findViewById(R.id.items_update_version);
            holder.firstDivider = view.findViewById(R.id.items_split1);
            holder.secondDivider = view.findViewById(R.id.items_split2);
            holder.thirdDivider = view.findViewById(R.id.items_split3);

            view.setTag(holder);
        } else {
            holder = (UpdateViewHolder) view.getTag();
        }

        // The title falls back from the nick name to the device serial number when the nick name
        // is null or empty.
        if (!TextUtils.isEmpty(updates.get(position).getNickName())) {
            holder.titleView.setText(updates.get(position).getNickName());
        } else {
            holder.titleView.setText(updates.get(position).getDeviceSn());
        }

        // The old version is the one displayed; a null or empty value shows the localized unknown
        // string instead.
        if (TextUtils.isEmpty(updates.get(position).getOldVersion())) {
            holder.versionView.setText(context.getResources().getString(com.taotronics.router.R.string.unknown));
        } else {
            holder.versionView.setText(updates.get(position).getOldVersion());
        }

        // The marker shows only when both versions are present, status is 1 and the two strings
        // differ: old 1.0, new 1.1, status 1 gives VISIBLE, while status 0 or equal strings give
        // INVISIBLE. The check is plain string equality, not version ordering, and INVISIBLE keeps
        // the marker's space so the row does not shift.
        if (TextUtils.isEmpty(updates.get(position).getNewVersion()) || TextUtils.isEmpty(updates.get(position).getOldVersion())) {
            holder.newIcon.setVisibility(View.INVISIBLE);
        } else {
            if (updates.get(position).getStatus() == 1) {
                holder.newIcon.setVisibility(updates.get(position).getNewVersion().equals(updates.get(position).getOldVersion()) ? View.INVISIBLE : View.VISIBLE);
            } else {
                holder.newIcon.setVisibility(View.INVISIBLE);
            }
        }

        // Divider rule: top line on row 0, inner line on all rows but the last, bottom line only
        // on the last row.
        holder.firstDivider.setVisibility(position == 0 ? View.VISIBLE : View.GONE);// 在第一行时，显示第一条线
        holder.secondDivider.setVisibility(position == updates.size() - 1 ? View.GONE : View.VISIBLE);// 不是在最后一行时，显示第二条线
        holder.thirdDivider.setVisibility(position == updates.size() - 1 ? View.VISIBLE : View.GONE);// 在最后一条时显示第三条线

        return view;
    }

    static class UpdateViewHolder {

        TextView titleView;
        ImageView newIcon;
        TextView versionView;

        View firstDivider; // 第一条横线
        View secondDivider; // 第二条横线
        View thirdDivider; // 第三条横线
    }
}
