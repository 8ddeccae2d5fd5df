/*
 * Lays out one saved network test report as a single flat scrolling list: seven user and scene
 * rows, a network status block, then titled sections for devices, group speed tests, wireless
 * coverage points and roaming records. getCount, getItemViewType and getItem each work out the
 * same section boundaries from the report's internet flag and the sizes of its four lists. getView
 * switches on the view type to show one of several sub-layouts inside one shared row layout. The
 * three position maps must stay in step: adding a row to any section means shifting the offsets in
 * all three methods and in getView's fixed positions.
 */
package com.belvevex.network.adapter.report;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvevex.network.entity.report.CoverEntity;
import com.belvevex.network.entity.report.ReportDeviceEntity;
import com.belvevex.network.entity.report.ReportEntity;
import com.belvevex.network.entity.report.RoamEntity;
import com.belvevex.network.entity.wifi.NodeEntity;
import com.taotronics.router.R;

public class ReportResultAdapter extends BaseAdapter {
    /**
     * Used only to read string resources in getItem and getView.
     */
    private Context context;
    private LayoutInflater inflater;
    /**
     * Sole data source; every count and offset below is derived from its internet flag and its
     * four lists each time a method is called.
     */
    private ReportEntity report;

    public ReportResultAdapter(Context context,ReportEntity report){
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.report = report;
    }



    @Override
    public int getCount() {
        // The seven rows are positions 0 to 6, and getView fills them from the report's user and
        // scene fields.
        int size = 7;//用户信息的基本数量
        // With no internet, the status block is its title plus one no-network row (2). Otherwise
        // it is the title plus four rows for operator, WAN mode and two ping results (5).
        if(report.getInternet() == 0){
            size += 2;
        }else{
            size += 5;
        }
        size += report.getDeviceList().size();
        // One row each for the device list title, the group test title and the group test column
        // header.
        size += 3;
        size += report.getGroupTestList().size();
        // The coverage title and the coverage column header.
        size += 2;
        size += report.getWirelessCoverList().size();
        // The roaming title, which has no column header row.
        size ++;
        size += report.getWirelessRoamList().size();
        // Example with internet on, 2 devices, 3 group tests, 1 coverage point and 2 roam entries:
        // 7+5+2+3+3+2+1+1+2 = 26 rows, positions 0 to 25.
        return size;
    }

