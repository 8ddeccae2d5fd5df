/*
 * Binds device groups and their member devices to an expandable list. Headers come from the groups
 * list and device rows from a parallel list of child lists, so children.get(i) holds the devices
 * of groups.get(i). Headers show an icon, a name and an online/total count, and type 3 groups
 * offer an edit control reported to an OnGroupEditListener. Device rows are drawn like the flat
 * device list, except that group type 1 rows show a name/MAC title and a delete control reported
 * to an OnChildDeleteListener. Callers record expanded groups in expandedStates, which
 * getMacsInRange uses to map visible flat positions back to child MACs.
 */
package com.belvevex.network.adapter.device;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvevex.network.entity.app.DeviceEntity;
import com.belvevex.network.entity.wifi.DeviceEntity1;
import com.belvevex.network.util.FormatUtils;
import com.belvevex.network.util.LogUtils;
import com.belvevex.network.vendor.DeviceIconHelper;
import com.belvevex.network.view.SwipeItemLayout;
import com.taotronics.router.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class DeviceExpandableAdapter extends BaseExpandableListAdapter {

    private LayoutInflater inflater;
    private List<DeviceEntity1> groups;
    private List<List<DeviceEntity>> children;
    /**
     * Optional live-rate entries matched by MAC; null until setRateEntities is called.
     */
    private List<DeviceEntity> rateEntities;
    private Context context;

    /**
     * The three listeners stay null until their setters run, and the click handlers skip a null
     * listener.
     */
    private ChooseListener chooseListener;
    private OnChildDeleteListener childListener;
    private OnGroupEditListener groupListener;
    /**
     * Expansion flags keyed by group position and filled in by callers; getMacsInRange treats a
     * group with no entry as collapsed.
     */
    public Map<Integer, Boolean> expandedStates = new HashMap<>();

    public DeviceExpandableAdapter(Context context, List<DeviceEntity1> groups, List<List<DeviceEntity>> children) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.groups = groups;
        for (int i = 0; i < this.groups.size(); i++) {
        }
        this.children = children;
    }

    /**
     * Replaces both lists together so groups and child lists stay paired by index, then redraws.
     */
    public void setData(List<DeviceEntity1> groups, List<List<DeviceEntity>> children) {
        this.groups = groups;
        this.children = children;
        notifyDataSetChanged();
    }

    /**
     * Returns the position of the first group whose type is 2, or -1 when there is none.
     */
    public int getVisitorGroupIndex() {
        for (int i = 0; i < getGroupCount(); i++) {
            if (((DeviceEntity1) getGroup(i)).getGroupType() == 2) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts the groups whose type is 3.
     */
    public int countDeviceGroups() {
        int tag = 0;
        for (int i = 0; i < getGroupCount(); i++) {
            if (((DeviceEntity1) getGroup(i)).getGroupType() == 3) {
                tag++;
            }
        }
        return tag;
    }

    /**
     * Adds up the child list sizes of all groups one child at a time; for example, groups with 2,
     * 0 and 3 children give 5.
     */
    public int getTotalChildCount() {
        int count = 0;
        for (int i = 0; i < getGroupCount(); i++) {
            for (int j = 0; j < getChildrenCount(i); j++) {
                count++;
            }
        }
        return count;
    }

    /**
     * Walks the flat visible list, where each group header takes one position and an expanded
     * group's children follow it. It collects the MACs of children at positions start through end
     * inclusive. At the start of each group's pass, count holds that header's position; each child
     * raises it before the check, and the trailing increment moves it to the next header. Example:
     * with group 0 expanded (2 children), group 1 collapsed and group 2 expanded (1 child), start
     * 2 and end 5 yield the MACs of group 0's second child and group 2's child.
     */
    public JSONArray getMacsInRange(int start, int end) {
        LogUtils.warn(start + "," + end);
        JSONArray macs = new JSONArray();
        int count = 0;
        for (int i = 0; i < this.getGroupCount(); i++) {
            if (expandedStates.containsKey(i) && expandedStates.get(i)) {
                for (int j = 0; j < getChildrenCount(i); j++) {
                    count++;
                    if (start <= count && end >= count) {
                        macs.put(((DeviceEntity) getChild(i, j)).getMac());
                    }
                    // Once a child lies past end, no later one can match, so the walk returns
                    // early.
                    if (count > end) {
                        return macs;
                    }
                }
            }
            count++;
        }
        LogUtils.warn(macs.length() + "--");
        return macs;
    }

    /**
     * Same lookup as getChild, but returns only that device's MAC.
     */
    public String getChildMac(int groupPosition, int childPosition) {
        return ((DeviceEntity) getChild(groupPosition, childPosition)).getMac();
    }

    /**
     * Passing null drops live rates; either way every row redraws.
     */
    public void setRateEntities(List<DeviceEntity> rateEntities) {
        this.rateEntities = rateEntities;
        notifyDataSetChanged();
    }


    /**
     * Finds the first rate entry whose MAC equals the device's. It returns null for an empty MAC,
     * for no list or for no match, which makes the row show the stored byte counts.
     */
    private long[] getRates(String mac) {
        if (TextUtils.isEmpty(mac) || rateEntities == null) {
            return null;
        }
        for (int i = 0; i < rateEntities.size(); i++) {
            String entityMac = rateEntities.get(i).getMac();
            if (mac.equals(entityMac)) {
                return new long[]{rateEntities.get(i).getUpRate(), rateEntities.get(i).getDownRate()};
            }
        }
        return null;
    }

    /**
     * Display names of a group's devices in child order, so index i here matches index i of
     * getChildMacs for the same group.
     */
    public String[] getChildNames(int groupPosition) {

        List<String> names = new ArrayList<>();
        List<DeviceEntity> deviceEntities = children.get(groupPosition);

        for (int i = 0; i < deviceEntities.size(); i++) {
            names.add(FormatUtils.getDeviceDisplayName(deviceEntities.get(i)));
        }

        return names.toArray(new String[names.size()]);
    }

    /**
     * MACs of a group's devices in child order, parallel to getChildNames.
     */
    public String[] getChildMacs(int groupPosition) {
        List<String> macs = new ArrayList<>();
        List<DeviceEntity> deviceEntities = children.get(groupPosition);

        for (int i = 0; i < deviceEntities.size(); i++) {
            macs.add(deviceEntities.get(i).getMac());
        }

        return macs.toArray(new String[macs.size()]);
    }


    public String getGroupName2(int groupPosition) {
        return groups.get(groupPosition).getGroupName();
    }

    /**
     * Returns the group's own id string, not the position-based value from getGroupId.
     */
    public String getGroupKey(int groupPosition) {
        return groups.get(groupPosition).getGroupId();
    }


    public void setChildListener(OnChildDeleteListener childListener) {
        this.childListener = childListener;
    }

    public void setGroupListener(OnGroupEditListener groupListener) {
        this.groupListener = groupListener;
    }


    public void setChooseListener(ChooseListener chooseListener) {
        this.chooseListener = chooseListener;
    }


    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Needs a child list at this index, so children must have at least as many entries as
        // groups.
        return children.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Copies the list's current expanded state onto the group entity each time the header is
        // drawn.
        groups.get(groupPosition).setExpanded(isExpanded);
        ExpandableViewHolder viewHolder;
        // New headers are inflated and their views cached; recycled ones reuse the holder from the
        // tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.items_device, parent, false);
            viewHolder = new ExpandableViewHolder();
            viewHolder.groupLayout = convertView.findViewById(R.id.items_device_groupLy);
            viewHolder.groupIcon = (ImageView) convertView.findViewById(R.id.items_device_groupBg);
            viewHolder.groupNameView = (TextView) convertView.findViewById(R.id.items_device_groupName);
            viewHolder.countView = (TextView) convertView.findViewById(R.id.items_device_count);
            viewHolder.groupEditView = convertView.findViewById(R.id.items_device_groupEdit);
            viewHolder.expandIcon = (ImageView) convertView.findViewById(R.id.items_device_groupImg);
            viewHolder.deviceLayout = convertView.findViewById(R.id.items_device_deviceLy);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ExpandableViewHolder) convertView.getTag();
        }

        DeviceEntity1 device = groups.get(groupPosition);
        viewHolder.groupLayout.setVisibility(View.VISIBLE);
        // The header layout also holds a device area, which stays hidden for headers.
        viewHolder.deviceLayout.setVisibility(View.GONE);

        // Type 1 shows its name with an empty count. Types 2, 3 and 4 each have their own icon and
        // show online over total; for example, 3 online of 5 gives "(3/5)". Any other type sets no
        // icon, name or count, so a recycled header keeps the old ones.
        if (device.getGroupType() == 1) {
            viewHolder.groupIcon.setBackgroundResource(R.drawable.device_black_bg);
            String name = device.getGroupName();
            viewHolder.groupNameView.setText(name);
            viewHolder.countView.setText("");
        } else if (device.getGroupType() == 2) {
            viewHolder.groupIcon.setBackgroundResource(R.drawable.device_visitor_bg);
            viewHolder.groupNameView.setText(device.getGroupName());
            viewHolder.countView.setText("(" + device.getOnline() + "/" + device.getTotal() + ")");
        } else if (device.getGroupType() == 3) {
            viewHolder.groupIcon.setBackgroundResource(R.drawable.device_group_bg);
            viewHolder.groupNameView.setText(device.getGroupName());
            viewHolder.countView.setText("(" + device.getOnline() + "/" + device.getTotal() + ")");
        } else if (device.getGroupType() == 4) {
            viewHolder.groupIcon.setBackgroundResource(R.drawable.device_nogroup_bg);
            viewHolder.groupNameView.setText(device.getGroupName());
            viewHolder.countView.setText("(" + device.getOnline() + "/" + device.getTotal() + ")");
        }

        // Only type 3 groups show the edit control. A new click listener is attached on every draw
        // so it carries this draw's group position.
        viewHolder.groupEditView.setVisibility(device.getGroupType() == 3 ? View.VISIBLE : View.GONE);
        viewHolder.groupEditView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (groupListener != null) {
                    groupListener.onGroupEditClick(groupPosition);
                }
            }
        });

        // The expand arrow is hidden for groups with a total of zero or less. Otherwise it shows
        // the open or closed drawable according to isExpanded.
        viewHolder.expandIcon.setVisibility(device.getTotal() <= 0 ? View.GONE : View.VISIBLE);
        if (isExpanded) {
            viewHolder.expandIcon.setBackgroundResource(R.drawable.device_expand);
        } else {
            viewHolder.expandIcon.setBackgroundResource(R.drawable.device_unexpand);
        }

        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The device is read before holder setup so the open-row check below can compare it with
        // the device this row last showed.
        final DeviceEntity child = children.get(groupPosition).get(childPosition);
        ExpandableViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.items_device_child, parent, false);
            viewHolder = new ExpandableViewHolder();
            viewHolder.swipeLayout = (SwipeItemLayout) convertView.findViewById(R.id.items_device_detailLy);
            viewHolder.deviceLayout = convertView.findViewById(R.id.items_device_deviceLy);
            viewHolder.iconView = (ImageView) convertView.findViewById(R.id.items_device_deviceBg);
            viewHolder.newBadge = (ImageView) convertView.findViewById(R.id.items_device_newImg);
            viewHolder.statusLayout = convertView.findViewById(R.id.items_device_statusLy);
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.items_device_title);
            viewHolder.inWayView = (TextView) convertView.findViewById(R.id.items_device_inWay);
            viewHolder.timeView = (TextView) convertView.findViewById(R.id.items_device_time);
            viewHolder.flowLayout = convertView.findViewById(R.id.items_device_flowLy);
            viewHolder.upView = (TextView) convertView.findViewById(R.id.items_device_upTv);
            viewHolder.downView = (TextView) convertView.findViewById(R.id.items_device_downTv);
            viewHolder.deleteView = (TextView) convertView.findViewById(R.id.delete);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ExpandableViewHolder) convertView.getTag();
        }

        // 展开的话，就不要回收了。。。 only while the open row still shows this same device.
        if (viewHolder.swipeLayout.isOpen() && viewHolder.child == child) {
            return convertView;
        }
        // Remembers which device this row now shows, for the reference check above on the next
        // draw.
        viewHolder.child = child;

        // An online status of 1 gives white, and anything else the light grey background.
        viewHolder.deviceLayout.setBackgroundColor(child.getAliveOnline() == 1 ? Color.WHITE : Color.parseColor("#F5F6F8"));
        viewHolder.titleView.setText(FormatUtils.getDeviceDisplayName(child));
        viewHolder.iconView.setBackgroundResource(DeviceIconHelper.getInstance().getDeviceIcon(child.getMac(), child.getSystemType(), FormatUtils.getDecodedHostName(child)));

        // Same badge rule as the flat list: hidden for group types 1 and 2, otherwise shown when
        // FormatUtils.isWithinThreeDays accepts the creation time.
        if (child.getGroupType() == 1 || child.getGroupType() == 2) {
            viewHolder.newBadge.setVisibility(View.GONE);
        } else {
            viewHolder.newBadge.setVisibility(FormatUtils.isWithinThreeDays(child.getCreateTime()) ? View.VISIBLE : View.GONE);
        }

        // Type 1 rows hide status and traffic and replace the title set above with "name/MAC". The
        // name is the nickname first, then the URL-decoded encoded host name, then the plain host
        // name. The title is the bare MAC when all three are empty, and stays empty if decoding
        // throws.
        if (child.getGroupType() == 1) {
            viewHolder.statusLayout.setVisibility(View.GONE);
            viewHolder.flowLayout.setVisibility(View.GONE);
            String tempName = "";
            if (TextUtils.isEmpty(child.getNickName())) {
                if (TextUtils.isEmpty(child.getEncodeHostName())) {
                    if (TextUtils.isEmpty(child.getHostName())) {
                        tempName = child.getMac();
                    } else {
                        tempName = child.getHostName() + "/" + child.getMac();
                    }
                } else {
                    try {
                        tempName = URLDecoder.decode(child.getEncodeHostName(), "UTF-8") + "/" + child.getMac();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                tempName = child.getNickName() + "/" + child.getMac();
            }
            viewHolder.titleView.setText(tempName);
        } else {
            // Status and traffic are shown again here because a recycled row may have been a type
            // 1 row with them hidden.
            viewHolder.statusLayout.setVisibility(View.VISIBLE);
            viewHolder.flowLayout.setVisibility(View.VISIBLE);

            // Offline rows show the offline label with the update time; online rows show the
            // connection kind with the connect time.
            if (child.getAliveOnline() == 0) {
                viewHolder.inWayView.setText(context.getResources().getString(R.string.offline));
                viewHolder.timeView.setText(FormatUtils.formatTimestampAlt(child.getUpdateTime(), false));
            } else {

                // Client types 1, 3 and 5 map to link_in1, types 2 and 4 to link_in2, and type 0
                // to link_in3. Any other value leaves the text as it was.
                if (child.getClientType() == 0) {
                    viewHolder.inWayView.setText(context.getResources().getString(R.string.link_in3));

                } else if (child.getClientType() == 1) {
                    viewHolder.inWayView.setText(context.getResources().getString(R.string.link_in1));
                } else if (child.getClientType() == 2) {
                    viewHolder.inWayView.setText(context.getResources().getString(R.string.link_in2));
                } else if (child.getClientType() == 3) {
                    viewHolder.inWayView.setText(context.getResources().getString(R.string.link_in1));
                } else if (child.getClientType() == 4) {
                    viewHolder.inWayView.setText(context.getResources().getString(R.string.link_in2));
                } else if (child.getClientType() == 5) {
                    viewHolder.inWayView.setText(context.getResources().getString(R.string.link_in1));
                }

                viewHolder.timeView.setText(FormatUtils.formatTimestamp(child.getConnTime(), false));
            }
            // A matching rate entry supplies the up (index 0) and down (index 1) figures;
            // otherwise the stored byte counts are shown.
            long[] rates = getRates(child.getMac());
            if (rates == null) {
                viewHolder.upView.setText(FormatUtils.formatSpeedWithUnit(child.getUpBytes()));
                viewHolder.downView.setText(FormatUtils.formatSpeedWithUnit(child.getDownBytes()));
            } else {
                viewHolder.upView.setText(FormatUtils.formatSpeedWithUnit(rates[0]));
                viewHolder.downView.setText(FormatUtils.formatSpeedWithUnit(rates[1]));
            }
        }

        // The delete control appears only on type 1 rows and is set on every draw, because the
        // click handler below hides it.
        viewHolder.deleteView.setVisibility(child.getGroupType() == 1 ? View.VISIBLE : View.GONE);
        // The holder goes into a final local so the click handler can hide this row's delete
        // control.
        final ExpandableViewHolder holderRef = viewHolder;
        viewHolder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (childListener != null) {
                    // The positions are the ones captured when this row was last drawn.
                    childListener.onChildDeleteClick(groupPosition, childPosition);
                }
                holderRef.deleteView.setVisibility(View.GONE);
            }
        });

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * One holder class serves both headers and device rows. Each kind fills only the fields it
     * looks up and leaves the rest null.
     */
    static class ExpandableViewHolder {
        View groupLayout;
        ImageView groupIcon;
        TextView groupNameView;
        TextView countView;
        ImageView expandIcon;
        View groupEditView;
        SwipeItemLayout swipeLayout;
        View deviceLayout;
        /**
         * The device last bound to this row, compared by reference so an open swiped row is left
         * as it is.
         */
        DeviceEntity child;
        ImageView iconView;
        ImageView newBadge;
        TextView titleView;
        TextView inWayView;
        TextView timeView;
        TextView upView;
        TextView downView;
        View statusLayout;
        View flowLayout;
        TextView deleteView;
    }

    /**
     * Receives the group and child positions of the row whose delete control was clicked.
     */
    public interface OnChildDeleteListener {
        void onChildDeleteClick(int groupPosition, int childPosition);
    }

    /**
     * Receives the position of the type 3 group whose edit control was clicked.
     */
    public interface OnGroupEditListener {
        void onGroupEditClick(int groupPosition);
    }

    public interface ChooseListener {

    }

}
