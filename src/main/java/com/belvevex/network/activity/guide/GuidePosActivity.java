/*
 * Collects a name for a network node during guided setup and sends it to the router over
 * Bluetooth, or forwards it to the result screen. When type is 0, the user types a name or picks
 * one from a room grid and can set a bridge or static IP mode through NodeStaticIpActivity. Next
 * then sends a SetDevInfo frame. The reply comes back as a type 22 ResultMessage to Event, which
 * opens GuideNetworkingActivity, resends or shows an error. For any other type, Next passes the
 * typed name straight to AddNetResultActivity. GuidePosHandler's delayed message and the
 * responseReceived flag together detect a reply that never arrives, and leaving while logged in
 * and connected offers a restart through GuideRestartActivity.
 */
package com.belvevex.network.activity.guide;

import io.reactivex.functions.Consumer;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.activity.drawer.AddNetResultActivity;
import com.belvevex.network.activity.wifi.NodeStaticIpActivity;
import com.belvevex.network.adapter.room.RoomAdapter;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.bluetooth.BluetoothManager2;
import com.belvevex.network.bluetooth.BluetoothProtocol;
import com.belvevex.network.vendor.OrderedProperties;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.api.ApiEndpoints;
import com.belvevex.network.entity.app.BridgeStaticIPEntity;
import com.belvevex.network.event.ResultMessage;
import com.belvevex.network.util.ActivityStack;
import com.belvevex.network.util.FormatUtils;
import com.belvevex.network.util.LogUtils;
import com.belvevex.network.util.AssetConfigs;
import com.belvevex.network.util.MeshStorage;
import com.taotronics.router.R;

