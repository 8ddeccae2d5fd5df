/*
 * Turns one ReportEntity into a flat list of rows for a ListView: three intro rows, a
 * network-status section whose length depends on the internet flag, then group-test,
 * wireless-cover and wireless-roam sections. getCount, getItem and getItemViewType each rebuild
 * the same position boundaries from the flag and the three list sizes, so the three must be
 * changed together. getView asks getItemViewType for the row kind. It then shows one child group
 * of the shared items_report_result layout and fills it, either from the report directly or from
 * the entity getItem returns.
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
import com.belvevex.network.entity.report.ReportEntity;
import com.belvevex.network.entity.report.RoamEntity;
import com.belvevex.network.entity.wifi.NodeEntity;
import com.taotronics.router.R;

public class ReportFullAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * The list sizes are read again on every adapter call, so a change to the report's lists shows
     * only after the list is told its data changed.
     */
    private ReportEntity report;

    public ReportFullAdapter(Context context, ReportEntity report) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.report = report;
    }

    @Override
    public int getCount() {
        // Without internet there are 3 intro rows, the status title and one no-network row, which
        // makes 5. The group title and header, the cover title and header, and the roam title add
        // 5 more, for 10. With internet there are 4 status rows instead of 1, which gives 13. For
        // example, with internet, 2 nodes, 3 cover points and 1 roam entry, the count is 13 + 6 =
        // 19.
        int internet = report.getInternet() == 0 ? 10 : 13;
        return internet + report.getGroupTestList().size() + report.getWirelessCoverList().size() + report.getWirelessRoamList().size();
    }

    @Override
    public Object getItem(int position) {
        // Here internet is the position of the group-test title. The status rows run from 4 to
        // internet - 1, which is only position 4 (5) or positions 4 to 7 (8).
        int internet = report.getInternet() == 0 ? 5 : 8;
        if (position < 3) {
            // These are placeholder Integers. getView fills the intro, status and header rows from
            // the report and resources, not from getItem.
            return 0;
        } else if (position == 3) {//网络状态
            return context.getResources().getString(R.string.act_report_status_title);
        } else if (position < internet) {//网络状态
            return 2;
        } else if (position == internet) {//组网测试
            return context.getResources().getString(R.string.act_report_group_title1);
        } else if (position == internet + 1) {
            return 0;
        } else if (position < internet + 2 + report.getGroupTestList().size()) {//组网测试
            // Group row i sits at internet + 2 + i. With internet 8, position 10 gives index 0.
            return report.getGroupTestList().get(position - (internet + 2));
        } else if (position == internet + 2 + report.getGroupTestList().size()) {//无线覆盖
            return context.getResources().getString(R.string.act_report_cover_title1);
        } else if (position == internet + 3 + report.getGroupTestList().size()) {
            return 0;
        } else if (position < internet + 4 + report.getGroupTestList().size() + report.getWirelessCoverList().size()) {//无线覆盖
            // Cover rows come after the group title, the header, the g group rows, the cover title
            // and its header, so they start at internet + 4 + g.
            return report.getWirelessCoverList().get(position - (internet + 4 + report.getGroupTestList().size()));
        } else if (position == internet + 4 + report.getGroupTestList().size() + report.getWirelessCoverList().size()) {//无线漫游
            return context.getResources().getString(R.string.act_report_roam_title1);
        } else if (position < internet + 5 + report.getGroupTestList().size() + report.getWirelessCoverList().size() + report.getWirelessRoamList().size()) {//无线漫游
            // The roam section has no column header, so its rows start one after its title, at
            // internet + 5 + g + c.
            return report.getWirelessRoamList().get(position - (internet + 5 + report.getGroupTestList().size() + report.getWirelessCoverList().size()));
        }
        // Positions at or past getCount fall through to an empty string.
        return "";
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the same boundaries as getItem. Type 0 is an intro row, 1, 3, 6 and 9 are section
        // titles, 2 is a status row, 4 and 7 are column headers, and 5, 8 and 10 are group, cover
        // and roam data rows.
        int internet = report.getInternet() == 0 ? 5 : 8;
        if (position < 3) {
            return 0;
        } else if (position == 3) {//网络状态
            return 1;
        } else if (position < internet) {//网络状态
            return 2;
        } else if (position == internet) {//组网测试
            return 3;
        } else if (position == internet + 1) {
            return 4;
        } else if (position < internet + 2 + report.getGroupTestList().size()) {//组网测试
            return 5;
        } else if (position == internet + 2 + report.getGroupTestList().size()) {//无线覆盖
            return 6;
        } else if (position == internet + 3 + report.getGroupTestList().size()) {
            return 7;
        } else if (position < internet + 4 + report.getGroupTestList().size() + report.getWirelessCoverList().size()) {//无线覆盖
            return 8;
        } else if (position == internet + 4 + report.getGroupTestList().size() + report.getWirelessCoverList().size()) {//无线漫游
            return 9;
        } else if (position < internet + 5 + report.getGroupTestList().size() + report.getWirelessCoverList().size() + report.getWirelessRoamList().size()) {//无线漫游
            return 10;
        }
        // Only reached past the last row. BaseAdapter returns 0 here.
        return super.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates only when the list has no recycled row, and stores the child lookups in a
        // holder kept as the view's tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.items_report_result, parent, false);
            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.items_report_result_titleTv);
            holder.topView = convertView.findViewById(R.id.items_report_result_topView);

            holder.noNetView = convertView.findViewById(R.id.items_report_result_noNetView);
            holder.detailLayout = convertView.findViewById(R.id.items_report_result_detailLy);
            holder.detailText1 = (TextView) convertView.findViewById(R.id.items_report_result_detailTv1);
            holder.detailText2 = (TextView) convertView.findViewById(R.id.items_report_result_detailTv2);

            holder.deviceLayout = convertView.findViewById(R.id.items_report_result_deviceLy);
            holder.deviceText1 = (TextView) convertView.findViewById(R.id.items_report_result_deviceTv1);
            holder.deviceText2 = (TextView) convertView.findViewById(R.id.items_report_result_deviceTv2);
            holder.deviceText3 = (TextView) convertView.findViewById(R.id.items_report_result_deviceTv3);

            holder.textLayout = convertView.findViewById(R.id.items_report_result_tvLy);
            holder.text1 = (TextView) convertView.findViewById(R.id.items_report_result_tv1);
            holder.text2 = (TextView) convertView.findViewById(R.id.items_report_result_tv2);
            holder.text3 = (TextView) convertView.findViewById(R.id.items_report_result_tv3);
            holder.text4 = (TextView) convertView.findViewById(R.id.items_report_result_tv4);

            holder.roamLayout = convertView.findViewById(R.id.items_report_result_roamLy);
            holder.roamText1 = (TextView) convertView.findViewById(R.id.items_report_result_roamTv1);
            holder.roamText2 = (TextView) convertView.findViewById(R.id.items_report_result_roamTv2);
            holder.roamText3 = (TextView) convertView.findViewById(R.id.items_report_result_roamTv3);

            holder.splitView = convertView.findViewById(R.id.items_split3);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A recycled row may still show the top view or the no-network view from an earlier
        // position, so both start hidden.
        holder.topView.setVisibility(View.GONE);
        holder.noNetView.setVisibility(View.GONE);

        // Each branch sets the visibility of the title, detail, device, text and roam groups
        // itself, so a recycled row keeps none of its old layout.
        if (getItemViewType(position) == 0 || getItemViewType(position) == 2) {
            holder.titleView.setVisibility(View.GONE);
            holder.detailLayout.setVisibility(View.VISIBLE);
            holder.deviceLayout.setVisibility(View.GONE);
            holder.textLayout.setVisibility(View.GONE);
            holder.roamLayout.setVisibility(View.GONE);

            if (position == 0) {
                // The top view is shown only above the first row.
                holder.topView.setVisibility(View.VISIBLE);
                holder.detailText1.setText(context.getResources().getString(R.string.act_report_scene_house));
                holder.detailText2.setText(report.getHouseWheel());
            } else if (position == 1) {
                holder.detailText1.setText(context.getResources().getString(R.string.act_report_scene_cover));
                holder.detailText2.setText(report.getCoverWheel());
            } else if (position == 2) {
                holder.detailText1.setText(context.getResources().getString(R.string.act_report_user_phone));
                holder.detailText2.setText(report.getPhone());
            }

            // Position 4 is also type 2, so this runs after the position 0 to 2 checks. Without
            // internet it swaps the detail group for the no-network view.
            if (report.getInternet() == 0) {
                if (position == 4) {
                    holder.noNetView.setVisibility(View.VISIBLE);
                    holder.detailLayout.setVisibility(View.GONE);
                }
            } else {
                if (position == 4) {
                    holder.detailText1.setText(context.getResources().getString(R.string.act_report_status_operator1));
                    holder.detailText2.setText(report.getIsp());
                } else if (position == 5) {
                    holder.detailText1.setText(context.getResources().getString(R.string.act_report_status_way));
                    // Maps WAN protocol codes 0 to 3 to DHCP, static IP, PPPoE and bridge labels.
                    // Any other code sets no new text.
                    if (report.getWanProto() == 0) {
                        holder.detailText2.setText(context.getResources().getString(R.string.dhcp));
                    } else if (report.getWanProto() == 1) {
                        holder.detailText2.setText(context.getResources().getString(R.string.static_ip));
                    } else if (report.getWanProto() == 2) {
                        holder.detailText2.setText(context.getResources().getString(R.string.ppoe));
                    } else if (report.getWanProto() == 3) {
                        holder.detailText2.setText(context.getResources().getString(R.string.bridge_mode));
                    }
                } else if (position == 6) {
                    holder.detailText1.setText(context.getResources().getString(R.string.act_report_status_ping));
                    // Puts the server ping value into a localized format string. Position 7 does
                    // the same with the second ping value.
                    String text1 = String.format(context.getResources().getString(R.string.act_report_status_ping1), report.getServerPing());
                    holder.detailText2.setText(text1);
                } else if (position == 7) {
                    holder.detailText1.setText(context.getResources().getString(R.string.act_report_status_ping));
                    String text1 = String.format(context.getResources().getString(R.string.act_report_status_ping2), report.getServerPing1());
                    holder.detailText2.setText(text1);
                }
            }

        } else if (getItemViewType(position) == 1 || getItemViewType(position) == 3 || getItemViewType(position) == 6 || getItemViewType(position) == 9) {
            //分类标题
            holder.titleView.setVisibility(View.VISIBLE);
            holder.detailLayout.setVisibility(View.GONE);
            holder.deviceLayout.setVisibility(View.GONE);
            holder.textLayout.setVisibility(View.GONE);
            holder.roamLayout.setVisibility(View.GONE);

            // getItem returns the section-title String for each of types 1, 3, 6 and 9.
            holder.titleView.setText((String) getItem(position));
        } else if (getItemViewType(position) == 4) {
            //组网测试表头
            holder.titleView.setVisibility(View.GONE);
            holder.detailLayout.setVisibility(View.GONE);
            holder.deviceLayout.setVisibility(View.GONE);
            holder.textLayout.setVisibility(View.VISIBLE);
            holder.roamLayout.setVisibility(View.GONE);

            // The header uses the same four TextViews as the group data rows below it.
            holder.text1.setText(context.getResources().getString(R.string.act_report_group_t_device));
            holder.text2.setText(context.getResources().getString(R.string.act_report_group_t_speed1));
            holder.text3.setText(context.getResources().getString(R.string.act_report_group_t_ping));
            holder.text4.setText(context.getResources().getString(R.string.act_report_group_t_ping1));
        } else if (getItemViewType(position) == 5) {
            //组网测试
            holder.titleView.setVisibility(View.GONE);
            holder.detailLayout.setVisibility(View.GONE);
            holder.deviceLayout.setVisibility(View.GONE);
            holder.textLayout.setVisibility(View.VISIBLE);
            holder.roamLayout.setVisibility(View.GONE);

            NodeEntity entity = (NodeEntity) getItem(position);
            if (!TextUtils.isEmpty(entity.getNickName())) {
                String text1 = entity.getNickName();
                // A name longer than 6 characters keeps its first 2 and last 4 characters. For
                // example, "LivingRoom" becomes "Li...Room".
                if (text1.length() > 6) {
                    text1 = text1.substring(0, 2) + "..." + text1.substring(text1.length() - 4, text1.length());
                }
                holder.text1.setText(text1);
            } else {
                String text1 = entity.getNodeSn();
                // With no nickname, the serial number is shortened by the same 2 + "..." + 4 rule.
                if (text1.length() > 6) {
                    text1 = text1.substring(0, 2) + "..." + text1.substring(text1.length() - 4, text1.length());
                }
                holder.text1.setText(text1);
            }
            holder.text2.setText(entity.getSpeed() + "Mbps");
            // An empty ping writes an empty string instead of skipping setText, which clears text
            // left from a recycled row.
            if (!TextUtils.isEmpty(entity.getPing())) {
                holder.text3.setText(entity.getPing() + "");
            } else {
                holder.text3.setText("");
            }
            if (!TextUtils.isEmpty(entity.getPingMax())) {
                holder.text4.setText(entity.getPingMax() + "");
            } else {
                holder.text4.setText("");
            }
        } else if (getItemViewType(position) == 7) {
            //无线覆盖
            holder.titleView.setVisibility(View.GONE);
            holder.detailLayout.setVisibility(View.GONE);
            holder.deviceLayout.setVisibility(View.GONE);
            holder.textLayout.setVisibility(View.VISIBLE);
            holder.roamLayout.setVisibility(View.GONE);

            // Column header for the cover section, in the same four columns as the cover rows.
            holder.text1.setText(context.getResources().getString(R.string.act_report_cover_point));
            holder.text2.setText(context.getResources().getString(R.string.act_report_cover_level));
            holder.text3.setText(context.getResources().getString(R.string.act_report_cover_speed));
            holder.text4.setText(context.getResources().getString(R.string.act_report_cover_ping));
        } else if (getItemViewType(position) == 8) {
            //无线覆盖
            holder.titleView.setVisibility(View.GONE);
            holder.detailLayout.setVisibility(View.GONE);
            holder.deviceLayout.setVisibility(View.GONE);
            holder.textLayout.setVisibility(View.VISIBLE);
            holder.roamLayout.setVisibility(View.GONE);

            CoverEntity entity=(CoverEntity)getItem(position);
            holder.text1.setText(entity.getConnectName());
            // Unit suffixes are appended to the raw values: signal in dBm, link rate in Mbps and
            // ping in ms.
            holder.text2.setText(entity.getRssi()+"dBm");
            holder.text3.setText(entity.getConnectRate()+"Mbps");
            holder.text4.setText(entity.getPing()+"ms");
        } else if (getItemViewType(position) == 10) {
            //无线漫游
            holder.titleView.setVisibility(View.GONE);
            holder.detailLayout.setVisibility(View.GONE);
            holder.deviceLayout.setVisibility(View.GONE);
            holder.textLayout.setVisibility(View.GONE);
            holder.roamLayout.setVisibility(View.VISIBLE);

            // Roam rows use the three-column roam group, with no header row above them.
            RoamEntity entity = (RoamEntity) getItem(position);
            holder.roamText1.setText(entity.getCount());
            holder.roamText2.setText(entity.getContent());
            holder.roamText3.setText(entity.getPing() + "ms");

        }

        // Only the last row shows the split line. With 19 rows that is position 18.
        holder.splitView.setVisibility(position == getCount() - 1 ? View.VISIBLE : View.GONE);
        return convertView;
    }

    /**
     * Holds the child views found once per inflated row, so getView only toggles and fills them.
     */
    static class ViewHolder {
        /**
         * 分类标题
         */
        TextView titleView;

        /**
         * 顶部
         */
        View topView;

        /**
         * 无网络
         */
        View noNetView;

        /**
         * 详情
         */
        View detailLayout;
        TextView detailText1;
        TextView detailText2;

        View deviceLayout;
        TextView deviceText1;
        TextView deviceText2;
        TextView deviceText3;

        /**
         * 多少列
         */
        View textLayout;
        /**
         * For group rows the columns are device, speed, ping and max ping. For cover rows they are
         * name, signal, rate and ping.
         */
        TextView text1;
        TextView text2;
        TextView text3;
        TextView text4;

        /**
         * 无线漫游
         */
        View roamLayout;
        /**
         * Filled from the roam entry's count, content and ping in ms.
         */
        TextView roamText1;
        TextView roamText2;
        TextView roamText3;

        /**
         * 分割线
         */
        View splitView;
    }
}
