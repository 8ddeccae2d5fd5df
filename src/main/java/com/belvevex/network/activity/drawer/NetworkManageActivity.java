/*
 * Shows one MeshEntity, passed in the "index" extra, and offers actions on it: rename, switch to
 * main, submit a report, view an existing report, and remove one's own permission. Row visibility
 * is set once in initViews from the entity's fields, MqttManager's local connection and
 * MeshApplication.currentSsidText; the submit row is updated again on each TypeHolder event.
 * Clicks are throttled to one per second. A rename comes back through onActivityResult with
 * request 17. Permission removal goes through a confirmation dialog, and its result arrives as a
 * type 35 ApiEvent.
 */
package com.belvevex.network.activity.drawer;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.belvevex.network.MainActivity;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.activity.report.ReportInputActivity;
import com.belvevex.network.activity.report.ReportZResultActivity;
import com.belvevex.network.api.ApiClient;
import com.belvevex.network.api.ApiEvent;
import com.belvevex.network.api.ErrorCodes;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.entity.MeshEntity;
import com.belvevex.network.entity.report.ReportEntity;
import com.belvevex.network.event.TypeHolder;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttUtils;
import com.belvevex.network.util.FormatUtils;
import com.belvevex.network.util.ToastUtils;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 网络管理
 */

