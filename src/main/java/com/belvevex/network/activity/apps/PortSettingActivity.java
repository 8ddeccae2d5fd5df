/*
 * Shows the device's per-port settings and their master switch, and writes changes back over MQTT.
 * onLoadingFinished publishes two read requests, /GetAdvancedPortInfo and /GetLanInfoV3, and Event
 * handles their replies on the main thread, hiding the loading view once both have arrived. The
 * port reply fills portList and the switch, and the LAN reply supplies the VLAN values that
 * saveSettings uses when it resets every port. Tapping a port opens PortDetailActivity; its
 * returned entity replaces the tapped entry, and then saveSettings publishes the whole list to
 * /SetAdvancedPortInfo.
 */
package com.belvevex.network.activity.apps;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.adapter.list.PortAdapter;
import com.belvevex.network.entity.app.PortEntity;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.view.IOSSwitchButton;
import com.belvevex.network.view.LoadingView;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortSettingActivity extends BaseActivity {


    private IOSSwitchButton enableSwitch;
    private ListView listView;
    /**
     * Backing list shared with PortAdapter; it is cleared and refilled in place so the adapter
     * keeps holding the same reference.
     */
    private List<PortEntity> portList = new ArrayList<>();
    private PortAdapter adapter;
    /**
     * Remembered at tap time because onActivityResult only receives the edited entity, not its
     * position.
     */
    private int selectedPosition;


    /**
     * Copied from the third object of the /GetLanInfoV3 reply. They stay 0 until that reply
     * arrives, so toggling the switch before then resets every PVID to 1.
     */
    private int vlanEnable;
    private int vlanId;
    /**
     * Each flag is set by its matching reply; whichever reply arrives second hides the loading
     * view.
     */
    private boolean portInfoLoaded;
    private boolean lanInfoLoaded;

    @Override
    protected int getLayoutId() {

        return R.layout.activity_port_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
        // Called directly so the reads start as soon as the views exist.
        onLoadingFinished();
    }

    private void initViews() {

        titleView = findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.activity_port_title));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });

        loadingView = findViewById(R.id.loading);

        enableSwitch = findViewById(R.id.activity_port_setting_switch);

        TextView subText = findViewById(R.id.activity_base_choose_title);
        subText.setText(getResources().getString(R.string.activity_port_sub_title));

        listView = findViewById(R.id.activity_base_choose_listview);

        adapter = new PortAdapter(this, portList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                selectedPosition = i;
                Intent intent = new Intent(PortSettingActivity.this, PortDetailActivity.class);
                intent.putExtra("index", portList.get(i));
                startActivityForResult(intent, 17);
            }
        });

        listView.setAdapter(adapter);

    }

    @Override
    protected void onLoadingFinished(){

        loadingView.show();
        
        try {
            // The request body mirrors the reply layout with placeholder values: one zeroed port
            // entry and Enable 0, wrapped with the app id, Timeout and ErrorCode.
            JSONObject object = new JSONObject();
            JSONObject object_objects = new JSONObject();
            JSONArray array = new JSONArray();
            JSONObject object_dataPortList = new JSONObject();
            object_dataPortList.put("Index", 0);
            object_dataPortList.put("Pvid", 0);
            object_dataPortList.put("Tag", 0);
            object_dataPortList.put("Speed", 0);
            array.put(object_dataPortList);
            object_objects.put("PortList", array);
            object_objects.put("Enable",0);
            object.put("AppId",MeshStorage.getOrCreateUuid(this));
            object.put("Timeout",0);
            object.put("ErrorCode",0);
            object.put("Data",object_objects);

            // The timeout is keyed by topic, and Event removes the same key from pendingRequests
            // when the reply arrives.
            startTimeout("/GetAdvancedPortInfo");
            MqttManager.getInstance().publish("/GetAdvancedPortInfo", object.toString().getBytes(), true);
            
            // The LAN request Data is an array of three objects (LAN addressing, DHCP range, VLAN)
            // in that order, and the reply is read back by position.
            JSONObject object1 = new JSONObject();
            JSONArray array2 = new JSONArray();
            JSONObject subJson2 = new JSONObject();
            subJson2.put("LanMode", 0);
            subJson2.put("LanIp", "");
            subJson2.put("LanMask", "");
            subJson2.put("LanGateway", "");
            subJson2.put("LanDns", "");
            subJson2.put("LanDnsBak", "");
            array2.put(subJson2);
            JSONObject subJson3 = new JSONObject();
            subJson3.put("DhcpDisabled", 0);
            subJson3.put("DhcpStartAddr", "");
            subJson3.put("DhcpEndAddr", "");
            array2.put(subJson3);
            JSONObject subJson4 = new JSONObject();
            subJson4.put("VlanEnable", 0);
            subJson4.put("Vlanid", 0);
            array2.put(subJson4);
            object1.put("AppId",MeshStorage.getOrCreateUuid(this));
            object1.put("Timeout",0);
            object1.put("ErrorCode",0);
            object1.put("Data",array2);
            
            MqttManager.getInstance().publish("/GetLanInfoV3", object1.toString().getBytes(), true);

            startTimeout("/GetLanInfoV3");
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage info) {
        // Replies arrive on the topic prefixed with this app's id, so only answers to this
        // client's requests match.
        if (info.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetAdvancedPortInfo")) {
            pendingRequests.remove("/GetAdvancedPortInfo");
            portInfoLoaded = true;
            if (lanInfoLoaded) {
                loadingView.hide();
            }
            try {
                JSONObject object = new JSONObject(info.getMessage());

                if(object.optInt("ErrorCode") == 0){

                    JSONObject dataObject = object.optJSONObject("Data");

                    // The switch is set before its listener is attached, so loading the state does
                    // not trigger a save.
                    enableSwitch.setChecked(dataObject.optInt("Enable") == 1);
                    listView.setVisibility(enableSwitch.isChecked()? View.VISIBLE:View.GONE);

                    enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                            listView.setVisibility(b? View.VISIBLE:View.GONE);
                            // Toggling the switch saves with needCheck true, which resets the tag
                            // and PVID of every port before sending.
                            saveSettings(true);

                        }
                    });

                    Type listType = new TypeToken<List<PortEntity>>(){}.getType();

                    // Clearing first means a repeated reply replaces the list instead of appending
                    // duplicates.
                    portList.clear();
                    // Gson parses the PortList string with the TypeToken's type, so each element
                    // becomes a PortEntity.
                    portList.addAll(new Gson().fromJson(dataObject.optString("PortList"), listType));
                    adapter.notifyDataSetChanged();

                } else {
                        loadingView.release();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if (info.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetLanInfoV3")) {
            pendingRequests.remove("/GetLanInfoV3");
            lanInfoLoaded = true;
            if (portInfoLoaded) {
                loadingView.hide();
            }
            try {
                JSONObject object = new JSONObject(info.getMessage());
                if(object.optInt("ErrorCode") == 0){

                    JSONArray array = object.optJSONArray("Data");
                    // optJSONObject(2) returns null when the array has only two entries, so the
                    // null check below covers that case and the VLAN fields keep their previous
                    // values.
                    if (array.length() >= 2) {
                        JSONObject networkData = array.optJSONObject(2);
                        if (networkData != null) {
                            vlanEnable = networkData.optInt("VlanEnable");
                            vlanId = networkData.optInt("Vlanid");
                        }
                    }
                } else {
                        loadingView.release();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == RESULT_OK && requestCode == 17){
            if(data != null){
                PortEntity portEntity = (PortEntity) data.getSerializableExtra("index");
                // The position saved at tap time selects which slot the returned entity replaces.
                portList.set(selectedPosition, portEntity);
                adapter.notifyDataSetChanged();

                // needCheck false sends the list as edited, without resetting tags or PVIDs.
                saveSettings(false);
            }
        }
    }


    private void saveSettings(boolean needCheck) {

        try {

            JSONObject object = new JSONObject();
            JSONObject object_objects = new JSONObject();
            JSONArray array = new JSONArray();

            if(needCheck){
                for(int i = 0; i < portList.size(); i++){
                    // The port at position 0 gets tag 1 and every other port tag 0. PVID becomes 1
                    // when VLAN is off, otherwise the LAN VLAN id; for example with VlanEnable 1,
                    // Vlanid 20 and three ports the result is tags 1, 0, 0 and PVID 20 on each.
                    if(i == 0){
                        portList.get(i).setTag(1);
                    } else{
                        portList.get(i).setTag(0);
                    }

                    if(vlanEnable == 0){
                        portList.get(i).setPvid(1);
                    } else {
                        portList.get(i).setPvid(vlanId);
                    }
                }
            }

            // Every port is serialized with Index, Pvid, Speed and Tag, so the device receives the
            // full list even when only one port changed.
            for(int i = 0 ; i < portList.size(); i++){

                JSONObject object_dataPortList = new JSONObject();

                object_dataPortList.put("Index", portList.get(i).getIndex());
                object_dataPortList.put("Pvid", portList.get(i).getPvid());
                object_dataPortList.put("Speed", portList.get(i).getSpeed());
                object_dataPortList.put("Tag", portList.get(i).getTag());

                array.put(object_dataPortList);
            }
            // Refreshes the rows because the needCheck branch may have changed tags and PVIDs.
            adapter.notifyDataSetChanged();

            object_objects.put("PortList", array);
            object_objects.put("Enable",enableSwitch.isChecked()? 1: 0);
            object.put("AppId",MeshStorage.getOrCreateUuid(this));
            object.put("Timeout",0);
            object.put("ErrorCode",0);
            object.put("Data",object_objects);
            // Timestamp is in whole seconds since the epoch.
            object.put("Timestamp", System.currentTimeMillis()/1000);

            // The submit wait is keyed by the same topic as the publish that follows.
            startSubmitWait("/SetAdvancedPortInfo");
            MqttManager.getInstance().publish("/SetAdvancedPortInfo", object.toString().getBytes(), false);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
