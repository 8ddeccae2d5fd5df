/*
 * A single-choice picker screen whose option list, titles and starting selection are chosen by the
 * integer "type" extra of the launching intent. onCreate finds the views and then calls
 * onLoadingFinished, which fills items, sets both titles, adjusts the incoming "index" extra to a
 * list position, and hands everything to ChooseListAdapter. The fields items and type are written
 * during loading and read again later by the item-click listener. A tap returns the choice through
 * setResult as an "index" extra and closes the screen.
 */
package com.belvevex.network.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvevex.network.adapter.ChooseListAdapter;
import com.belvevex.network.util.AssetConfigs;
import com.belvevex.network.util.FormatUtils;
import com.belvevex.network.vendor.OrderedProperties;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Returns a chosen position to the caller through the activity-result mechanism, so it is meant to
 * be started for a result.
 */
public class BaseChooseItemActivity extends BaseActivity {
    private TextView titleTextView;
    private ListView listView;
    /**
     * Holds the option strings in display order; the click listener reads it by position to turn a
     * type 295 label back into a number.
     */
    List<String> items;
    /**
     * Read again after loading, by the click listener and by the scroll step at the end of
     * onLoadingFinished.
     */
    int type;

    /**
     * initViews has to run before onLoadingFinished, because the loading step dereferences
     * titleView, titleTextView and listView on every path.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionDialogEnabled = false;
        initViews();
        onLoadingFinished();
    }

    private void initViews() {
        // titleView is an inherited field, not declared in this class; every branch of
        // onLoadingFinished calls setTitle on it.
        titleView = (TitleView) findViewById(R.id.titleView);
        titleTextView = (TextView) findViewById(R.id.activity_base_choose_title);
        listView = (ListView) findViewById(R.id.activity_base_choose_listview);
        // The left button finishes without calling setResult, so the caller receives Android's
        // default RESULT_CANCELED and no "index" extra.
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_base_choose;
    }

    @Override
    protected void onLoadingFinished() {
        items = new ArrayList<>();
        // With no "type" extra this is -1, which no branch matches.
        type=getIntent().getIntExtra("type",-1);
        // The caller's current choice. For most types it is already a list position, but several
        // branches rewrite it before it reaches the adapter.
        int index=getIntent().getIntExtra("index",-1);
        if(type==256){
            items.add(getResources().getString(R.string.tcp_udp));
            items.add(getResources().getString(R.string.tcp));
            items.add(getResources().getString(R.string.udp));
            titleView.setTitle(getResources().getString(R.string.select_rule));
            // The header text is two resource strings joined with "-".
            titleTextView.setText(getResources().getString(R.string.app_tag4_s6)+"-"+getResources().getString(R.string.select_rule));
        }else if(type==257){
            items.add(getResources().getString(R.string.telent));
            items.add(getResources().getString(R.string.dns));
            items.add(getResources().getString(R.string.http));
            items.add(getResources().getString(R.string.ftp));
            titleView.setTitle(getResources().getString(R.string.select_useful_apps));
            titleTextView.setText(getResources().getString(R.string.app_tag4_s6)+"-"+getResources().getString(R.string.select_useful_apps1));
        }else if(type==258){
            items.add(getResources().getString(R.string.fra_app_wireless_choose0));
            items.add(getResources().getString(R.string.fra_app_wireless_choose2));
            items.add(getResources().getString(R.string.fra_app_wireless_choose3));
            titleView.setTitle(getResources().getString(R.string.fra_app_wireless));
            titleTextView.setText(getResources().getString(R.string.fra_app_wireless_choose));

            // Maps the caller's value to a position: 0 stays 0, 1 becomes 0, 2 becomes 1 and 3
            // becomes 2, so incoming 0 and 1 both select the first entry.
            if (index>0) {
                index--;
            }
        }else if(type==259){
            items.add(getResources().getString(R.string.dns_auto));
            items.add(getResources().getString(R.string.dns_hand));
            titleView.setTitle(getResources().getString(R.string.wan_setting));
            titleTextView.setText(getResources().getString(R.string.dns_way));
        }else if(type==260){
            items.add(getResources().getString(R.string.dhcp));
            items.add(getResources().getString(R.string.static_ip));
            items.add(getResources().getString(R.string.ppoe));
            items.add(getResources().getString(R.string.bridge_mode));
            titleView.setTitle(getResources().getString(R.string.wan_setting));
            titleTextView.setText(getResources().getString(R.string.wan_in_way));
        }else if(type==279){
            // The boolean "minute" and "hour" extras decide which groups of entries appear, so
            // this list can have 0, 2, 3 or 5 rows.
            if(getIntent().getBooleanExtra("minute",false)) {
                items.add(getResources().getString(R.string.dhcp));
                items.add(getResources().getString(R.string.static_ip));
                items.add(getResources().getString(R.string.ppoe));
            }else{
                // Without the first three entries, positions shift down by three. For example,
                // incoming 4 becomes 1, the second "hour" entry.
                index-=3;
            }
            if(getIntent().getBooleanExtra("hour",false)) {
                items.add(getResources().getString(R.string.bridge_atuo));
                items.add(getResources().getString(R.string.bridge_static));
            }
            titleView.setTitle(getResources().getString(R.string.wan_in_way));
            titleTextView.setText("");
        }else if(type==261){
            // Rows follow the iteration order of props.keySet(). The cast throws
            // ClassCastException if any property value is not a String.
            final OrderedProperties props = AssetConfigs.loadZoneProperties(this, FormatUtils.getZoneFileName());
            for (final Object key : props.keySet()) {
                items.add((String) props.get(key));
            }
            titleView.setTitle(getResources().getString(R.string.time_zone_choose));
            titleTextView.setText(getResources().getString(R.string.time_zone_list));
        }else if(type==262){
            items.add(getResources().getString(R.string.fra_app_vpn_type1));
            items.add(getResources().getString(R.string.fra_app_vpn_type2));
            items.add(getResources().getString(R.string.fra_app_vpn_type3));
            titleView.setTitle(getResources().getString(R.string.rule_type));
            titleTextView.setText("");
        }  else if (type == 276) {//访客网络频段
            items.add(getResources().getString(R.string.fra_app_wireless_choose0));
            items.add(getResources().getString(R.string.fra_app_wireless_choose2));
            items.add(getResources().getString(R.string.fra_app_wireless_choose3));
            titleView.setTitle(getResources().getString(R.string.fra_app_visitor));
            titleTextView.setText(getResources().getString(R.string.fra_app_wireless_choose));
            // Same shift as type 258: incoming 1 and 0 both select position 0.
            if (index>0) {
                index--;
            }
        }else if(type==278){
            items.add(getResources().getString(R.string.fra_app_wireless_choose0));
            items.add(getResources().getString(R.string.fra_app_wireless_choose2));
            items.add(getResources().getString(R.string.fra_app_wireless_choose3));
            titleView.setTitle(getResources().getString(R.string.fra_app_device));
            titleTextView.setText(getResources().getString(R.string.fra_app_wireless_choose));
            // Same shift again: incoming 3 becomes position 2.
            if (index>0) {
                index--;
            }
        }else if(type==289){
            // 28 entries. The tapped position is returned as is, so position 0 maps to choose1 and
            // position 27 to choose28.
            items.add(getResources().getString(R.string.fra_app_optimiza_qos_choose1));
            items.add(getResources().getString(R.string.fra_app_optimiza_qos_choose2));
            items.add(getResources().getString(R.string.fra_app_optimiza_qos_choose3));
            items.add(getResources().getString(R.string.fra_app_optimiza_qos_choose4));
            items.add(getResources().getString(R.string.fra_app_optimiza_qos_choose5));
            items.add(getResources().getString(R.string.fra_app_optimiza_qos_choose6));
            items.add(getResources().getString(R.string.fra_app_optimiza_qos_choose7));
            items.add(getResources().getString(R.string.fra_app_optimiza_qos_choose8));
            items.add(getResources().getString(R.string.fra_app_optimiza_qos_choose9));
            items.add(getResources().getString(R.string.fra_app_optimiza_qos_choose10));
            items.add(getResources().getString(R.string.fra_app_optimiza_qos_choose11));
            items.add(getResources().getString(R.string.fra_app_optimiza_qos_choose12));
            items.add(getResources().getString(R.string.fra_app_optimiza_qos_choose13));
            items.add(getResources().getString(R.string.fra_app_optimiza_qos_choose14));
            items.add(getResources().getString(R.string.fra_app_optimiza_qos_choose15));
            items.add(getResources().getString(R.string.fra_app_optimiza_qos_choose16));
            items.add(getResources().getString(R.string.fra_app_optimiza_qos_choose17));
            items.add(getResources().getString(R.string.fra_app_optimiza_qos_choose18));
            items.add(getResources().getString(R.string.fra_app_optimiza_qos_choose19));
            items.add(getResources().getString(R.string.fra_app_optimiza_qos_choose20));
            items.add(getResources().getString(R.string.fra_app_optimiza_qos_choose21));
            items.add(getResources().getString(R.string.fra_app_optimiza_qos_choose22));
            items.add(getResources().getString(R.string.fra_app_optimiza_qos_choose23));
            items.add(getResources().getString(R.string.fra_app_optimiza_qos_choose24));
            items.add(getResources().getString(R.string.fra_app_optimiza_qos_choose25));
            items.add(getResources().getString(R.string.fra_app_optimiza_qos_choose26));
            items.add(getResources().getString(R.string.fra_app_optimiza_qos_choose27));
            items.add(getResources().getString(R.string.fra_app_optimiza_qos_choose28));

            titleView.setTitle(getResources().getString(R.string.fra_app_optimiza_qos_setting));
            titleTextView.setText("");
        }else if(type==290){
            items.add(getResources().getString(R.string.act_parent_manage_detail_net_disable));
            items.add(getResources().getString(R.string.act_parent_manage_detail_net_enable));
            // For this type the "tag" extra supplies the bar title, which is why it is not used as
            // the current choice below.
            String content=getIntent().getStringExtra("tag");
            titleView.setTitle(content);
            titleTextView.setText(getResources().getString(R.string.act_parent_manage_detail_net_default));
        }else if(type==291){
            items.add(getResources().getString(R.string.activity_ddns_select_server1));
            items.add(getResources().getString(R.string.activity_ddns_select_server2));
            items.add(getResources().getString(R.string.activity_ddns_select_server3));
            titleView.setTitle(getResources().getString(R.string.activity_ddns_title));
            titleTextView.setText(getResources().getString(R.string.activity_ddns_select_server));
        }else if(type==292){
            items.add(getResources().getString(R.string.activity_lab_si_channel_auto));
            // Runs i = 1 to 11. That gives 12 rows, with the auto entry at position 0 and each
            // numbered entry at its own position.
            for(int i=1;i<12;i++){
                items.add(getResources().getString(R.string.activity_lab_si_channel1)+i);
            }
            titleView.setTitle(getResources().getString(R.string.activity_lab_si_channel));
            // String concatenation turns a missing "hour" extra into the text "null-2.4G".
            String content=getIntent().getStringExtra("hour");
            titleTextView.setText(content+"-2.4G");
        }else if(type==293){//channel+36 40 44 48 52 56 60 64  36,40,44,48,52,56,60,64
            items.add(getResources().getString(R.string.activity_lab_si_channel_auto));
            // The result is the position, not the channel number, so 36 comes back as 1 and 64 as
            // 8.
            items.add(getResources().getString(R.string.activity_lab_si_channel1)+"36");
            items.add(getResources().getString(R.string.activity_lab_si_channel1)+"40");
            items.add(getResources().getString(R.string.activity_lab_si_channel1)+"44");
            items.add(getResources().getString(R.string.activity_lab_si_channel1)+"48");
            items.add(getResources().getString(R.string.activity_lab_si_channel1)+"52");
            items.add(getResources().getString(R.string.activity_lab_si_channel1)+"56");
            items.add(getResources().getString(R.string.activity_lab_si_channel1)+"60");
            items.add(getResources().getString(R.string.activity_lab_si_channel1)+"64");
            titleView.setTitle(getResources().getString(R.string.activity_lab_si_channel));
            String content=getIntent().getStringExtra("hour");
            titleTextView.setText(content+"-5G");
        }else if(type==294){//channel + 149, 153, 157, 161, 165
            items.add(getResources().getString(R.string.activity_lab_si_channel_auto));
            // Positions 1 to 5 correspond to 149 to 165 in steps of 4.
            items.add(getResources().getString(R.string.activity_lab_si_channel1)+"149");
            items.add(getResources().getString(R.string.activity_lab_si_channel1)+"153");
            items.add(getResources().getString(R.string.activity_lab_si_channel1)+"157");
            items.add(getResources().getString(R.string.activity_lab_si_channel1)+"161");
            items.add(getResources().getString(R.string.activity_lab_si_channel1)+"165");
            titleView.setTitle(getResources().getString(R.string.activity_lab_si_channel));
            String content=getIntent().getStringExtra("hour");
            titleTextView.setText(content+"-5G2");
        }else if(type==295){
            items.add(getResources().getString(R.string.activity_lab_si_channel_auto));
            // Adds 100%, 90% and so on down to 30%, giving 9 rows in total with the auto entry.
            for(int i=100;i>=30;i=i-10){
                items.add(i+"%");
            }
            titleView.setTitle(getResources().getString(R.string.activity_lab_si_power));
            titleTextView.setText("");
            // Here the incoming index is a percentage, not a position, and the search converts it.
            // For example, 70 matches "70%" at position 4. A value with no matching label, such as
            // 75 or 20, leaves found at 0 and selects the auto row. Values of 0 or below are
            // passed through unchanged.
            if(index>0) {
                int found = 0;
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).equals(index + "%")) {
                        found = i;
                        break;
                    }
                }
                index = found;
            }
       }else if(type==296){
            items.add(getResources().getString(R.string.activity_white_list_hand_title));
            items.add(getResources().getString(R.string.activity_white_list_way_device));
            titleView.setTitle(getResources().getString(R.string.activity_white_list_add_title));
            titleTextView.setText("");
        }else if(type== 297){
            items.add(getResources().getString(R.string.activity_port_without_tag));
            items.add(getResources().getString(R.string.activity_port_with_tag));
            titleView.setTitle(getResources().getString(R.string.activity_port_title));
            // The port number comes from an int "hour" extra and shows as -1 in the header when
            // absent.
            int lport=getIntent().getIntExtra("hour",-1);
            titleTextView.setText(getResources().getString(R.string.activity_port_port)+lport+"-"+getResources().getString(R.string.activity_port_tag_title));
       }else if(type== 304){
            items.add(getResources().getString(R.string.activity_port_speed1));
            items.add(getResources().getString(R.string.activity_port_speed2));
            items.add(getResources().getString(R.string.activity_port_speed3));
            titleView.setTitle(getResources().getString(R.string.activity_port_title));
            int lport=getIntent().getIntExtra("hour",-1);
            titleTextView.setText(getResources().getString(R.string.activity_port_port)+lport+"-"+getResources().getString(R.string.activity_port_speed_title));
       }else if(type== 305){
            // The first two labels are literals, not resources, so they are not localized.
            items.add("40M");
            items.add("80M");
            items.add(getResources().getString(R.string.activity_wifi_advance_auto)+"(40M/80M)");
            titleView.setTitle(getResources().getString(R.string.activity_wifi_advance_title));
            titleTextView.setText(getResources().getString(R.string.activity_wifi_advance_info));
       }

        // Passed to the adapter together with index; both describe the caller's current selection.
        String choose=getIntent().getStringExtra("tag");
        // Type 290 reuses "tag" as its title, so it is cleared here rather than passed on as a
        // choice.
        if(type==290){
            choose="";
        }
        // Receives the already adjusted index, so the rewrites above decide which row the adapter
        // treats as current.
        ChooseListAdapter adapter=new ChooseListAdapter(this,items,index,choose);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent=new Intent();
                // For type 295 the result is converted back into a percentage, mirroring the
                // lookup done during loading.
                if(type==295) {
                    // Position 0 is the auto row and returns 0. Any other row parses the digits
                    // before "%", so "70%" returns 70.
                    intent.putExtra("index", position > 0 ? Integer.parseInt(items.get(position).substring(0, items.get(position).indexOf("%"))) : 0);
                }else{
                    intent.putExtra("index",position);
                }
                // Only a tap sets RESULT_OK; closing any other way leaves the result cancelled.
                setResult(RESULT_OK,intent);
                finish();
            }
        });


        // Only the time-zone list scrolls. When index is above 8, the first visible row is set 8
        // rows above the chosen one, so index 20 gives setSelection(12) and row 20 shows eight
        // rows below the top.
        if(type==261){
            if(index>8){
                listView.setSelection(index-8);
            }
        }

    }

}
