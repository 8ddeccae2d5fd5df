/*
 * Main screen: it hosts two tab fragments in one content container, runs a side drawer that opens
 * only from code, and reacts to EventBus events from the API client and from MQTT replies.
 * Capability data flows in a loop. ActiveState(true) publishes /GetCapablityInfo, the reply
 * becomes MqttUtils.featureMask, and handleCapabilities then posts ActiveState(false) and calls
 * loadOnce. Firmware upgrades form a chain. The /GetUpgradeInfo reply opens a dialog with a
 * 30-second countdown, and /SetSysUpgradePlan starts progress polling every 2 s. When the upgrade
 * finishes, device-status polling starts, and UpdateHandler moves the bar to 100 and shows one
 * result dialog. Timer threads hand UI work to UpdateHandler, and resultShown keeps each upgrade
 * to a single result or failure dialog.
 */
package com.belvevex.network;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.activity.drawer.HelpActivity;
import com.belvevex.network.activity.drawer.IntegralActivity;
import com.belvevex.network.activity.drawer.IntegratorPermissionActivity;
import com.belvevex.network.activity.drawer.LoginActivity;
import com.belvevex.network.activity.drawer.UserAgreementActivity;
import com.belvevex.network.activity.guide.GuidePosActivity;
import com.belvevex.network.activity.guide.GuideWelcomeActivity;
import com.belvevex.network.activity.message.MessageListActivity;
import com.belvevex.network.api.ApiClient;
import com.belvevex.network.api.ApiEvent;
import com.belvevex.network.api.ErrorCodes;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.dialog.BottomSelectDialog;
import com.belvevex.network.dialog.FirmwareUpdateDialog;
import com.belvevex.network.dialog.FirmwareUpdateResultDialog;
import com.belvevex.network.dialog.LoadingProgressDialog;
import com.belvevex.network.dialog.OperateTitleDialog;
import com.belvevex.network.dialog.UpdateDialog;
import com.belvevex.network.entity.app.SystemUpdateEntity;
import com.belvevex.network.entity.wifi.NewNodeEntity;
import com.belvevex.network.event.ActiveState;
import com.belvevex.network.event.Blank;
import com.belvevex.network.event.Empty;
import com.belvevex.network.event.Reserved;
import com.belvevex.network.fragment.main.ApplicationFragment;
import com.belvevex.network.fragment.main.BroadFragment1;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.net.MqttUtils;
import com.belvevex.network.util.ActivityStack;
import com.belvevex.network.util.FormatUtils;
import com.belvevex.network.util.LogUtils;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.util.NetValidator;
import com.belvevex.network.util.ToastUtils;
import com.taotronics.router.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主界面
 *
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * A value of -1 means no earlier back press is recorded. onBackPressed uses this time for its
     * two-presses-within-3000-ms check on unsupported models.
     */
    private long backPressTime = -1;
    //抽屉布局
    public DrawerLayout drawerLayout;
    //角色
    private TextView roleText;
    //当前网络名
    private TextView loginText;
    //权限管理
    private View permissionView;
    //积分管理
    private View integralView;
    //版本号
    private TextView versionView;
    //消息界面
    private View messageView;

    /**
     * Unread-message badge. It is shown only when a type-22 ApiEvent reports a count above 0, and
     * it is hidden as soon as the message list is opened.
     */
    private TextView messageCountText;
    //碎片管理
    private FragmentManager fragmentManager;

    /**
     * The timer thread decrements countdownSeconds once per second, starting from 30. Values 30
     * down to 0 are posted to UpdateHandler as what 512 so the firmware dialog can display them.
     */
    private Timer countdownTimer;
    private int countdownSeconds;

    /**
     * Created only when a /GetUpgradeInfo reply yields updatable entries. Both the countdown task,
     * which may dismiss it, and UpdateHandler's what 512 branch read it.
     */
    private FirmwareUpdateDialog firmwareUpdateDialog;

    /**
     * progressTimer publishes /GetUpgradeProg every 2 s, from the time the plan is accepted until
     * UpgradeSucc is reported or a failure stops it.
     */
    private Timer progressTimer;
    /**
     * statusTimer drives the restart phase. statusPolling blocks a second start while it runs, and
     * statusPollCount counts its ticks and also serves as the percentage shown in the progress
     * dialog.
     */
    private Timer statusTimer;
    private boolean statusPolling;
    private int statusPollCount;
    /**
     * The download and upgrade percentages from the last /GetUpgradeProg reply.
     * onRequestTimeoutWarning reads them to choose which failure text to show.
     */
    private int downloadProgress;
    private int upgradeProgress;

    /**
     * Holds the last UpgradeStatus array. finishUpgradeProgress counts its Status values, and a
     * null value there means no status reply ever arrived, which ends the upgrade as a failure.
     */
    private JSONArray deviceUpgradeStatus;
    /**
     * Set once every device reports Online 1. While it is true, the delayed what 256 message does
     * nothing, so the result is not finished a second time. submitUpgradePlan clears it.
     */
    private boolean allDevicesOnline;
    public boolean expandGroupsPending;

    /**
     * updateTabColors recolors only the board, setting and me icon/text pairs. The other pairs are
     * only bound in initViews.
     */
    private ImageView boardIcon;
    private TextView boardText;
    private ImageView statusIcon;
    private TextView statusText;
    private ImageView nodeIcon;
    private TextView nodeText;
    private ImageView deviceIcon;
    private TextView deviceText;
    private ImageView appIcon;
    private TextView appText;
    private ImageView settingIcon;
    private TextView settingText;
    private ImageView meIcon;
    private TextView meText;
    private View testView;
    private TextView testText;
    /**
     * Guards loadOnce so its body runs at most once per activity instance, however many capability
     * replies arrive.
     */
    private boolean initDone;

    /**
     * Collects serials across handled /GetNewNodeSnList replies. Prompts appear only while the
     * collected count is between 1 and 3.
     */
    private List<String> newNodeSns = new ArrayList<>();
    /**
     * Set to false by the first handled new-node reply and reset to true in onPause.
     */
    private boolean canRequestNewNodes = true;

    /**
     * Holds only entries whose old and new versions are non-empty and different and whose status
     * is 1. The first entry fills the dialog, and every entry is sent in the plan.
     */
    private ArrayList<SystemUpdateEntity> updateEntities = new ArrayList<>();

    /**
     * One progress dialog is reused for the download, upgrade and restart phases. Its info text
     * marks the phase: once it holds the restart text, /GetUpgradeProg replies no longer change
     * it.
     */
    private LoadingProgressDialog updateProgressDialog;
    /**
     * Created on the main thread in onCreate, so its messages run there. onDestroy sets it to
     * null, and the timer tasks copy the field and check for null before posting.
     */
    private UpdateHandler updateHandler;

    /**
     * Serial of the entry whose RouterType is 0. It must be set before the dialog appears or a
     * plan is sent, and it becomes the "SN" of the first plan entry.
     */
    private String routerSn;
    /**
     * Only the first /GetUpgradeInfo reply in this instance is processed; later ones return at
     * once.
     */
    boolean upgradeInfoHandled = false;
    /**
     * Set by whichever result or failure dialog opens first, which blocks the other.
     * submitUpgradePlan clears it for a new attempt.
     */
    private boolean resultShown = false;
    //当前显示的碎片
    private Fragment currentFragment = new Fragment();
    //首页上的碎片集合
    private List<Fragment> fragments = new ArrayList<>();
    //当前所选中的首页点击的碎片页面
    public int currentIndex = 0;
    //未读消息数
    public int unreadMessageCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen stays on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Both are created before any event can reach the handlers, because the MQTT branches and
        // the timer tasks use them without null checks on the dialog.
        updateProgressDialog = new LoadingProgressDialog(this);
        updateHandler = new UpdateHandler(this);
        // initViews runs before initDrawerViews, and onResume then relies on fields set by both.
        initViews(savedInstanceState);
        initDrawerViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Lets the next /GetNewNodeSnList reply be handled after the user returns to this screen.
        canRequestNewNodes = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        //设置当前网络名
        if (!TextUtils.isEmpty(MeshApplication.currentSsidText)) {
            loginText.setText(MeshApplication.currentSsidText);
        }
        //根据角色显示对应文字
        if (FormatUtils.isModel100()) {
            roleText.setText(getResources().getString(R.string.nav_role_dazoo));
        } else if (FormatUtils.isModel11()) {
            roleText.setText(getResources().getString(R.string.nav_role_si));
        } else if (FormatUtils.isSupportedModel()) {
            roleText.setText(getResources().getString(R.string.nav_role_install));
        } else {
            roleText.setText("");
        }
        //仅SI角色显示权限管理和积分管理
        permissionView.setVisibility(FormatUtils.isModel11() ? View.VISIBLE : View.GONE);
        // The permission and integral entries share the isModel11 condition set on the line above,
        // so they are shown or hidden together.
        integralView.setVisibility(FormatUtils.isModel11() ? View.VISIBLE : View.GONE);
        // The version label is the nav_version prefix followed by the package versionName, or the
        // prefix alone if the lookup fails.
        versionView.setText(getResources().getString(R.string.nav_version) + getAppVersionName());
        messageView.setVisibility(View.VISIBLE);

        refreshDrawerState();
        // The test entry is hidden on every resume.
        testView.setVisibility(View.GONE);
    }

    //获取app的版本名
    private String getAppVersionName() {
        // Returns this package's versionName, or "" when PackageManager throws
        // NameNotFoundException or returns null. Both the drawer label and the app-update request
        // use it.
        PackageManager manager = getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(getPackageName(), 0);
            if (info != null) {
                return info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press first; otherwise, behaviour depends on the model.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            // Unsupported models need two presses. Example: a press at t=0 shows the toast; a
            // press at t=2500 is under 3000 ms, so it calls scheduleStatusUpdate(1) and clears the
            // mask. A press at t=4000 instead would show the toast again and restart the window
            // from 4000.
            if (!FormatUtils.isSupportedModel()) {
                if (backPressTime == -1) {
                    backPressTime = System.currentTimeMillis();
                    ToastUtils.showToast(this, getResources().getString(R.string.back_info));
                } else {
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - backPressTime < 3000) {
                        scheduleStatusUpdate(1);
                        // Clearing featureMask means the next switchFragment, in this or a new
                        // instance, finds it empty and posts ActiveState(true), which fetches
                        // capabilities again.
                        MqttUtils.featureMask = "";
                    } else {
                        backPressTime = currentTime;
                        ToastUtils.showToast(this, getResources().getString(R.string.back_info));
                    }
                }
            } else {
                // Supported models skip the confirmation: they pass code 3, clear the mask and
                // fall through to the default back handling.
                scheduleStatusUpdate(3);
                MqttUtils.featureMask = "";
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onStatusChanged(int status) {
        super.onStatusChanged(status);
        // Status 1 saves the node list and status 2 logs out through ApiClient. Every other value
        // is handled only by the superclass.
        if (status == 1) {
            MeshStorage.saveNodeList(this, true);
        } else if (status == 2) {
            ApiClient.getInstance().logout();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }


    private void initViews(Bundle savedInstanceState) {
        // Binds the bottom tabs and drawer items, then builds the two-entry fragment list: index 0
        // is the board and index 1 is the application page.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        //禁用滑动抽屉
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        findViewById(R.id.activity_main_board).setOnClickListener(this);
        findViewById(R.id.activity_main_status).setOnClickListener(this);
        findViewById(R.id.activity_main_node).setOnClickListener(this);
        findViewById(R.id.activity_main_device).setOnClickListener(this);
        findViewById(R.id.activity_main_app).setOnClickListener(this);
        findViewById(R.id.activity_main_setting).setOnClickListener(this);
        findViewById(R.id.activity_main_me).setOnClickListener(this);

        loginText = (TextView) findViewById(R.id.drawer_login);
        messageView = findViewById(R.id.drawer_message);
        messageView.setOnClickListener(this);
        messageCountText = (TextView) findViewById(R.id.drawer_message_tv);

        boardIcon = (ImageView) findViewById(R.id.activity_main_board_icon);
        boardText = (TextView) findViewById(R.id.activity_main_board_text);
        statusIcon = (ImageView) findViewById(R.id.activity_main_status_icon);
        statusText = (TextView) findViewById(R.id.activity_main_status_text);
        nodeIcon = (ImageView) findViewById(R.id.activity_main_node_icon);
        nodeText = (TextView) findViewById(R.id.activity_main_node_text);
        deviceIcon = (ImageView) findViewById(R.id.activity_main_device_icon);
        deviceText = (TextView) findViewById(R.id.activity_main_device_text);
        appIcon = (ImageView) findViewById(R.id.activity_main_app_icon);
        appText = (TextView) findViewById(R.id.activity_main_app_text);
        settingIcon = (ImageView) findViewById(R.id.activity_main_setting_icon);
        settingText = (TextView) findViewById(R.id.activity_main_setting_text);
        meIcon = (ImageView) findViewById(R.id.activity_main_me_icon);
        meText = (TextView) findViewById(R.id.activity_main_me_text);
        testView = findViewById(R.id.drawer_test);
        testText = (TextView) findViewById(R.id.drawer_test_tv);
        //获取碎片管理

        fragmentManager = getSupportFragmentManager();
        // Tags "0" and "1" match the "" + currentIndex tag used in switchFragment. After
        // recreation, the fragments the FragmentManager already holds are reused, so no duplicates
        // are added.
        Fragment restoredBoard = fragmentManager.findFragmentByTag("0");
        Fragment restoredApp = fragmentManager.findFragmentByTag("1");
        fragments.add(restoredBoard != null ? restoredBoard : new BroadFragment1());
        fragments.add(restoredApp != null ? restoredApp : new ApplicationFragment());
        // On restore, every reattached fragment is hidden first because currentFragment is still
        // the blank placeholder and would not hide them. switchFragment then shows only the saved
        // index, which defaults to 0.
        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt("STATE_FRAGMENT_SHOW", 0);
            FragmentTransaction restoreFt = fragmentManager.beginTransaction();
            for (Fragment f : fragments) {
                if (f.isAdded()) restoreFt.hide(f);
            }
            restoreFt.commitAllowingStateLoss();
        }

        // Shows the fragment at currentIndex, which is 0 on a fresh start.
        switchFragment();
    }

    private void initDrawerViews() {
        // Drawer entries, all routed to onClick. onResume later toggles permissionView and
        // integralView by role.
        roleText = (TextView) findViewById(R.id.drawer_role);
        findViewById(R.id.drawer_myNet).setOnClickListener(this);
        findViewById(R.id.drawer_addNet).setOnClickListener(this);

        permissionView = findViewById(R.id.drawer_permission);
        permissionView.setOnClickListener(this);
        integralView = findViewById(R.id.drawer_integral);
        integralView.setOnClickListener(this);
        findViewById(R.id.drawer_help).setOnClickListener(this);
        findViewById(R.id.drawer_about).setOnClickListener(this);
        findViewById(R.id.drawer_exit).setOnClickListener(this);
        versionView = (TextView) findViewById(R.id.drawer_version);
    }

    /**
     * 保存当前的Fragment显示
     *
     * @param out
     */
    @Override
    protected void onSaveInstanceState(Bundle out) {
        // Saved under the same key that initViews reads back when the activity is recreated.
        out.putInt("STATE_FRAGMENT_SHOW", currentIndex);
        super.onSaveInstanceState(out);
    }

    public void switchFragment() {
        // Hides the previous fragment. It then adds the target, tagged with its index, on first
        // use, or shows it if it is already added. currentIndex must be 0 or 1 because the list
        // holds two fragments.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (!fragments.get(currentIndex).isAdded()) {
            ft.hide(currentFragment).add(R.id.activity_main_content, fragments.get(currentIndex), "" + currentIndex);
        } else {
            ft.hide(currentFragment).show(fragments.get(currentIndex));

        }
        // commitAllowingStateLoss lets this run even after the state has been saved without
        // throwing, but such a transaction can be lost if the activity is then recreated.
        ft.commitAllowingStateLoss();
        // Kept so the next switch knows which fragment to hide.
        currentFragment = fragments.get(currentIndex);
        updateTabColors();
        //featuremask 是根据功能掩码的内容来决定home
        //nav submenu等各个页面显示什么
        if (TextUtils.isEmpty(MqttUtils.featureMask)) {
            //调用点广播 告诉每个页面去获取featuremask
            EventBus.getDefault().post(new ActiveState(true));
        }
    }

    private void updateTabColors() {
        // Index 0 highlights the board pair, 1 the setting pair and 2 the me pair. The selected
        // pair gets the "_en" drawable and the first color; the others get "_un" and the second
        // color.
        boardIcon.setBackgroundResource(currentIndex == 0 ? R.drawable.tab_main_en : R.drawable.tab_main_un);
        boardText.setTextColor(Color.parseColor(currentIndex == 0 ? "#444444" : "#999999"));
        settingIcon.setBackgroundResource(currentIndex == 1 ? R.drawable.tab_setting_en : R.drawable.tab_setting_un);
        settingText.setTextColor(Color.parseColor(currentIndex == 1 ? "#444444" : "#999999"));
        meIcon.setBackgroundResource(currentIndex == 2 ? R.drawable.tab_me_en : R.drawable.tab_me_un);
        meText.setTextColor(Color.parseColor(currentIndex == 2 ? "#444444" : "#999999"));
    }

    @Override
    public void onClick(View v) {
        // Board and setting taps switch tabs only when the index changes, so tapping the current
        // tab does nothing. The "me" tab opens the drawer instead of switching.
        switch (v.getId()) {
            case R.id.drawer_myNet:
                // Returns to the network list through ActivityStack; nothing else is done here.
                ActivityStack.backToNetworkList();
                break;
            case R.id.drawer_addNet:
                // The "index" extra of 1 is also what the new-node prompt passes to
                // GuidePosActivity.
                Intent intent=new Intent(this,GuideWelcomeActivity.class);
                intent.putExtra("index",1);
                startActivity(intent);
                break;

            case R.id.drawer_help:
                openActivity(HelpActivity.class);
                break;
            case R.id.drawer_about:
                openActivity(UserAgreementActivity.class);
                break;

            case R.id.drawer_message:
                openActivity(MessageListActivity.class);
                // The badge is hidden at once and shows again only when a later type-22 event
                // reports a positive count.
                messageCountText.setVisibility(View.GONE);
                break;
            case R.id.activity_main_board:
                if (currentIndex != 0) {
                    currentIndex = 0;
                    switchFragment();
                }
                break;

            case R.id.activity_main_setting:
                if (currentIndex != 1) {
                    currentIndex = 1;
                    switchFragment();
                }
                break;


            case R.id.activity_main_me:
                if (!drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerLayout.openDrawer(Gravity.LEFT);
                }
                break;

            case R.id.drawer_exit:
                showDialog();
                break;
            case R.id.drawer_integral:
                openActivity(IntegralActivity.class);
                break;
            case R.id.drawer_permission:
                openActivity(IntegratorPermissionActivity.class);
                break;
        }
    }

    private void showDialog() {
        // Posting Empty reaches this activity's own Empty handler, which closes the drawer before
        // the sheet appears.
        EventBus.getDefault().post(new Empty());
        BottomSelectDialog selectDialog = new BottomSelectDialog(this);
        selectDialog.setOnBottomSelectedListener(new BottomSelectDialog.OnBottomSelectedListener() {
            @Override
            public void onBottomSelected(boolean click) {
                // The sheet's boolean result picks the code: true passes 2 and false passes 1 to
                // scheduleStatusUpdate.
                if (click) {
                    scheduleStatusUpdate(2);
                } else {
                    scheduleStatusUpdate(1);
                }
            }
        });
        //选择框
        selectDialog.setCameraTextColor(Color.parseColor("#FF3B30"));
        // The first option shows nav_exit in the red color set above, and the second shows
        // exit_app.
        selectDialog.setCameraText(getResources().getString(R.string.nav_exit));
        selectDialog.setGalleryText(getResources().getString(R.string.exit_app));
        selectDialog.show();
    }

    private void openActivity(Class<? extends BaseActivity> activityClass) {
        // Starts the target with a plain intent and no extras; callers that need extras build
        // their own intent.
        Intent intent = new Intent(MainActivity.this, activityClass);
        startActivity(intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(Empty empty) {
        // Does nothing when the drawer is not yet bound or is already closed.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(Blank blank) {
        // Clears the board fragment's initialLoadDone flag, but only when both fragments exist and
        // index 0 really holds a BroadFragment1.
        if (fragments != null && fragments.size() >= 2) {
            if (fragments.get(0) instanceof BroadFragment1)
                ((BroadFragment1) fragments.get(0)).initialLoadDone = false;
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ApiEvent event) {
        // Events are ignored unless this activity is at the top of ActivityStack, compared by
        // simple class name.
        if (!ActivityStack.getTopActivityName().equals(getClass().getSimpleName()))
            return;
        // Type 3: shows a toast, closes every activity and opens LoginActivity, then overwrites
        // six saved login keys with "".
        if (event.type == 3) {
            ToastUtils.showToast(this, getResources().getString(R.string.exit_login_success));
            ActivityStack.exitApp();
            openActivity(LoginActivity.class);
            //清除保存的登录信息
            MeshStorage.saveConfig(MeshApplication.getContext(), "domain", "");
            MeshStorage.saveConfig(MeshApplication.getContext(), "name", "");
            MeshStorage.saveConfig(MeshApplication.getContext(), "value", "");
            MeshStorage.saveConfig(MeshApplication.getContext(), "nick", "");
            MeshStorage.saveConfig(MeshApplication.getContext(), "user", "");
            MeshStorage.saveConfig(MeshApplication.getContext(), "role", "");
        } else if (event.type == 22) {
            if (event.status == 200) {
                // A successful type-22 event carries the unread count as a decimal string in
                // message. The badge shows it only when it is above 0.
                unreadMessageCount = Integer.parseInt(event.message);
                messageCountText.setVisibility(unreadMessageCount > 0 ? View.VISIBLE : View.GONE);
                messageCountText.setText(unreadMessageCount + "");
            } else if (ErrorCodes.isRecoverable(event.status)) {
                showForceLogoutDialog();
            }
        } else if (event.type == 43) {
            if (!ActivityStack.getTopActivityName().equals(getClass().getSimpleName()))
                return;
            if (event.status == 200) {
                try {
                    // Type 43 carries the app-update JSON. Missing keys read as 0 or "", so a
                    // reply without "upgrade" equal to 1 shows no dialog.
                    JSONObject jsonObject = new JSONObject(event.message);
                    int updateMode = jsonObject.optInt("enable");
                    String newVersion = jsonObject.optString("newVersion");
                    String desc = jsonObject.optString("detail");
                    int needUpdate = jsonObject.optInt("upgrade");
                    String updateUrl = jsonObject.optString("url");
                    if (needUpdate == 1) {
                        UpdateDialog updateDialog = new UpdateDialog(this);
                        updateDialog.setVersion(newVersion);
                        updateDialog.setUpdateLog(desc);
                        // The "enable" value is passed as the dialog mode.
                        updateDialog.setMode(updateMode);
                        updateDialog.setOnUpdateClickListener(new UpdateDialog.OnUpdateClickListener() {
                            @Override
                            public void onUpdateClicked(boolean closeVisible) {
                                // The store or download URL is opened with ACTION_VIEW only when
                                // the callback reports closeVisible as false.
                                if (!closeVisible) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(updateUrl);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                }
                            }
                        });
                        updateDialog.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onLoadingFinished() {
        //当前网络已处理过时不再请求
        if (MeshApplication.meshIds.contains(MeshApplication.getCurrentMeshId()))
            return;
        //获取消息未读数量 网络请求
        ApiClient.getInstance().getMessageCount();
        // The app-update check runs only on unsupported models. The static networkReady flag
        // limits it to the first call in the process.
        if (!FormatUtils.isSupportedModel()) {
            if (!MeshApplication.networkReady) {
                MeshApplication.networkReady = true;
                //拿到app的版本名
                String versionName = getAppVersionName();
                //网络请求获取升级
                ApiClient.getInstance().getUpdateInfo(versionName);
            }
        }
    }

    private void loadOnce() {
        // handleCapabilities calls this after every capability reply, but initDone lets only the
        // first one send the upgrade and loading requests.
        if (!initDone) {
            initDone = true;
            requestUpgradeInfoIfNeeded();
            onLoadingFinished();
        }
    }

    private void requestUpgradeInfoIfNeeded() {
        // Sends the request only when the current state is neither 2 nor 3 and the MQTT server is
        // connected. Because loadOnce runs once, a request skipped here is never sent again by
        // this class.
        if (MeshApplication.getCurrentState() != 2 &&
                (MeshApplication.getCurrentState() != 3)) {
            if (MqttManager.getInstance().isServerConnected()) {
                requestUpgradeInfo();
            }
        }
    }

    private void requestUpgradeInfo() {
        //获取系统语言,如en
        String language = FormatUtils.getSystemLanguageTag();
        try {
            // The same envelope is used by every request here: AppId is the stored UUID, Timeout
            // and ErrorCode are 0, and the payload goes in Data. The reply is handled by the
            // /GetUpgradeInfo branch.
            JSONObject jsonObject = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("Language", language);
            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            jsonObject.put("Data", data);
            //发送订阅,获得是否有升级选项
            MqttManager.getInstance().publish("/GetUpgradeInfo", jsonObject.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void requestCapabilityInfo() {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject data = new JSONObject();
            // Asks for the ability list with an empty array. Unlike the other requests, this one
            // goes through publishRemote.
            data.put("abilityList", new JSONArray());
            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            jsonObject.put("Data", data);
            MqttManager.getInstance().publishRemote("/GetCapablityInfo", jsonObject.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage message) {
        // New-node replies are skipped in three cases: this mesh has already been prompted, the
        // first tab is not showing, or canRequestNewNodes is false. Handling one reply sets the
        // flag to false; onPause sets it back to true.
        if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetNewNodeSnList")) {
            // Replies are matched by topic, which is the stored UUID followed by the request name.
            if (MeshApplication.meshIds.contains(MeshApplication.getCurrentMeshId())) return;
            if (currentIndex != 0)
                return;
            if (!canRequestNewNodes) return;
            canRequestNewNodes = false;
            try {
                // At this point canRequestNewNodes is already false, so a parse error or missing
                // Data still uses up this reply's chance until onPause.
                JSONObject jsonObject = new JSONObject(message.getMessage());
                int errorCode = jsonObject.optInt("ErrorCode");
                if (errorCode == 0) {
                    JSONArray jsonArray = jsonObject.optJSONArray("Data");
                    com.google.gson.Gson jsonParser = new com.google.gson.Gson();
                    if (jsonArray == null) return;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each array element is parsed as JSON text by Gson into NewNodeEntity,
                        // and its getGetNewNode value is taken as the serial.
                        NewNodeEntity entity = jsonParser.fromJson(jsonArray.optString(i), NewNodeEntity.class);
                        newNodeSns.add(entity.getGetNewNode());
                    }
                    // Prompts appear only for 1 to 3 collected serials, with one dialog per
                    // serial. Recording the mesh id makes later replies and onLoadingFinished skip
                    // this mesh.
                    if (newNodeSns.size() > 0 && newNodeSns.size() <= 3) {
                        MeshApplication.meshIds.add(MeshApplication.getCurrentMeshId());
                        for (int i = 0; i < newNodeSns.size(); i++) {
                            final OperateTitleDialog operateDialog = new OperateTitleDialog(this);
                            operateDialog.setEnsureText(getResources().getString(R.string.authorization));
                            operateDialog.setCancelText(getResources().getString(R.string.authorization_ignore));
                            operateDialog.setTitle(getResources().getString(R.string.dialog_new_device_title));
                            operateDialog.setOperateListener(new OperateTitleDialog.OnOperateTitleListener() {
                                @Override
                                public void onOperate(boolean ensure) {
                                    if (ensure) {
                                        String content = operateDialog.getContent();
                                        // The serial is the dialog text after the first ':'. If
                                        // there is no ':', indexOf returns -1 and the whole text
                                        // is used. For example, "New:AB12" yields "AB12", and an
                                        // invalid serial starts nothing.
                                        String sn = content.substring(content.indexOf(":") + 1);
                                        Intent intent = new Intent(MainActivity.this, GuidePosActivity.class);
                                        if (NetValidator.isValidSerialNumber(sn)) {
                                            intent.putExtra("index", 1);
                                            intent.putExtra("tag", sn);
                                            startActivity(intent);
                                        }
                                    }
                                }
                            });
                            operateDialog.setContent(String.format(getResources().getString(R.string.dialog_new_device_content), newNodeSns.get(i)));
                            operateDialog.show();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetUpgradeTips")) {
            // Type 0 replies nest the tip as Data.Data; other types carry it directly as a Data
            // string. Both pass it to the board fragment, assumed to be BroadFragment1 at index 0.
            if (message.getType() == 0) {
                try {
                    JSONObject jsonObject = new JSONObject(message.getMessage());
                    int errorCode = jsonObject.optInt("ErrorCode");
                    if (errorCode == 0) {
                        JSONObject data = jsonObject.optJSONObject("Data");
                        String v1 = data.optString("Data");
                        ((BroadFragment1) fragments.get(0)).showNotify2Message(v1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(message.getMessage());
                    int errorCode = jsonObject.optInt("ErrorCode");
                    if (errorCode == 0) {
                        String data = jsonObject.optString("Data");
                        ((BroadFragment1) fragments.get(0)).showNotify2Message(data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetUpgradeTipsV2")) {
            try {
                JSONObject jsonObject = new JSONObject(message.getMessage());
                int errorCode = jsonObject.optInt("ErrorCode");
                if (errorCode == 0) {
                    JSONObject data = jsonObject.optJSONObject("Data");
                    String v1 = data.optString("Data");
                    ((BroadFragment1) fragments.get(0)).showNotify2Message(v1);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetCapablityInfo")) {
            try {
                JSONObject jsonObject = new JSONObject(message.getMessage());
                int errorCode = jsonObject.optInt("ErrorCode");
                if (errorCode == 0) {
                    // Every entry in abilityList is read as an int and passed on. A missing or
                    // empty list leaves featureMask unchanged and does not trigger loadOnce.
                    JSONObject data = jsonObject.optJSONObject("Data");
                    if (data != null) {
                        JSONArray jsonArray = data.optJSONArray("abilityList");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            int[] masks = new int[jsonArray.length()];
                            for (int i = 0; i < jsonArray.length(); i++) {
                                masks[i] = jsonArray.optInt(i);
                            }
                            handleCapabilities(masks);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetUpgradeInfo")) {
            // The flag is set before parsing, so a reply that fails to parse still blocks any
            // later one.
            if (upgradeInfoHandled)
                return;
            upgradeInfoHandled = true;
            try {
                com.google.gson.Gson parser = new com.google.gson.Gson();
                JSONObject jsonObject = new JSONObject(message.getMessage());
                int errorCode = jsonObject.optInt("ErrorCode");
                if (errorCode == 0) {
                    boolean needUpdate = false;
                    JSONArray jsonArray = jsonObject.optJSONArray("Data");
                    if (jsonArray != null) {
                        // The list is cleared and refilled from this reply only. routerSn is taken
                        // from any entry with RouterType 0, whether or not that entry passes the
                        // filter, and the last such entry wins.
                        updateEntities.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            SystemUpdateEntity entity = parser.fromJson(jsonArray.optString(i), SystemUpdateEntity.class);
                            if (!TextUtils.isEmpty(entity.getOldVersion()) && !TextUtils.isEmpty(entity.getNewVersion()) &&
                                    !entity.getOldVersion().equals(entity.getNewVersion()) && entity.getStatus() == 1) {
                                updateEntities.add(entity);
                                needUpdate = true;
                            }
                            if (entity.getRouterType() == 0)
                                routerSn = entity.getDeviceSn();
                        }
                    }
                    //needUpdate  true can be updated
                    if (needUpdate && updateEntities.size() > 0 && !TextUtils.isEmpty(routerSn)) {
                        // The dialog shows the first qualifying entry's version and change log.
                        // The countdown started below submits the plan automatically if the dialog
                        // is still showing after 30 seconds.
                        SystemUpdateEntity entity = updateEntities.get(0);
                        firmwareUpdateDialog = new FirmwareUpdateDialog(this);
                        firmwareUpdateDialog.setVersion(entity.getNewVersion());
                        firmwareUpdateDialog.setHint(entity.getChangeLog());
                        // A confirm sends the plan at once; a cancel sends nothing from here.
                        firmwareUpdateDialog.setOnUpdateClickListener(this::onFirmwareUpdateClicked);
                        //弹出固件升级对话框
                        firmwareUpdateDialog.show();
                        //开始30秒倒计时
                        setCountdownEnabled(true);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetUpgradeProg")) {
            // Progress replies update the UI only while this activity is at the top of the stack.
            if (!ActivityStack.getTopActivityName().equals(getClass().getSimpleName()))
                return;
            try {
                JSONObject jsonObject = new JSONObject(message.getMessage());
                int errorCode = jsonObject.optInt("ErrorCode");
                if (errorCode == 0) {
                    JSONObject data = jsonObject.optJSONObject("Data");
                    int resultCode = data.optInt("ErrorCode");
                    downloadProgress = data.optInt("DownloadProg");
                    upgradeProgress = data.optInt("UpgradeProg");
                    int upgradeFinished = data.optInt("UpgradeSucc");
                    if (resultCode == 0) {
                        // Once the dialog shows the restart text, this branch stops changing it.
                        // Otherwise the upgrade percentage wins when above 0, else the download
                        // percentage. Example: Download 100 and Upgrade 0 show the download label
                        // at 100; a later Upgrade 40 shows the update label at 40.
                        if (!getResources().getString(R.string.act_update_progress_restart).equals(updateProgressDialog.getInfo())) {
                            if (upgradeProgress > 0) {
                                updateProgressDialog.setProgress(upgradeProgress);
                                updateProgressDialog.setInfo(getResources().getString(R.string.act_update_progress_update));
                            } else {
                                if (downloadProgress > 0)
                                    updateProgressDialog.setProgress(downloadProgress);
                                else {
                                    updateProgressDialog.setProgress(0);
                                }
                                updateProgressDialog.setInfo(getResources().getString(R.string.act_update_progress_download));
                            }
                            if (!updateProgressDialog.isShowing()) {
                                updateProgressDialog.show();
                            }
                            // UpgradeSucc 1 moves to the restart phase. It stops progress polling,
                            // starts status polling, and queues what 256 for 200000 ms, which is
                            // 200 s, to end the upgrade if devices never all come back online.
                            if (upgradeFinished == 1) {
                                setProgressPolling(false);
                                setDeviceStatusPolling(true);

                                updateHandler.sendEmptyMessageDelayed(256, 200000);
                            }
                        }
                    } else if (resultCode == 1) {
                        // A result code of 1 is a failure. A download below 100 gets the
                        // download-failure text (type 0); otherwise the upgrade-failure text (type
                        // 1) is shown.
                        if (downloadProgress < 100) {
                            showUpgradeFailDialog(0);
                        } else {
                            showUpgradeFailDialog(1);
                        }
                    } else {
                        // Any other result code ends the upgrade with a toast and stops all
                        // polling.
                        ToastUtils.showToast(this, getResources().getString(R.string.update_fail_info));
                        resetUpgradeState();
                    }
                } else {
                    // A non-zero outer ErrorCode is handled the same way as a finished upgrade:
                    // polling moves to the device-status phase.
                    setProgressPolling(false);
                    setDeviceStatusPolling(true);
                    updateHandler.sendEmptyMessageDelayed(256, 200000);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtils.showToast(this, getResources().getString(R.string.update_fail_info));
                resetUpgradeState();
            }
        } else if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetDeviceUpgradeStatus")) {
            if (!ActivityStack.getTopActivityName().equals(getClass().getSimpleName()))
                return;
            try {
                JSONObject jsonObject = new JSONObject(message.getMessage());
                int errorCode = jsonObject.optInt("ErrorCode");
                if (errorCode == 0) {
                    JSONObject data = jsonObject.optJSONObject("Data");
                    // Counts the entries whose Online is 1. Example: 3 entries with 2 online keeps
                    // polling; 3 of 3 finishes.
                    deviceUpgradeStatus = data.optJSONArray("UpgradeStatus");
                    int onlineCount = 0;
                    for (int i = 0; i < deviceUpgradeStatus.length(); i++) {
                        if (deviceUpgradeStatus.optJSONObject(i).optInt("Online") == 1) {
                            onlineCount += 1;
                        }
                    }
                    // An empty array also passes because 0 equals 0. Status polling stops before
                    // what 2 is sent, so the handler alone changes statusPollCount from here on.
                    if (onlineCount == deviceUpgradeStatus.length()) {
                        allDevicesOnline = true;
                        setDeviceStatusPolling(false);

                        updateHandler.sendEmptyMessage(2);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtils.showToast(this, getResources().getString(R.string.update_fail_info));
                resetUpgradeState();
            }
        } else if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/SetSysUpgradePlan")) {
            if (!ActivityStack.getTopActivityName().equals(getClass().getSimpleName()))
                return;
            try {
                JSONObject jsonObject = new JSONObject(message.getMessage());
                int errorCode = jsonObject.optInt("ErrorCode");
                if (errorCode == 0) {
                    // Accepted plans start progress polling. Rejected or unparsable replies end
                    // the upgrade with a toast.
                    setProgressPolling(true);
                } else {
                    ToastUtils.showToast(this, getResources().getString(R.string.update_fail_info));
                    resetUpgradeState();
                }
            } catch (JSONException e) {
                ToastUtils.showToast(this, getResources().getString(R.string.update_fail_info));
                resetUpgradeState();
                e.printStackTrace();
            }
        }
    }

    private void onFirmwareUpdateClicked(boolean confirmed) {
        if (confirmed) {
            submitUpgradePlan();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ActiveState state) {
        if (state.active) {
            // ActiveState(false), which handleCapabilities posts, is ignored here, so the request
            // loop ends after one reply.
            requestCapabilityInfo();
        }
    }

    public void handleCapabilities(int[] masks) {
        LogUtils.error("handleNormalCapability...");
        StringBuilder nodeMask = new StringBuilder();
        // Each int becomes its binary string, reversed so that bit 0 comes first. Every element
        // except the last is padded with trailing '0's to 32 characters, so character k of the
        // result is bit k%32 of element k/32.
        for (int i = 0; i < masks.length; i++) {
            String tempMask = Integer.toBinaryString(masks[i]);
            StringBuilder mask = new StringBuilder(tempMask);
            mask = mask.reverse();
            // Example: masks {5, 2}. 5 gives "101", which is padded to 32 characters, and 2 gives
            // "01" and stays unpadded as the last element, for a total length of 34. A negative
            // int already has 32 binary digits and needs no padding.
            if (i != (masks.length - 1) && mask.length() < 32) {
                int n = 32 - mask.length();
                for (int j = 0; j < n; j++) {
                    mask.append("0");
                }
            }
            nodeMask.append(mask);
        }
        // Pages read this shared mask to decide what they show. Posting ActiveState(false) then
        // tells subscribers that it is ready.
        MqttUtils.featureMask = nodeMask.toString();
        EventBus.getDefault().post(new ActiveState(false));
        loadOnce();
    }

    @Override
    protected void onDestroy() {
        // Stops both polling timers and the countdown and dismisses the progress dialog. Clearing
        // and nulling the handler makes timer tasks that are still running skip their posts.
        super.onDestroy();
        resetUpgradeState();
        setCountdownEnabled(false);
        if (updateHandler != null) {
            updateHandler.removeCallbacksAndMessages(null);
            updateHandler = null;
        }
    }

    private void resetUpgradeState() {
        // Used by every failure path: it stops both kinds of polling and hides the progress
        // dialog, but leaves resultShown unchanged.
        setProgressPolling(false);
        setDeviceStatusPolling(false);
        if (updateProgressDialog != null && updateProgressDialog.isShowing())
            updateProgressDialog.dismiss();
    }

    private void submitUpgradePlan() {
        // Runs from the dialog's confirm button and from the countdown timer thread. Without
        // entries or a router serial it does nothing.
        if (updateEntities.size() <= 0 || TextUtils.isEmpty(routerSn)) return;
        // The inherited connectionDialogEnabled flag stays false from here until status polling is
        // turned off.
        connectionDialogEnabled = false;
        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < updateEntities.size(); i++) {
                SystemUpdateEntity entity = updateEntities.get(i);
                // Applies the same filter as the upgrade-info branch. Only the first entry added
                // to the array carries "SN" equal to routerSn; every entry carries the node
                // serial, URL, MD5 and new version.
                if (entity.getStatus() == 1 && !TextUtils.isEmpty(entity.getOldVersion()) && !TextUtils.isEmpty(entity.getNewVersion()) &&
                        !entity.getOldVersion().equals(entity.getNewVersion())) {
                    JSONObject jsonData = new JSONObject();
                    if (jsonArray.length() == 0) {
                        jsonData.put("SN", routerSn);
                    }
                    jsonData.put("NodeSn", updateEntities.get(i).getDeviceSn());
                    jsonData.put("Url", updateEntities.get(i).getDownLoadUrl());
                    jsonData.put("MD5", updateEntities.get(i).getMd5());
                    jsonData.put("Version", updateEntities.get(i).getNewVersion());
                    jsonArray.put(jsonData);
                }
            }
            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            jsonObject.put("Data", jsonArray);
            // The timestamp is in whole seconds since the epoch.
            jsonObject.put("Timestamp", System.currentTimeMillis() / 1000);

            // Clears the state left by any earlier attempt. It drops a pending what 256, removes
            // the inherited timing records for /GetUpgradeProg, clears allDevicesOnline and
            // resultShown, and empties the info text so the restart-text check accepts progress
            // again.
            updateHandler.removeMessages(256);
            requestStartTimes.remove("/GetUpgradeProg");
            requestBaseTimes.remove("/GetUpgradeProg");
            allDevicesOnline = false;
            resultShown = false;
            updateProgressDialog.setInfo("");
            MqttManager.getInstance().publish("/SetSysUpgradePlan", jsonObject.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setCountdownEnabled(boolean enabled) {
        // Starting the countdown cancels any running one and resets the count to 30. The task
        // first runs at once and then every 1000 ms.
        if (enabled) {
            countdownSeconds = 30;
            if (countdownTimer != null) {
                countdownTimer.cancel();
                countdownTimer = null;
            }
            countdownTimer = new Timer();
            countdownTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Posts 30, 29, and so on down to 0 on 31 ticks. After the tick that posts 0,
                    // the count drops to -1 and the auto-submit check below can fire.
                    if (countdownSeconds >= 0) {
                        Message msg = Message.obtain();
                        msg.what = 512;
                        msg.obj = countdownSeconds;
                        UpdateHandler handler = updateHandler;
                        if (handler != null) {
                            handler.sendMessage(msg);
                        }
                    }
                    countdownSeconds -= 1;
                    // Auto-submits only if the dialog is still showing at that moment. Cancelling
                    // the timer from inside its own task is allowed by java.util.Timer, and the
                    // current run is the last.
                    if (countdownSeconds < 0 && firmwareUpdateDialog != null && firmwareUpdateDialog.isShowing()) {
                        firmwareUpdateDialog.dismiss();
                        submitUpgradePlan();
                        setCountdownEnabled(false);
                    }
                }
            }, 0, 1000);
        } else {
            if (countdownTimer != null) {
                countdownTimer.cancel();
                countdownTimer = null;
            }
        }
    }

    private void setProgressPolling(boolean enabled) {
        // Replaces any running progress timer. The task publishes /GetUpgradeProg immediately and
        // then every 2000 ms, with a Data template whose fields are all zero.
        if (enabled) {
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer = null;
            }
            progressTimer = new Timer();
            progressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        JSONObject data = new JSONObject();
                        data.put("ErrorCode", 0);
                        data.put("DownloadProg", 0);
                        data.put("UpgradeProg", 0);
                        data.put("UpgradeSucc", 0);
                        jsonObject.put("AppId", MeshStorage.getOrCreateUuid(MainActivity.this));
                        jsonObject.put("Timeout", 0);
                        jsonObject.put("ErrorCode", 0);
                        jsonObject.put("Data", data);
                        MqttManager.getInstance().publish("/GetUpgradeProg", jsonObject.toString().getBytes(), true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, 0, 2000);
        } else {
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer = null;
            }
        }
    }

    private void setDeviceStatusPolling(boolean enabled) {
        // Starting while already on is ignored, so repeated UpgradeSucc replies do not reset
        // statusPollCount.
        if (statusPolling && enabled)
            return;
        statusPolling = enabled;
        if (enabled) {
            statusPollCount = 0;
            if (statusTimer != null) {
                statusTimer.cancel();
                statusTimer = null;
            }
            statusTimer = new Timer();
            statusTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The first tick runs at once, so tick n runs about (n-1)×2 s after start. The
                    // count is posted as what 1 only while it is at most 99.
                    statusPollCount += 1;
                    if (statusPollCount <= 99) {
                        Message msg = Message.obtain();
                        msg.what = 1;
                        msg.obj = statusPollCount;
                        UpdateHandler handler = updateHandler;
                        if (handler != null) {
                            handler.sendMessage(msg);
                        }
                    }
                    // Status requests begin at tick 30, about 58 s in, and repeat on every later
                    // tick.
                    if (statusPollCount >= 30) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            JSONObject data = new JSONObject();
                            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(MainActivity.this));
                            jsonObject.put("Timeout", 0);
                            jsonObject.put("ErrorCode", 0);
                            jsonObject.put("Data", data);
                            MqttManager.getInstance().publish("/GetDeviceUpgradeStatus", jsonObject.toString().getBytes(), true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, 0, 2000);
        } else {
            // Stopping restores the inherited connectionDialogEnabled flag that submitUpgradePlan
            // cleared.
            connectionDialogEnabled = true;
            if (statusTimer != null) {
                statusTimer.cancel();
                statusTimer = null;
            }
        }
    }

    @Override
    protected void onRequestTimeoutWarning(String topic) {
        // Only a timeout on /GetUpgradeProg is handled. A download below 100 shows type 0, else an
        // upgrade below 100 shows type 1. If both are at 100, no dialog appears.
        if ("/GetUpgradeProg".equals(topic)) {
            if (downloadProgress < 100)
                showUpgradeFailDialog(0);
            else if (upgradeProgress < 100) {
                showUpgradeFailDialog(1);
            }
        }
    }

    private void finishUpgradeProgress() {
        // No status reply was ever stored, so the upgrade ends with a failure toast.
        if (deviceUpgradeStatus == null) {
            ToastUtils.showToast(this, getResources().getString(R.string.update_fail_info));
            resetUpgradeState();
        } else {
            int failSize = 0, successSize = 0;
            for (int i = 0; i < deviceUpgradeStatus.length(); i++) {
                JSONObject jsonObject = deviceUpgradeStatus.optJSONObject(i);
                String sn = jsonObject.optString("DeviceSn");
                // Status 1 counts as a success and any other value as a failure. Example: 3
                // entries, 2 of them with Status 1, give 2 successes and 1 failure; Reserved is
                // not posted, but ActiveState(true) is.
                if (jsonObject.optInt("Status") == 1) {
                    successSize += 1;
                } else {
                    failSize += 1;
                }
            }
            if (failSize == 0) {
                // An empty array gives 0 and 0, so Reserved is posted and the dialog reports 0
                // successes.
                EventBus.getDefault().post(new Reserved());
            }
            if (successSize != 0) {
                // Posting ActiveState(true) makes this activity request capability info again
                // after any success.
                EventBus.getDefault().post(new ActiveState(true));
            }
            showUpgradeResultDialog(successSize, failSize);
        }
    }

    private synchronized void showUpgradeFailDialog(int errorType) {
        // Synchronized, and guarded by resultShown, so whichever of the failure or result dialogs
        // comes first is the only one shown.
        if (resultShown)
            return;
        resultShown = true;
        setProgressPolling(false);
        setDeviceStatusPolling(false);
        if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
            updateProgressDialog.dismiss();
        }
        FirmwareUpdateResultDialog resultDialog = new FirmwareUpdateResultDialog(this);
        resultDialog.setResult(R.drawable.error);
        resultDialog.setTitle(getResources().getString(R.string.dialog_update_up_fail));
        // Type 0 uses the download-failure text and type 1 the upgrade-failure text. Any other
        // value leaves the dialog's info as it was.
        if (errorType == 0) {
            resultDialog.setInfo(getResources().getString(R.string.dialog_update_download_fail1));
            resultDialog.setInfo1("");
        } else if (errorType == 1) {
            resultDialog.setInfo(getResources().getString(R.string.dialog_update_up_fail1));
            resultDialog.setInfo1("");
        }

        resultDialog.setOnResultListener(isCancel -> onResultFailOperate(isCancel));
        resultDialog.show();
    }

    private synchronized void showUpgradeResultDialog(int successCount, int failCount) {
        if (resultShown)
            return;
        resultShown = true;
        setProgressPolling(false);
        setDeviceStatusPolling(false);
        if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
            updateProgressDialog.dismiss();
        }
        FirmwareUpdateResultDialog resultDialog = new FirmwareUpdateResultDialog(this);
        resultDialog.setOnResultListener(isCancel -> onResultSuccessOperate(isCancel));
        resultDialog.setResult(R.drawable.success);
        resultDialog.setTitle(getResources().getString(R.string.dialog_update_result_title));
        resultDialog.setInfo(String.format(getResources().getString(R.string.dialog_update_result_success), successCount));
        // The failure line is shown only when at least one device failed. Its text is still filled
        // with the count either way.
        resultDialog.setInfoVisibility(failCount > 0 ? View.VISIBLE : View.GONE);
        resultDialog.setInfo1(String.format(getResources().getString(R.string.dialog_update_result_fail), failCount));
        resultDialog.show();
    }

    private static void onResultSuccessOperate(boolean isCancel) {
    }

    private static void onResultFailOperate(boolean isCancel) {

    }

    static class UpdateHandler extends Handler {

        /**
         * The handler holds this activity through a SoftReference and returns early once the
         * reference has been cleared.
         */
        SoftReference<MainActivity> activityRef;

        UpdateHandler(MainActivity activity) {
            activityRef = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            if (activity == null)
                return;
            // What 1 shows the restart phase, with the status tick count as the percentage.
            if (msg.what == 1) {
                if (!activity.updateProgressDialog.isShowing())
                    activity.updateProgressDialog.show();
                activity.updateProgressDialog.setProgress((int) msg.obj);
                activity.updateProgressDialog.setInfo(activity.getResources().getString(R.string.act_update_progress_restart));
            } else if (msg.what == 2) {
                // At exactly 99 the bar jumps to 100 and the finish follows 1 s later. Any other
                // count moves up step by step through what 3.
                if (activity.statusPollCount == 99) {
                    activity.updateProgressDialog.setProgress(100);
                    sendEmptyMessageDelayed(4, 1000);
                } else {
                    sendEmptyMessage(3);
                }
            } else if (msg.what == 3) {
                // Adds 5 each second. Example: 40 becomes 45, then 50, and so on up to 100 after
                // 12 steps, and what 4 follows 1 s later.
                activity.statusPollCount += 5;
                if (activity.statusPollCount >= 100) {
                    activity.updateProgressDialog.setProgress(100);
                    sendEmptyMessageDelayed(4, 1000);
                } else {
                    activity.updateProgressDialog.setProgress(activity.statusPollCount);
                    sendEmptyMessageDelayed(3, 1000);
                }
            } else if (msg.what == 4) {
                // Shows the result dialog and then closes the progress dialog.
                activity.finishUpgradeProgress();
                if (activity.updateProgressDialog != null && activity.updateProgressDialog.isShowing()) {
                    activity.updateProgressDialog.dismiss();
                }
            } else if (msg.what == 256) {
                // Fires 200 s after UpgradeSucc and finishes only if the devices never all came
                // online; otherwise what 2 has already done so.
                if (!activity.allDevicesOnline) {
                    activity.finishUpgradeProgress();
                    activity.setDeviceStatusPolling(false);
                    if (activity.updateProgressDialog != null && activity.updateProgressDialog.isShowing()) {
                        activity.updateProgressDialog.dismiss();
                    }
                }
            } else if (msg.what == 512) {
                // Updates the countdown text only while the firmware dialog is still showing.
                if (activity.firmwareUpdateDialog != null && activity.firmwareUpdateDialog.isShowing()) {
                    String text = String.format(activity.getResources().getString(R.string.dialog_firmware_update_hint), (int) msg.obj);
                    activity.firmwareUpdateDialog.setTime(text);
                }
            }
        }
    }

    private void refreshDrawerState() {
    }
}
