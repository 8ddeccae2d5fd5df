/*
 * Binds a RecyclerView of LanAcEntity rows showing host name, IP and MAC, plus a bind button whose
 * presence depends on the mode int passed to the constructor. onCreateViewHolder and
 * onBindViewHolder delegate to createHolder and bindHolder, which inflate items_static_ip into a
 * StaticIpViewHolder and fill it. Taps on the bind button go to a listener registered through
 * setBindListener; because the field is read at tap time, it can be set after the adapter is
 * attached.
 */
package com.belvevex.network.adapter.list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvevex.network.entity.app.LanAcEntity;
import com.taotronics.router.R;

import java.util.List;

/**
 * 局域网绑定IP、静态IP 列表
 */

public class StaticIpAdapter extends RecyclerView.Adapter {

    private List<LanAcEntity> entities;
    private LayoutInflater inflater;
    /**
     * Mode fixed at construction: 0 hides the bind button; 1 shows it with bound or unbound
     * artwork and a click handler; any other value leaves the button's visibility and listener as
     * the layout or an earlier binding left them.
     */
    private int index;
    /**
     * Null until setBindListener is called; taps are dropped while it is null.
     */
    private OnBindClickListener bindListener;

    public StaticIpAdapter(int i, Context context, List<LanAcEntity> entities) {
        this.entities = entities;
        this.index = i;
        this.inflater = LayoutInflater.from(context);
    }

    public StaticIpViewHolder createHolder(
            ViewGroup viewGroup, int i) {

        View view = inflater.inflate(R.layout.items_static_ip, viewGroup, false);

        return new StaticIpViewHolder(view);
    }

    public void bindHolder(StaticIpViewHolder staticIpViewHolder,
                           final int position) {
        final LanAcEntity entity = entities.get(position);

        staticIpViewHolder.nameView.setText(entity.getHostName());
        staticIpViewHolder.ipView.setText(entity.getIp());
        staticIpViewHolder.macView.setText(entity.getMac());
        if (index == 0) {
            staticIpViewHolder.bindView.setVisibility(View.GONE);
        } else if (index == 1) {
            staticIpViewHolder.bindView.setVisibility(View.VISIBLE);
            if (entity.isBinded()) {
                staticIpViewHolder.bindView
                        .setBackgroundResource(R.drawable.ic_static_ip_bind_un);
            } else {
                staticIpViewHolder.bindView
                        .setBackgroundResource(R.drawable.ic_static_ip_bind_en);
            }
            // The lambda captures this binding's position and entity and reports only entities not
            // yet bound, so tapping an already bound row does nothing.
            staticIpViewHolder.bindView.setOnClickListener(v -> {
                if (!entity.isBinded()) {
                    if (bindListener != null) {
                        bindListener.onBindClicked(position);
                    }
                }
            });
        }

        // Same divider rule as the other lists: top line on row 0, inner line on all rows but the
        // last, bottom line only on the last row.
        staticIpViewHolder.firstDivider.setVisibility(position == 0 ? View.VISIBLE : View.GONE);// 在第一行时，显示第一条线
        staticIpViewHolder.secondDivider.setVisibility(position == entities.size() - 1 ? View.GONE : View.VISIBLE);// 不是在最后一行时，显示第二条线
        staticIpViewHolder.thirdDivider.setVisibility(position == entities.size() - 1 ? View.VISIBLE : View.GONE);// 在最后一条时显示第三条线
    }

    @Override
    public int getItemCount() {
        return entities.size();
    }

    public void setBindListener(OnBindClickListener bindListener) {
        this.bindListener = bindListener;
    }

    public interface OnBindClickListener {
        /**
         * Receives the adapter position of the tapped row, not the adapter's mode value.
         */
        void onBindClicked(int index);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((StaticIpViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }


    static class StaticIpViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView ipView;
        TextView macView;
        ImageView bindView;

        View firstDivider; // 第一条横线
        View secondDivider; // 第二条横线
        View thirdDivider; // 第三条横线

        StaticIpViewHolder(View view) {
            super(view);

            nameView = view.findViewById(R.id.items_lan_static_name);
            ipView = view.findViewById(R.id.items_lan_static_ip);
            macView = view.findViewById(R.id.items_lan_static_mac);
            bindView = view.findViewById(R.id.items_lan_static_bind);

            firstDivider = view.findViewById(R.id.items_split1);
            secondDivider = view.findViewById(R.id.items_split2);
            thirdDivider = view.findViewById(R.id.items_split3);
        }
    }
}
