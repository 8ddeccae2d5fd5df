/*
 * Supplies rows for a single-choice list of strings, where each row shows one item plus a check
 * icon that appears when the item equals the current tag or sits at the current index. The caller
 * passes the list and an initial selection, then moves the selection with setIndex or setTag, and
 * each of those redraws the list. Rows reuse inflated views through a holder stored in the view's
 * tag.
 */
package com.belvevex.network.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taotronics.router.R;

import java.util.List;

public class ChooseListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<String> items;
    /**
     * Position of a selected row. A row is checked if it matches this or the tag, so with items
     * [A, B, C], index 0 and tag "C", rows 0 and 2 both show the icon.
     */
    private int index;
    private String tag;


    public ChooseListAdapter(Context context, List<String> items, int currIndex, String currTag){
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.index = currIndex;
        this.tag = currTag;
    }

    public void setIndex(int index){
        this.index = index;
        notifyDataSetChanged();
    }

    public void setTag(String tag){
        this.tag = tag;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ChooseViewHolder holder;
        // A null view means there is no recycled row, so the layout is inflated and its children
        // are looked up once and kept in the holder for later reuse.
        if(view == null){
            view = inflater.inflate(R.layout.items_choose, viewGroup, false);
            holder = new ChooseViewHolder();
            holder.text = (TextView)view.findViewById(R.id.items_choose_text);
            holder.icon = (ImageView)view.findViewById(R.id.items_choose_img);
            holder.split1 = view.findViewById(R.id.items_split1);
            holder.split2 = view.findViewById(R.id.items_split2);
            holder.split3 = view.findViewById(R.id.items_split3);
            view.setTag(holder);
        }else{
            holder = (ChooseViewHolder)view.getTag();
        }
        boolean check;
        // A null tag never equals an item, so in that case only the index marks a row.
        if(items.get(i).equals(tag) || i == index){
            check = true;
        }else{
            check = false;
        }
        holder.icon.setVisibility(check?View.VISIBLE:View.GONE);
        holder.text.setText(items.get(i));
        // split1 shows only above the first row, split2 between rows and split3 only under the
        // last. With three items, row 0 shows split1 and split2, row 1 shows split2, and row 2
        // shows split3.
        holder.split1.setVisibility(i==0?View.VISIBLE:View.GONE);
        holder.split2.setVisibility(i==items.size()-1?View.GONE:View.VISIBLE);
        holder.split3.setVisibility(i==items.size()-1?View.VISIBLE:View.GONE);
        return view;
    }

    static class ChooseViewHolder{
        TextView text;
        ImageView icon;
        View split1;
        View split2;
        View split3;
    }
}
