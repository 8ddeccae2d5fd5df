/*
 * Lists mesh networks straight from MeshApplication.pendingMeshes followed by
 * MeshApplication.meshes. It reads those static lists on every call, so whoever changes them must
 * notify the adapter. When both lists are empty it reports one row of the empty type, whose text
 * forwards taps to the empty listener. Otherwise every row is a network row styled by entity
 * state, with tap and edit events sent to their listeners. getItemCount, getItemViewType and
 * getEntity are called separately during layout and all depend on the same combined sizes.
 */
package com.belvevex.network.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.entity.MeshEntity;
import com.taotronics.router.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NetworkRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    private OnItemClickListener itemClickListener;
    private OnEditClickListener editListener;
    private OnEmptyClickListener emptyListener;

    public NetworkRecyclerAdapter(Context context){
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on whether both lists are empty, never on position, so all rows
        // share one type at any moment.
        if(MeshApplication.meshes.size() + MeshApplication.pendingMeshes.size() == 0){
            return IT_EMPTY;
        }else{
            return IT_NET;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType ignores its argument, so this picks the layout from the lists' current
        // emptiness. With no meshes at all, the empty layout is inflated.
        if(getItemViewType(viewType) == IT_EMPTY){//empty view
            View emptyView = inflater.inflate(R.layout.activity_network_list_empty, parent, false);
            // The anonymous subclass is still an EmptyViewHolder, so the instanceof check in
            // onBindViewHolder matches it.
            return new EmptyViewHolder(emptyView){};
        }else{//list view
            View itemView = inflater.inflate(R.layout.items_network, parent, false);
            return new NetworkViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binding dispatches on the holder's class rather than on the view type.
        if(holder instanceof NetworkViewHolder){
            MeshEntity entity = getEntity(position);
            bindNetworkItem((NetworkViewHolder)holder, entity, position);
        }else if(holder instanceof EmptyViewHolder){
            ((EmptyViewHolder)holder).emptyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(emptyListener != null){
                        emptyListener.onEmptyClick();
                    }
                }
            });
        }
    }

    /**
     * The label prefers alias, then SSID, then mesh id, whichever first is not null or empty.
     */
    private void bindNetworkItem(NetworkViewHolder holder, final MeshEntity entity, final int position){
        String meshNote = "";
        if(!TextUtils.isEmpty(entity.getAlias())){
            meshNote = entity.getAlias();
        }else if(!TextUtils.isEmpty(entity.getSsid())){
            meshNote = entity.getSsid();
        }else{
            meshNote = entity.getMeshId();
        }
        holder.noteText.setText(meshNote);

        // Offline (0) and error (4) use the offline icon and grey name, while 1, 2 and 3 use the
        // online icon. Only offline shows the time. A state outside 0 to 4 keeps whatever this
        // recycled holder showed before.
        if(entity.getState() == 0){
            holder.icon.setBackgroundResource(R.drawable.netlist_offiine);
            holder.noteText.setTextColor(Color.parseColor("#C1C0C9"));
            holder.statusText.setTextColor(Color.parseColor("#D6000F"));
            holder.statusText.setText(context.getResources().getString(R.string.act_net_list_offline));
            holder.timeText.setVisibility(View.VISIBLE);
            // Seconds are scaled to milliseconds as a long, so a stored 120 becomes 120000 ms.
            String timeStr = new SimpleDateFormat("yy/MM/dd HH:mm").format(new Date(entity.getLastStateTime() * 1000l));
            holder.timeText.setText(timeStr);
        }else if(entity.getState() == 1){
            holder.icon.setBackgroundResource(R.drawable.netlist_online);
            holder.noteText.setTextColor(Color.parseColor("#222222"));
            holder.statusText.setTextColor(Color.parseColor("#57B47C"));
            holder.statusText.setText(context.getResources().getString(R.string.act_net_list_online));
            holder.timeText.setVisibility(View.GONE);
        }else if(entity.getState() == 2){
            holder.icon.setBackgroundResource(R.drawable.netlist_online);
            holder.noteText.setTextColor(Color.parseColor("#222222"));
            holder.statusText.setTextColor(Color.parseColor("#3C4349"));
            holder.statusText.setText(context.getResources().getString(R.string.act_net_list_wait));
            holder.timeText.setVisibility(View.GONE);
        }else if(entity.getState() == 3){
            holder.icon.setBackgroundResource(R.drawable.netlist_online);
            holder.noteText.setTextColor(Color.parseColor("#222222"));
            holder.statusText.setTextColor(Color.parseColor("#3C4349"));
            holder.statusText.setText(context.getResources().getString(R.string.act_net_list_wait));
            holder.timeText.setVisibility(View.GONE);
        }else if(entity.getState() == 4){
            holder.icon.setBackgroundResource(R.drawable.netlist_offiine);
            holder.noteText.setTextColor(Color.parseColor("#C1C0C9"));
            holder.timeText.setVisibility(View.GONE);
            holder.statusText.setTextColor(Color.parseColor("#D6000F"));
            holder.statusText.setText(context.getResources().getString(R.string.act_net_list_error));
        }
        // The entity is looked up again when the tap happens, using the position captured at bind
        // time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(itemClickListener != null){
                    itemClickListener.onItemClick(getEntity(position));
                }
            }
        });
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(editListener != null){
                    editListener.onEditClick(getEntity(position));
                }
            }
        });
        holder.split1.setVisibility(View.GONE);
        // split2 separates rows and is hidden on the last one, where split3 appears instead.
        holder.split2.setVisibility(position==getItemCount()-1?View.GONE:View.VISIBLE);
        holder.split3.setVisibility(position==getItemCount()-1?View.VISIBLE:View.GONE);
        // Only offline and online entries can be edited.
        boolean showEdit = entity.getState() == 0 || entity.getState() == 1;
        holder.editButton.setVisibility(showEdit?View.VISIBLE:View.GONE);
    }

    public MeshEntity getEntity(int position){
        // Pending entries come first. With 2 pending and 3 meshes, position 1 gives
        // pendingMeshes[1] and position 4 gives meshes[4 - 2], which is meshes[2].
        if(position < MeshApplication.pendingMeshes.size()){
            return MeshApplication.pendingMeshes.get(position);
        }else{
            return MeshApplication.meshes.get(position - MeshApplication.pendingMeshes.size());
        }
    }

    @Override
    public int getItemCount() {
        int size = MeshApplication.meshes.size() + MeshApplication.pendingMeshes.size();
        // Empty lists still report one row so that the placeholder is drawn. That row never
        // reaches getEntity because its holder is an EmptyViewHolder.
        size = size==0?1:size;
        return size;
    }

    public void setOnItemClickListener(OnItemClickListener l){
        this.itemClickListener = l;
    }
    public void setOnEditClickListener(OnEditClickListener l){
        this.editListener = l;
    }

    public void setOnEmptyClickListener(OnEmptyClickListener l){
        this.emptyListener = l;
    }

    public interface OnItemClickListener{
        void onItemClick(MeshEntity entity);
    }

    public interface OnEditClickListener{
        void onEditClick(MeshEntity entity);
    }

    public interface OnEmptyClickListener{
        void onEmptyClick();
    }


    static class NetworkViewHolder extends RecyclerView.ViewHolder {
        View itemLayout;
        TextView noteText;
        ImageView icon;
        TextView statusText;
        TextView timeText;
        View editButton;
        View split1;
        View split2;
        View split3;
        NetworkViewHolder(View itemView){
            super(itemView);
            itemLayout = itemView.findViewById(R.id.items_network_ly);
            noteText = (TextView)itemView.findViewById(R.id.items_network_note);
            icon = (ImageView)itemView.findViewById(R.id.items_network_img);
            editButton = itemView.findViewById(R.id.items_network_edit);
            statusText = (TextView)itemView.findViewById(R.id.items_network_status);
            timeText = (TextView)itemView.findViewById(R.id.items_network_time);
            split1 = itemView.findViewById(R.id.items_split1);
            split2 = itemView.findViewById(R.id.items_split2);
            split3 = itemView.findViewById(R.id.items_split3);
        }
    }

    static class EmptyViewHolder extends RecyclerView.ViewHolder {
        View emptyText;
        EmptyViewHolder(View itemView){
            super(itemView);
            emptyText = itemView.findViewById(R.id.activity_network_emptyTv);
        }
    }
    /**
     * View-type ids returned by getItemViewType.
     */
    private final int IT_EMPTY = 0;
    private final int IT_NET = 1;
}
