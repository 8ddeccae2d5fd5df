/*
 * Renders a RecyclerView legend for a pie chart, one row per entity with a coloured swatch, a name
 * and a value label. The constructor's type decides how the entity total is formatted. Types 3 and
 * 7 give a byte size, 4 to 6 the raw number, 8 a short duration, and 9 the number followed by a
 * string resource. The swatch background cycles through six drawables by row position. Views are
 * looked up once per holder in PieHolder and rewritten in onBindViewHolder.
 */
package com.belvevex.network.adapter.net;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvevex.network.entity.net.PieTextEntity;
import com.belvevex.network.util.FormatUtils;
import com.taotronics.router.R;

import java.util.List;

/**
 * PieAdapter
 */

public class PieAdapter extends RecyclerView.Adapter<PieAdapter.PieHolder> {
    private Context context = null;
    /**
     * Selects the label format in onBindViewHolder. For values not listed there the tag text is
     * not set.
     */
    private int type;
    private LayoutInflater inflater = null;
    private List<PieTextEntity> entities = null;
    /**
     * Six swatch drawables, indexed by position modulo six so colours repeat every six rows.
     */
    private int[] backgrounds;

    /**
     * 构造器
     *
     * @param type     type
     * @param context  context
     * @param entities 实体数据
     */
    public PieAdapter(int type, Context context, List<PieTextEntity> entities) {
        this.type = type;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.entities = entities;
        backgrounds = new int[]{R.drawable.bg_oval_ap,
                R.drawable.bg_oval_ap1,
                R.drawable.bg_oval_ap2,
                R.drawable.bg_oval_ap3,
                R.drawable.bg_oval_ap4,
                R.drawable.bg_oval_ap5
        };
    }

    @Override
    public PieHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PieHolder(inflater.inflate(R.layout.items_net_status_pie, parent, false));
    }

    @Override
    public void onBindViewHolder(PieHolder holder, int position) {
        //更新数据
        PieTextEntity entity = entities.get(position);
        // For example, position 7 gives 7 % 6 = 1, so the row uses bg_oval_ap1, the same as
        // position 1.
        holder.view.setBackgroundResource(backgrounds[position % 6]);
        holder.name.setText(entity.getName());
        if (type == 3 || type == 7) {
            holder.tag.setText(FormatUtils.formatByteSize(entity.getTotal()));
        }
        if (type == 4 || type == 5 || type == 6) {
            // Concatenating with an empty string turns the numeric total into its decimal text.
            holder.tag.setText(entity.getTotal() + "");
        }
        if (type == 8) {
            holder.tag.setText(FormatUtils.formatDurationShort(entity.getTotal(), context));
        }
        if (type == 9) {
            // The total is followed directly by the localized suffix string, with no separator
            // added here.
            holder.tag.setText(entity.getTotal() + context.getResources().getString(R.string.act_integral_t));
        }
    }

    @Override
    public int getItemCount() {
        return entities.size();
    }

    /**
     * 类型的持有
     */
    class PieHolder extends RecyclerView.ViewHolder {
        View view;
        TextView name;
        TextView tag;

        /**
         * The three child views are resolved once when the holder is created and reused on every
         * bind.
         */
        PieHolder(View itemView) {
            super(itemView);
            view = itemView.findViewById(R.id.items_net_status_pie_view);
            name = (TextView) itemView.findViewById(R.id.items_net_status_pie_text);
            tag = (TextView) itemView.findViewById(R.id.items_net_status_pie_tag);
        }
    }
}
