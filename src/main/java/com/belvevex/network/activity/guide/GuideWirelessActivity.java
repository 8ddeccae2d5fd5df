/*
 * Runs the wireless step of a setup wizard: the user enters an SSID and password, and the create
 * button writes them through BluetoothManager2 as a /SetWizardWireless command. A successful reply
 * chains a /GetMWanInfo request, whose reply sends a cloud bind request and a /SetMeshInitByBt
 * command together. The result screen opens only after both the mesh init reply and the bind event
 * have arrived, in either order. Each write clears its reply flag and arms a 5000 ms
 * WirelessHandler message that shows an error if the flag is still false. A reply with ErrorCode 2
 * resends the same command.
 */
package com.belvevex.network.activity.guide;

import io.reactivex.Observable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.jakewharton.rxbinding2.widget.RxTextView;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.bluetooth.BluetoothManager2;
import com.belvevex.network.bluetooth.BluetoothProtocol;
import com.belvevex.network.api.ApiClient;
import com.belvevex.network.api.ApiEvent;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.entity.MeshEntity;
import com.belvevex.network.event.ResultMessage;
import com.belvevex.network.util.ActivityStack;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.util.NetValidator;
import com.belvevex.network.view.LastInputEditText;
import com.taotronics.router.R;

import java.lang.ref.SoftReference;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuideWirelessActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.pager_guide_wireless;
    }

    private LastInputEditText ssidEditText;
    private LastInputEditText passEditText;
    private View passHiddenIcon;
    private View passVisibleIcon;
    /**
     * Toggled by the password row click; true shows the visible icon and is passed to
     * setDazooEllipsize.
     */
    private boolean passVisible;
    private TextView createButton;
    private WirelessHandler wirelessHandler;
    /**
     * Each of these three flags is set false just before its command is written and set true in
     * Event(ResultMessage) when a reply naming that command arrives; WirelessHandler reads them
     * when the timeout fires.
     */
    private boolean wirelessReplied;
    private boolean meshInitReplied;
    private boolean wanInfoReceived;
    private OperateDialog exitDialog;
    /**
     * meshInitOk and binded are the two conditions openResultIfReady waits for; they come from
     * separate events, a Bluetooth reply and an ApiEvent.
     */
    private boolean meshInitOk;
    private boolean binded;
    /**
     * Keeps openResultIfReady from starting the result screen more than once if a completion event
     * is delivered again.
     */
    private boolean resultOpened;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.connectionDialogEnabled = false;

        ssidEditText = (LastInputEditText) findViewById(R.id.pager_guide_wireless_ssidEv);
        passEditText = (LastInputEditText) findViewById(R.id.pager_guide_wireless_passEv);
        passHiddenIcon = findViewById(R.id.pager_guide_wireless_passImg);
        passVisibleIcon = findViewById(R.id.pager_guide_wireless_passImg1);
        // The whole password row is the click target, and the two icons are swapped so exactly one
        // of them is visible at a time.
        findViewById(R.id.pager_guide_wireless_passLy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passVisible = !passVisible;
                passHiddenIcon.setVisibility(passVisible ? View.GONE:View.VISIBLE);
                passVisibleIcon.setVisibility(passVisible ? View.VISIBLE:View.GONE);
                passEditText.setDazooEllipsize(passVisible);
                passHiddenIcon.requestFocus();
            }
        });

        createButton = (TextView) findViewById(R.id.pager_guide_wireless_createTv);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendWizardConfig();
            }
        });

        // combineLatest emits only once both fields have emitted, and RxTextView.textChanges emits
        // the current text on subscribe, so the button state is set as soon as the screen is
        // built.
        Observable.combineLatest(RxTextView.textChanges(ssidEditText),RxTextView.textChanges(passEditText),
                new BiFunction<CharSequence, CharSequence, Boolean>() {
                    @Override
                    public Boolean apply(CharSequence ssid,CharSequence password) {
                        // The fields are read directly instead of the emitted values. The button
                        // is enabled only when both fields are non-empty and the password passes
                        // NetValidator.isLongEnough.
                        if (!TextUtils.isEmpty(ssidEditText.getText()) && !TextUtils.isEmpty(passEditText.getText())) {
                            return NetValidator.isLongEnough(passEditText.getText().toString());
                        }
                        return false;
                    }
                }).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean enabled) {
                // Enabled uses white text on the save shape; disabled uses grey text on the
                // disabled shape and ignores clicks, so sendWizardConfig cannot run with an empty
                // field.
                if (enabled) {
                    createButton.setEnabled(true);
                    createButton.setTextColor(Color.WHITE);
                    createButton.setBackground(ContextCompat.getDrawable(GuideWirelessActivity.this,R.drawable.shape_wireless_save_tt));
                } else {
                    createButton.setEnabled(false);
                    createButton.setTextColor(Color.parseColor("#B2B2B2"));
                    createButton.setBackground(ContextCompat.getDrawable(GuideWirelessActivity.this,R.drawable.shape_send_disable));
                }
            }
        }).isDisposed();

        // Created at the end of onCreate; every send method uses it to arm its timeout.
        wirelessHandler = new WirelessHandler(this);
    }

    /**
     * Shows an error when a sent command got no reply within the timeout.
     */
    static class WirelessHandler extends Handler {
        /**
         * Soft reference, so a pending timeout message does not keep the activity strongly
         * reachable; handleMessage does nothing once it is cleared.
         */
        SoftReference<GuideWirelessActivity> activityRef;
        WirelessHandler(GuideWirelessActivity activity) {
            activityRef = new SoftReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            GuideWirelessActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // what 1 belongs to sendWizardConfig, 2 to sendMeshInit and 3 to requestWanInfo.
            if (msg.what == 1) {
                // The reply flag is read when the 5000 ms delay fires. Each send clears its flag
                // and its pending timeout, so only a reply to the latest send cancels the error.
                if (!activity.wirelessReplied) {
                    ActivityStack.showBluetoothError();
                }
            } else if (msg.what == 2) {
                if (!activity.meshInitReplied) {
                    ActivityStack.showBluetoothError();
                }
            } else if (msg.what == 3) {
                if (!activity.wanInfoReceived) {
                    ActivityStack.showBluetoothError();
                }
            }
        }
    }

    /**
     * Unlike the other two senders, the frame here is built by BluetoothProtocol.buildMessage from
     * the path and a payload of MeshId "1".
     */
    private void sendMeshInit() {
        try {
            JSONObject object = new JSONObject();
            object.put("MeshId","1");
            String json = BluetoothProtocol.buildMessage(this,
                    "/SetMeshInitByBt", object);
            // Nothing is sent and no timeout is armed when buildMessage returns an empty string.
            if (!TextUtils.isEmpty(json)) {
                meshInitReplied = false;
                // Removing the old timeout before arming a new one restarts the window on a
                // resend: a resend at 3 s drops the message due at 5 s, and the new one fires at 8
                // s.
                wirelessHandler.removeMessages(2);
                BluetoothManager2.getInstance().write(json.getBytes());
                // Recorded so Event can resend the right command when a reply names no command but
                // carries ErrorCode 2.
                BluetoothManager2.currentCommand = "/SetMeshInitByBt";
                wirelessHandler.sendEmptyMessageDelayed(2,5000);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (wirelessHandler != null) {
            // Drops pending timeout messages so they cannot show an error after the activity is
            // gone.
            wirelessHandler.removeCallbacksAndMessages(null);
            wirelessHandler = null;
        }
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Builds the dialog once and reuses it; confirming returns to the home screen through
     * ActivityStack, cancelling only closes the dialog.
     */
    private void showExitDialog() {
        if (exitDialog == null) {
            exitDialog = new OperateDialog(this);
            exitDialog.setTitle(getResources().getString(R.string.dialog_guide_exit_info));
            exitDialog.setEnsureText(getResources().getString(R.string.ensure));
            exitDialog.setCancelText(getResources().getString(R.string.dazoo_cancel));
            exitDialog.setOperateListener(new OperateDialog.OnOperateListener() {
                @Override
                public void onOperateClicked(boolean operation) {
                    if (operation) {
                        ActivityStack.returnToHome();
                    }
                }
            });
        }
        // Shows only when not already visible, so repeated back presses do not reopen it.
        if (exitDialog != null && !exitDialog.isShowing()) {
            exitDialog.show();
        }
    }

    /**
     * Sends the SSID and password as one line: the function name without its leading slash, a
     * comma, the JSON object and a newline. With "/SetWizardWireless", substring(1) gives
     * "SetWizardWireless". Timestamp is in seconds (milliseconds / 1000). The loading indicator is
     * shown on every call, resends included.
     */
    private void sendWizardConfig() {
        showLoading();
        try {
            String function = "/SetWizardWireless".substring(1);
            JSONObject object = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("Ssid",ssidEditText.getText().toString());
            data.put("Password",passEditText.getText().toString());
            object.put("AppId", MeshStorage.getOrCreateUuid(this));
            object.put("Timeout",0);
            object.put("ErrorCode",0);
            object.put("Data",data);
            object.put("Timestamp",System.currentTimeMillis() / 1000);
            String json = object.toString();

            // The flag and the pending timeout are reset before the write, so a reply that arrives
            // quickly is not overwritten.
            wirelessReplied = false;
            wirelessHandler.removeMessages(1);
            BluetoothManager2.currentCommand = "/SetWizardWireless";
            BluetoothManager2.getInstance().write((function + "," + json + "\n").getBytes());

            wirelessHandler.sendEmptyMessageDelayed(1,5000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for WAN info with a one-element Data array holding WanProto 0; the reply's first
     * element carries the value read in Event. This frame has no Timestamp field.
     */
    private void requestWanInfo() {
        try {
            String function = "/GetMWanInfo".substring(1);
            JSONObject object = new JSONObject();
            JSONArray data = new JSONArray();
            JSONObject info = new JSONObject();
            info.put("WanProto",0);
            data.put(info);
            object.put("AppId", MeshStorage.getOrCreateUuid(this));
            object.put("Timeout",0);
            object.put("ErrorCode",0);
            object.put("Data",data);
            String json = object.toString();

            wanInfoReceived = false;
            wirelessHandler.removeMessages(3);
            BluetoothManager2.currentCommand = "/GetMWanInfo";
            BluetoothManager2.getInstance().write((function + "," + json + "\n").getBytes());

            wirelessHandler.sendEmptyMessageDelayed(3,5000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bluetooth command reply event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ResultMessage event) {
        // Replies are ignored unless this activity is on top of ActivityStack, compared by simple
        // class name.
        if (!ActivityStack.getTopActivityName().equals(getClass().getSimpleName())) {
            return;
        }

        // Only type 22 events are replies here. For each named command, ErrorCode 0 moves the
        // wizard forward, 2 resends the same command, and anything else ends it.
        if (event.type == 22) {
            if (BluetoothProtocol.containsCommand(event.message,"/SetWizardWireless")) {
                wirelessReplied = true;
                try {
                    JSONObject object = BluetoothProtocol.parseMessage(event.message);
                    if (object != null && object.optInt("ErrorCode") == 0) {
                        requestWanInfo();
                    } else if (object != null && object.optInt("ErrorCode") == 2) {
                        sendWizardConfig();
                    } else {
                        // Any other outcome, including a reply that parses to null, opens the
                        // result screen with index 9 instead of the success index 7.
                        Intent intent = new Intent(this, GuideResultActivity.class);
                        intent.putExtra("index",9);
                        startActivity(intent);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ActivityStack.showBluetoothError();
                }
            } else if (BluetoothProtocol.containsCommand(event.message,"/SetMeshInitByBt")) {
                meshInitReplied = true;
                try {
                    JSONObject object = BluetoothProtocol.parseMessage(event.message);
                    if (object != null && object.optInt("ErrorCode") == 0) {
                        meshInitOk = true;
                        // If the bind event already arrived, this starts the result screen and
                        // finishes the activity; the disconnect below still runs either way.
                        openResultIfReady();
                        BluetoothManager2.getInstance().disconnect();
                    } else if (object != null && object.optInt("ErrorCode") == 2) {
                        sendMeshInit();
                    } else {
                        ActivityStack.showBluetoothError();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ActivityStack.showBluetoothError();
                }
            } else if (BluetoothProtocol.containsCommand(event.message,"/GetMWanInfo")) {
                wanInfoReceived = true;
                try {
                    JSONObject object = BluetoothProtocol.parseMessage(event.message);
                    if (object != null && object.optInt("ErrorCode") == 0) {
                        JSONArray data = object.optJSONArray("Data");
                        // Stored in the static wanProto, which saveMeshToCloud reads as "mode", so
                        // it must be set before that call.
                        BluetoothManager2.wanProto = data.optJSONObject(0).optInt("WanProto");
                        // The bind request and mesh init go out back to back; their completions
                        // come back independently as an ApiEvent and a Bluetooth reply.
                        saveMeshToCloud();
                        sendMeshInit();
                    } else if (object != null && object.optInt("ErrorCode") == 2) {
                        requestWanInfo();
                    } else {
                        ActivityStack.showBluetoothError();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ActivityStack.showBluetoothError();
                }
            } else if (event.message.contains("\"ErrorCode\":2")) {
                if ("/SetWizardWireless".equals(BluetoothManager2.currentCommand)) {
                    sendWizardConfig();
                } else if ("/SetMeshInitByBt".equals(BluetoothManager2.currentCommand)) {
                    sendMeshInit();
                } else if ("/GetMWanInfo".equals(BluetoothManager2.currentCommand)) {
                    requestWanInfo();
                }
            }
        }
    }

    /**
     * Builds the bind body from the static BluetoothManager2 fields currentAddress, wanProto and
     * lastError plus the entered SSID, with a timestamp in seconds. A JSONException is only
     * logged, and whatever was built is still sent. The result comes back as an ApiEvent of type
     * 4.
     */
    private void saveMeshToCloud() {
        JSONObject object = new JSONObject();
        try {
            object.put("meshId", BluetoothManager2.currentAddress);
            object.put("ssid",ssidEditText.getText().toString());
            object.put("mode",BluetoothManager2.wanProto);
            JSONArray array = new JSONArray();
            JSONObject device = new JSONObject();
            device.put("deviceSn",BluetoothManager2.lastError);
            device.put("timestamp",System.currentTimeMillis() / 1000);
            array.put(device);
            object.put("deviceSns",array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.getInstance().bindDevices(object.toString(),true,false);
    }

    /**
     * Api net event.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ApiEvent event) {
        // Only type 4 events, the bind result, are handled here.
        if (event.type == 4) {
            // A failed bind still marks scanCount 3, adds the parsed mesh and sets binded, so the
            // wizard still reaches the result screen.
            if (event.status != 200) {
                BluetoothManager2.scanCount = 3;
            }
            // The mesh parsed from the response goes to the front of MeshApplication.meshes before
            // the list is saved.
            MeshEntity meshEntity = MeshStorage.parseMeshEntity(event.message);
            MeshApplication.meshes.add(0,meshEntity);
            MeshStorage.saveNodeList(this,false);
            binded = true;
            openResultIfReady();
        }
    }


    /**
     * Opens the success result screen once both meshInitOk and binded are true. It is called after
     * each of the two flags is set, so whichever event arrives second starts the screen.
     */
    private void openResultIfReady() {
        if (meshInitOk && binded) {
            if (resultOpened) {
                return;
            }
            resultOpened = true;

            Intent intent = new Intent(this,GuideResultActivity.class);
            intent.putExtra("index",7);
            // The SSID is passed as "tag" and the password as "hour", and both are also copied
            // into static BluetoothManager2 fields before the activity finishes.
            intent.putExtra("tag", ssidEditText.getText().toString());
            intent.putExtra("hour", passEditText.getText().toString());
            BluetoothManager2.lastResponse = ssidEditText.getText().toString();
            BluetoothManager2.pendingCommand = passEditText.getText().toString();
            startActivity(intent);
            finish();
        }
    }
}
