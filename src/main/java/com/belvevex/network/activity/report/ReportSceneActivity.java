/*
 * Collects the scene details of MeshApplication.currentReport: building type, coverage and, for
 * some reports, industry, each picked on a non-cyclic wheel. onCreate fills three option lists
 * from string resources, varies the coverage choices and the industry row by report type and
 * FormatUtils.isSupportedModel, and binds each list to its wheel. The Next button copies the
 * device model and the selected strings into currentReport and opens ReportStatusActivity. As on
 * the report list, TypeHolder events show a dialog that can close the report activities while a
 * type 0 report has no local MQTT connection.
 */
package com.belvevex.network.activity.report;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.contrarywind.view.WheelView;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.event.TypeHolder;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.util.FormatUtils;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.util.ActivityStack;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ReportSceneActivity extends BaseActivity {

    private TextView nextView;
    private WheelView houseWheel;
    private WheelView coverWheel;
    private WheelView industryWheel;
    private View industryLayout;
    /**
     * Option text for each wheel; a wheel's current index is used directly to index its list, so
     * each list must match the adapter built from it.
     */
    List<String> houseOptions = new ArrayList<>();
    List<String> coverOptions = new ArrayList<>();
    List<String> industryOptions = new ArrayList<>();
    private OperateDialog networkDialog;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_report_scene;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        connectionDialogEnabled = false;

        titleView = findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.act_report_scene_title));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        houseWheel = findViewById(R.id.activity_report_scene_houseWheel);
        coverWheel = findViewById(R.id.activity_report_scene_coverWheel);
        industryLayout = findViewById(R.id.activity_report_scene_industryLy);
        // The industry row appears only for type 0 reports on a model accepted by
        // FormatUtils.isSupportedModel; type 1 reports never show it.
        if (MeshApplication.currentReport.getType() == 0) {
            industryLayout.setVisibility(FormatUtils.isSupportedModel() ? View.VISIBLE : View.GONE);
        } else {
            industryLayout.setVisibility(View.GONE);
        }
        industryWheel = findViewById(R.id.activity_report_scene_industryWheel);
        nextView = findViewById(R.id.activity_report_scene_next);
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The report records the device model from MeshStorage alongside the chosen
                // options.
                MeshApplication.currentReport.setPhone(MeshStorage.getDeviceModel());
                // The selected text, not the index, is stored, e.g. picking the second house
                // option stores the multi-house string.
                MeshApplication.currentReport.setHouseWheel(houseOptions.get(houseWheel.getCurrentItem()));
                MeshApplication.currentReport.setCoverWheel(coverOptions.get(coverWheel.getCurrentItem()));
                // Industry is read under the same type and isSupportedModel checks that gate the
                // row.
                if (MeshApplication.currentReport.getType() == 0 && FormatUtils.isSupportedModel()) {
                    MeshApplication.currentReport.setIndustryWheel(industryOptions.get(industryWheel.getCurrentItem()));
                }
                // No extras are passed; the choices travel only through
                // MeshApplication.currentReport.
                Intent intent = new Intent(ReportSceneActivity.this,ReportStatusActivity.class);
                startActivity(intent);
            }
        });

        houseWheel.setCyclic(false);
        houseOptions.add(getResources().getString(R.string.act_report_scene_house_single));
        houseOptions.add(getResources().getString(R.string.act_report_scene_house_multi));
        houseWheel.setAdapter(new ArrayWheelAdapter<>(houseOptions));

        coverWheel.setCyclic(false);
        coverOptions.add(getResources().getString(R.string.act_report_scene_cover1));
        coverOptions.add(getResources().getString(R.string.act_report_scene_cover2));
        coverOptions.add(getResources().getString(R.string.act_report_scene_cover3));
        coverOptions.add(getResources().getString(R.string.act_report_scene_cover4));

        // Type 0 reports get two extra coverage choices, six in total; every other type gets one,
        // five in total.
        if (MeshApplication.currentReport.getType() == 0) {
            coverOptions.add(getResources().getString(R.string.act_report_scene_cover5));
            coverOptions.add(getResources().getString(R.string.act_report_scene_cover6));
        } else {
            coverOptions.add(getResources().getString(R.string.act_report_scene_cover7));
        }
        coverWheel.setAdapter(new ArrayWheelAdapter<>(coverOptions));
        // Preselects the second coverage option, index 1, instead of the first.
        coverWheel.setCurrentItem(1);

        industryWheel.setCyclic(false);
        industryOptions.add(getResources().getString(R.string.act_report_scene_industry1));
        industryOptions.add(getResources().getString(R.string.act_report_scene_industry2));
        industryOptions.add(getResources().getString(R.string.act_report_scene_industry3));
        industryOptions.add(getResources().getString(R.string.act_report_scene_industry4));
        industryOptions.add(getResources().getString(R.string.act_report_scene_industry5));
        industryOptions.add(getResources().getString(R.string.act_report_scene_industry6));
        industryOptions.add(getResources().getString(R.string.act_report_scene_industry7));
        industryOptions.add(getResources().getString(R.string.act_report_scene_industry8));
        // All nine industry options are loaded even when the industry row is hidden.
        industryOptions.add(getResources().getString(R.string.act_report_scene_industry9));

        industryWheel.setAdapter(new ArrayWheelAdapter<>(industryOptions));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed before destruction so a showing dialog does not leak its window.
        if (networkDialog != null && networkDialog.isShowing()) networkDialog.dismiss();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(TypeHolder typeHolder) {
        // Same gate as the report list: only type 0 reports react, showing the dialog while there
        // is no local MQTT connection and hiding it otherwise.
        if (MeshApplication.currentReport.getType() == 0) {
            if (!MqttManager.getInstance().isLocalConnected()) {
                setNetworkDialogVisible(true);
            } else {
                setNetworkDialogVisible(false);
            }
        }
    }

    /**
     * Builds networkDialog on first show with only its cancel button, labelled with the ensure
     * string; a non-left click calls ActivityStack.finishReportActivities(0), and isShowing checks
     * keep repeated events from stacking or re-dismissing it.
     */
    private void setNetworkDialogVisible(boolean isShow) {
        if (isShow) {
            if (networkDialog == null) {
                networkDialog = new OperateDialog(this);
                networkDialog.setTitle(getResources().getString(R.string.dialog_report_net_title));
                networkDialog.setEnsureVisibility(View.GONE);
                networkDialog.setCancelText(getResources().getString(R.string.ensure));
                networkDialog.setOperateListener(new OperateDialog.OnOperateListener() {
                    @Override
                    public void onOperateClicked(boolean isLeft) {
                        if (!isLeft) ActivityStack.finishReportActivities(0);
                    }
                });
            }
            if (networkDialog != null && !networkDialog.isShowing()) networkDialog.show();
        } else {
            if (networkDialog != null && networkDialog.isShowing()) networkDialog.dismiss();
        }
    }
}
