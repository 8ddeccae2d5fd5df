/*
 * Lists static routes as rows, showing the destination network, netmask and gateway of each entry.
 * Rows are recycled through a ViewHolder stored in the row's tag. Separators are switched by
 * position: a top line on the first row, lines between rows, and a closing line after the last
 * row.
 */
package com.belvevex.network.adapter.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvevex.network.entity.wifi.StaticEntity;
import com.taotronics.router.R;

import java.util.List;

public class StaticRouteAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<StaticEntity> routes;

    public StaticRouteAdapter(Context context,List<StaticEntity> devs){
        inflater=LayoutInflater.from(context);
        // The caller's list is held by reference, so the rows follow its contents after
        // notifyDataSetChanged.
        routes=devs;
    }

    @Override
    public int getCount() {
        return routes.size();
    }

    @Override
    public Object getItem(int position) {
        return routes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated without being attached to the parent, and its holder is cached in the
        // tag. A recycled row reuses the holder instead of looking up the views again.
        if (convertView==null){
            convertView = inflater.inflate(R.layout.items_static_net, parent, false);
            holder = new ViewHolder();
            holder.targetText= (TextView) convertView.findViewById(R.id.items_static_target);
            holder.subnetText = (TextView) convertView.findViewById(R.id.items_static_sub);
            holder.gatewayText= (TextView) convertView.findViewById(R.id.items_static_gate);
            holder.split1 = convertView.findViewById(R.id.items_split1);
            holder.split2 = convertView.findViewById(R.id.items_split2);
            holder.split3 = convertView.findViewById(R.id.items_split3);
            convertView.setTag(holder);
        } else{
            holder = (ViewHolder) convertView.getTag();
        }

        // The entry is fetched once for each field. All three values are written on every call, so
        // a recycled row never keeps text from an earlier route.
        holder.targetText.setText(routes.get(position).getDstNet());
        holder.subnetText.setText(routes.get(position).getNetMask());
        holder.gatewayText.setText(routes.get(position).getGateway());

        // With a single route, split1 and split3 are visible and split2 is hidden. With more
        // routes, split2 appears on every row except the last.
        holder.split1.setVisibility(position==0?View.VISIBLE:View.GONE);
        holder.split2.setVisibility(position==routes.size()-1?View.GONE:View.VISIBLE);
        holder.split3.setVisibility(position==routes.size()-1?View.VISIBLE:View.GONE);
        return convertView;
    }

    static class ViewHolder{
        TextView targetText;
        TextView subnetText;
        TextView gatewayText;
        View split1;
        View split2;
        View split3;
    }
}
