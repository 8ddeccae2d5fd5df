/*
 * Shows a flat list of DeviceEntity rows in a RecyclerView. Each entity's type code picks how one
 * shared row layout is filled: 0 and 3 are section titles, 1 is the group-name row, and 2 and 4
 * are device rows that a tap flips between selected (2) and selectable (4). Selection is stored in
 * the entities themselves, inside the list handed to the constructor, so the getSelected methods
 * and countSelected simply rescan it for type 2. The type string picks the title texts and decides
 * whether the group row offers an edit icon. Edit and toggle taps are reported through the two
 * listener interfaces.
 */
package com.belvevex.network.adapter.list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvevex.network.entity.app.DeviceEntity;
import com.belvevex.network.util.FormatUtils;
import com.belvevex.network.vendor.DeviceIconHelper;
import com.taotronics.router.R;

import java.util.ArrayList;
import java.util.List;

/**
 * this is a custom Device List Adapter
 */
public class DeviceListAdapter extends RecyclerView.Adapter {

    /**
     * activity context
     */
    private Context context;
    /**
     * list view item data
     */
    private List<DeviceEntity> devices;
    /**
     * layout inflater
     */
    private LayoutInflater inflater;
    /**
     * the height of item
     */
    private int height;
    /**
     * the height of Header
     */
    private int headerHeight;

    /**
     * Compared against "2" in bindGroupItem to choose the title texts and to show the edit icon on
     * the group-name row; it must be non-null because equals is called on it.
     */
    private String type;

    /**
     * Text shown on the type 1 group-name row, replaced through setName.
     */
    private String name;
    /**
     * item edit click listener
     */
    private OnAddDeviceClickListener editListener;
    /**
     * item add/remove listener
     */
    private OnItemsChangedListener toggleListener;

