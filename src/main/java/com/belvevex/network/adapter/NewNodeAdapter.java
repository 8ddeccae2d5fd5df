/*
 * Lists newly found nodes and tracks adding each one. Every row shows the node's code, an icon and
 * a product code that FormatUtils derives from it, and a status of found, adding (with a spinning
 * refresh icon) or failed. A tap on a row's add area hands the position to the add listener. The
 * caller then reports progress through updateAddStatus, which moves a node's status only along
 * allowed steps, and must call notifyDataSetChanged itself before the row changes.
 */
package com.belvevex.network.adapter;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvevex.network.entity.wifi.NewNodeEntity;
import com.belvevex.network.util.FormatUtils;
import com.taotronics.router.R;

import java.util.List;

public class NewNodeAdapter extends BaseAdapter {
    private List<NewNodeEntity> nodes;
    private LayoutInflater inflater;
    private OnNodeAddClickListener addListener;
    /**
     * Status labels are read from resources once, in the constructor.
     */
    private String foundText;
    private String addingText;
    private String addFailText;

    public NewNodeAdapter(Context context, List<NewNodeEntity> nodes){
        inflater = LayoutInflater.from(context);
        // Keeps the caller's list itself, so updateAddStatus changes entities the caller also
        // holds.
        this.nodes = nodes;
        foundText = context.getResources().getString(R.string.new_devide_found);
        addingText = context.getResources().getString(R.string.fra_node_adding);
        addFailText = context.getResources().getString(R.string.fra_node_add_fail);
    }

    /**
     * Allowed changes are 0 to 1, 1 to 2 or 3, and 2 to 1, and any other request leaves the status
     * alone. For example, a node at 1 told 3 becomes 3, a node at 0 told 2 stays at 0, and a node
     * at 3 accepts nothing. Only the first node whose code equals the given one is examined, and a
     * null or empty code does nothing.
     */
    public void updateAddStatus(String code, int status){
        if(TextUtils.isEmpty(code)){return;}
        for(int i=0;i<nodes.size();i++){
            if(code.equals(nodes.get(i).getGetNewNode())){
                if(nodes.get(i).getAddStatus() == 0){
                    if(status == 1){
                        nodes.get(i).setAddStatus(status);
                    }
                }else if(nodes.get(i).getAddStatus() == 1){
                    if(status == 2 || status == 3){
                        nodes.get(i).setAddStatus(status);
                    }
                }else if(nodes.get(i).getAddStatus() == 2){
                    if(status == 1){
                        nodes.get(i).setAddStatus(status);
                    }
                }
                break;
            }
        }
    }

    @Override
    public int getCount() {
        return nodes.size();
    }

    @Override
    public Object getItem(int i) {
        return nodes.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        NewNodeViewHolder holder;
        if(view == null){
            view = inflater.inflate(R.layout.items_node_new, viewGroup, false);
            holder = new NewNodeViewHolder();
            holder.icon = (ImageView)view.findViewById(R.id.items_node_img);
            holder.nameText = (TextView)view.findViewById(R.id.items_node_name);
            holder.typeText = (TextView)view.findViewById(R.id.items_node_type);
            holder.statusText = (TextView)view.findViewById(R.id.items_node_add_status);
            holder.addLayout = view.findViewById(R.id.items_node_add);
            holder.addIcon = (ImageView)view.findViewById(R.id.items_node_addImg);
            holder.refreshIcon = (ImageView)view.findViewById(R.id.items_node_refreshImg);
            holder.split1 = view.findViewById(R.id.items_split1);
            holder.split2 = view.findViewById(R.id.items_split2);
            holder.split3 = view.findViewById(R.id.items_split3);
            view.setTag(holder);
        }else{
            holder = (NewNodeViewHolder)view.getTag();
        }
        NewNodeEntity entity = nodes.get(position);
        holder.icon.setBackgroundResource(FormatUtils.getDeviceIconRes(entity.getGetNewNode()));
        holder.nameText.setText(entity.getGetNewNode());
        holder.typeText.setText(FormatUtils.getProductCode(entity.getGetNewNode()));
        // Status 3 and any other value have no branch, so such a row keeps the text and icons last
        // set on this reused view.
        if(entity.getAddStatus() == 0){
            holder.statusText.setText(foundText);
            holder.statusText.setTextColor(Color.parseColor("#EB6100"));
            holder.addIcon.setVisibility(View.VISIBLE);
            holder.refreshIcon.setVisibility(View.GONE);
        }else if(entity.getAddStatus() == 1){
            holder.statusText.setText(addingText);
            holder.statusText.setTextColor(Color.parseColor("#EB6100"));
            holder.addIcon.setVisibility(View.GONE);
            holder.refreshIcon.setVisibility(View.VISIBLE);
            // Each bind of an adding row starts a new animator on the refresh icon.
            startRotation(holder.refreshIcon);
        }else if(entity.getAddStatus() == 2){
            holder.statusText.setText(addFailText);
            holder.statusText.setTextColor(Color.parseColor("#D6000F"));
            holder.addIcon.setVisibility(View.VISIBLE);
            holder.refreshIcon.setVisibility(View.GONE);
        }
        holder.addLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Bounds are re-checked at tap time because the list may have shrunk since the row
                // was bound. The listener receives the position, not the node.
                if(addListener != null && nodes.size()>0 && position < nodes.size()){
                    addListener.onAddClick(position);
                }
            }
        });
        // With two nodes, row 0 shows split1 and split2 and row 1 shows split3.
        holder.split1.setVisibility(position==0?View.VISIBLE:View.GONE);
        holder.split2.setVisibility(position==nodes.size()-1?View.GONE:View.VISIBLE);
        holder.split3.setVisibility(position==nodes.size()-1?View.VISIBLE:View.GONE);
        return view;
    }

    private void startRotation(View v){
        // One full turn per second at constant speed. A repeat count of 10 plays 11 turns, about
        // 11 seconds in all, and then the icon stops.
        ObjectAnimator oa = ObjectAnimator.ofFloat(v, "rotation", 0f,360f);
        oa.setDuration(1000);
        oa.setInterpolator(new LinearInterpolator());
        oa.setRepeatMode(ValueAnimator.RESTART);//设置重复模式
        oa.setRepeatCount(10);//设置动画重复次数
        oa.start();
    }

    public void setOnAddClickListener(OnNodeAddClickListener l){
        this.addListener = l;
    }

    static class NewNodeViewHolder{
        ImageView icon;
        TextView nameText;
        TextView typeText;
        TextView statusText;
        ImageView addIcon;
        ImageView refreshIcon;
        View addLayout;
        View split1;
        View split2;
        View split3;
    }

    public interface OnNodeAddClickListener{
        void onAddClick(int position);
    }
}
