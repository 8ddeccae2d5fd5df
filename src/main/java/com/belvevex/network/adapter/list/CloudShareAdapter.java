/*
 * Binds a list of CloudShareEntity items to ListView rows, each showing the user name and a
 * location line built from the disk name and an optional directory. getView reuses recycled rows
 * through a view holder kept in the row's tag. The adapter holds the caller's list by reference,
 * so changes to that list appear once the owner calls notifyDataSetChanged.
 */
package com.belvevex.network.adapter.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvevex.network.entity.app.CloudShareEntity;
import com.belvevex.network.util.FormatUtils;
import com.taotronics.router.R;

import java.util.List;

@Deprecated
public class CloudShareAdapter extends BaseAdapter {
    private Context context;
    private List<CloudShareEntity> clouds;
    private LayoutInflater inflater;

    /**
     * Keeps the context so string resources and disk names can be looked up while binding.
     */
    public CloudShareAdapter(Context context, List<CloudShareEntity> clouds) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.clouds = clouds;
    }

    @Override
    public int getCount() {
        return clouds.size();
    }

    @Override
    public Object getItem(int position) {
        return clouds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CloudShareHolder holder;
        // A null convertView means there is no recycled row, so one is inflated and its two text
        // views are cached in the tag. Otherwise the cast relies on every row having been built by
        // this branch.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.items_cloud_share, parent, false);
            holder = new CloudShareHolder();

            holder.userView = convertView.findViewById(R.id.items_cloud_share_user);
            holder.diskView = convertView.findViewById(R.id.items_cloud_shareTv);
            convertView.setTag(holder);
        } else {
            holder = (CloudShareHolder) convertView.getTag();
        }

        holder.userView.setText(clouds.get(position).getUser());

        // A null or empty disk shows the select-file prompt. Otherwise the disk name is looked up
        // from the entry's id, with "/dir" appended when a directory is set; for example, disk
        // name X with dir "movies" gives "X/movies".
        if (TextUtils.isEmpty(clouds.get(position).getDisk())) {
            holder.diskView.setText(context.getResources().getString(R.string.select_file));
        } else {
            if (!TextUtils.isEmpty(clouds.get(position).getDir())) {
                holder.diskView.setText(FormatUtils.getDiskName(context, clouds.get(position).getId()) + "/" + clouds.get(position).getDir());
            } else {
                holder.diskView.setText(FormatUtils.getDiskName(context, clouds.get(position).getId()));
            }
        }

        return convertView;
    }

    /**
     * Caches a row's views so recycled rows skip findViewById.
     */
    static class CloudShareHolder {
        TextView userView;
        TextView diskView;
    }
}
