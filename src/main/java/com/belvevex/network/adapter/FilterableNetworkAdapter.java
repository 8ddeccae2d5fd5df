/*
 * Shows mesh networks in a RecyclerView and narrows them by search text. The constructor copies
 * MeshApplication.meshes and then pendingMeshes into both allEntities and shownEntities. Binding
 * always reads shownEntities, and the Filter replaces shownEntities with matches taken from
 * allEntities, then redraws. Each row shows a name, a state-dependent icon, colours and status,
 * and for offline entries the time of the last state change. Taps on a row or its edit button go
 * to listeners set by the caller, which receive the entity at that position in the shown list.
 */
package com.belvevex.network.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.entity.MeshEntity;
import com.taotronics.router.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FilterableNetworkAdapter extends RecyclerView.Adapter implements Filterable {
    private Context context;
    private LayoutInflater inflater;
    private OnSearchItemClickListener itemClickListener;
    private OnItemEditListener editListener;
    /**
     * Full snapshot taken in the constructor, with meshes before pending ones. Later changes to
     * the MeshApplication lists are not seen here, and every search runs against this list.
     */
    private List<MeshEntity> allEntities = new ArrayList<>();
    /**
     * The list the RecyclerView draws. After an empty search it is the very same list object as
     * allEntities.
     */
    private List<MeshEntity> shownEntities = new ArrayList<>();

    public FilterableNetworkAdapter(Context context){
        this.context = context;
        inflater = LayoutInflater.from(context);
        allEntities.addAll(MeshApplication.meshes);
        allEntities.addAll(MeshApplication.pendingMeshes);
        shownEntities.addAll(MeshApplication.meshes);
        shownEntities.addAll(MeshApplication.pendingMeshes);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSearchViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemAt((SearchViewHolder) holder, position);
    }

    public SearchViewHolder createSearchViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.items_network, parent, false);
        return new SearchViewHolder(itemView);
    }

    public void bindItemAt(SearchViewHolder holder, int position) {
        MeshEntity entity = shownEntities.get(position);
        fillItem(holder, entity, position);
    }

    /**
     * The displayed name falls back from alias to SSID to mesh id, taking the first one that is
     * not null or empty.
     */
    private void fillItem(SearchViewHolder holder, final MeshEntity entity, final int position){
        String meshNote = "";
        if(!TextUtils.isEmpty(entity.getAlias())){
            meshNote = entity.getAlias();
        }else if(!TextUtils.isEmpty(entity.getSsid())){
            meshNote = entity.getSsid();
        }else{
            meshNote = entity.getMeshId();
        }
        holder.noteText.setText(meshNote);

        // The state picks the styling: 0 is offline with a timestamp, 1 is online, 2 and 3 are
        // waiting, and 4 is an error. Any other value leaves icon, colours and status text as the
        // previous bind of this reused holder set them.
        if(entity.getState() == 0){
            holder.icon.setBackgroundResource(R.drawable.netlist_offiine);
            holder.noteText.setTextColor(Color.parseColor("#C1C0C9"));
            holder.statusText.setTextColor(Color.parseColor("#D6000F"));
            holder.statusText.setText(context.getResources().getString(R.string.act_net_list_offline));
            holder.timeText.setVisibility(View.VISIBLE);
            // lastStateTime is treated as seconds and multiplied by 1000 for Date's milliseconds,
            // so 90 becomes 90000. The long literal makes the product a long, so it cannot
            // overflow int.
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
        // The listener calls getEntity(position) when tapped, so it reports whatever shownEntities
        // holds at that index at tap time.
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
        // The last row hides split2 and shows split3, and split1 stays hidden for every row of
        // this list.
        holder.split2.setVisibility(position==getItemCount()-1?View.GONE:View.VISIBLE);
        holder.split3.setVisibility(position==getItemCount()-1?View.VISIBLE:View.GONE);
        // The edit button is offered only for offline (0) and online (1) entries.
        boolean showEdit = entity.getState() == 0 || entity.getState() == 1;
        holder.editButton.setVisibility(showEdit?View.VISIBLE:View.GONE);
    }

    /**
     * Indexes shownEntities, so positions refer to the filtered list, not to allEntities.
     */
    public MeshEntity getEntity(int position){
        return shownEntities.get(position);
    }

    @Override
    public int getItemCount() {
        return shownEntities.size();
    }

    public void setOnItemClickListener(OnSearchItemClickListener l){
        this.itemClickListener = l;
    }
    public void setOnEditClickListener(OnItemEditListener l){
        this.editListener = l;
    }

    @Override
    public Filter getFilter() {
        // Android's Filter runs performFiltering on a worker thread and publishResults on the main
        // thread, so shownEntities is only swapped on the main thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String key = charSequence.toString();
                List<MeshEntity> filtered;
                // An empty query shows everything by reusing allEntities itself rather than a
                // copy.
                if(key.isEmpty()){
                    filtered = allEntities;
                }else{
                    List<MeshEntity> result = new ArrayList<>();
                    for(MeshEntity entity: allEntities){
                        // Matching is a case-sensitive substring test on alias first, then on
                        // SSID. An entity known only by mesh id never matches a non-empty query,
                        // and each entity is added at most once because the branches are
                        // exclusive.
                        if(!TextUtils.isEmpty(entity.getAlias())&& entity.getAlias().contains(key)){
                            result.add(entity);
                        }else if(!TextUtils.isEmpty(entity.getSsid()) && entity.getSsid().contains(charSequence)){
                            result.add(entity);
                        }
                    }
                    filtered = result;
                }
                FilterResults results = new FilterResults();
                results.values = filtered;
                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Replaces the shown list wholesale, then redraws every row.
                shownEntities = (ArrayList<MeshEntity>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Holds a row's child views, found once per inflated items_network layout.
     */
    static class SearchViewHolder extends RecyclerView.ViewHolder {
        View itemLayout;
        TextView noteText;
        ImageView icon;
        TextView statusText;
        TextView timeText;
        View editButton;
        View split1;
        View split2;
        View split3;
        SearchViewHolder(View itemView){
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

    public interface OnSearchItemClickListener {
        void onItemClick(MeshEntity entity);
    }

    public interface OnItemEditListener{
        void onEditClick(MeshEntity entity);
    }
}
