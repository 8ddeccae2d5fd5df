/*
 * Decides where the app goes at launch while showing the splash screen. onCreate reads the stored
 * config, then either starts ApiClient auth or posts a delayed message to SplashHandler; the auth
 * outcome arrives as an ApiEvent in Event, which posts the next message. SplashHandler maps
 * message 1 to finishing, 2 to NetworkListActivity and 3 to LoginActivity, closing the splash in
 * every case.
 */
package com.belvevex.network;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.activity.drawer.LoginActivity;
import com.belvevex.network.api.ApiClient;
import com.belvevex.network.api.ApiEvent;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.util.NetworkUtils;
import com.taotronics.router.R;

import java.lang.ref.SoftReference;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SplashActivity extends BaseActivity {

    private SplashHandler splashHandler;

    private int index;

    /**
     * Holds the activity only softly, so a pending delayed message does not keep it alive; if it
     * has been collected when the message runs, nothing happens.
     */
    static class SplashHandler extends Handler {

        SoftReference<SplashActivity> activityRef;

        SplashHandler(SplashActivity activity) {
            activityRef = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final SplashActivity activity = activityRef.get();

            if (activity == null)
                return;
            if (msg.what == 1) {
                activity.finish();
            } else if (msg.what == 2)
                activity.startActivityAndFinish(NetworkListActivity.class);
            else if (msg.what == 3) {
                activity.startActivityAndFinish(LoginActivity.class);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_splash;
    }

    @Override
    protected boolean shouldSkipFitsSystemWindows() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the launch only brings an existing task to the front, the splash closes at once
        // without scheduling anything.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        splashHandler = new SplashHandler(this);
        connectionDialogEnabled = false;

        String cookie = MeshStorage.getConfig(this, "value");
        MeshApplication.currentMeshIdText = MeshStorage.getConfig(this, "role");
        MeshApplication.currentSsidText = MeshStorage.getConfig(this, "user");

        // -1 marks a normal launch; any other value means the screen should close rather than
        // navigate.
        index = getIntent().getIntExtra("index", -1);
        if (index != -1) {
            // Auth is skipped when no cookie is stored or currentMode is 2; either way message 1
            // closes the screen after 2000 ms.
            if (!TextUtils.isEmpty(cookie) && MeshApplication.currentMode != 2)
                ApiClient.getInstance().auth();
            splashHandler.sendEmptyMessageDelayed(1, 2000);
        } else {
            // With a stored cookie and a connection, navigation waits for the auth ApiEvent;
            // without a connection it goes to the network list, and without a cookie to login,
            // each after 1000 ms.
            if (!TextUtils.isEmpty(cookie)) {
                if (NetworkUtils.isNetworkConnected(this))
                    ApiClient.getInstance().auth();
                else splashHandler.sendEmptyMessageDelayed(2, 1000);
            } else splashHandler.sendEmptyMessageDelayed(3, 1000);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            View decorView = window.getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (splashHandler != null) {
            // Drops every pending message so a delayed navigation cannot start an activity after
            // this one is destroyed.
            splashHandler.removeCallbacksAndMessages(null);
            splashHandler = null;
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ApiEvent event) {
        switch (event.type) {

            case 1:
                // Type 1 is the auth result: 200 or -1 lead to the network list, any other status
                // to login; nothing is posted when index is set, since message 1 is already
                // pending.
                if (event.status == 200) {
                    if (index == -1)
                        splashHandler.sendEmptyMessageDelayed(2, 1000);
                } else if (event.status == -1) {
                    if (index == -1)
                        splashHandler.sendEmptyMessageDelayed(2, 1000);
                } else {
                    if (index == -1)
                        splashHandler.sendEmptyMessageDelayed(3, 1000);
                }
                break;
        }
    }

    private void startActivityAndFinish(Class<? extends BaseActivity> activity) {
        startActivity(new Intent(this, activity));
        finish();
    }

}
