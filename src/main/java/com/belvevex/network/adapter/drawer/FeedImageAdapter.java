/*
 * Backs a grid of picked images followed by one add cell. getCount reports the list size plus one,
 * so position imageUris.size() is always the add cell. getView loads image cells with Glide and
 * shows their remove button, and draws the add icon with the button hidden. Taps are forwarded by
 * position to the two listeners the caller sets; the caller also owns the list, edits it and then
 * calls notifyDataSetChanged.
 */
package com.belvevex.network.adapter.drawer;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.taotronics.router.R;

import java.util.List;

/**
 * @Description : 反馈图片网格：每张已选图片一格（带删除键），最后一格是"添加"
 */
public class FeedImageAdapter extends BaseAdapter {
    /**
     * Needed by Glide.with for every load and clear in getView.
     */
    private Context context;
    private LayoutInflater inflater;
    private List<Uri> imageUris;
    private OnGridClickListener gridClickListener;
    private OnItemRemoveListener itemRemoveListener;

    /**
     * The list is kept by reference; the caller edits it and calls notifyDataSetChanged.
     */
    public FeedImageAdapter(Context context, List<Uri> imageUris) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.imageUris = imageUris;
    }

    @Override
    public int getCount() {
        // One extra cell at position imageUris.size() is the add cell.
        return imageUris.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // The add cell has no Uri, so it yields null; with two images, for example, positions 0
        // and 1 give Uris and position 2 gives null.
        return position < imageUris.size() ? imageUris.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.items_feed_image, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.items_feed_image_img);
            holder.remove = (ImageView) convertView.findViewById(R.id.items_feed_image_remove);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (position < imageUris.size()) {
            Glide.with(context).load(imageUris.get(position)).into(holder.image);
            holder.remove.setVisibility(View.VISIBLE);
        } else {
            // Clearing first stops a load still pending on a recycled image cell from later
            // replacing the add icon.
            Glide.with(context).clear(holder.image);
            holder.image.setImageResource(R.drawable.items_feed_image_add);
            holder.remove.setVisibility(View.GONE);
        }

        // Listeners are set again on every bind so a recycled view reports its current position. A
        // tap on the add cell also arrives here, with position equal to the list size, so the
        // listener must tell the two apart.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gridClickListener != null) {
                    gridClickListener.onGridClick(position);
                }
            }
        });
        holder.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemRemoveListener != null) {
                    itemRemoveListener.onItemRemove(position);
                }
            }
        });
        return convertView;
    }

    public void setGridClickListener(OnGridClickListener listener) {
        gridClickListener = listener;
    }

    public void setItemRemoveListener(OnItemRemoveListener listener) {
        itemRemoveListener = listener;
    }

    public interface OnGridClickListener {
        void onGridClick(int position);
    }

    public interface OnItemRemoveListener {
        void onItemRemove(int position);
    }

    static class ViewHolder {
        ImageView image;
        ImageView remove;
    }
}
