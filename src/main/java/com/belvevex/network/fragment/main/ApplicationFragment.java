/*
 * Shows the router's feature tiles in four grids: main, settings, system and advanced. Each grid's
 * tiles come from a pair of parallel title and icon lists. Those lists are refilled on every
 * refresh according to relay mode, the feature codes accepted by `MqttUtils.isSupported`, the
 * master user check and the model check. `onCreateView` must first create each grid and an adapter
 * bound to its lists; `refreshAll` then clears and refills those same list objects and notifies
 * the adapters. A tap is dispatched by comparing the tapped tile's title text with resource
 * strings, so the variable tile order needs no position bookkeeping. Refreshes happen on resume,
 * when the fragment is shown again and when an `ActiveState` event arrives with `active` false.
 */
package com.belvevex.network.fragment.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.activity.apps.AccessShareActivity;
import com.belvevex.network.activity.apps.AiQosActivity;
import com.belvevex.network.activity.apps.DDNSActivity;
import com.belvevex.network.activity.apps.FirewallActivity;
import com.belvevex.network.activity.apps.FrequencyActivity;
import com.belvevex.network.activity.apps.IntelligentDeviceActivity;
import com.belvevex.network.activity.apps.LEDActivity;
import com.belvevex.network.activity.apps.LabSiActivity;
import com.belvevex.network.activity.apps.LanSettingActivity;
import com.belvevex.network.activity.apps.LanSettingActivity1;
import com.belvevex.network.activity.apps.LanStaticIpListActivity;
import com.belvevex.network.activity.apps.NetworkAutoOptimizationActivity;
import com.belvevex.network.activity.apps.ParentManageActivity;
import com.belvevex.network.activity.apps.PrivateCloudActivity;
import com.belvevex.network.activity.apps.SpeedTestActivity;
import com.belvevex.network.activity.apps.SystemRestartActivity;
import com.belvevex.network.activity.apps.SystemUpdateActivity;
import com.belvevex.network.activity.apps.TimeZoneSettingActivity;
import com.belvevex.network.activity.apps.UPnPActivity;
import com.belvevex.network.activity.apps.VPNSettingActivity;
import com.belvevex.network.activity.apps.VirtualServerActivity;
import com.belvevex.network.activity.apps.VisitorActivity;
import com.belvevex.network.activity.apps.WhiteListActivity;
import com.belvevex.network.activity.apps.WifiAdvanceSettingActivity;
import com.belvevex.network.activity.apps.WirelessBlackListActivity;
import com.belvevex.network.activity.apps.WirelessListActivity;
import com.belvevex.network.activity.report.ReportListActivity;
import com.belvevex.network.activity.wifi.NetStatusActivity;
import com.belvevex.network.activity.wifi.WanSettingActivity;
import com.belvevex.network.adapter.list.AppGridAdapter;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.event.ActiveState;
import com.belvevex.network.fragment.BaseFragment;
import com.belvevex.network.net.MqttUtils;
import com.belvevex.network.util.FormatUtils;
import com.belvevex.network.view.NoScrollGridView;
import com.taotronics.router.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ApplicationFragment extends BaseFragment {

    /**
     * Each grid is paired with one adapter and one title/icon list pair, all created in
     * `initViews`.
     */
    private NoScrollGridView mainGrid, settingsGrid, systemGrid, advancedGrid;

    private View labView;

    /**
     * Each adapter keeps the list objects it was given at construction. The build methods
     * therefore mutate those lists in place instead of replacing them, or the adapters would keep
     * showing stale data.
     */
    private AppGridAdapter mainAdapter, settingsAdapter, systemAdapter, advancedAdapter;

    /**
     * Titles and icons are parallel lists: entry i of one belongs with entry i of the other, so
     * every build step adds to both together. Titles also act as the keys for click dispatch.
     */
    private List<String> mainTitles = new ArrayList<>();
    private List<Integer> mainIcons = new ArrayList<>();
    private List<String> settingsTitles = new ArrayList<>();
    private List<Integer> settingsIcons = new ArrayList<>();
    private List<String> systemTitles = new ArrayList<>();
    private List<Integer> systemIcons = new ArrayList<>();
    private List<String> advancedTitles = new ArrayList<>();
    private List<Integer> advancedIcons = new ArrayList<>();

    private long lastRefreshTime = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here pairs with the unregister in `onDestroy`, so the fragment receives
        // events for its whole lifetime, not just while resumed.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshAll();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds on every resume so tiles reflect the mode and features current at that moment,
        // for example after returning from a settings screen.
        refreshAll();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Rebuilds all four sections from current state. Relay mode is read from `MeshApplication` for
     * each section. This must run only after `initViews`, because each build method dereferences
     * the grids and adapters.
     */
    private void refreshAll() {
        buildMainGrid(MeshApplication.isRelayMode());
        buildSettingsGrid(MeshApplication.isRelayMode());
        buildSystemGrid(MeshApplication.isRelayMode());
        buildAdvancedGrid(MeshApplication.isRelayMode());
    }

    /**
     * Three tiles are always shown. Parental control is added only outside relay mode, and
     * frequency only when feature 106 is supported. For example, relay mode without 106 gives 3
     * tiles, while non-relay mode with 106 gives 5.
     */
    private void buildMainGrid(boolean isRelayMode) {
        mainTitles.clear();
        mainIcons.clear();
        mainTitles.add(getResources().getString(R.string.app_tag1_s1));
        mainIcons.add(R.drawable.wireless_en);
        mainTitles.add(getResources().getString(R.string.app_tag4_s1));
        mainIcons.add(R.drawable.internet_en);
        mainTitles.add(getResources().getString(R.string.app_tag1_s4));
        mainIcons.add(R.drawable.visitor_en);
        if (!isRelayMode) {
            mainTitles.add(getResources().getString(R.string.app_tag1_s3));
            mainIcons.add(R.drawable.parent_en);
        }
        if (MqttUtils.isSupported(106)) {
            mainTitles.add(getResources().getString(R.string.activity_frequency_title));
            mainIcons.add(R.drawable.frequency_en);
        }
        // Rebinds the adapter and notifies it, so the grid redraws with the refilled lists.
        mainGrid.setAdapter(mainAdapter);
        mainAdapter.notifyDataSetChanged();
    }

    /**
     * Tile count varies with mode and features. Non-relay mode with features 206, 200 and 203 all
     * supported gives 13 tiles. Relay mode with none of them gives 6: optimization, record, LAN,
     * speed test, devices and network status.
     */
    private void buildSettingsGrid(boolean isRelayMode) {
        settingsTitles.clear();
        settingsIcons.clear();
        settingsTitles.add(getResources().getString(R.string.app_tag5_s1));
        settingsIcons.add(R.drawable.optimization_en);
        settingsTitles.add(getResources().getString(R.string.app_tag1_s2));
        settingsIcons.add(R.drawable.record_en);
        if (!isRelayMode) {
            settingsTitles.add(getResources().getString(R.string.ai_tag1_s3));
            settingsIcons.add(R.drawable.qos_en);
        }
        settingsTitles.add(getResources().getString(R.string.app_tag4_s2));
        settingsIcons.add(R.drawable.lan_en);
        // Static IP needs both conditions: non-relay mode and feature 206.
        if (!isRelayMode && MqttUtils.isSupported(206)) {
            // static ip
            settingsTitles.add(getResources().getString(R.string.activity_static_ip_title));
            settingsIcons.add(R.drawable.static_ip_en);
        }

        if (MqttUtils.isSupported(200)) {
            // 防火墙
            settingsTitles.add(getResources().getString(R.string.act_firewall_title));
            settingsIcons.add(R.drawable.firewall_en);
        }
        settingsTitles.add(getResources().getString(R.string.app_tag2_s3));
        settingsIcons.add(R.drawable.group_net_en);
        settingsTitles.add(getResources().getString(R.string.app_tag4_s4));
        settingsIcons.add(R.drawable.device_en);

        // VPN, UPnP and virtual server tiles are added together, and only outside relay mode.
        if (!isRelayMode) {
            settingsTitles.add(getResources().getString(R.string.app_tag3_s1));
            settingsIcons.add(R.drawable.vpn_en);
            settingsTitles.add(getResources().getString(R.string.app_tag4_s5));
            settingsIcons.add(R.drawable.upnp_en);
            settingsTitles.add(getResources().getString(R.string.app_tag4_s6));
            settingsIcons.add(R.drawable.virtual_en);
        }

        settingsTitles.add(getResources().getString(R.string.tab_net1));
        settingsIcons.add(R.drawable.net_status_en);

        if (MqttUtils.isSupported(203)) {
            // 无线高级设置
            settingsTitles.add(getResources().getString(R.string.activity_wifi_advance_title));
            settingsIcons.add(R.drawable.wifi_adv_en);
        }

        settingsGrid.setAdapter(settingsAdapter);
        settingsAdapter.notifyDataSetChanged();
    }

    /**
     * Update, LED, restart and time zone tiles are always present; only the share tile is
     * conditional.
     */
    private void buildSystemGrid(boolean isRelayMode) {
        systemIcons.clear();
        systemTitles.clear();
        systemTitles.add(getResources().getString(R.string.app_tag5_s2));
        systemIcons.add(R.drawable.update_en);
        systemTitles.add(getResources().getString(R.string.app_tag5_s3));
        systemIcons.add(R.drawable.led_en);
        systemTitles.add(getResources().getString(R.string.app_tag6_s3));
        systemIcons.add(R.drawable.restart_en);
        // `TextUtils.isEmpty` rejects both null and "", so `equals` is never called on a null
        // master id. The share tile appears only when that id matches `currentSsidText`.
        if (!TextUtils.isEmpty(MeshApplication.getMasterUserId()) && MeshApplication.getMasterUserId().equals(MeshApplication.currentSsidText)) {
            systemTitles.add(getResources().getString(R.string.fra_app_share));
            systemIcons.add(R.drawable.share_en);
        }
        systemTitles.add(getResources().getString(R.string.app_tag5_s5));
        systemIcons.add(R.drawable.timezone_en);
        systemGrid.setAdapter(systemAdapter);
        systemAdapter.notifyDataSetChanged();
    }

    /**
     * This section can end up empty; the lines at the end of the method hide the grid and its
     * header in that case.
     */
    private void buildAdvancedGrid(boolean isRelayMode) {
        advancedTitles.clear();
        advancedIcons.clear();
        if (MqttUtils.isSupported(120)) {
            advancedTitles.add(getResources().getString(R.string.app_tag3_s4));
            advancedIcons.add(R.drawable.private_en);
        }
        if (MqttUtils.isSupported(102) && !isRelayMode) {
            advancedTitles.add(getResources().getString(R.string.app_tag6_s1));
            advancedIcons.add(R.drawable.ddns_en);
        }

        // The whitelist and wireless blacklist tiles both depend on feature 123, so they appear
        // together or not at all.
        if (MqttUtils.isSupported(123)) {
            // 白名单
            advancedTitles.add(getResources().getString(R.string.activity_white_list_title));
            advancedIcons.add(R.drawable.white_en);
        }
        if (MqttUtils.isSupported(123)) {
            // 无线黑名单
            advancedTitles.add(getResources().getString(R.string.activity_wireless_blacklist_title));
            advancedIcons.add(R.drawable.wireless_blacklist_en);
        }

        // The lab tile needs both feature 106 and a true result from the model check.
        if (MqttUtils.isSupported(106) && isLabAvailable()) {
            advancedTitles.add(getResources().getString(R.string.activity_lab_si_title));
            advancedIcons.add(R.drawable.ddns_en);
        }
        advancedGrid.setAdapter(advancedAdapter);
        advancedAdapter.notifyDataSetChanged();
        // An empty advanced list hides both the grid and the header view found as `labView`, so no
        // bare heading is left on screen.
        advancedGrid.setVisibility(advancedTitles.size() > 0 ? View.VISIBLE : View.GONE);
        labView.setVisibility(advancedTitles.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Delegates entirely to `FormatUtils.isModel100`, keeping the lab condition in one place.
     */
    private boolean isLabAvailable() {
        return FormatUtils.isModel100();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // `attachToRoot` is false because the fragment manager attaches the returned view to
        // `container` itself.
        View rootView = inflater.inflate(R.layout.fra_app, container, false);
        initViews(rootView);
        return rootView;
    }

    /**
     * Creates grids and adapters only; the tiles are not filled until `refreshAll` runs in
     * `onResume`, which follows `onCreateView`.
     */
    private void initViews(View rootView) {
        initMainGrid(rootView);
        initSettingsGrid(rootView);
        initSystemGrid(rootView);
        labView = rootView.findViewById(R.id.fra_app_labTv);
        initAdvancedGrid(rootView);
    }

    private void initMainGrid(View rootView) {
        mainGrid = (NoScrollGridView) rootView.findViewById(R.id.fra_app_grid1);
        mainAdapter = new AppGridAdapter(getActivity(), mainTitles, mainIcons);
        // Reads the title at the tapped position from the list the adapter displays and launches
        // the activity whose resource string matches that text.
        mainGrid.setOnItemClickListener((parent, view, position, id) -> {
            if (getResources().getString(R.string.app_tag1_s1).equals(mainTitles.get(position))) {
                openActivity(WirelessListActivity.class);
            }
            if (getResources().getString(R.string.app_tag4_s1).equals(mainTitles.get(position))) {
                openActivity(WanSettingActivity.class);
            }
            if (getResources().getString(R.string.app_tag1_s4).equals(mainTitles.get(position))) {
                openActivity(VisitorActivity.class);
            }
            if (getResources().getString(R.string.app_tag1_s3).equals(mainTitles.get(position))) {
                openActivity(ParentManageActivity.class);
            }
            if (getResources().getString(R.string.activity_frequency_title).equals(mainTitles.get(position))) {
                openActivity(FrequencyActivity.class);
            }
        });
    }

    private void initSettingsGrid(View rootView) {
        settingsGrid = (NoScrollGridView) rootView.findViewById(R.id.fra_app_grid2);
        settingsAdapter = new AppGridAdapter(getActivity(), settingsTitles, settingsIcons);
        settingsGrid.setOnItemClickListener((parent, view, position, id) -> {
            // The optimization tile and the restart tile in the system grid open the same
            // activity. The `index` extra tells it which one: 1 here, 0 for restart.
            if (getResources().getString(R.string.app_tag5_s1).equals(settingsTitles.get(position))) {
                Intent intent = new Intent(getActivity(), SystemRestartActivity.class);
                intent.putExtra("index", 1);
                startActivity(intent);
            }
            if (getResources().getString(R.string.app_tag1_s2).equals(settingsTitles.get(position))) {
                openActivity(NetworkAutoOptimizationActivity.class);
            }
            if (getResources().getString(R.string.ai_tag1_s3).equals(settingsTitles.get(position))) {
                openActivity(AiQosActivity.class);
            }
            if (getResources().getString(R.string.app_tag4_s2).equals(settingsTitles.get(position))) {
                // Feature 118 is checked at tap time, not when the grid is built, to choose
                // between the two LAN setting screens.
                if (MqttUtils.isSupported(118)) {
                    openActivity(LanSettingActivity.class);
                } else {
                    openActivity(LanSettingActivity1.class);
                }
            }
            if (getResources().getString(R.string.activity_static_ip_title).equals(settingsTitles.get(position))) {
                openActivity(LanStaticIpListActivity.class);
            }
            if (getResources().getString(R.string.act_firewall_title).equals(settingsTitles.get(position))) {
                openActivity(FirewallActivity.class);
            }
            if (getResources().getString(R.string.app_tag2_s3).equals(settingsTitles.get(position))) {
                openActivity(SpeedTestActivity.class);
            }
            if (getResources().getString(R.string.app_tag4_s4).equals(settingsTitles.get(position))) {
                openActivity(IntelligentDeviceActivity.class);
            }
            if (getResources().getString(R.string.app_tag3_s1).equals(settingsTitles.get(position))) {
                openActivity(VPNSettingActivity.class);
            }
            if (getResources().getString(R.string.app_tag4_s5).equals(settingsTitles.get(position))) {
                openActivity(UPnPActivity.class);
            }
            if (getResources().getString(R.string.app_tag4_s6).equals(settingsTitles.get(position))) {
                openActivity(VirtualServerActivity.class);
            }
            // This branch runs only if a settings tile carries this title text;
            // `buildSettingsGrid` adds no tile with that resource string.
            if (getResources().getString(R.string.app_tag2_s4).equals(settingsTitles.get(position))) {
                openActivity(ReportListActivity.class);
            }
            if (getResources().getString(R.string.tab_net1).equals(settingsTitles.get(position))) {
                openActivity(NetStatusActivity.class);
            }
            if (getResources().getString(R.string.activity_wifi_advance_title).equals(settingsTitles.get(position))) {
                openActivity(WifiAdvanceSettingActivity.class);
            }
        });
    }

    private void initSystemGrid(View rootView) {
        systemGrid = (NoScrollGridView) rootView.findViewById(R.id.fra_app_grid3);
        systemAdapter = new AppGridAdapter(getActivity(), systemTitles, systemIcons);
        systemGrid.setOnItemClickListener((parent, view, position, id) -> {
            if (getResources().getString(R.string.app_tag5_s2).equals(systemTitles.get(position))) {
                openActivity(SystemUpdateActivity.class);
            }
            if (getResources().getString(R.string.app_tag5_s3).equals(systemTitles.get(position))) {
                openActivity(LEDActivity.class);
            }
            if (getResources().getString(R.string.app_tag6_s3).equals(systemTitles.get(position))) {
                // Same activity as the optimization tile, opened with `index` 0.
                Intent intent = new Intent(getActivity(), SystemRestartActivity.class);
                intent.putExtra("index", 0);
                startActivity(intent);
            }
            if (getResources().getString(R.string.fra_app_share).equals(systemTitles.get(position))) {
                openActivity(AccessShareActivity.class);
            }
            if (getResources().getString(R.string.app_tag5_s5).equals(systemTitles.get(position))) {
                openActivity(TimeZoneSettingActivity.class);
            }
        });
    }

    private void initAdvancedGrid(View rootView) {
        // Looks up the same header view that `initViews` stores; `buildAdvancedGrid` toggles its
        // visibility.
        labView = rootView.findViewById(R.id.fra_app_labTv);
        advancedGrid = (NoScrollGridView) rootView.findViewById(R.id.fra_app_grid4);
        advancedAdapter = new AppGridAdapter(getActivity(), advancedTitles, advancedIcons);
        advancedGrid.setOnItemClickListener((parent, view, position, id) -> {
            if (getResources().getString(R.string.app_tag3_s4).equals(advancedTitles.get(position))) {
                openActivity(PrivateCloudActivity.class);
            }
            if (getResources().getString(R.string.app_tag6_s1).equals(advancedTitles.get(position))) {
                openActivity(DDNSActivity.class);
            }
            if (getResources().getString(R.string.activity_lab_si_title).equals(advancedTitles.get(position))) {
                openActivity(LabSiActivity.class);
            }
            if (getResources().getString(R.string.activity_white_list_title).equals(advancedTitles.get(position))) {
                openActivity(WhiteListActivity.class);
            }
            if (getResources().getString(R.string.activity_wireless_blacklist_title).equals(advancedTitles.get(position))) {
                openActivity(WirelessBlackListActivity.class);
            }
        });
    }

    /**
     * Starts the given activity with no extras; the tiles that need an `index` extra build their
     * own `Intent` instead.
     */
    private void openActivity(Class<? extends BaseActivity> activity) {
        startActivity(new Intent(getActivity(), activity));
    }

    /**
     * Delivered on the main thread, so `refreshAll` can touch views directly. Only events with
     * `active` false trigger a rebuild.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ActiveState state) {
        if (!state.active) {
            refreshAll();
        }
    }

}
