/*
 * Binds CloudUserEntity names to RecyclerView rows, inflating one items_cloud_user row each.
 * onCreateViewHolder and onBindViewHolder delegate to the public inflateHolder and bindView.
 * Dividers depend on the row's position: the first row gets a top line, and the last row gets a
 * bottom line instead of the inner separator.
 */
package com.belvevex.network.adapter.list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvevex.network.entity.app.CloudUserEntity;
import com.taotronics.router.R;

import java.util.List;

public class CloudUserAdapter extends RecyclerView.Adapter {
    private List<CloudUserEntity> users;
    private LayoutInflater inflater;

    public CloudUserAdapter(Context context, List<CloudUserEntity> users) {
        inflater = LayoutInflater.from(context);
        this.users = users;
    }

    /**
     * viewType is ignored; every row uses the same layout.
     */
    public CloudUserHolder inflateHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.items_cloud_user, parent, false);
        return new CloudUserHolder(itemView);
    }

    public void bindView(CloudUserHolder holder, int position) {
        holder.nameView.setText(users.get(position).getName());
        // divider1 shows only on row 0, divider2 on every row except the last, and divider3 only
        // on the last. With a single user, row 0 shows divider1 and divider3 and hides divider2.
        holder.divider1.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        holder.divider2.setVisibility(position == users.size() - 1 ? View.GONE : View.VISIBLE);
        holder.divider3.setVisibility(position == users.size() - 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns CloudUserHolder.
        bindView((CloudUserHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    /**
     * Looks up the name view and the three dividers once per inflated row.
     */
    static class CloudUserHolder extends RecyclerView.ViewHolder {
        TextView nameView;

        View divider1;
        View divider2;
        View divider3;

        CloudUserHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.items_cloud_username);

            divider1 = itemView.findViewById(R.id.items_split1);
            divider2 = itemView.findViewById(R.id.items_split2);
            divider3 = itemView.findViewById(R.id.items_split3);
        }
    }
}
