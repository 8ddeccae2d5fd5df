/*
 * Shows question and answer pairs as an expandable list: each HelpEntity is one group whose header
 * shows its question, and each group has exactly one child that shows the same entity's answer.
 * Both kinds of view are inflated once and then recycled, keeping their only TextView in the view
 * tag instead of a holder object.
 */
package com.belvevex.network.adapter.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.belvevex.network.entity.drawer.HelpEntity;
import com.taotronics.router.R;

import java.util.List;

/**
 * @Description : 常见问题列表：每个问题是一组，唯一的子项是答案
 */
public class HelpAdapter extends BaseExpandableListAdapter {
    private LayoutInflater inflater;
    private List<HelpEntity> helpEntities;

    public HelpAdapter(Context context, List<HelpEntity> helpEntities) {
        this.inflater = LayoutInflater.from(context);
        this.helpEntities = helpEntities;
    }

    @Override
    public int getGroupCount() {
        return helpEntities.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every question has just one answer row, whatever the entity holds.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return helpEntities.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The single child is the group's own entity, so getChild and getGroup return the same
        // object.
        return helpEntities.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are child positions, which with one child per group are always 0; group ids
        // are group positions.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextView question;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.items_help, parent, false);
            question = (TextView) convertView.findViewById(R.id.items_help_question);
            convertView.setTag(question);
        } else {
            question = (TextView) convertView.getTag();
        }
        question.setText(helpEntities.get(groupPosition).getQuestion());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        TextView answer;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.items_help_detail, parent, false);
            answer = (TextView) convertView.findViewById(R.id.items_help_detail_answer);
            convertView.setTag(answer);
        } else {
            answer = (TextView) convertView.getTag();
        }
        answer.setText(helpEntities.get(groupPosition).getAnswer());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Answer rows report no child clicks; tapping a question header still expands or collapses
        // it.
        return false;
    }
}
