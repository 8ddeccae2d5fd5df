/*
 * Lists groups for picking one and marks with a check image the group whose id equals the id given
 * at construction. It also draws separators according to row position. The selected id is set only
 * in the constructor, so the marked group stays the same for the adapter's life.
 */
package com.belvevex.network.adapter.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvevex.network.entity.app.ParentManageEntity;
import com.taotronics.router.R;

import java.util.List;

public class GroupChooseAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<ParentManageEntity> groups;
    private String groupId;


    public GroupChooseAdapter(Context context, List<ParentManageEntity> groups, String groupId) {
        inflater = LayoutInflater.from(context);
        this.groups = groups;
        this.groupId = groupId;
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
        GroupChooseViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.items_choose, parent, false);
            viewHolder = new GroupChooseViewHolder();
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.items_choose_text);
            viewHolder.checkView = (ImageView) convertView.findViewById(R.id.items_choose_img);
            viewHolder.topSplit = convertView.findViewById(R.id.items_split1);
            viewHolder.middleSplit = convertView.findViewById(R.id.items_split2);
            viewHolder.bottomSplit = convertView.findViewById(R.id.items_split3);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GroupChooseViewHolder) convertView.getTag();
        }

        // A null groupId equals no group id, so no row is checked.
        boolean isSelected = groups.get(position).getGroupId().equals(groupId);
        viewHolder.checkView.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        viewHolder.nameView.setText(groups.get(position).getGroupName());

        // The top separator shows only on the first row, the middle one on every row but the last,
        // and the bottom one only on the last. With three groups, row 0 shows top and middle, row
        // 1 middle, and row 2 bottom; a single group shows top and bottom.
        viewHolder.topSplit.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        viewHolder.middleSplit.setVisibility(position == groups.size() - 1 ? View.GONE : View.VISIBLE);
        viewHolder.bottomSplit.setVisibility(position == groups.size() - 1 ? View.VISIBLE : View.GONE);

        return convertView;
    }

    /**
     * Row views kept in the tag, so lookups happen once per inflated row.
     */
    static class GroupChooseViewHolder {
        TextView nameView;
        ImageView checkView;
        View topSplit;
        View middleSplit;
        View bottomSplit;
    }

}
