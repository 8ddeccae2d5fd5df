/*
 * Shows and edits a router's IPTV settings over MQTT: IGMP proxy and snooping, a VLAN tag on a
 * chosen mesh node's LAN port, and an STB switch. onCreate publishes a zeroed /GetIPTVInfo
 * request, and Event fills the switches from the reply, topic-prefixed with this app's UUID. The
 * node and port come either from that reply or from IPTVVlanActivity, and both paths meet in
 * onActivityResult, which is the only writer of name, mac and port. Save builds the same
 * three-entry Data array from the current switches and publishes /SetIPTVInfo; the matching reply
 * only dismisses the loading view.
 */
package com.belvevex.network.activity.apps;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.view.IOSSwitchButton;
import com.belvevex.network.view.LoadingView;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * IPTV 页面
 */
@Deprecated
public class IPTVActivity extends BaseActivity {

    IOSSwitchButton proxySwitch, snoopSwitch, vlanSwitch, stbSwitch;

    View gateLayout, vlanLayout;

    TextView gateText;
    EditText vlanEdit;

    /**
     * Node and LAN port picked on IPTVVlanActivity, or loaded from the settings reply. They are
     * set only together, in onActivityResult, and stay null until a pick or a reply names them.
     */
    String name, mac, port;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_iptv;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
        onLoadingFinished();
    }

    private void initViews() {
        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.app_tag4_s3));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        // Saving is ignored while the loading view shows, so a tap before the settings reply
        // arrives cannot send the untouched defaults.
        titleView.setOnTextClickedListener(new TitleView.OnSaveClickListener() {
            @Override
            public void onSaveClicked() {
                if (loadingView != null && loadingView.isLoading()) return;
                saveIptv();
            }
        });

        loadingView = (LoadingView) findViewById(R.id.loading);
        proxySwitch = (IOSSwitchButton) findViewById(R.id.activity_iptv_proxySwitch);
        snoopSwitch = (IOSSwitchButton) findViewById(R.id.activity_iptv_snoopSwitch);
        vlanSwitch = (IOSSwitchButton) findViewById(R.id.activity_iptv_vlanSwitch);
        gateLayout = findViewById(R.id.activity_iptv_gateLy);
        gateText = (TextView) findViewById(R.id.activity_iptv_gateTv);
        vlanLayout = findViewById(R.id.activity_iptv_vlanLy);
        vlanEdit = (EditText) findViewById(R.id.activity_iptv_vlanEv);
        stbSwitch = (IOSSwitchButton) findViewById(R.id.activity_iptv_stbSwitch);

        // The current pick is passed on only where non-empty, so the picker starts with its own
        // fields null rather than empty strings; request code 17 is what onActivityResult matches.
        gateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(IPTVActivity.this, IPTVVlanActivity.class);
                if(!TextUtils.isEmpty(name)) intent.putExtra("tag",name);
                if(!TextUtils.isEmpty(mac)) intent.putExtra("mac",mac);
                if(!TextUtils.isEmpty(port)) intent.putExtra("index",port);
                startActivityForResult(intent,17);
            }
        });
        // Turning VLAN off hides both the node/port row and the VLAN id field, since neither is
        // sent while VLAN is off.
        vlanSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                gateLayout.setVisibility(b ? View.VISIBLE : View.GONE);
                vlanLayout.setVisibility(b ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    protected void onLoadingFinished() {
        // The request carries the same three Data entries as a save, with every value zeroed or
        // empty.
        try {
            loadingView.show();

            JSONObject postObject = new JSONObject();
            JSONArray dataArray = new JSONArray();
            JSONObject dataObject1 = new JSONObject();
            dataObject1.put("IgmpEnable", 0);
            dataObject1.put("IgmpSnooping", 0);
            dataArray.put(dataObject1);
            JSONObject dataObject2 = new JSONObject();
            dataObject2.put("VTEnable", 0);
            dataObject2.put("VTName", "");
            dataObject2.put("VTMac", "");
            dataObject2.put("VTPort", "");
            dataObject2.put("VTVid", "");
            dataArray.put(dataObject2);
            JSONObject dataObject3 = new JSONObject();
            dataObject3.put("StbEnable", 0);
            dataArray.put(dataObject3);

            postObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            postObject.put("Timeout", 0);
            postObject.put("ErrorCode", 0);
            postObject.put("Data", dataArray);

            MqttManager.getInstance().publish("/GetIPTVInfo", postObject.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    private void saveIptv(){
        // With VLAN on, node, port and VLAN id must all be set; mac is required even with VLAN
        // off, because VTMac is always sent. Either check failing returns silently before the
        // loading view is shown.
        if(vlanSwitch.isChecked() && (TextUtils.isEmpty(name) || TextUtils.isEmpty(port) || TextUtils.isEmpty(vlanEdit.getText()))) return;
        if(TextUtils.isEmpty(mac)) return;
        try {
            showLoading();

            JSONObject postObject = new JSONObject();
            JSONArray dataArray = new JSONArray();
            JSONObject dataObject1 = new JSONObject();
            dataObject1.put("IgmpEnable", proxySwitch.isChecked() ? 1 : 0);
            dataObject1.put("IgmpSnooping", snoopSwitch.isChecked() ? 1 : 0);
            dataArray.put(dataObject1);
            JSONObject dataObject2 = new JSONObject();
            dataObject2.put("VTEnable", vlanSwitch.isChecked() ? 1 : 0);
            // Name, port and VLAN id go out only while VLAN is on; with it off the device gets
            // VTEnable 0 and VTMac alone.
            if(vlanSwitch.isChecked()){
                dataObject2.put("VTName", name);
                dataObject2.put("VTPort", port);
                dataObject2.put("VTVid", vlanEdit.getText().toString());
            }
            dataObject2.put("VTMac", mac);
            dataArray.put(dataObject2);
            JSONObject dataObject3 = new JSONObject();
            dataObject3.put("StbEnable", stbSwitch.isChecked() ? 1 : 0);
            dataArray.put(dataObject3);

            postObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            postObject.put("Timeout", 0);
            postObject.put("ErrorCode", 0);
            // Seconds since the epoch: integer division drops the milliseconds, so 1500 ms becomes
            // 1.
            postObject.put("Timestamp", System.currentTimeMillis()/1000);
            postObject.put("Data", dataArray);

            MqttManager.getInstance().publish("/SetIPTVInfo", postObject.toString().getBytes(),false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage message) {
        // Replies come on this app's UUID followed by the request topic, so messages meant for
        // other clients are ignored.
        if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetIPTVInfo")) {
            loadingView.hide();
            try {
                JSONObject root = new JSONObject(message.getMessage());
                JSONArray dataArray = root.optJSONArray("Data");
                // The reply's Data has the request's three entries: IGMP, VLAN, STB.
                if (root.optInt("ErrorCode") == 0 && dataArray != null && dataArray.length() == 3) {
                    // Position, not a key, ties each entry to its meaning: 0 is IGMP, 1 is VLAN, 2
                    // is STB, as in the request.
                    JSONObject igmp = dataArray.optJSONObject(0);
                    JSONObject vlan = dataArray.optJSONObject(1);
                    proxySwitch.setChecked(igmp.optInt("IgmpEnable") == 1);
                    snoopSwitch.setChecked(igmp.optInt("IgmpSnooping") == 1);
                    vlanSwitch.setChecked(vlan.optInt("VTEnable") == 1);
                    vlanEdit.setText(vlan.optString("VTVid"));
                    stbSwitch.setChecked(dataArray.optJSONObject(2).optInt("StbEnable") == 1);
                    // The stored node and port are kept as if picked on IPTVVlanActivity.
                    Intent picked = new Intent();
                    picked.putExtra("tag", vlan.optString("VTName"));
                    picked.putExtra("mac", vlan.optString("VTMac"));
                    picked.putExtra("index", vlan.optString("VTPort"));
                    onActivityResult(17, RESULT_OK, picked);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/SetIPTVInfo")) {
            dismissLoading();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked, only that data came back; a picker closed with back returns
        // no intent and changes nothing.
        if(requestCode==17 && data!=null){
            String name1 = data.getStringExtra("tag");
            String mac1 = data.getStringExtra("mac");
            String index = data.getStringExtra("index");
            if(!TextUtils.isEmpty(name1) && !TextUtils.isEmpty(index) && !TextUtils.isEmpty(mac1)){
                // Label joins node and port, e.g. name "Kitchen" with index "2" shows
                // "Kitchen-LAN2".
                gateText.setText(name1+"-LAN"+index);
                this.mac = mac1;
                this.name = name1;
                this.port = index;
            }
        }
    }
}
