/*
 * Shows shared users with an id and an alias per row, plus a remove button that reports the row
 * position to a listener. The adapter edits the list it was given in place: removeItem and addItem
 * change that same list and then call notifyDataSetChanged so the view redraws. The button itself
 * removes nothing; an entry leaves the list only when removeItem is called.
 */
package com.belvevex.network.adapter.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvevex.network.entity.app.ShareEntity;
import com.taotronics.router.R;

import java.util.List;

/**
 * ListView适配器
 *
 */
public class ShareListAdapter extends BaseAdapter {
    /**
     * Optional; when null, remove clicks are ignored.
     */
    private OnItemDeleteListener itemRemoveListener;
    private List<ShareEntity> entities;
    private LayoutInflater inflater;

    public ShareListAdapter(Context context, List<ShareEntity> entityList) {
        entities = entityList;
        inflater = LayoutInflater.from(context);
    }

    /**
     * 删除某项
     *
     * @param index 索引
     */
    public void removeItem(int index) {
        // Out-of-range indexes, including negatives, are ignored without a refresh, so a position
        // past the current end does nothing.
        if (index >= 0 && index < entities.size()) {
            entities.remove(index);
            notifyDataSetChanged();
        }
    }

    /**
     * A null entry is dropped before the list is touched. Any other entry is appended at the end
     * and the view is refreshed.
     */
    public void addItem(ShareEntity etc) {
        if (etc == null) {
            return;
        }

        entities.add(etc);
        notifyDataSetChanged();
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.items_integrator, parent, false);
            holder.removeButton = (ImageView) convertView.findViewById(R.id.items_permission_remove);
            holder.noteView = (TextView) convertView.findViewById(R.id.items_permission_note);
            holder.phoneView = (TextView) convertView.findViewById(R.id.items_permission_phone);

            holder.splitView1 = convertView.findViewById(R.id.items_split1);
            holder.splitView2 = convertView.findViewById(R.id.items_split2);
            holder.splitView3 = convertView.findViewById(R.id.items_split3);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The user id fills the phone view and the alias fills the note view.
        holder.phoneView.setText(entities.get(position).getUserId());
        holder.noteView.setText(entities.get(position).getAlias());

        // A new listener is set on every bind because the button may come from a recycled row. It
        // captures this bind's position, which stays valid until the list changes and the row is
        // rebound.
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemRemoveListener != null) {
                    itemRemoveListener.onItemRemove(position);
                }
            }
        });

        // The first row shows splitView1, the last row shows splitView3, and splitView2 separates
        // every row except the last.
        holder.splitView1.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        holder.splitView2.setVisibility(position == entities.size() - 1 ? View.GONE : View.VISIBLE);
        holder.splitView3.setVisibility(position == entities.size() - 1 ? View.VISIBLE : View.GONE);

        return convertView;
    }

    /**
     * 删除某项监听器
     */
    public interface OnItemDeleteListener {
        /**
         * 删除某项回调
         *
         * @param position 索引
         */
        void onItemRemove(int position);
    }

    /**
     * Stored for later clicks, so it may be set before or after rows are bound.
     */
    public void setOnItemRemoveListener(OnItemDeleteListener listener) {
        itemRemoveListener = listener;
    }

    static class ViewHolder {
        ImageView removeButton;
        TextView noteView;
        TextView phoneView;

        View splitView1;
        View splitView2;
        View splitView3;
    }
}
