/*
 * Setup-complete hint screen that shows the network name and password held in BluetoothManager2.
 * It has a single button whose label also serves as its state. Each TypeHolder event re-checks
 * MqttManager. While any connection is up, the button shows the ensure text and returns to the
 * network list. Otherwise it names the network and opens the system Wi-Fi screen. Back is
 * disabled, so the button is the only way on.
 */
package com.belvevex.network.activity.guide;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.bluetooth.BluetoothManager2;
import com.belvevex.network.event.TypeHolder;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.util.ActivityStack;
import com.belvevex.network.util.MeshStorage;
import com.taotronics.router.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GuideFinishHintActivity extends BaseActivity {
    private TextView nextButton;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_guide_finish_hint;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.connectionDialogEnabled = false;
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posts a TypeHolder so that subscribers refresh on every resume, for example after
        // returning from Wi-Fi settings. These include this screen's Event handler while it is
        // registered on the bus.
        EventBus.getDefault().post(new TypeHolder(0));
    }

    private void initViews() {
        TextView textView = (TextView) findViewById(R.id.act_guide_finish_hint_ssid);
        TextView textView2 = (TextView) findViewById(R.id.act_guide_finish_hint_pass);
        this.nextButton = (TextView) findViewById(R.id.act_guide_finish_hint_next);
        // No space is inserted between the label and the value here.
        textView.setText(getResources().getString(R.string.act_connect_wireless_ssid) + BluetoothManager2.lastResponse);
        textView2.setText(getResources().getString(R.string.act_connect_wireless_pass) + BluetoothManager2.pendingCommand);
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                GuideFinishHintActivity.this.onNextClicked(view);
            }
        });
    }

    private void onNextClicked(View view) {
        // The branch depends only on the current label text, as last set by updateNextButton.
        // Matching the ensure string leaves the guide, and any other text opens Wi-Fi settings.
        if (getResources().getString(R.string.ensure).equals(this.nextButton.getText().toString())) {
            ActivityStack.backToNetworkList();
        } else {
            openWifiSettings();
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(TypeHolder typeHolder) {
        updateNextButton();
    }

    private void updateNextButton() {
        if (MqttManager.getInstance().isAnyConnected()) {
            this.nextButton.setText(getResources().getString(R.string.ensure));
        } else {
            // The format string receives lastResponse, the same value shown after the SSID label.
            this.nextButton.setText(String.format(getResources().getString(R.string.act_connect_wireless_btn), BluetoothManager2.lastResponse));
        }
    }

    private void openWifiSettings() {
        // The brand is upper-cased before the compare, so that one brand gets the general Wi-Fi
        // settings screen in any letter case, and all others get the network picker action.
        if (MeshStorage.getDeviceBrand().toUpperCase().equals("MEIZU")) {
            startActivity(new Intent("android.settings.WIFI_SETTINGS"));
        } else {
            Intent intent = new Intent();
            intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
    }
}
