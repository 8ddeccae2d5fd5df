/*
 * Lists score history rows, one ScoreEntity each, showing its content text, creation time and
 * score change. Rows are inflated once and recycled through a ViewHolder that keeps the three text
 * views, so getView only looks them up for a new view.
 */
package com.belvevex.network.adapter.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvevex.network.entity.drawer.ScoreEntity;
import com.taotronics.router.R;

import java.util.List;

/**
 * @Description : 积分历史列表：每行是说明、时间和积分变化
 */
public class ScoreAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<ScoreEntity> scores;

    public ScoreAdapter(Context context, List<ScoreEntity> scores) {
        this.inflater = LayoutInflater.from(context);
        this.scores = scores;
    }

    @Override
    public int getCount() {
        return scores.size();
    }

    @Override
    public Object getItem(int position) {
        return scores.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.items_score, parent, false);
            holder = new ViewHolder();
            holder.contentView = (TextView) convertView.findViewById(R.id.items_score_content);
            holder.timeView = (TextView) convertView.findViewById(R.id.items_score_time);
            holder.scoreView = (TextView) convertView.findViewById(R.id.items_score_score);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // All three fields are set on each bind, so a recycled row keeps no text from the entity
        // it showed before.
        ScoreEntity entity = scores.get(position);
        holder.contentView.setText(entity.getContent());
        holder.timeView.setText(entity.getCreateTime());
        // String.valueOf turns the score into text; an int passed to setText would be read as a
        // string resource id.
        holder.scoreView.setText(String.valueOf(entity.getScore()));
        return convertView;
    }

    static class ViewHolder {
        TextView contentView;
        TextView timeView;
        TextView scoreView;
    }
}
