/*
 * Shows the result of searching for a new device, driven by a serial passed as the "index" string
 * extra: an empty or missing value shows the failure layout, otherwise the serial is displayed.
 * Buttons lead on to placement (GuidePosActivity, with the serial as "tag"), back to
 * AddNetActivity to search again, or to ScanActivity. The close button and the back key share one
 * exit rule built on the global MeshApplication.loggedIn and BluetoothManager2.connected flags,
 * and offer a restart confirmation when both are true. A click on snTip opens a BlinkDialog and
 * publishes an MQTT request asking the node with this serial to blink fast.
 */
package com.belvevex.network.activity.drawer;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.activity.guide.GuidePosActivity;
import com.belvevex.network.activity.guide.GuideRestartActivity;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.bluetooth.BluetoothManager2;
import com.belvevex.network.dialog.BlinkDialog;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.util.ActivityStack;
import com.belvevex.network.util.MeshStorage;
import com.taotronics.router.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索设备
 */
public class SearchDeviceActivity extends BaseActivity {

    /**
     * 设备的Sn
     */
    private String tag;
    /**
     * Created on the first showBlinkDialog call and reused afterwards.
     */
    private BlinkDialog blinkDialog;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_net_search;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionDialogEnabled = false;
        // Here the "index" key carries a String; null and "" both count as "not found" in
        // initViews.
        tag = getIntent().getStringExtra("index");

