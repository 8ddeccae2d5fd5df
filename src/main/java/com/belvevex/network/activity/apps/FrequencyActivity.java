/*
 * Hub page for radio frequency settings. It shows a power switch and three rows, and each row
 * opens ChannelActivity with a different index. This class builds no MQTT request itself, and its
 * Event subscriber does nothing with any message.
 */
package com.belvevex.network.activity.apps;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.view.IOSSwitchButton;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.belvevex.network.net.MqttMessage;

public class FrequencyActivity extends BaseActivity implements View.OnClickListener {

    private IOSSwitchButton powerSwitch;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_frequency;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        // onLoadingFinished is not overridden here, so BaseActivity's version runs.
        onLoadingFinished();
    }

    private void initViews() {
        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.activity_frequency_title));
        titleView.setLeftClickedListener(() -> finish());

        loadingView = findViewById(R.id.loading);
        powerSwitch = findViewById(R.id.activity_lab_si_closeSwitch);
        findViewById(R.id.activity_lab_si_channel).setOnClickListener(this);
        findViewById(R.id.activity_lab_si_pwr).setOnClickListener(this);
        findViewById(R.id.activity_lab_si_power).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The index does not follow row order: channel gives 0, power gives 1 and pwr gives 2. Any
        // other id does nothing.
        switch (v.getId()) {
            case R.id.activity_lab_si_channel:
                openChannelPage(0);
                break;
            case R.id.activity_lab_si_power:
                openChannelPage(1);
                break;
            case R.id.activity_lab_si_pwr:
                openChannelPage(2);
                break;
        }
    }

    /**
     * sel is passed to ChannelActivity as the int extra "index".
     */
    private void openChannelPage(int sel) {
        Intent intent = new Intent(this, ChannelActivity.class);
        intent.putExtra("index", sel);
        startActivity(intent);
    }


    /**
     * Accepts every MqttMessage on the main thread and leaves it unhandled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage msg) {

    }
}
