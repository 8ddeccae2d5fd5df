/*
 * Binds a list of node entries to list rows and keeps a ViewHolder in each row's tag, so a
 * recycled row skips the view lookups. Each row shows an icon and a product code taken from the
 * serial number, the nickname or the serial, an uptime and a status. A type of 1 hides the time
 * and status views. The status words are loaded from resources once, in the constructor. Three
 * separator views are switched by position, giving a top line on the first row and a closing line
 * after the last row.
 */
package com.belvevex.network.adapter.device;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvevex.network.entity.wifi.NodeEntity;
import com.belvevex.network.util.FormatUtils;
import com.taotronics.router.R;

import java.util.List;

public class NodeListAdapter extends BaseAdapter {
    private Context context;
    /**
     * When this is 1, getView sets the time and status views to GONE.
     */
    private int type;
    private LayoutInflater inflater;
    /**
     * The caller's list is held by reference, so the rows follow its contents after
     * notifyDataSetChanged.
     */
    private List<NodeEntity> nodes;
    /**
     * These four strings are resolved once here, so getView does not look them up for every row.
     */
    private String onlineText;
    private String offlineText;
    private String unknownText;
    private String addingText;

    public NodeListAdapter(Context context,List<NodeEntity> devs,int type){
        this.context = context;
        this.type=type;
        inflater=LayoutInflater.from(context);
        nodes =devs;
        onlineText= context.getResources().getString(R.string.online);
        offlineText= context.getResources().getString(R.string.offline);
        unknownText= context.getResources().getString(R.string.unknown);
        addingText= context.getResources().getString(R.string.adding);
    }

    @Override
    public int getCount() {
        return nodes.size();
    }

    @Override
    public Object getItem(int position) {
        return nodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated with attachToRoot set to false, so the parent's layout params
        // apply without adding the row to the parent. The holder is stored in the row's tag so
        // later recycled calls can reuse it.
        if (convertView==null){
            convertView = inflater.inflate(R.layout.items_node, parent, false);
            holder = new ViewHolder();
            holder.icon= (ImageView) convertView.findViewById(R.id.items_node_img);
            holder.nameText = (TextView) convertView.findViewById(R.id.items_node_name);
            holder.typeText= (TextView) convertView.findViewById(R.id.items_node_type);
            holder.timeText= (TextView) convertView.findViewById(R.id.items_node_time);
            holder.statusText= (TextView) convertView.findViewById(R.id.items_node_status);
            holder.nextIcon= (ImageView) convertView.findViewById(R.id.items_node_next);
            holder.split1 = convertView.findViewById(R.id.items_split1);
            holder.split2 = convertView.findViewById(R.id.items_split2);
            holder.split3 = convertView.findViewById(R.id.items_split3);
            convertView.setTag(holder);
        } else{
            holder = (ViewHolder) convertView.getTag();
        }
        NodeEntity dev= nodes.get(position);

        holder.icon.setBackgroundResource(FormatUtils.getDeviceIconRes(dev.getNodeSn()));
        // An empty or null nickname falls back to the serial number.
        if (!TextUtils.isEmpty(dev.getNickName())){
            holder.nameText.setText(dev.getNickName());
        }else{
            holder.nameText.setText(dev.getNodeSn());
        }
        holder.typeText.setText(FormatUtils.getProductCode(dev.getNodeSn()));

        if (type==1){
            holder.timeText.setVisibility(View.GONE);
            holder.statusText.setVisibility(View.GONE);
        }

        // The uptime is always written first and may be overwritten by the status branches below.
        holder.timeText.setText(FormatUtils.formatDuration(dev.getUptime(),context));

        // Only the value 1 counts as online, and any other value shows as offline. An offline node
        // with a local connection shows "unknown" instead of its uptime.
        if (dev.getOnLine()==1){
            holder.statusText.setText(onlineText);
            holder.statusText.setTextColor(Color.parseColor("#EB6100"));
        }else {
            holder.statusText.setText(offlineText);
            holder.statusText.setTextColor(Color.parseColor("#D6000F"));
            if (dev.getLocalConn()==1){
                holder.timeText.setText(unknownText);
            }
        }
        // The add time is compared in seconds against the current time divided by 1000. A node
        // added at 1000 s and checked at 1090 s has 90 elapsed, which is less than 120, so it
        // shows "adding". At 1130 s it has 130 elapsed and keeps the offline status. This override
        // applies only when the online value is exactly 0.
        if (dev.getOnLine()==0&&System.currentTimeMillis()/1000-dev.getAddTime()<2*60){
            holder.statusText.setTextColor(Color.parseColor("#3C4349"));
            holder.statusText.setText(addingText);
            holder.timeText.setText(unknownText);
        }
        // With three rows, row 0 shows split1 and split2, row 1 shows split2, and row 2 shows
        // split3. A single row shows split1 and split3.
        holder.split1.setVisibility(position==0?View.VISIBLE:View.GONE);
        holder.split2.setVisibility(position==nodes.size()-1?View.GONE:View.VISIBLE);
        holder.split3.setVisibility(position==nodes.size()-1?View.VISIBLE:View.GONE);
        return convertView;
    }

    static class ViewHolder{
        ImageView icon;
        TextView nameText;
        TextView typeText;
        TextView timeText;
        TextView statusText;
        ImageView nextIcon;
        View split1;
        View split2;
        View split3;
    }
}
