/*
 * Runs the device-search step of the setup guide by scanning over Bluetooth and then asking the
 * found device for its capabilities and its device info. The flow is driven by ResultMessage
 * events on the main thread: type 20 starts the capability request, type 22 carries replies, and
 * types 100–102 send the user to the failure screen. Each reply is checked against a 5-second
 * deadline posted on SearchHandler. The scan itself has a 50-second deadline, after which it is
 * stopped and BluetoothManager2.buildConnection is called. Parsed reply values go into static
 * fields of BluetoothManager2 before GuideDeviceShowActivity is opened.
 */
package com.belvevex.network.activity.guide;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

import com.belvevex.network.anim.CircleAnimation;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.bluetooth.BluetoothManager2;
import com.belvevex.network.bluetooth.BluetoothProtocol;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.event.ResultMessage;
import com.belvevex.network.util.ActivityStack;
import com.belvevex.network.util.NetValidator;
import com.taotronics.router.R;

import java.lang.ref.SoftReference;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuideSearchDeviceActivity extends BaseActivity {

    /**
     * Set by startScan and cleared by stopScan, so onResume starts a new scan only after the
     * previous one has been stopped, for example when the failure screen finishes and this screen
     * resumes.
     */
    private boolean scanning = false;

    private CircleAnimation scanAnimation;
    private View scanImageView;

    private OperateDialog scanDialog;

    /**
     * Carries three delayed messages: what 2 is the device-info reply deadline, what 3 ends the
     * scan and builds a connection, and what 5 is the capability reply deadline.
     */
    private SearchHandler searchHandler;

    /**
     * Each flag is cleared when its request is written and set when a reply naming that command
     * arrives; the handler reads it when the deadline fires.
     */
    private boolean capabilityReceived;
    private boolean devInfoReceived;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionDialogEnabled = false;
        searchHandler = new SearchHandler(GuideSearchDeviceActivity.this);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!scanning) startScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending deadlines are dropped first so none can run stopScan, buildConnection or a new
        // request after the screen is gone.
        if(searchHandler != null) searchHandler.removeCallbacksAndMessages(null);
        stopScan();
        if(scanDialog != null && scanDialog.isShowing()) scanDialog.dismiss();
    }

    private void initViews(){
        findViewById(R.id.activity_guide_search_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        scanImageView = findViewById(R.id.activity_guide_search_img);
    }

    private void startScan(){
        scanning = true;
        // Drops any existing link before scanning, so a device left over from an earlier screen
        // does not answer the handshake.
        BluetoothManager2.getInstance().disconnect();
        startAnimation();
        BluetoothManager2.getInstance().startScan();
        // The overall scan deadline is 50 s; type 103 events can add an earlier one.
        if(searchHandler != null) searchHandler.sendEmptyMessageDelayed(3, 50000);
    }

    @Subscribe(threadMode= ThreadMode.MAIN)
    public void Event(ResultMessage msg){
        // Type 20 starts the handshake; capability info is always requested before device info.
        if(msg.type == 20){
            requestCapability();
        }
        else if(msg.type == 22){
            if(BluetoothProtocol.containsCommand(msg.message, "/GetDevInfo")){
                devInfoReceived = true;
                try{
                    JSONObject dataJo = BluetoothProtocol.parseMessage(msg.message);
                    // ErrorCode 0 is success, ErrorCode 2 resends the same request, and any other
                    // code or an unparsable message shows the Bluetooth error.
                    if(dataJo != null && dataJo.optInt("ErrorCode") == 0){
                        JSONObject dataJo2 = dataJo.optJSONObject("Data");
                        // A valid serial number opens the device screen, while an invalid one
                        // opens the failure screen; the copied values are read from the static
                        // fields of BluetoothManager2 by later screens. RestartFlag 0 makes
                        // connected true.
                        if(NetValidator.isValidSerialNumber(dataJo2.optString("Sn"))){
                            BluetoothManager2.connectTimeout = dataJo2.optInt("Type");
                            BluetoothManager2.lastError = dataJo2.optString("Sn");
                            BluetoothManager2.currentAddress = dataJo2.optString("MeshId");
                            BluetoothManager2.connected = dataJo2.optInt("RestartFlag") == 0;
                            startActivity(
                                    new Intent(GuideSearchDeviceActivity.this, GuideDeviceShowActivity.class));
                        }else{
                            startActivity(new Intent(GuideSearchDeviceActivity.this, GuideSearchFailActivity.class));
                        }
                    }else{
                        if(dataJo != null && dataJo.optInt("ErrorCode") == 2){
                            requestDevInfo();
                        }else{
                            ActivityStack.showBluetoothError();
                        }
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                    ActivityStack.showBluetoothError();
                }
            }else if(BluetoothProtocol.containsCommand(msg.message, "/GetCapablityInfo")){
                capabilityReceived = true;
                try{
                    JSONObject dataJo = BluetoothProtocol.parseMessage(msg.message);
                    if(dataJo != null && dataJo.optInt("ErrorCode") == 0){
                        JSONObject dataJo2 = dataJo.optJSONObject("Data");
                        JSONArray ja = dataJo2.optJSONArray("abilityList");

                        // A missing or empty abilityList leaves connectedName and scanning as they
                        // were, but device info is still requested below.
                        if(ja != null && ja.length() > 0) {
                            int[] abilities = new int[ja.length()];
                            for (int i = 0; i < ja.length(); i++) {
                                abilities[i] = ja.optInt(i);
                            }

                            // Each ability word becomes a reversed (low bit first) binary string,
                            // padded to 32 bits except for the last word
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < abilities.length; i++) {
                                String str = Integer.toBinaryString(abilities[i]);
                                str = new StringBuilder(str).reverse().toString();
                                // Example with words {5, 6}: 5 becomes "101", reversed "101", then
                                // padded with 29 zeros; the last word 6 becomes "110", reversed
                                // "011", and is left unpadded, giving 35 characters. A negative
                                // word is already 32 characters long and needs no padding.
                                if (i != abilities.length - 1 && str.length() < 32) {
                                    int len = 32 - str.length();
                                    for (int j = 0; j < len; j++) str += "0";
                                }
                                sb.append(str);
                            }

                            String temp = sb.toString();
                            BluetoothManager2.connectedName = temp;
                            // Index 154 is bit 26 of the fifth word (154 = 4 × 32 + 26). Any
                            // result shorter than 155 characters gives false.
                            if (!TextUtils.isEmpty(temp) && temp.length() >= 155) {
                                BluetoothManager2.scanning = "1".equals(temp.substring(154, 155));
                            } else BluetoothManager2.scanning = false;
                        }
                        // Device info follows a successful capability reply whether or not any
                        // abilities were listed.
                        requestDevInfo();
                    }else{
                        if(dataJo != null && dataJo.optInt("ErrorCode") == 2){
                            requestCapability();
                        }else{
                            ActivityStack.showBluetoothError();
                        }
                    }
                }catch(JSONException e){
                    ActivityStack.showBluetoothError();
                    e.printStackTrace();
                }
            }else if(msg.message.contains("\"ErrorCode\":2")){
                if("/GetDevInfo".equals(BluetoothManager2.lastMessage)){
                    requestDevInfo();
                }else if("/GetCapablityInfo".equals(BluetoothManager2.lastMessage)){
                    requestCapability();
                }
            }
        }else if(msg.type == 100){
            // Failure events are acted on only while this screen is on top, so they are ignored
            // while another screen is showing. Types 100, 101 and 102 are handled the same way.
            if(!ActivityStack.getTopActivityName().equals(getClass().getSimpleName())) return;
            stopScan();
            startActivity(new Intent(GuideSearchDeviceActivity.this, GuideSearchFailActivity.class));
        }else if(msg.type == 101){
            if(!ActivityStack.getTopActivityName().equals(getClass().getSimpleName())) return;
            stopScan();
            startActivity(new Intent(GuideSearchDeviceActivity.this, GuideSearchFailActivity.class));
        }else if(msg.type == 102){
            if(!ActivityStack.getTopActivityName().equals(getClass().getSimpleName())) return;
            stopScan();
            startActivity(new Intent(GuideSearchDeviceActivity.this, GuideSearchFailActivity.class));
        }else if(msg.type == 103){
            // Adds a second scan deadline 10 s away; the 50 s one stays queued until stopScan
            // removes every what-3 message.
            if(searchHandler != null) searchHandler.sendEmptyMessageDelayed(3, 10000);
        }
    }

    /**
     * When buildMessage returns an empty string, nothing is sent and no deadline is set.
     */
    private void requestCapability(){
        try {
            JSONObject json = new JSONObject();
            json.put("abilityList", new JSONArray());
            String data = BluetoothProtocol.buildMessage(this, "/GetCapablityInfo", json);
            if(!TextUtils.isEmpty(data)){
                capabilityReceived = false;
                // Removing the old deadline before posting a new one keeps a single timeout per
                // request, so retries caused by ErrorCode 2 do not stack up.
                searchHandler.removeMessages(5);
                BluetoothManager2.getInstance().write(data.getBytes());
                BluetoothManager2.lastMessage = "/GetCapablityInfo";
                // If no capability reply arrives within 5 s, the handler moves on to
                // requestDevInfo instead of reporting an error.
                searchHandler.sendEmptyMessageDelayed(5, 5000);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void requestDevInfo(){
        try {
            JSONObject json = new JSONObject();
            json.put("Sn", "");
            json.put("MeshId", "");
            json.put("Type", 0);
            json.put("RestartFlag", 0);
            // Unix time in seconds.
            json.put("Timestamp", System.currentTimeMillis() / 1000);
            String data = BluetoothProtocol.buildMessage(this, "/GetDevInfo", json);
            if(!TextUtils.isEmpty(data)) {
                devInfoReceived = false;
                searchHandler.removeMessages(2);
                BluetoothManager2.getInstance().write(data.getBytes());
                BluetoothManager2.lastMessage = "/GetDevInfo";
                // If no device-info reply arrives within 5 s, the handler shows the Bluetooth
                // error.
                searchHandler.sendEmptyMessageDelayed(2, 5000);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void stopScan(){
        scanning = false;
        cancelAnimation();
        BluetoothManager2.getInstance().stopScan();
        // Only scan deadlines are removed; reply deadlines 2 and 5 keep running.
        searchHandler.removeMessages(3);
    }

    private void startAnimation(){
        if(scanImageView != null){
            int delta = getResources().getDimensionPixelOffset(R.dimen.layout_dimen_40);
            scanAnimation = new CircleAnimation(delta);
            scanAnimation.setDuration(2000);
            scanAnimation.setInterpolator(new LinearInterpolator());
            // A repeat count of -1 means the animation repeats until cancelAnimation cancels it.
            scanAnimation.setRepeatCount(-1);
            scanAnimation.setRepeatMode(Animation.RESTART);
            scanImageView.startAnimation(scanAnimation);
        }
    }

    private void cancelAnimation(){
        if(scanAnimation != null){
            scanAnimation.cancel();
            scanAnimation = null;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_guide_search;
    }

    /**
     * Holds the activity through a SoftReference and returns early when the reference has been
     * cleared.
     */
    static class SearchHandler extends Handler {

        SoftReference<GuideSearchDeviceActivity> activityRef;

        SearchHandler(GuideSearchDeviceActivity activity){
            activityRef = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final GuideSearchDeviceActivity activity = activityRef.get();
            if(activity == null) return;

            if(msg.what == 2){
                if(!activity.devInfoReceived) ActivityStack.showBluetoothError();
            }else if(msg.what == 3){
                activity.stopScan();
                // The scan must be stopped before the connection is built, which also removes any
                // other pending scan deadline.
                BluetoothManager2.getInstance().buildConnection();
            }else if(msg.what == 5){
                if(!activity.capabilityReceived) activity.requestDevInfo();
            }
        }
    }
}
