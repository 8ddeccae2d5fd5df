/*
 * Lists integrator accounts, one row each with the alias, the user id and a remove button. The
 * adapter edits the caller's list in place through addItem and removeItem, which refresh the view
 * themselves. The remove button only reports its row position to the RemoveListener, which decides
 * whether to call removeItem. getView picks the row dividers from the position and the list size.
 */
package com.belvevex.network.adapter.drawer;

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
 * @Description : 系统集成商权限列表：每行是备注名、账号和移除键
 */
public class IntegratorAdapter extends BaseAdapter {
    private RemoveListener removeListener;
    private List<ShareEntity> entities;
    private LayoutInflater inflater;

    /**
     * The list is kept by reference, so addItem and removeItem change the caller's list.
     */
    public IntegratorAdapter(Context context, List<ShareEntity> entities) {
        this.entities = entities;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * index follows List.add: 0 to size inclusive, so addItem(e, 0) puts the entry first; any
     * other value throws IndexOutOfBoundsException.
     */
    public void addItem(ShareEntity entity, int index) {
        entities.add(index, entity);
        notifyDataSetChanged();
    }

    public void removeItem(int position) {
        // Out-of-range positions, including a stale one after the list shrank, are ignored and
        // nothing is refreshed.
        if (position >= 0 && position < entities.size()) {
            entities.remove(position);
            notifyDataSetChanged();
        }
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
        ViewHolder holder;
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

        // The phone field shows the entity's user id and the note field shows its alias.
        holder.phoneView.setText(entities.get(position).getUserId());
        holder.noteView.setText(entities.get(position).getAlias());
        // Reattached on each bind so a recycled row reports its current position.
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (removeListener != null) {
                    removeListener.onRemove(position);
                }
            }
        });

        // Same dividers as the share list row: top on the first row, inner between rows, bottom
        // on the last row.
        holder.splitView1.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        // With three rows, row 0 shows the top and inner dividers, row 1 only the inner one, and
        // row 2 only the bottom one. A single row shows top and bottom with no inner divider.
        holder.splitView2.setVisibility(position == entities.size() - 1 ? View.GONE : View.VISIBLE);
        holder.splitView3.setVisibility(position == entities.size() - 1 ? View.VISIBLE : View.GONE);
        return convertView;
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    public interface RemoveListener {
        void onRemove(int index);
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
