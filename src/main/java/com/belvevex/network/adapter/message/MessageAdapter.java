/*
 * Backs an expandable list in which each message is one group row and one child row that share the
 * same list entry. The group row shows the message title and an icon that follows the expanded
 * state. The child row shows the message content. Both row kinds inflate their layout only when no
 * recycled view is passed in. They keep the looked-up child views in a holder stored as the view's
 * tag, so later binds only rewrite text and icons.
 */
package com.belvevex.network.adapter.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvevex.network.entity.message.MessageEntity;
import com.taotronics.router.R;

import java.util.List;

/**
 * MessageAdapter
 */

public class MessageAdapter extends BaseExpandableListAdapter {
    private LayoutInflater inflater = null;
    /**
     * The caller's list is stored as given, not copied, and every count and bind reads it
     * directly.
     */
    private List<MessageEntity> messages = null;

    /**
     * 构造器
     *
     * @param context  context
     * @param messages messages
     */
    public MessageAdapter(Context context, List<MessageEntity> messages) {
        this.inflater = LayoutInflater.from(context);
        this.messages = messages;
    }

    @Override
    public int getGroupCount() {
        return messages.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each message has exactly one child, its content row, so any group expands to a single
        // line.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return messages.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The child resolves to the same entity as its group, since the child only shows that
        // entity's content.
        return messages.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // With one child per group, childPosition and so this id are always 0.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHolder holder = null;
        //缓存机制
        if (convertView == null) {
            // The holder is built only for a freshly inflated view, and findViewById runs once per
            // view, not on every bind.
            holder = new GroupHolder();
            convertView = inflater.inflate(R.layout.items_message, parent, false);
            holder.icon = (ImageView) convertView.findViewById(R.id.items_message_img);
            holder.title = (TextView) convertView.findViewById(R.id.items_message_title);
            convertView.setTag(holder);
        } else {
            //使用holder
            holder = (GroupHolder) convertView.getTag();
        }
        //更新数据
        holder.title.setText(messages.get(groupPosition).getTitle());
        //设置展开未展开图片
        if (isExpanded) {
            // Both branches set the icon because a recycled view may still show the other state
            // from its previous group.
            holder.icon.setBackgroundResource(R.drawable.device_expand);
        } else {
            holder.icon.setBackgroundResource(R.drawable.device_unexpand);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        DetailHolder holder = null;
        //缓存机制
        if (convertView == null) {
            holder = new DetailHolder();
            convertView = inflater.inflate(R.layout.items_message_detail, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.items_message_detail_text);
            convertView.setTag(holder);
        } else {
            //使用holder
            holder = (DetailHolder) convertView.getTag();
        }
        //更新数据
        holder.text.setText(messages.get(groupPosition).getContent());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Content rows cannot be selected, so tapping them has no selection effect.
        return false;
    }

    /**
     * GroupHolder
     */
    static class GroupHolder {
        ImageView icon;
        TextView title;
    }

    /**
     * DetailHolder
     */
    static class DetailHolder {
        TextView text;
    }
}
