/*
 * The base class for the app's screens. On create, each instance locks portrait orientation,
 * registers with EventBus and ActivityStack, styles the status bar, and builds a private Handler;
 * onDestroy undoes all of this. EventBus delivers error, connection and API events to every
 * registered instance, but most reactions run only in the instance whose class name matches the
 * top of ActivityStack. Those reactions are dialogs that can lead back to the network list or to
 * login. The Handler runs the timed flows through delayed messages: request timeouts, the submit
 * wait and progress steps, a connection-dialog refresh after each resume, and delayed status
 * changes. Subclasses join these flows through hooks such as onTimeout, onSubmitSuccess,
 * onStatusChanged and onLoadingFinished.
 */
package com.belvevex.network.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.belvevex.network.SplashActivity;
import com.belvevex.network.activity.drawer.LoginActivity;
import com.belvevex.network.api.ApiClient;
import com.belvevex.network.api.ApiEvent;
import com.belvevex.network.api.ErrorCodes;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.dialog.MessageDialog;
import com.belvevex.network.dialog.MqttDialog;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.dialog.SubmitDialog;
import com.belvevex.network.event.ConnectionState;
import com.belvevex.network.event.EnabledFlag;
import com.belvevex.network.event.ErrorInfo;
import com.belvevex.network.event.TypeHolder;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.util.ActivityStack;
import com.belvevex.network.util.LogUtils;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.util.StatusBarUtils;
import com.belvevex.network.util.ToastUtils;
import com.belvevex.network.view.LoadingView;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Created on first need by toggleConnectDialog and reused after that. Its button sends the
     * user back to the network list.
     */
    protected MqttDialog connectDialog;
    /**
     * One instance is shared by showLoading, showLoadingWithTitle and the submit-wait methods, so
     * each of them shows the same dialog.
     */
    protected SubmitDialog loadingDialog;
    /**
     * Subclasses may leave this null. The submit-wait methods check for null before they disable
     * its save action.
     */
    protected TitleView titleView;
    /**
     * Read without a null check when an ApiEvent of type 34 arrives, so a subclass must assign it
     * before such events can reach this instance.
     */
    protected LoadingView loadingView;
    /**
     * When false, refreshConnectionDialog does nothing. The ErrorInfo code 619 path does not read
     * this flag.
     */
    protected boolean connectionDialogEnabled = true;
    /**
     * Holds the tags whose timeout is armed. onTimeout acts only if its tag is still present, so
     * removing a tag cancels its effect even though the queued message still fires.
     */
    protected Set<String> pendingRequests = new HashSet<>();
    /**
     * Filled by recordRequestTime. Compared against requestBaseTimes, which nothing in this class
     * fills, so subclasses must supply the base time.
     */
    protected Map<String, Long> requestStartTimes = new HashMap<>();
    protected Map<String, Long> requestBaseTimes = new HashMap<>();
    /**
     * Created in onCreate on the main thread, so its messages are handled there. It is set to null
     * in onDestroy.
     */
    private MessageHandler handler;
    private MessageDialog progressDialog;
    private OperateDialog deviceInControlDialog;
    private OperateDialog connectLostDialog;
    private OperateDialog deviceInvalidDialog;
    private OperateDialog forceLogoutDialog;
    /**
     * Starts at -1, so the first timeout always passes the 500 ms throttle in onTimeout.
     */
    private long lastTimeoutTime = -1;
    /**
     * Set false when a submit wait starts and back to true by handler message 1048579. While
     * false, dispatchTouchEvent drops touch-down events.
     */
    protected boolean touchEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens before setContentView, so events posted while the layout inflates
        // already reach this instance.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        EventBus.getDefault().register(this);
        ActivityStack.addActivity(this);
        handler = new MessageHandler(this);
        if (Build.VERSION.SDK_INT >= 21) {
            setupStatusBar();
        }
        // Must come before applyFitsSystemWindows, which reads the first child of the inflated
        // content view.
        setContentView(getLayoutId());
        if (Build.VERSION.SDK_INT >= 21) {
            applyFitsSystemWindows(savedInstanceState);
        }
        LogUtils.warn(this.getClass().getSimpleName() + " onCreate");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A count of zero means no other tracked activity is started, so the app is coming to the
        // foreground. The count is read before this activity calls ActivityStack.start().
        if (ActivityStack.getStartedCount() == 0) {
            boolean isSpecialActivity = getClass().getSimpleName().equals("SplashActivity") ||
                    getClass().getSimpleName().equals("LoginActivity") ||
                    getClass().getSimpleName().equals("UserAgreementActivity") ||
                    getClass().getSimpleName().equals("H5Activity") ||
                    getClass().getSimpleName().equals("MainActivity") ||
                    getClass().getSimpleName().equals("NetworkListActivity") ||
                    getClass().getSimpleName().equals("GuideFinishHintActivity");
            // Screens outside the list fall back to SplashActivity (extra "index" = 1), but only
            // when no MQTT connection exists. With a connection, the current screen stays.
            if (!isSpecialActivity) {
                LogUtils.error("app onResume after splash");
                if (!MqttManager.getInstance().isAnyConnected()) {
                    Intent intent = new Intent(this, SplashActivity.class);
                    intent.putExtra("index", 1);
                    startActivity(intent);
                }
            }
        }
        ActivityStack.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityStack.stop();
        if (ActivityStack.getStartedCount() == 0) {
            LogUtils.error("app onPause");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the static fields from stored config. Here the "user" entry feeds
        // currentSsidText and the "role" entry feeds currentMeshIdText, and only when they are
        // empty. showForceLogoutDialog clears both entries.
        if (TextUtils.isEmpty(MeshApplication.currentSsidText)) {
            MeshApplication.currentSsidText = MeshStorage.getConfig(this, "user");
        }

        if (TextUtils.isEmpty(MeshApplication.currentMeshIdText)) {
            MeshApplication.currentMeshIdText = MeshStorage.getConfig(this, "role");
        }

        if (handler != null) {
            // After 1500 ms the handler posts TypeHolder(0). Every registered instance receives it
            // and re-evaluates its connection dialog. Each resume queues its own message; repeats
            // are not removed.
            handler.sendEmptyMessageDelayed(4132, 1500L);
        }

        onAfterResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the timeout messages (65537) are dropped, so a screen is not finished by a timeout
        // while paused. Submit, status and refresh messages stay queued. pendingRequests is not
        // cleared.
        handler.removeMessages(65537);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        dismissLoading();
        ActivityStack.removeActivity(this);
        if (handler != null) {
            // Passing null removes every queued message, so no hook runs on a destroyed activity.
            // The handler is then nulled, so onResume skips its post from here on.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        // Every dialog this class may have created is dismissed here, so none outlives its window.
        if (deviceInControlDialog != null && deviceInControlDialog.isShowing()) {
            deviceInControlDialog.dismiss();
        }
        if (connectDialog != null && connectDialog.isShowing()) {
            connectDialog.dismiss();
        }
        if (connectLostDialog != null && connectLostDialog.isShowing()) {
            connectLostDialog.dismiss();
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (deviceInvalidDialog != null && deviceInvalidDialog.isShowing()) {
            deviceInvalidDialog.dismiss();
        }
        if (forceLogoutDialog != null && forceLogoutDialog.isShowing()) {
            forceLogoutDialog.dismiss();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        LogUtils.warn(this.getClass().getSimpleName() + " onDestroy");
    }

    protected abstract int getLayoutId();

    protected void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new SubmitDialog(this);
        }
        loadingDialog.show();
    }

    protected void showLoadingWithTitle(String title) {
        if (loadingDialog == null) {
            loadingDialog = new SubmitDialog(this);
        }
        loadingDialog.setTitle(title);
        loadingDialog.show();
    }

    protected void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ErrorInfo info) {
        // These screens ignore all ErrorInfo events.
        String activityName = getClass().getSimpleName();
        if ("NetworkListActivity".equals(activityName)
                || "LoginActivity".equals(activityName)
                || "NetworkManageActivity".equals(activityName)) {
            return;
        }
        // All registered instances receive the event; the class-name check against the stack top
        // limits the dialog to the visible screen. Codes other than 5, 618, 619 and 620 are
        // ignored.
        if (ActivityStack.getTopActivityName().equals(activityName)) {
            if (info.code == 5) {
                showDeviceInControlDialog(info.type, info.description);
            } else if (info.code == 618) {
                showControlBreakDialog();
            } else if (info.code == 619) {
                // Shows the connection dialog in LAN mode when no local connection exists, and
                // dismisses it otherwise, whatever connectionDialogEnabled says.
                toggleConnectDialog(!MqttManager.getInstance().isLocalConnected(), true);
            } else if (info.code == 620) {
                showDeviceInvalidDialog();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ConnectionState state) {
        String activityName = this.getClass().getSimpleName();
        if (ActivityStack.getTopActivityName().equals(activityName)) {
            // Only a connected state is forwarded, as EnabledFlag(true); a disconnected state
            // posts nothing.
            if (state.isConnected) {
                EventBus.getDefault().post(new EnabledFlag(true));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(TypeHolder typeHolder) {
        refreshConnectionDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ApiEvent event) {
        // These screens ignore ApiEvents entirely, including type 34.
        boolean isSpecialActivity = getClass().getSimpleName().equals("SplashActivity") ||
                getClass().getSimpleName().equals("LoginActivity") ||
                getClass().getSimpleName().equals("UserAgreementActivity") ||
                getClass().getSimpleName().equals("H5Activity");
        if (isSpecialActivity) {
            return;
        }

        // The force-logout dialog opens only on the top screen, and only for type 1 events whose
        // status ErrorCodes.isRecoverable accepts.
        if (ActivityStack.getTopActivityName().equals(getClass().getSimpleName())) {
            if (event.type == 1 && ErrorCodes.isRecoverable(event.status)) {
                showForceLogoutDialog();
            }
        }

        // Unlike the type 1 branch, this runs in every registered instance, not only the top one.
        // Status 200 calls onLoadingFinished only if loadingView is still loading. Any other
        // status shows its mapped error message as a toast.
        if (event.type == 34) {
            if (event.status == 200) {
                if (loadingView.isLoading()) {
                    onLoadingFinished();
                }
            } else {
                ToastUtils.showToast(this, ErrorCodes.getErrorMessage(this, event.status));
            }
        }
    }

    private void refreshConnectionDialog() {
        if (connectionDialogEnabled) {
            // In states 2 or 3 only the local MQTT connection counts, and the dialog uses LAN
            // text. In any other state, any connection is enough. For example, state 2 with no
            // local connection shows the dialog with isLan true.
            if (MeshApplication.getCurrentState() == 2
                    || MeshApplication.getCurrentState() == 3) {
                toggleConnectDialog(!MqttManager.getInstance().isLocalConnected(), true);
            } else {
                toggleConnectDialog(!MqttManager.getInstance().isAnyConnected(), false);
            }
        }
    }

    private void toggleConnectDialog(boolean state, boolean isLan) {
        // A true state means "show". The wireless text is refreshed even when the dialog is
        // already visible, so a changed SSID or mode updates it in place.
        if (state) {
            if (connectDialog == null) {
                connectDialog = new MqttDialog(this);
                connectDialog.setOnBtClickListener(new MqttDialog.OnBtClickListener() {
                    @Override
                    public void onBtClicked() {
                        ActivityStack.finishToNetworkList();
                    }
                });
            }
            connectDialog.showWirelessText(MeshApplication.getCurrentSsid(), isLan);
            if (!connectDialog.isShowing()) {
                connectDialog.show();
            }
        } else {
            if (connectDialog != null && connectDialog.isShowing()) {
                connectDialog.dismiss();
            }
        }
    }

    private void showDeviceInvalidDialog() {
        if (deviceInvalidDialog == null) {
            deviceInvalidDialog = new OperateDialog(this);
        }
        // Returning early keeps repeated 620 events from reconfiguring or stacking the dialog. The
        // listener is attached only on the call that shows it.
        if (deviceInvalidDialog.isShowing()) {
            return;
        }
        String info = this.getResources().getString(R.string.dialog_device_invalid_info);
        deviceInvalidDialog.setTitle(info);
        deviceInvalidDialog.setEnsureVisibility(View.GONE);
        deviceInvalidDialog.setCancelText(this.getResources().getString(R.string.ensure));
        deviceInvalidDialog.setCancelable(false);
        deviceInvalidDialog.setCanceledOnTouchOutside(false);
        deviceInvalidDialog.show();
        deviceInvalidDialog.setOperateListener(new OperateDialog.OnOperateListener() {
            @Override
            public void onOperateClicked(boolean isLeft) {
                // Only the non-left button acts: it returns to the network list. The dialog cannot
                // be dismissed any other way.
                if (!isLeft) {
                    ActivityStack.finishToNetworkList();
                }
            }
        });
    }

    /**
     * Uses a fixed 5000 ms delay. Arming the same tag twice keeps one set entry but queues two
     * messages; both reach onTimeout.
     */
    protected void startTimeout(String tag) {
        pendingRequests.add(tag);
        Message msg = Message.obtain();
        msg.what = 65537;
        msg.obj = tag;
        handler.sendMessageDelayed(msg, 5000L);
    }

    protected void startTimeoutDelayed(String tag, long delay) {
        pendingRequests.add(tag);
        Message msg = Message.obtain();
        msg.what = 65537;
        msg.obj = tag;
        handler.sendMessageDelayed(msg, delay);
    }

    /**
     * Timeouts closer than 500 ms are throttled. For example, with a first timeout at t=10000 and
     * a second at t=10300, the difference is 300, so only the first shows the network-error toast
     * and finishes the activity.
     */
    protected void onTimeout(String tag) {
        if (pendingRequests.contains(tag)) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastTimeoutTime > 500) {
                LogUtils.error("pubTimeOutCallback:" + tag);
                lastTimeoutTime = currentTime;
                ToastUtils.showToast(this, this.getResources().getString(R.string.error_net_http));
                finish();
            }
        }
    }

    /**
     * The check message is sent at once, not delayed, so it compares the start time just stored
     * against the tag's base time.
     */
    protected void recordRequestTime(String tag) {
        requestStartTimes.put(tag, System.currentTimeMillis());
        Message msg = Message.obtain();
        msg.what = 65538;
        msg.obj = tag;
        handler.sendMessage(msg);
    }

    /**
     * A no-op hook. The handler calls it when start time minus base time reaches 30000 ms.
     */
    protected void onRequestTimeoutWarning(String tag) {
    }

    /**
     * Blocks touches and the title's save action, shows loading, then after 1000 ms the handler
     * calls onSubmitSuccess with this tag. Nothing else is checked before that call.
     */
    protected void startSubmitWait(String tag) {
        touchEnabled = false;
        if (titleView != null) {
            titleView.setSaveEnable(false);
        }
        showLoading();
        Message msg = Message.obtain();
        msg.what = 1048578;
        msg.obj = tag;
        handler.sendMessageDelayed(msg, 1000L);
    }

    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new MessageDialog(this);
        }
        if (progressDialog.isShowing()) {
            return;
        }
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Same as startSubmitWait, but with the delay chosen by the caller.
     */
    protected void startSubmitWaitDelayed(String tag, long delay) {
        touchEnabled = false;
        if (titleView != null) {
            titleView.setSaveEnable(false);
        }
        showLoading();
        Message msg = Message.obtain();
        msg.what = 1048578;
        msg.obj = tag;
        handler.sendMessageDelayed(msg, delay);
    }

    /**
     * Swaps the loading dialog for the progress dialog. Message 1048579, 2000 ms later, re-enables
     * touches and dismisses the progress dialog. After startSubmitWait, touches stay blocked for
     * about 1000 + 2000 = 3000 ms.
     */
    protected void onSubmitSuccess(String tag) {
        showProgressDialog();
        dismissLoading();
        Message msg = Message.obtain();
        msg.what = 1048579;
        msg.obj = tag;
        handler.sendMessageDelayed(msg, 2000L);
        ToastUtils.showToast(this, this.getResources().getString(R.string.submit_success));
    }

    /**
     * Follows the same timed path as onSubmitSuccess; only the toast text differs.
     */
    protected void onSubmitFailed(String tag) {
        showProgressDialog();
        dismissLoading();
        Message msg = Message.obtain();
        msg.what = 1048579;
        msg.obj = tag;
        handler.sendMessageDelayed(msg, 2000L);
        ToastUtils.showToast(this, "Setup failed");
    }

    protected void onLoadingFinished() {
    }

    protected void onStatusChanged(int status) {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Touches are swallowed while a submit is in progress
        if (event.getAction() == MotionEvent.ACTION_DOWN && !touchEnabled) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    protected void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is hidden for the window that holds the given view, using that view's
        // window token.
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    protected void showDeviceInControlDialog(int type, final String description) {
        if (deviceInControlDialog == null) {
            deviceInControlDialog = new OperateDialog(this);
        }
        if (deviceInControlDialog.isShowing()) {
            return;
        }
        // The title text is the same in every branch. Only the visibility of the ensure button
        // changes: it shows only when the type is non-zero and currentSsidText equals the master
        // user id.
        if (type == 0) {
            final String info = String.format(this.getResources().getString(R.string.dialog_device_in_control), description);
            deviceInControlDialog.setTitle(info);
            deviceInControlDialog.setEnsureVisibility(View.GONE);
        } else {
            if (MeshApplication.currentSsidText.equals(MeshApplication.getMasterUserId())) {
                final String info = String.format(this.getResources().getString(R.string.dialog_device_in_control), description);
                deviceInControlDialog.setTitle(info);
                deviceInControlDialog.setEnsureVisibility(View.VISIBLE);
            } else {
                final String info = String.format(this.getResources().getString(R.string.dialog_device_in_control), description);
                deviceInControlDialog.setTitle(info);
                deviceInControlDialog.setEnsureVisibility(View.GONE);
            }
        }
        deviceInControlDialog.setEnsureTextColor(Color.parseColor("#FF3B30"));
        deviceInControlDialog.setEnsureText(this.getResources().getString(R.string.dialog_device_in_control_break));
        deviceInControlDialog.setCancelText(this.getResources().getString(R.string.ensure));
        deviceInControlDialog.setCancelable(false);
        deviceInControlDialog.setCanceledOnTouchOutside(false);
        deviceInControlDialog.show();
        deviceInControlDialog.setOperateListener(new OperateDialog.OnOperateListener() {
            @Override
            public void onOperateClicked(boolean isLeft) {
                if (isLeft) {
                    // The left button ends the control of the user named by description. The other
                    // button logs out of MQTT, queues status 6 and returns to the network list.
                    ApiClient.getInstance().stopRemoteManage(description, MeshApplication.getCurrentMeshId());
                } else {
                    scheduleStatusUpdate(6);
                    ActivityStack.finishToNetworkList();
                }
            }
        });
    }

    protected void showControlBreakDialog() {
        if (connectLostDialog == null) {
            connectLostDialog = new OperateDialog(this);
        }
        if (connectLostDialog.isShowing()) {
            return;
        }
        // The mesh label falls back from alias to SSID to mesh id, taking the first value that is
        // not empty.
        String description = MeshApplication.getCurrentMeshAlias();
        if (TextUtils.isEmpty(description)) {
            description = MeshApplication.getCurrentSsid();
        }
        if (TextUtils.isEmpty(description)) {
            description = MeshApplication.getCurrentMeshId();
        }

        // The master user gets a message naming only the mesh. Other users get a message that also
        // names the master user id.
        if (MeshApplication.getMasterUserId().equals(MeshApplication.currentSsidText)) {
            final String info = String.format(this.getResources().getString(R.string.dialog_device_in_control_break_info1), description);
            connectLostDialog.setTitle(info);
        } else {
            final String info = String.format(this.getResources().getString(R.string.dialog_device_in_control_break_info), description, MeshApplication.getMasterUserId());
            connectLostDialog.setTitle(info);
        }
        connectLostDialog.setEnsureVisibility(View.GONE);
        connectLostDialog.setCancelText(this.getResources().getString(R.string.ensure));
        connectLostDialog.setCancelable(false);
        connectLostDialog.setCanceledOnTouchOutside(false);
        connectLostDialog.show();
        connectLostDialog.setOperateListener(new OperateDialog.OnOperateListener() {
            @Override
            public void onOperateClicked(boolean isLeft) {
                if (!isLeft) {
                    // This logs out of MQTT and queues status 6. The master user then goes back to
                    // the network list, while other users finish to it.
                    scheduleStatusUpdate(6);
                    if (MeshApplication.getMasterUserId().equals(MeshApplication.currentSsidText)) {
                        ActivityStack.backToNetworkList();
                    } else {
                        ActivityStack.finishToNetworkList();
                    }
                }
            }
        });
    }

    protected synchronized void showForceLogoutDialog() {
        // A new dialog is built on each call unless one is already visible. It is kept in a field,
        // so onDestroy dismisses it.
        if (forceLogoutDialog != null && forceLogoutDialog.isShowing()) {
            return;
        }
        OperateDialog dialog = new OperateDialog(this);
        forceLogoutDialog = dialog;
        dialog.setEnsureVisibility(View.GONE);
        dialog.setCancelText(this.getResources().getString(R.string.ensure));
        final String info = this.getResources().getString(R.string.error_code_601);
        dialog.setTitle(info);
        dialog.setOperateListener(new OperateDialog.OnOperateListener() {
            @Override
            public void onOperateClicked(boolean isLeft) {
                if (!isLeft) {
                    // Clears the six stored entries, including "user" and "role", which onResume
                    // would otherwise reload into MeshApplication, before going to login.
                    MeshStorage.saveConfig(MeshApplication.getContext(), "domain", "");
                    MeshStorage.saveConfig(MeshApplication.getContext(), "name", "");
                    MeshStorage.saveConfig(MeshApplication.getContext(), "value", "");
                    MeshStorage.saveConfig(MeshApplication.getContext(), "nick", "");
                    MeshStorage.saveConfig(MeshApplication.getContext(), "user", "");
                    MeshStorage.saveConfig(MeshApplication.getContext(), "role", "");
                    goToLogin();
                }
            }
        });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void goToLogin() {
        // The stack is cleared first, then LoginActivity is started from this instance's context.
        ActivityStack.exitApp();
        Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
        BaseActivity.this.startActivity(intent);
    }

    protected void scheduleStatusUpdate(int newStatus) {
        // MQTT logout happens immediately. onStatusChanged runs 500 ms later, but only if the
        // activity is not destroyed first, because onDestroy removes all queued messages.
        MqttManager.getInstance().logoutAll(0);
        Message msg = Message.obtain();
        msg.what = 4133;
        msg.obj = newStatus;
        handler.sendMessageDelayed(msg, 500L);
    }

    protected void applyFitsSystemWindows(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= 19) {
            // The first child of android.R.id.content is the root of the layout set from
            // getLayoutId.
            View contentView = ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
            if (contentView != null && !shouldSkipFitsSystemWindows()) {
                contentView.setFitsSystemWindows(true);
            }
        }
    }

    /**
     * Returning true also switches setupStatusBar to a transparent status bar instead of a colored
     * one.
     */
    protected boolean shouldSkipFitsSystemWindows() {
        return false;
    }

    public void onAfterResume() {
    }

    /**
     * Returns a color resource id, which setupStatusBar passes to StatusBarUtils.
     */
    protected int getStatusBarColor() {
        return R.color.colorPrimary;
    }

    protected boolean isLightStatusBar() {
        return true;
    }

    public void setupStatusBar() {
        if (Build.VERSION.SDK_INT >= 19) {
            if (shouldSkipFitsSystemWindows()) {
                StatusBarUtils.setTransparentStatusBar(this);
            } else {
                StatusBarUtils.setStatusBarColor(this, getStatusBarColor());
            }
            // With the default true, setStatusBarDarkMode(this, true) is applied after the color
            // or transparency is set.
            if (isLightStatusBar()) {
                StatusBarUtils.setStatusBarDarkMode(this, true);
            }
        }
    }

    private static class MessageHandler extends Handler {

        /**
         * A soft reference, so messages that arrive after the activity is collected are dropped
         * rather than keeping it alive.
         */
        SoftReference<BaseActivity> activityRef;

        MessageHandler(BaseActivity activity) {
            activityRef = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Dispatches on the message code. Codes not listed here are ignored.
            if (msg.what == 65537) {
                // publish timeout
                activity.onTimeout((String) msg.obj);
            } else if (msg.what == 65538) {
                // request duration check
                String tag = (String) msg.obj;
                // Both maps must hold the tag. For example, a base time of 1000 and a start time
                // of 31500 give a difference of 30500, which reaches the 30000 ms threshold and
                // triggers the warning.
                if (activity.requestStartTimes.containsKey(tag)
                        && activity.requestBaseTimes.containsKey(tag)) {
                    long diff = activity.requestStartTimes.get(tag)
                            - activity.requestBaseTimes.get(tag);
                    if (diff >= 30000L) {
                        activity.onRequestTimeoutWarning(tag);
                    }
                }
            } else if (msg.what == 1048578) {
                // submit wait elapsed
                String tag = (String) msg.obj;
                activity.onSubmitSuccess(tag);
            } else if (msg.what == 1048579) {
                // save finished, re-enable touches
                activity.touchEnabled = true;
                activity.dismissProgressDialog();
            } else if (msg.what == 4132) {
                // refresh connection dialog
                EventBus.getDefault().post(new TypeHolder(0));
            } else if (msg.what == 4133) {
                // delayed status update
                int status = (int) msg.obj;
                activity.onStatusChanged(status);
            }
        }

    }

}
