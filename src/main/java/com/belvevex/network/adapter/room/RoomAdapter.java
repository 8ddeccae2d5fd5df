/*
 * Lists room names as choices in which at most one position is marked as selected. setSelection
 * stores the index and asks the list to redraw. getView then gives the matching row the selected
 * text colour and background, and every other row the unselected pair. getText reads a name by
 * index and returns an empty string when the index is outside the list.
 */
package com.belvevex.network.adapter.room;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taotronics.router.R;

import java.util.List;

/**
 * 房间适配器
 */

public class RoomAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;
    private List<String> items = null;
    /**
     * Starts at -1, which matches no row, so nothing is highlighted until setSelection is called.
     */
    private int selectedPosition = -1;                          //选中的位置

    /**
     * 构造器
     *
     * @param context context
     * @param items   items
     */
    public RoomAdapter(Context context, List<String> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RoomHolder holder = null;
        //缓存机制
        if (convertView == null) {
            holder = new RoomHolder();
            // Inflation and view lookup happen only when no recycled view is passed in.
            convertView = inflater.inflate(R.layout.items_room, parent, false);
            holder.view = convertView.findViewById(R.id.items_room_ly);
            holder.text = (TextView) convertView.findViewById(R.id.items_room_tv);
            convertView.setTag(holder);
        } else {
            //使用holder
            holder = (RoomHolder) convertView.getTag();
        }
        //更新数据
        holder.text.setText(items.get(position));
        //设置选中还是未选中状态
        if (selectedPosition == position) {
            // Colour and background are set in both branches because a recycled row may carry the
            // other state.
            holder.text.setTextColor(Color.parseColor("#EB6100"));
            holder.view.setBackgroundResource(R.drawable.shape_save_tt);
        } else {
            holder.text.setTextColor(Color.parseColor("#3C4349"));
            holder.view.setBackgroundResource(R.drawable.shape_save_disable);
        }
        return convertView;
    }

    /**
     * 设置选中
     *
     * @param index 索引
     */
    public void setSelection(int index) {
        // Any value is accepted; an index outside the list simply leaves every row unselected.
        selectedPosition = index;
        // The redraw is what moves the highlight, since getView reads selectedPosition on each
        // bind.
        notifyDataSetChanged();
    }

    /**
     * 获取文字
     *
     * @param index 索引
     * @return 文字
     */
    public String getText(int index) {
        // For example, with three rooms, getText(-1) or getText(3) returns "" rather than
        // throwing.
        if (index >= 0 && index < items.size()) {
            return items.get(index);
        } else {
            return "";
        }
    }

    /**
     * 房间条目的持有
     */
    private static class RoomHolder {
        TextView text;
        View view;
    }
}