public class NetworkManageActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read from the "index" extra in onCreate and used without a null check, so the extra must be
     * present. It is also sent to NetworkUpdateActivity and has its alias changed after a rename.
     */
    private MeshEntity meshEntity;
    /**
     * 手机号
     */
    private View phoneRow;
    /**
     * 拥有者手机号
     */
    private TextView phoneText;
    /**
     * 名称alias
     */
    private View aliasRow;
    /**
     * 主从
     */
    private View mainRow;
    /**
     * Z提交问题入口
     */
    private View submitRow;
    /**
     * Z问题详情入口
     */
    private View seeRow;
    /**
     * 移出权限
     */
    private View permissionRow;

    /**
     * Starting at -1 means the first click always passes the one-second check in onClick.
     */
    private long lastClickTime = -1L;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_network_manage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller must put a Serializable MeshEntity under "index"; initViews dereferences it
        // straight away.
        meshEntity = (MeshEntity) getIntent().getSerializableExtra("index");
        // 设置没有加载圈圈
        connectionDialogEnabled = false;
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears MqttUtils.featureMask to an empty string each time this page comes to the
        // foreground.
        MqttUtils.featureMask = "";
    }

    private void initViews() {
        // 标题栏
        titleView = findViewById(R.id.titleView);
        // Title falls back from alias to SSID to mesh id, using the first non-empty one.
        if (!TextUtils.isEmpty(meshEntity.getAlias())) {
            titleView.setTitle(meshEntity.getAlias());
        } else if (!TextUtils.isEmpty(meshEntity.getSsid())) {
            titleView.setTitle(meshEntity.getSsid());
        } else {
            titleView.setTitle(meshEntity.getMeshId());
        }
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        // 设置状态字体
        TextView statusText = findViewById(R.id.activity_network_manage_statusTv);
        // State 0 is red with the last-state time, 1 is green online, 2 and 3 both show the wait
        // text, and 4 is red error. Any other value leaves the text view as laid out.
        if (meshEntity.getState() == 0) {
            statusText.setTextColor(Color.parseColor("#D6000F"));
            // The stored time is taken as seconds and multiplied by 1000L, so the product is a
            // long. For example, 1000 s becomes 1,000,000 ms, formatted in the device's default
            // time zone.
            Date date = new Date(meshEntity.getLastStateTime() * 1000L);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            statusText.setText(sdf.format(date) + "  " + getResources().getString(R.string.act_net_list_offline));
        } else if (meshEntity.getState() == 1) {
            statusText.setTextColor(Color.parseColor("#57B47C"));
            statusText.setText(getResources().getString(R.string.act_net_list_online));
        } else if (meshEntity.getState() == 2) {
            statusText.setTextColor(Color.parseColor("#3C4349"));
            statusText.setText(getResources().getString(R.string.act_net_list_wait));
        } else if (meshEntity.getState() == 3) {
            statusText.setTextColor(Color.parseColor("#3C4349"));
            statusText.setText(getResources().getString(R.string.act_net_list_wait));
        } else if (meshEntity.getState() == 4) {
            statusText.setTextColor(Color.parseColor("#D6000F"));
            statusText.setText(getResources().getString(R.string.act_net_list_error));
        }
        // mesh拥有者UserId
        phoneRow = findViewById(R.id.activity_network_manage_phone);
        phoneText = findViewById(R.id.activity_network_manage_phoneTv);
        // 拥有者id为空时使用MeshApplication中的值
        if (TextUtils.isEmpty(meshEntity.getMasterUserId())) {
            // An empty owner id falls back to MeshApplication.currentSsidText. The same value is
            // shown again after a successful permission removal.
            phoneText.setText(MeshApplication.currentSsidText);
        } else {
            phoneText.setText(meshEntity.getMasterUserId());
        }
        // name
        aliasRow = findViewById(R.id.activity_network_manage_alias);
        aliasRow.setOnClickListener(this);
        // main
        mainRow = findViewById(R.id.activity_network_manage_main);
        mainRow.setOnClickListener(this);
        TextView mainTv = findViewById(R.id.activity_network_manage_mainTv);
        // Authority 1 selects the main1 label. switchToMain branches on the same value.
        if (meshEntity.getAuthority() == 1) {
            mainTv.setText(getResources().getString(R.string.act_network_manage_main1));
        } else {
            mainTv.setText(getResources().getString(R.string.act_network_manage_main));
        }
        // Z提交参数
        submitRow = findViewById(R.id.activity_network_manage_submit);
        submitRow.setOnClickListener(this);
        // Z问题详情
        seeRow = findViewById(R.id.activity_network_manage_see);
        seeRow.setOnClickListener(this);
        // Z移出权限
        permissionRow = findViewById(R.id.activity_network_manage_permission);
        permissionRow.setOnClickListener(this);
        // Submit is offered only while MqttManager reports a local connection. The TypeHolder
        // event repeats this check to keep it current.
        if (MqttManager.getInstance().isLocalConnected()) {
            // 提交参数显示
            submitRow.setVisibility(View.VISIBLE);
        } else {
            submitRow.setVisibility(View.GONE);
        }
        // 现有问题显示
        seeRow.setVisibility(meshEntity.getReport() == 1 ? View.VISIBLE : View.GONE);
        // 非拥有者可把自己的权限移出
        if (FormatUtils.isModel11()
                && meshEntity.getAuthority() == 0) {
            // The remove-permission row shows only when isModel11 is true, authority is 0,
            // currentSsidText differs from the owner id, and state is not 3. Every other case
            // hides it.
            if (!MeshApplication.currentSsidText.equals(meshEntity.getMasterUserId())) {
                if (meshEntity.getState() != 3) {
                    permissionRow.setVisibility(View.VISIBLE);
                } else {
                    permissionRow.setVisibility(View.GONE);
                }
            } else {
                permissionRow.setVisibility(View.GONE);
            }
        } else {
            permissionRow.setVisibility(View.GONE);
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(TypeHolder t) {
        if (MqttManager.getInstance().isLocalConnected()) {
            // 提交参数显示
            submitRow.setVisibility(View.VISIBLE);
        } else {
            submitRow.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks within 1000 ms of the last accepted one are dropped. For example, with an
        // accepted click at t=5000, a click at 5800 is ignored, while one at 6000 passes, since
        // 1000 is not below 1000.
        if (System.currentTimeMillis() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = System.currentTimeMillis();

        switch (v.getId()) {
            case R.id.activity_network_manage_alias:
                // 名称
                openUpdate(0);
                break;
            case R.id.activity_network_manage_main:
                // 主从
                switchToMain();
                break;
            case R.id.activity_network_manage_submit:
                // 提交参数
                MeshApplication.currentReport = new ReportEntity();
                MeshApplication.currentReport.setType(0);
                startActivity(new Intent(NetworkManageActivity.this, ReportInputActivity.class));
                break;
            case R.id.activity_network_manage_see:
                // 现有问题详情
                Intent intent = new Intent(NetworkManageActivity.this, ReportZResultActivity.class);
                intent.putExtra("index", 1);
                startActivity(intent);
                break;
            case R.id.activity_network_manage_permission:
                // 移出权限
                showDialog();
                break;
        }
    }

    /**
     * 移出权限
     */
    private void showDialog() {
        OperateDialog dialog = new OperateDialog(NetworkManageActivity.this);
        // The title is formatted with the owner text currently shown, which may be the
        // currentSsidText fallback.
        dialog.setTitle(String.format(getResources().getString(R.string.dialog_si_title), phoneText.getText()
                .toString()));
        dialog.setEnsureText(getResources().getString(R.string.dialog_si_ensure));
        dialog.setCancelText(getResources().getString(R.string.dazoo_cancel));
        dialog.setCancelable(true);
        // Back can dismiss the dialog, but a touch outside it cannot.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOperateListener(new OperateDialog.OnOperateListener() {
            @Override
            public void onOperateClicked(boolean okOrCancel) {
                // Only confirmation sends the request, with the owner id and mesh id. Its result
                // comes back as a type 35 ApiEvent.
                if (okOrCancel) {
                    // 移出权限
                    ApiClient.getInstance().removePermission(meshEntity.getMasterUserId(), meshEntity.getMeshId());
                }
            }
        });
        dialog.show();
    }

    /**
     * 跳转到更新页面
     *
     * @param index ： 0 表示修改名称 1表示切换
     */
    private void openUpdate(int index) {
        // Index 0 is renaming: it uses request 17 so that onActivityResult receives the new name.
        // Index 1 starts the page without expecting a result.
        Intent intent = new Intent(this, NetworkUpdateActivity.class);
        intent.putExtra("index", index);
        intent.putExtra("tag", meshEntity);
        if (index == 0) {
            startActivityForResult(intent, 17);
        } else {
            startActivity(intent);
        }
    }

    /**
     * 切换到主网络
     */
    private void switchToMain() {
        // Authority 1 opens the update page in mode 1. Otherwise it clears
        // MeshApplication.reconnecting and opens MainActivity, without finishing this page.
        if (meshEntity.getAuthority() == 1) {
            openUpdate(1);
        } else {
            MeshApplication.reconnecting = false;
            // 跳转到主页面
            startActivity(new Intent(NetworkManageActivity.this, MainActivity.class));
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ApiEvent event) {
        // On success, the remove row is hidden and the owner shown becomes currentSsidText. On
        // failure, a toast is shown, plus the force-logout dialog when
        // ErrorCodes.isRecoverable(status) is true.
        if (event.type == 35) {
            dismissLoading();
            if (event.status == 200) {
                ToastUtils.showToast(NetworkManageActivity.this, getResources().getString(
                        R.string.error_code_si_remove_per_suc));
                permissionRow.setVisibility(View.GONE);
                phoneText.setText(MeshApplication.currentSsidText);
            } else {
                ToastUtils.showToast(NetworkManageActivity.this, getResources().getString(
                        R.string.error_code_si_remove_per));
                // 查看是否要提示用户强制退出应用
                if (ErrorCodes.isRecoverable(event.status)) {
                    showForceLogoutDialog();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // resultCode is not checked. Any returned intent with a non-empty "index" string updates
        // both the entity's alias and the title.
        if (requestCode == 17 && intent != null) {
            String name = intent.getStringExtra("index");
            if (!TextUtils.isEmpty(name)) {
                // 更新网络名称
                meshEntity.setAlias(name);
                titleView.setTitle(name);
            }
        }
    }
}