import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class GuidePosActivity extends BaseActivity {

    /**
     * Cleared before each SetDevInfo send and set by Event on any SetDevInfo reply, whether it
     * succeeded or not. GuidePosHandler reads it when the delayed timeout fires.
     */
    private boolean responseReceived;
    /**
     * Read from the "index" extra and -1 when the extra is absent. Only 0 selects the Bluetooth
     * path; -1 and every other value take the name-only path, and onBackPressed adds restart
     * handling only for 1.
     */
    private int type;
    private EditText newNameEdit;
    private TextView netModeText;
    private EditText nameEdit;
    private TextView nextButton;
    private View netLayout;
    /**
     * Forwarded unchanged to AddNetResultActivity under the "index" key.
     */
    private String intentTag;
    /**
     * Starts as a fresh entity and is only ever replaced by a non-null one from onActivityResult,
     * so the click handler always attaches it.
     */
    private BridgeStaticIPEntity staticIpEntity = new BridgeStaticIPEntity();
    private GuidePosHandler handler;

    /**
     * Built on first use by showRestartDialog and reused afterwards; onDestroy dismisses it if it
     * is still showing.
     */
    private OperateDialog restartDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        connectionDialogEnabled = false;

        Intent intent = getIntent();
        type = intent.getIntExtra("index", -1);
        intentTag = getIntent().getStringExtra("tag");

        TextView actTitle = findViewById(R.id.activity_guide_pos_title);

        findViewById(R.id.activity_guide_pos_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.activity_guide_pos_close1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logged in and connected asks for confirmation before restarting; logged in but
                // disconnected clears the login and returns to the network list; not logged in
                // simply closes this screen.
                if (MeshApplication.loggedIn) {
                    if (BluetoothManager2.connected) {
                        showRestartDialog();
                    } else {
                        MeshApplication.loggedIn = false;
                        ActivityStack.backToNetworkList();
                    }
                } else
                    finish();
            }
        });

        netLayout = findViewById(R.id.activity_guide_pos_netLy);
        netLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GuidePosActivity.this, NodeStaticIpActivity.class);
                if (null != staticIpEntity) {
                    intent.putExtra("index", 0);
                    intent.putExtra("tag", staticIpEntity);
                }
                // Request code 17 is the one onActivityResult checks for a returned static IP
                // entity.
                startActivityForResult(intent, 17);
            }
        });

        nameEdit = findViewById(R.id.activity_guide_pos_ev);
        View newNameLayout = findViewById(R.id.activity_guide_pos_newLy);
        newNameEdit = findViewById(R.id.activity_guide_pos_ev1);
        netModeText = findViewById(R.id.activity_guide_pos_netTv);
        nextButton = findViewById(R.id.activity_guide_pos_next);

        GridView roomGrid = findViewById(R.id.activity_guide_room_gridview);

        // Mirrors type == 0 and decides which edit field drives the Next button's enabled state.
        boolean isInputIndex = false;
        if (type == 0) {
            isInputIndex = true;

            nameEdit.setVisibility(View.VISIBLE);
            newNameLayout.setVisibility(View.GONE);

            findViewById(R.id.activity_guide_pos_step).setVisibility(View.VISIBLE);

            roomGrid.setVisibility(View.VISIBLE);
            setupRoomList(roomGrid);
        } else {
            // Non-zero types switch to the second layout: the extra close button, a title, a
            // different Next label, the new-name field and no network mode row.
            findViewById(R.id.activity_guide_pos_close1).setVisibility(View.VISIBLE);
            findViewById(R.id.activity_guide_pos_guideLy).setVisibility(View.GONE);
            actTitle.setVisibility(View.VISIBLE);

            nameEdit.setVisibility(View.GONE);
            newNameLayout.setVisibility(View.VISIBLE);

            actTitle.setText(getResources().getString(R.string.act_guide_pos_title2));
            nextButton.setText(getResources().getString(R.string.act_guide_pos_next));

            netLayout.setVisibility(View.GONE);
        }

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 假如是发送到蓝牙，下一步根据返回结果在Event中处理
                if (type == 0)
                    sendSetDevInfo();
                else
                    goToAddNetResult();
            }
        });

        // RxBinding's textChanges emits the current text as soon as it is subscribed, so the
        // button starts disabled while the field is empty.
        if (isInputIndex) {
            // 输入节点信息
            com.jakewharton.rxbinding2.widget.RxTextView.textChanges(nameEdit)
                    .subscribe(new Consumer<CharSequence>() {
                        @Override
                        public void accept(CharSequence charSequence) {
                            updateNextButton(charSequence);
                        }

                        private void updateNextButton(CharSequence charSequence) {
                            // Enabled only for 1 to 32 characters; a 33-character name, or an
                            // empty field, greys the button out and disables it.
                            boolean flag = !TextUtils.isEmpty(charSequence) && nameEdit.length() <= 32;
                            if (flag) {
                                nextButton.setEnabled(true);
                                nextButton.setTextColor(Color.WHITE);
                                nextButton.setBackground(ContextCompat.getDrawable(GuidePosActivity.this, R.drawable.shape_wireless_save_tt));
                            } else {
                                nextButton.setEnabled(false);
                                nextButton.setTextColor(Color.parseColor("#B2B2B2"));
                                nextButton.setBackground(ContextCompat.getDrawable(GuidePosActivity.this, R.drawable.shape_send_disable));
                            }
                        }
                    }).isDisposed();
        } else {
            // Same 1 to 32 character rule, applied to the new-name field used by the non-zero
            // types.
            com.jakewharton.rxbinding2.widget.RxTextView.textChanges(newNameEdit)
                    .subscribe(new Consumer<CharSequence>() {
                        @Override
                        public void accept(CharSequence charSequence) {
                            updateNextButton(charSequence);
                        }

                        private void updateNextButton(CharSequence charSequence) {
                            boolean flag = !TextUtils.isEmpty(charSequence) && newNameEdit.length() <= 32;
                            if (flag) {
                                nextButton.setEnabled(true);
                                nextButton.setTextColor(Color.WHITE);
                                nextButton.setBackground(ContextCompat.getDrawable(GuidePosActivity.this, R.drawable.shape_wireless_save_tt));
                            } else {
                                nextButton.setEnabled(false);
                                nextButton.setTextColor(Color.parseColor("#B2B2B2"));
                                nextButton.setBackground(ContextCompat.getDrawable(GuidePosActivity.this, R.drawable.shape_send_disable));
                            }
                        }
                    }).isDisposed();
        }

        // Created at the end of onCreate. sendSetDevInfo relies on it, and it only runs from
        // clicks or events after this point.
        handler = new GuidePosHandler(this);
    }

    /**
     * Fills the grid with twelve preset room names. Tapping one highlights it and copies its text
     * into nameEdit, which fires the text watcher and so enables Next.
     */
    private void setupRoomList(GridView roomGrid) {
        List<String> stringList = Arrays.asList(new String[]{
                getResources().getString(R.string.activity_guide_room_selection1),
                getResources().getString(R.string.activity_guide_room_selection2),
                getResources().getString(R.string.activity_guide_room_selection3),
                getResources().getString(R.string.activity_guide_room_selection4),
                getResources().getString(R.string.activity_guide_room_selection5),
                getResources().getString(R.string.activity_guide_room_selection6),
                getResources().getString(R.string.activity_guide_room_selection7),
                getResources().getString(R.string.activity_guide_room_selection8),
                getResources().getString(R.string.activity_guide_room_selection9),
                getResources().getString(R.string.activity_guide_room_selection10),
                getResources().getString(R.string.activity_guide_room_selection11),
                getResources().getString(R.string.activity_guide_room_selection12)
        });

        final RoomAdapter roomAdapter = new RoomAdapter(this, stringList);
        roomGrid.setAdapter(roomAdapter);
        roomGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                roomAdapter.setSelection(position);
                if (type == 0)
                    nameEdit.setText(roomAdapter.getText(position));
                else
                    nameEdit.setText(roomAdapter.getText(position));
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Only type 1 gets the logged-in and connected handling, which matches the second close
        // button; all other types use the normal back behaviour.
        if (type == 1) {
            if (MeshApplication.loggedIn) {
                if (BluetoothManager2.connected) {
                    showRestartDialog();
                } else {
                    MeshApplication.loggedIn = false;
                    ActivityStack.backToNetworkList();
                }
            } else
                super.onBackPressed();
        } else
            super.onBackPressed();
    }

    private void showRestartDialog() {
        if (null == restartDialog) {
            restartDialog = new OperateDialog(this);
            restartDialog.setTitle(getResources().getString(R.string.dialog_guide_exit_restart_title));
            restartDialog.setEnsureText(getResources().getString(R.string.ensure));
            restartDialog.setCancelText(getResources().getString(R.string.dazoo_cancel));
            // The listener passes the user's boolean choice to onRestartDialogResult.
            restartDialog.setOperateListener(restart -> onRestartDialogResult(restart));
        }
        if (null != restartDialog) {
            if (!restartDialog.isShowing())
                restartDialog.show();
        }
    }

    private void onRestartDialogResult(boolean restart) {
        // A false result does nothing here, so the user stays on this screen.
        if (restart) {
            MeshApplication.loggedIn = false;
            startActivity(new Intent(this, GuideRestartActivity.class));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing pending messages stops a SetDevInfo timeout from firing after this screen is
        // gone.
        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if (null != restartDialog && restartDialog.isShowing())
            restartDialog.dismiss();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_guide_pos;
    }

    /**
     * 直接跳转到AddNetResultActivity
     */
    private void goToAddNetResult() {
        // The name travels under "tag" and intentTag under "index". finish removes this screen, so
        // back from the result screen skips it.
        Intent intent = new Intent(GuidePosActivity.this, AddNetResultActivity.class);
        intent.putExtra("index", intentTag);
        intent.putExtra("tag", newNameEdit.getText().toString());
        startActivity(intent);

        finish();
    }

    /**
     * 设置主路由节点信息
     */
    private void sendSetDevInfo() {
        // The loading indicator stays up until Event sees an ErrorCode 0 reply; the other outcomes
        // do not dismiss it here.
        showLoading();
        try {
            String topic = "/SetDevInfo";
            // Drops the leading slash, so the frame reads "SetDevInfo,{json}\n". lastMessage keeps
            // the slashed form that Event compares against.
            topic = topic.substring(1);

            JSONObject msgObj = new JSONObject();
            JSONObject dataObj = new JSONObject();
            dataObj.put("NickName", nameEdit.getText().toString());
            // An index into the zone table, worked out from the device's current UTC offset by
            // getTimeZoneNumber.
            dataObj.put("TimeZoneNumber", getTimeZoneNumber());

            dataObj.put("CountryCode", FormatUtils.getCountryCode(this));
            dataObj.put("Server", ApiEndpoints.host);

            msgObj.put("AppId", MeshStorage.getOrCreateUuid(this));
            msgObj.put("Timeout", 0);
            msgObj.put("ErrorCode", 0);
            msgObj.put("Data", dataObj);
            // Unix time in seconds, not milliseconds.
            msgObj.put("Timestamp", System.currentTimeMillis() / 1000);

            String sendMsg = topic + "," + msgObj.toString() + "\n";

            if (!TextUtils.isEmpty(sendMsg)) {
                LogUtils.error("bluetooth form msg:" + sendMsg);
                // Event's fallback branch uses this to tell whether a bare ErrorCode 2 message
                // belongs to this request.
                BluetoothManager2.lastMessage = "/SetDevInfo";
                responseReceived = false;
                // Clears any timeout still pending from an earlier send before the new one is
                // scheduled.
                handler.removeMessages(GuidePosHandler.DELAY_BLUETOOTH_TIMEOUT);
                BluetoothManager2.getInstance().write(sendMsg.getBytes());
                // Each send, including the resends on ErrorCode 2, schedules its own 5 s timeout.
                // The timeout reports an error only if no /SetDevInfo reply has been seen since this send.
                handler.sendEmptyMessageDelayed(GuidePosHandler.DELAY_BLUETOOTH_TIMEOUT, 5000);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the current offset into a "±HH:" prefix plus minutes and looks it up. For UTC+5:30,
     * 19800000 ms gives 5.5 hours, so tempD is 0.5, temp is 5, the prefix is "+05:" and intD is
     * 30, which searches for "+05:30". For -3.5 hours, Java's % keeps the sign, so tempD is -0.5,
     * temp is -3, the prefix is "-03:" and the minutes are 30. Offsets of ten hours or more print
     * as "-10:" or "+10:".
     */
    private int getTimeZoneNumber() {
        TimeZone tz = TimeZone.getDefault();
        double timeZoneOffsetMills = tz.getOffset(System.currentTimeMillis()) / 3600000d;

        double tempD = timeZoneOffsetMills % 1;
        int temp = (int) (timeZoneOffsetMills - tempD);

        StringBuilder builder = new StringBuilder();
        if (temp < 0) {
            if (temp > -10) {
                builder.append("-");
                builder.append("0");
                builder.append(Math.abs(temp));
            } else {
                builder.append(temp);
            }
        } else {
            if (temp < 10) {
                builder.append("+");
                builder.append("0");
                builder.append(temp);
            } else {
                builder.append("+");
                builder.append(temp);
            }
        }
        builder.append(":");

        int intD = (int) (Math.abs(tempD) * 60);
        int result = findTimeZoneIndex(builder.toString(), intD);
        // If no zone entry lists the exact minutes, the whole-hour form such as "+05:00" is tried
        // instead; -1 can still come back.
        if (-1 == result)
            result = findTimeZoneIndex(builder.toString(), 0);
        return result;
    }

    /**
     * Minutes below 10 are written as "00", so "+05:" with 45 gives "+05:45" and with 5 gives
     * "+05:00". The zone file is reloaded on every call, and the first value containing the text
     * wins in keySet order. A key such as "zone12" gives 12, and Integer.parseInt throws if the
     * rest of the key is not numeric.
     */
    private int findTimeZoneIndex(String text, int min) {
        String timeZoneOffset;
        if (min < 10) {
            timeZoneOffset = text + "00";
        } else {
            if (min < 60)
                timeZoneOffset = text + min;
            else
                timeZoneOffset = text + "00";
        }
        LogUtils.error("timeZoneOffset:" + timeZoneOffset);

        int result = -1;
        OrderedProperties zoneProperties = AssetConfigs.loadZoneProperties(this, FormatUtils.getZoneFileName());
        for (Object key : zoneProperties.keySet()) {
            String timeZoneInfo = (String) zoneProperties.get(key);
            if (null != timeZoneInfo && timeZoneInfo.contains(timeZoneOffset)) {
                String tag = (String) key;
                result = Integer.parseInt((tag).replace("zone", ""));
                break;
            }
        }
        return result;
    }

    /**
     * Runs on the main thread for every ResultMessage, but only type 22 messages are examined.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ResultMessage resultMessage) {
        if (resultMessage.type == 22) {
            if (BluetoothProtocol.containsCommand(resultMessage.message, "/SetDevInfo")) {
                responseReceived = true;
                try {
                    JSONObject object = BluetoothProtocol.parseMessage(resultMessage.message);
                    // optInt returns 0 when ErrorCode is missing, so a reply without that field
                    // counts as success. Success only opens the next screen for type 0 and does
                    // not finish this one.
                    if (null != object && object.optInt("ErrorCode") == 0) {
                        // 设置成功 去查询节点数据
                        dismissLoading();
                        if (type == 0)
                            startActivity(new Intent(this, GuideNetworkingActivity.class));
                    } else if (null != object && object.optInt("ErrorCode") == 2) {
                        sendSetDevInfo();
                    } else
                        ActivityStack.showBluetoothError();
                } catch (JSONException e) {
                    e.printStackTrace();
                    ActivityStack.showBluetoothError();
                }
            } else if (resultMessage.message.contains("\"ErrorCode\":2") && "/SetDevInfo".equals(BluetoothManager2.lastMessage)) {
                sendSetDevInfo();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request 17 is handled, and the entity comes back under "index". A BrState of 0
        // shows the first bridge label; any other value shows the second.
        if (requestCode == 17) {
            if (resultCode == RESULT_OK && data != null) {
                BridgeStaticIPEntity entity = data.getParcelableExtra("index");
                if (entity != null) {
                    staticIpEntity = entity;
                    netModeText.setText((staticIpEntity.getBrState() == 0) ?
                            getResources().getString(R.string.activity_lab_si_bridge_choose1) : getResources().getString(R.string.activity_lab_si_bridge_choose2));
                }
            }
        }
    }

    /**
     * Holds the activity through a SoftReference and does nothing once it has been cleared.
     */
    static class GuidePosHandler extends Handler {

        static final int DELAY_BLUETOOTH_TIMEOUT = 1;

        SoftReference<GuidePosActivity> activityRef;

        GuidePosHandler(GuidePosActivity activity) {
            this.activityRef = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            GuidePosActivity activity = activityRef.get();
            if (activity == null) return;

            // The error shows only if no SetDevInfo reply has arrived since the latest send; any
            // other message code is ignored.
            if (msg.what == DELAY_BLUETOOTH_TIMEOUT && !activity.responseReceived)
                ActivityStack.showBluetoothError();
        }
    }
}