    /**
     * The list is kept by reference, not copied, so toggles made by this adapter are seen by the
     * caller and the caller's edits are seen here. getDimensionPixelSize rounds while
     * getDimensionPixelOffset truncates, so the two heights are converted slightly differently.
     */
    public DeviceListAdapter(Context context, List<DeviceEntity> devices, String type, String name) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.devices = devices;
        height = context.getResources().getDimensionPixelSize(R.dimen.layout_dimen_151);
        headerHeight = context.getResources().getDimensionPixelOffset(R.dimen.layout_dimen_68);
        this.type = type;
        this.name = name;
    }


    /**
     * notifyDataSetChanged rebinds every row, which is what pushes the new name into the
     * group-name row.
     */
    public void setName (String name) {
        this.name = name;
        notifyDataSetChanged();
    }


    public String getName () {
        return this.name;
    }


    /**
     * get selected device names
     *
     * @return device names
     */
    public String[] getSelectedNames() {
        // Results follow list order. This method, getSelectedMacs and getSelectedSystemTypes all
        // filter on type 2 in the same pass order, so their arrays line up index by index, the
        // parallel shape that ParentDetailAdapter.setDeviceEntities takes. An empty list or no
        // selection gives an empty array.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getType() == 2) {
                names.add(FormatUtils.getDeviceDisplayName(devices.get(i)));
            }
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * count selected device count
     *
     * @return count result
     */
    public int countSelected() {
        // Counts the same rows the getSelected methods return, so it equals the length of each of
        // their arrays.
        int count = 0;
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getType() == 2) {
                count++;
            }
        }
        return count;
    }




    /**
     * get selected device mac addresses
     *
     * @return mac addresses
     */
    public String[] getSelectedMacs() {
        List<String> macs = new ArrayList<>();
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getType() == 2) {
                macs.add(devices.get(i).getMac());
            }
        }
        return macs.toArray(new String[macs.size()]);
    }

    /**
     * get selected device system types
     *
     * @return system type array
     */
    public int[] getSelectedSystemTypes() {
        List<Integer> systemTypes = new ArrayList<>();
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getType() == 2) {
                systemTypes.add(devices.get(i).getSystemType());
            }
        }
        // Copies the boxed values into a primitive array of the same length and order.
        int[] types = new int[systemTypes.size()];
        for (int i = 0; i < systemTypes.size(); i++) {
            types[i] = systemTypes.get(i);
        }
        return types;
    }

    /**
     * viewType is ignored, so headers and device rows share one layout and are reshaped later in
     * bindGroupItem. Inflating against parent without attaching gives the view
     * RecyclerView.LayoutParams, which setHeaderMode relies on when it casts.
     */
    public GroupViewHolder createGroupViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(
                R.layout.items_parent_manage_group,
                parent, false);
        GroupViewHolder groupViewHolder = new GroupViewHolder(itemView);
        return groupViewHolder;
    }

    /**
     * A holder may be recycled between row kinds, so each branch sets the height and the
     * visibility of every view it relies on. A type outside 0 to 4 matches no branch and leaves
     * the holder showing whatever it was last bound to.
     */
    public void bindGroupItem(GroupViewHolder holder, final int position) {

        if (devices.get(position).getType() == 0) { // header
            holder.setHeaderMode(true);
            holder.title.setVisibility(View.VISIBLE);
            holder.groupLayout.setVisibility(View.GONE);
            if (type.equals("2")) {
                holder.title.setText(context.getResources().getString(R.string.list_people));
            } else {
                holder.title.setText(context.getResources().getString(R.string.create_list));
            }
        } else if (devices.get(position).getType() == 1) { // Group Name
            holder.setHeaderMode(false);
            holder.title.setVisibility(View.GONE);
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.icon.setVisibility(View.VISIBLE);
            holder.deviceIcon.setVisibility(View.GONE);
            holder.nameText.setVisibility(View.VISIBLE);
            if (type.equals("2")) {
                holder.editIcon.setVisibility(View.VISIBLE);
                // The handler checks editListener at click time, so a listener set after binding
                // still receives the click.
                holder.editIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != editListener) {
                            editListener.onAddDeviceClick();
                        }
                    }
                });
            } else {
                holder.editIcon.setVisibility(View.GONE);
            }
            holder.toggleIcon.setVisibility(View.GONE);
            holder.nameText.setText(name);
            holder.macText.setVisibility(View.GONE);
        } else if (devices.get(position).getType() == 2 || devices.get(position).getType() == 4) { // device item: 2 selected, 4 selectable
            holder.setHeaderMode(false);
            holder.title.setVisibility(View.GONE);
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.icon.setVisibility(View.GONE);
            holder.deviceIcon.setVisibility(View.VISIBLE);
            holder.nameText.setVisibility(View.VISIBLE);
            holder.editIcon.setVisibility(View.GONE);
            holder.toggleIcon.setVisibility(View.VISIBLE);


            holder.nameText.setText("");
            holder.nameText.setText(FormatUtils.getDeviceDisplayName(devices.get(position)));

            holder.macText.setVisibility(View.VISIBLE);
            holder.macText.setText(devices.get(position).getMac());

            holder.editIcon.setVisibility(View.GONE);

            // DeviceIconHelper picks the icon resource from the MAC, the system type and the
            // decoded host name.
            holder.deviceIcon.setBackgroundResource(
                    DeviceIconHelper.getInstance().getDeviceIcon(
                            devices.get(position).getMac(),
                            devices.get(position).getSystemType(),
                            FormatUtils.getDecodedHostName(devices.get(position))
                    )
            );

            // Selected rows (2) get the remove background and selectable rows (4) the add
            // background.
            holder.toggleIcon.setBackgroundResource(
                    devices.get(position).getType() == 2 ?
                            R.drawable.remove_bg : R.drawable.add_bg
            );
            // position is fixed at bind time, so the tap acts on whatever entity sits at that
            // index when the row is clicked.
            holder.toggleIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only 2 and 4 swap. The handler does not call notifyDataSetChanged, so the
                    // row keeps its old icon until the adapter is rebound.
                    if (devices.get(position).getType() == 2) {
                        devices.get(position).setType(4);
                    } else if (devices.get(position).getType() == 4) {
                        devices.get(position).setType(2);
                    }
                    if ( null != toggleListener ) {
                        toggleListener.onItemsChanged();
                    }
                }
            });

        } else if (devices.get(position).getType() == 3) { // selectable devices header
            holder.setHeaderMode(true);
            holder.title.setVisibility(View.VISIBLE);
            holder.groupLayout.setVisibility(View.GONE);
            if (type.equals("2")) {
                holder.title.setText(context.getResources().getString(R.string.no_group_device));
            } else {
                holder.title.setText(context.getResources().getString(R.string.selectable_device));
            }
        }

    }

    /**
     * Title and group rows count as items too, so adapter positions index devices directly.
     */
    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates GroupViewHolder.
        bindGroupItem((GroupViewHolder) holder, position);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGroupViewHolder(parent, viewType);
    }

    /**
     * item edit click listener
     */
    public interface OnAddDeviceClickListener {
        /**
         * click event
         */
        void onAddDeviceClick();
    }

    /**
     * toggle item click listener
     */
    public interface OnItemsChangedListener {
        /**
         * click event
         */
        void onItemsChanged();
    }

    /**
     * set toggle item click listener
     *
     * @param listener listener
     */
    public void setOnToggleClickListener(OnItemsChangedListener listener) {
        // Only one listener is kept: a new call replaces it, and null turns notifications off.
        toggleListener = listener;
    }

    /**
     * set edit item click listener
     *
     * @param listener listener
     */
    public void setOnEditClickListener(OnAddDeviceClickListener listener) {
        // Follows the same replacement rule as the toggle listener.
        editListener = listener;
    }

    /**
     * Non-static so that setHeaderMode can read the adapter's two heights.
     */
    class GroupViewHolder extends RecyclerView.ViewHolder {
        /**
         * section title
         */
        TextView title;
        /**
         * group item layout
         */
        View groupLayout;
        /**
         * group icon
         */
        ImageView icon;

        /**
         * Device icon shown on device rows, whereas icon is shown only on the group-name row.
         */
        ImageView deviceIcon;
        /**
         * name Text
         */
        TextView nameText;
        /**
         * default edit item layout
         */
        View editIcon;
        /**
         * custom add/remove item layout
         */
        View toggleIcon;
        /**
         * mac address text
         */
        TextView macText;

        GroupViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.items_parent_manage_group_title);
            groupLayout = itemView.findViewById(R.id.items_parent_manage_group_Ly);
            icon = itemView.findViewById(R.id.items_parent_manage_group_img);
            deviceIcon = itemView.findViewById(R.id.items_parent_manage_group_img1);
            nameText = itemView.findViewById(R.id.items_parent_manage_group_text);
            editIcon = itemView.findViewById(R.id.items_parent_manage_group_edit);
            toggleIcon = itemView.findViewById(R.id.items_parent_manage_group_add);
            macText = itemView.findViewById(R.id.items_parent_manage_group_mac);

        }

        /**
         * Title rows get headerHeight and every other row gets height, with width always forced to
         * MATCH_PARENT. The params are set back on the view so the new size takes effect.
         */
        public void setHeaderMode(boolean isHeader) {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            layoutParams.height = isHeader ? DeviceListAdapter.this.headerHeight : DeviceListAdapter.this.height;
            layoutParams.width = RecyclerView.LayoutParams.MATCH_PARENT;
            itemView.setLayoutParams(layoutParams);
        }
    }
}