        initViews();
    }

    /**
     * Built lazily by showRestartDialog and reused; onDestroy dismisses it if it is still showing,
     * so the dialog window does not outlive the activity.
     */
    private OperateDialog restartDialog;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (restartDialog != null && restartDialog.isShowing()) {
            restartDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // Logged in and connected: ask before restarting. Logged in but not connected: clear the
        // login flag and unwind to the network list. Not logged in: normal back handling.
        if (MeshApplication.loggedIn) {
            if (BluetoothManager2.connected) {
                showRestartDialog();
            } else {
                MeshApplication.loggedIn = false;
                ActivityStack.backToNetworkList();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 初始化交互事控件
     */
    private void initViews() {
        // Same rule as onBackPressed, except that the not-logged-in case calls finish() directly.
        findViewById(R.id.activity_add_net_search_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MeshApplication.loggedIn) {
                    if (BluetoothManager2.connected) {
                        showRestartDialog();
                    } else {
                        MeshApplication.loggedIn = false;
                        ActivityStack.backToNetworkList();
                    }
                } else {
                    finish();
                }
            }
        });

        //搜索结果
        TextView result = findViewById(R.id.activity_add_net_search_result);
        //搜索结果：图标
        ImageView resultImg = findViewById(R.id.activity_add_net_search_resultImg);
        //搜索结果：失败信息
        TextView resultFailInfo = findViewById(R.id.activity_add_net_search_fail_info);
        //搜索结果：sn标签文字
        TextView sn = findViewById(R.id.activity_add_net_search_sn);
        //搜索结果：sn标签View
        View snView = findViewById(R.id.activity_add_net_search_snView);
        //搜索结果：sn内容
        TextView snTV = findViewById(R.id.activity_add_net_search_snTV);
        //搜索结果：查看按钮
        View snTip = findViewById(R.id.activity_add_net_search_snTip);
        //按钮：重新搜索
        TextView re = findViewById(R.id.activity_add_net_search_re);
        //按钮：安置位置
        TextView func = findViewById(R.id.activity_add_net_search_func);
        //按钮：重新搜索
        TextView func1 = findViewById(R.id.activity_add_net_search_func1);
        //按钮：扫描路由
        TextView fail = findViewById(R.id.activity_add_net_search_fail);

        //如果搜索结果sn值为空
        if (TextUtils.isEmpty(tag)) {
            // Failure layout: of the four buttons only func1 (search again) stays visible; re,
            // func and fail are hidden.
            result.setText(getResources().getString(R.string.search_fail));
            resultImg.setBackgroundResource(R.drawable.error);
            resultFailInfo.setVisibility(View.VISIBLE);
            sn.setVisibility(View.GONE);
            snView.setVisibility(View.GONE);

            re.setVisibility(View.GONE);
            func.setVisibility(View.GONE);
            func1.setVisibility(View.VISIBLE);
            fail.setVisibility(View.GONE);

            //如果搜索结果sn获取成功
        } else {
            // The success branch leaves the four buttons' visibility as the layout defines it and
            // hides snTip.
            result.setText(getResources().getString(R.string.new_devide_found1));
            sn.setVisibility(View.VISIBLE);
            snView.setVisibility(View.VISIBLE);
            snTV.setText(tag);
            snTip.setVisibility(View.GONE);
        }

        //安置位置
        func.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SearchDeviceActivity.this, GuidePosActivity.class);
                // GuidePosActivity receives index 1 together with the serial under "tag".
                intent.putExtra("index", 1);
                intent.putExtra("tag", tag);
                startActivity(intent);
                finish();
            }
        });
        //重新搜索
        re.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SearchDeviceActivity.this, AddNetActivity.class);
                // re and func1 build the same intent, so both return to AddNetActivity with index
                // 3.
                intent.putExtra("index", 3);
                startActivity(intent);
                finish();
            }
        });
        //重新搜索
        func1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SearchDeviceActivity.this, AddNetActivity.class);
                intent.putExtra("index", 3);
                startActivity(intent);
                finish();
            }
        });
        //扫描路由
        fail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts ScanActivity with no extras, unlike ScanQrcodeResultActivity, which
                // passes index 1.
                Intent intent = new Intent(SearchDeviceActivity.this, ScanActivity.class);
                startActivity(intent);
                finish();
            }
        });
        //查看sn
        snTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBlinkDialog();
            }
        });
    }

    /**
     * 展示退出提示
     */
    private void showRestartDialog() {
        if (restartDialog == null) {
            restartDialog = new OperateDialog(this);
            restartDialog.setTitle(getResources().getString(R.string.dialog_guide_exit_restart_title));
            restartDialog.setEnsureText(getResources().getString(R.string.ensure));
            restartDialog.setCancelText(getResources().getString(R.string.dazoo_cancel));
            // The user's choice goes to gotoRestartActivity as a boolean.
            restartDialog.setOperateListener(confirmed -> gotoRestartActivity(confirmed));
        }
        if (restartDialog != null && !restartDialog.isShowing()) {
            restartDialog.show();
        }
    }

    private void gotoRestartActivity(boolean restart) {
        // Cancelling (false) leaves this screen and the login flag as they are; confirming clears
        // loggedIn, opens GuideRestartActivity and closes this screen.
        if (restart) {
            MeshApplication.loggedIn = false;
            startActivity(new Intent(this, GuideRestartActivity.class));
            finish();
        }
    }

    /**
     * 展示指示灯控制Dialog
     */
    private void showBlinkDialog() {
        // Returning early while the dialog is already showing means repeated taps do not send the
        // blink request again; it is sent only when the dialog is newly shown.
        if (blinkDialog != null && blinkDialog.isShowing()) {
            return;
        }
        if (blinkDialog == null) {
            blinkDialog = new BlinkDialog(this);
        }
        if (!blinkDialog.isShowing()) {
            blinkDialog.show();
            sendBlinkRequest();//发送请求
        }
    }

    /**
     * 发送请求
     */
    private void sendBlinkRequest() {
        //发送SetLedFastBlink请求
        try {
            // Resulting message: {"AppId": app uuid, "Timeout": 0, "ErrorCode": 0, "Data":
            // {"NodeSn": serial}}.
            JSONObject rootObject = new JSONObject();
            JSONObject dataObject = new JSONObject();
            dataObject.put("NodeSn", tag);
            rootObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            rootObject.put("Timeout", 0);
            rootObject.put("ErrorCode", 0);
            rootObject.put("Data", dataObject);
            // The JSON text is converted with the platform default charset (UTF-8 on Android) and
            // published to the "/SetLedFastBlink" topic.
            MqttManager.getInstance().publish("/SetLedFastBlink", rootObject.toString().getBytes(), false);//发送消息
        } catch (JSONException e) {
            // A JSON error is only printed: nothing is published, and the blink dialog stays open.
            e.printStackTrace();
        }
    }

}