    @Override
    public Object getItem(int position) {
        // sysSize is the position of the device list title: the 7 user rows plus the status block
        // size from getCount, so 9 or 12.
        int sysSize = 0;
        if(report.getInternet() == 0){
            sysSize = 9;
        }else{
            sysSize = 12;
        }
        // Fixed rows return Integer markers (0 or 2) instead of data, because getView reads their
        // values from the report by position.
        if(position < 7){
            return 0;
        }
        if(position == 7){
            return context.getResources().getString(R.string.act_report_status_title);
        }
        if(position < sysSize){
            return 2;
        }
        if(position == sysSize){
            return context.getResources().getString(R.string.act_report_device_list_title);
        }
        // Each list section starts one past its title, or past its header row. Subtracting that
        // start turns the adapter position into a list index. With sysSize 12 and 2 devices, the
        // device title is at 12, the devices at 13 and 14, the group title at 15, the group header
        // at 16, and group tests start at 17.
        if(position < (sysSize + 1 + report.getDeviceList().size())){//在device列表范围内
            return report.getDeviceList().get(position - (sysSize + 1));
        }
        if(position == (sysSize + 1 + report.getDeviceList().size())){
            return context.getResources().getString(R.string.act_report_group_title1);
        }
        // Column header rows return 0 because getView fills them with fixed strings and never
        // reads this value.
        if(position == (sysSize + 2 + report.getDeviceList().size())){
            return 0;
        }
        if(position < (sysSize + 3 + report.getDeviceList().size() + report.getGroupTestList().size())){
            return report.getGroupTestList().get(position - (sysSize + 3 + report.getDeviceList().size()));
        }
        if(position == (sysSize + 3 + report.getDeviceList().size() + report.getGroupTestList().size())){
            return context.getResources().getString(R.string.act_report_cover_title1);
        }
        if(position == (sysSize + 4 + report.getDeviceList().size() + report.getGroupTestList().size())){
            return 0;
        }
        // Coverage entries start five rows past sysSize plus the two earlier lists: device title,
        // group title, group header, coverage title and coverage header.
        if(position < (sysSize + 5 + report.getDeviceList().size() + report.getGroupTestList().size() + report.getWirelessCoverList().size())) {
            return report.getWirelessCoverList().get(position - (sysSize + 5 + report.getDeviceList().size() + report.getGroupTestList().size()));
        }
        if(position == (sysSize + 5 + report.getDeviceList().size() + report.getGroupTestList().size() + report.getWirelessCoverList().size())){
            return context.getResources().getString(R.string.act_report_roam_title1);
        }
        // Roam entries start six rows past that sum, one more than coverage, because of the
        // roaming title. There is no roaming header row.
        if(position < (sysSize + 6 + report.getDeviceList().size() + report.getGroupTestList().size() + report.getWirelessCoverList().size() + report.getWirelessRoamList().size())){
            return report.getWirelessRoamList().get(position - (sysSize + 6 + report.getDeviceList().size() + report.getGroupTestList().size() + report.getWirelessCoverList().size()));
        }
        // Positions at or past getCount fall through to an empty string.
        return "";
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Same boundaries as getItem. Types are 0 for a user row, 1 status title, 2 status row, 3
        // device title, 4 device, 5 group title, 11 group header, 6 group test, 7 coverage title,
        // 12 coverage header, 8 coverage point, 9 roam title and 10 roam entry.
        int sysSize = 0;
        if(report.getInternet() == 0){
            sysSize = 9;
        }else{
            sysSize = 12;
        }
        if(position < 7){
            return 0;
        }
        if(position == 7){
            return 1;
        }
        if(position < sysSize){
            return 2;
        }
        if(position == sysSize){
            return 3;
        }
        if(position < (sysSize + 1 + report.getDeviceList().size())){//在device列表范围内
            return 4;
        }
        if(position == (sysSize + 1 + report.getDeviceList().size())){
            return 5;
        }
        if(position == (sysSize + 2 + report.getDeviceList().size())){
            return 11;
        }
        //在测速范围内
        if(position < (sysSize + 3 + report.getDeviceList().size() + report.getGroupTestList().size())){
            return 6;
        }
        if(position == (sysSize + 3 + report.getDeviceList().size() + report.getGroupTestList().size())){
            return 7;
        }
        if(position == (sysSize + 4 + report.getDeviceList().size() + report.getGroupTestList().size())){
            return 12;
        }
        if(position < (sysSize + 5 + report.getDeviceList().size() + report.getGroupTestList().size() + report.getWirelessCoverList().size())) {
            return 8;
        }
        if(position == (sysSize + 5 + report.getDeviceList().size() + report.getGroupTestList().size() + report.getWirelessCoverList().size())){
            return 9;
        }
        if(position < (sysSize + 6 + report.getDeviceList().size() + report.getGroupTestList().size() + report.getWirelessCoverList().size() + report.getWirelessRoamList().size())){
            return 10;
        }
        // Only positions at or past getCount reach the base class's type.
        return super.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Every row inflates the same layout, and the holder caches its views in the tag so a
        // recycled row skips the findViewById lookups.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.items_report_result,parent,false);
            holder = new ViewHolder();
            holder.title = convertView.findViewById(R.id.items_report_result_titleTv);
            holder.topView = convertView.findViewById(R.id.items_report_result_topView);
            holder.noNetView = convertView.findViewById(R.id.items_report_result_noNetView);
            holder.detailLayout = convertView.findViewById(R.id.items_report_result_detailLy);
            holder.detailLabel = convertView.findViewById(R.id.items_report_result_detailTv1);
            holder.detailValue = convertView.findViewById(R.id.items_report_result_detailTv2);
            holder.deviceLayout = convertView.findViewById(R.id.items_report_result_deviceLy);
            holder.deviceName = convertView.findViewById(R.id.items_report_result_deviceTv1);
            holder.deviceModel = convertView.findViewById(R.id.items_report_result_deviceTv2);
            holder.deviceSn = convertView.findViewById(R.id.items_report_result_deviceTv3);
            holder.nodeLayout = convertView.findViewById(R.id.items_report_result_tvLy);
            holder.nodeName = convertView.findViewById(R.id.items_report_result_tv1);
            holder.nodeSpeed = convertView.findViewById(R.id.items_report_result_tv2);
            holder.nodePing = convertView.findViewById(R.id.items_report_result_tv3);
            holder.nodePingMax = convertView.findViewById(R.id.items_report_result_tv4);
            holder.roamLayout = convertView.findViewById(R.id.items_report_result_roamLy);
            holder.roamCount = convertView.findViewById(R.id.items_report_result_roamTv1);
            holder.roamContent = convertView.findViewById(R.id.items_report_result_roamTv2);
            holder.roamPing = convertView.findViewById(R.id.items_report_result_roamTv3);
            holder.split = convertView.findViewById(R.id.items_split3);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }
        // These two are reset because a recycled view may still show them from the row it held
        // before. Each branch below sets the other layouts' visibility itself.
        holder.topView.setVisibility(View.GONE);
        holder.noNetView.setVisibility(View.GONE);
        // User rows and status rows share the label and value layout. The label comes from a
        // string resource and the value comes from the report, chosen by absolute position.
        if(getItemViewType(position) == 0 || getItemViewType(position) == 2){
            holder.title.setVisibility(View.GONE);
            holder.detailLayout.setVisibility(View.VISIBLE);
            holder.deviceLayout.setVisibility(View.GONE);
            holder.nodeLayout.setVisibility(View.GONE);
            holder.roamLayout.setVisibility(View.GONE);
            // Only the very first row shows the top view.
            if(position == 0){
                holder.topView.setVisibility(View.VISIBLE);
                holder.detailLabel.setText(context.getResources().getString(R.string.act_report_input_hint_user));
                holder.detailValue.setText(report.getUserName());
            }else if(position == 1){
                holder.detailLabel.setText(context.getResources().getString(R.string.act_report_input_hint_phone));
                holder.detailValue.setText(report.getUserPhone());
            }else if(position == 2){
                holder.detailLabel.setText(context.getResources().getString(R.string.act_report_user_pos));
                holder.detailValue.setText(report.getCustomerLocation());
            }else if(position == 3){
                holder.detailLabel.setText(context.getResources().getString(R.string.act_report_scene_house));
                holder.detailValue.setText(report.getHouseWheel());
            }else if(position == 4){
                holder.detailLabel.setText(context.getResources().getString(R.string.act_report_scene_cover));
                holder.detailValue.setText(report.getCoverWheel());
            }else if(position == 5){
                holder.detailLabel.setText(context.getResources().getString(R.string.act_report_scene_industry));
                holder.detailValue.setText(report.getIndustryWheel());
            }else if(position == 6){
                holder.detailLabel.setText(context.getResources().getString(R.string.act_report_user_phone));
                holder.detailValue.setText(report.getPhone());
            }
            // Status rows are keyed by absolute positions 8 to 11, so they line up only while the
            // user block keeps exactly seven rows.
            if(report.getInternet() == 0){
                if(position == 8){
                    // With no internet, the single status row swaps the label and value layout for
                    // the no-network view.
                    holder.noNetView.setVisibility(View.VISIBLE);
                    holder.detailLayout.setVisibility(View.GONE);
                }
            }else{
                if(position == 8){
                    holder.detailLabel.setText(context.getResources().getString(R.string.act_report_status_operator1));
                    holder.detailValue.setText(report.getIsp());
                }else if(position == 9){
                    holder.detailLabel.setText(context.getResources().getString(R.string.act_report_status_way));
                    // WAN protocol codes 0 to 3 map to the DHCP, static IP, PPPoE and bridge mode
                    // strings.
                    if(report.getWanProto() == 0){
                        holder.detailValue.setText(context.getResources().getString(R.string.dhcp));
                    }else if(report.getWanProto() == 1){
                        holder.detailValue.setText(context.getResources().getString(R.string.static_ip));
                    }else if(report.getWanProto() == 2){
                        holder.detailValue.setText(context.getResources().getString(R.string.ppoe));
                    }else if(report.getWanProto() == 3){
                        holder.detailValue.setText(context.getResources().getString(R.string.bridge_mode));
                    }
                }else if(position == 10){
                    holder.detailLabel.setText(context.getResources().getString(R.string.act_report_status_ping));
                    // Positions 10 and 11 share the ping label but format the two server ping
                    // values with two different format strings.
                    String value = String.format(context.getResources().getString(R.string.act_report_status_ping1),report.getServerPing());
                    holder.detailValue.setText(value);
                }else if(position == 11){
                    holder.detailLabel.setText(context.getResources().getString(R.string.act_report_status_ping));
                    String value = String.format(context.getResources().getString(R.string.act_report_status_ping2),report.getServerPing1());
                    holder.detailValue.setText(value);
                }
            }
        }else if(getItemViewType(position) == 1 || getItemViewType(position) == 3 || getItemViewType(position) == 5 || getItemViewType(position) == 7 || getItemViewType(position) == 9){
            // All title types get their text from getItem, which returns a string resource for
            // exactly these positions, so the String cast holds.
            holder.title.setVisibility(View.VISIBLE);
            holder.detailLayout.setVisibility(View.GONE);
            holder.deviceLayout.setVisibility(View.GONE);
            holder.nodeLayout.setVisibility(View.GONE);
            holder.roamLayout.setVisibility(View.GONE);
            holder.title.setText((String)getItem(position));
        }else if(getItemViewType(position) == 4){
            holder.title.setVisibility(View.GONE);
            holder.detailLayout.setVisibility(View.GONE);
            holder.deviceLayout.setVisibility(View.VISIBLE);
            holder.nodeLayout.setVisibility(View.GONE);
            holder.roamLayout.setVisibility(View.GONE);
            // getItem returns a device list element for every type 4 position, which matches this
            // cast.
            ReportDeviceEntity entity = (ReportDeviceEntity)getItem(position);
            if(!TextUtils.isEmpty(entity.getName())) {
                String selffix = entity.getName();
                // Names longer than six characters are cut to the first two, "..." and the last
                // four, so "LivingRoomAP" (12 characters) becomes "Li...omAP". Names of six or
                // fewer are shown whole.
                if(selffix.length() > 6){
                    holder.deviceName.setText(selffix.substring(0,2) + "..." + selffix.substring(selffix.length() - 4));
                }else{
                    holder.deviceName.setText(entity.getName());
                }
            }else{
                // An empty or null name clears the field so text from a recycled row does not
                // stay.
                holder.deviceName.setText("");
            }
            holder.deviceModel.setText(entity.getModel());
            holder.deviceSn.setText(entity.getSn());
        }else if(getItemViewType(position) == 6){
            holder.title.setVisibility(View.GONE);
            holder.detailLayout.setVisibility(View.GONE);
            holder.deviceLayout.setVisibility(View.GONE);
            holder.nodeLayout.setVisibility(View.VISIBLE);
            holder.roamLayout.setVisibility(View.GONE);
            // Group test rows show the nickname, or the node serial when the nickname is empty,
            // with the same shortening of two leading and four trailing characters.
            NodeEntity entity = (NodeEntity)getItem(position);
            if(!TextUtils.isEmpty(entity.getNickName())){
                String selffix = entity.getNickName();
                if(selffix.length() > 6){
                    holder.nodeName.setText(selffix.substring(0,2)+"..."+selffix.substring(selffix.length() - 4));
                }else{
                    holder.nodeName.setText(selffix);
                }
            }else{
                // The serial is read without an emptiness check, unlike the nickname.
                String selffix = entity.getNodeSn();
                if(selffix.length() > 6){
                    holder.nodeName.setText(selffix.substring(0,2)+"..."+selffix.substring(selffix.length() - 4));
                }else{
                    holder.nodeName.setText(selffix);
                }
            }
            holder.nodeSpeed.setText(entity.getSpeed() + "Mbps");
            // Each ping field is cleared when empty, for the same recycling reason as the device
            // name.
            if(!TextUtils.isEmpty(entity.getPing())){
                holder.nodePing.setText("" + entity.getPing());
            }else{
                holder.nodePing.setText("");
            }
            if(!TextUtils.isEmpty(entity.getPingMax())){
                holder.nodePingMax.setText("" + entity.getPingMax());
            }else{
                holder.nodePingMax.setText("");
            }
        }else if(getItemViewType(position) == 8){
            holder.title.setVisibility(View.GONE);
            holder.detailLayout.setVisibility(View.GONE);
            holder.deviceLayout.setVisibility(View.GONE);
            holder.nodeLayout.setVisibility(View.VISIBLE);
            holder.roamLayout.setVisibility(View.GONE);
            // Coverage points reuse the four node columns for connection name, signal strength in
            // dBm, link rate in Mbps and ping in ms.
            CoverEntity entity = (CoverEntity)getItem(position);
            holder.nodeName.setText(entity.getConnectName());
            holder.nodeSpeed.setText(entity.getRssi() + "dBm");
            holder.nodePing.setText(entity.getConnectRate() + "Mbps");
            holder.nodePingMax.setText(entity.getPing() + "ms");
        }else if(getItemViewType(position) == 11){
            holder.title.setVisibility(View.GONE);
            holder.detailLayout.setVisibility(View.GONE);
            holder.deviceLayout.setVisibility(View.GONE);
            holder.nodeLayout.setVisibility(View.VISIBLE);
            holder.roamLayout.setVisibility(View.GONE);
            // This group test header row fills the four node columns with fixed column titles, so
            // the rows below read as a table.
            holder.nodeName.setText(context.getResources().getString(R.string.act_report_group_t_device));
            holder.nodeSpeed.setText(context.getResources().getString(R.string.act_report_group_t_speed1));
            holder.nodePing.setText(context.getResources().getString(R.string.act_report_group_t_ping));
            holder.nodePingMax.setText(context.getResources().getString(R.string.act_report_group_t_ping1));
        }else if(getItemViewType(position) == 12){
            holder.title.setVisibility(View.GONE);
            holder.detailLayout.setVisibility(View.GONE);
            holder.deviceLayout.setVisibility(View.GONE);
            holder.nodeLayout.setVisibility(View.VISIBLE);
            holder.roamLayout.setVisibility(View.GONE);
            // This coverage header row fills the same four columns with the coverage section's
            // column titles.
            holder.nodeName.setText(context.getResources().getString(R.string.act_report_cover_point));
            holder.nodeSpeed.setText(context.getResources().getString(R.string.act_report_cover_level));
            holder.nodePing.setText(context.getResources().getString(R.string.act_report_cover_speed));
            holder.nodePingMax.setText(context.getResources().getString(R.string.act_report_cover_ping));
        }else if(getItemViewType(position) == 10){
            holder.title.setVisibility(View.GONE);
            holder.detailLayout.setVisibility(View.GONE);
            holder.deviceLayout.setVisibility(View.GONE);
            holder.nodeLayout.setVisibility(View.GONE);
            holder.roamLayout.setVisibility(View.VISIBLE);
            // Roam entries use their own three-field layout, and a unit is appended only to the
            // ping value.
            RoamEntity entity = (RoamEntity)getItem(position);
            holder.roamCount.setText(entity.getCount());
            holder.roamContent.setText(entity.getContent());
            holder.roamPing.setText(entity.getPing() + "ms");
        }
        // The divider shows only under the final row. It is set in both cases because views are
        // recycled.
        if(position == getCount() - 1){
            holder.split.setVisibility(View.VISIBLE);
        }else{
            holder.split.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Holds each sub-layout and text view of the shared row layout. They are found once at
     * inflation and stored as the row's tag.
     */
    static class ViewHolder{
        TextView title;//标题
        /**
         * Shown only on position 0.
         */
        View topView;
        View noNetView;//没有网络标志,item==2
        View detailLayout;//详情布局，item==2
        TextView detailLabel;//详情标题，item==2
        TextView detailValue;//详情数据，item==2
        View deviceLayout;//设备信息，item == 4
        TextView deviceName;//设备名称，item=4
        TextView deviceModel;//设备型号，item=4
        TextView deviceSn;//设备sn，item=4
        View nodeLayout;//数据信息，item =6
        TextView nodeName;//数据信息的名称，item=6
        TextView nodeSpeed;//数据信息的速率，item=6
        TextView nodePing;//数据信息的ping值，item=6
        TextView nodePingMax;//数据信息的最大ping值，item=6
        View roamLayout;//漫游信息，item=10
        TextView roamCount;//漫游计数，item=10
        TextView roamContent;//漫游内容，item=10
        TextView roamPing;//漫游ping值，item=10
        /**
         * Divider shown only on the last row.
         */
        View split;
    }
}
