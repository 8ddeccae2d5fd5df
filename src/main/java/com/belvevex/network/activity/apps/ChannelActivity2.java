/*
 * Lets the user pick one value in each of three groups held by a ChannelEntity, then hands the
 * edited entity back to the caller. initViews labels the groups with the node name plus a suffix,
 * makes every option row call onClick, and shows the check icon whose value matches the entity's
 * current field. onClick sends each tap to one of three updateSelection methods, which write the
 * value into the shared entity and switch the group's icons so only the chosen one shows. Save
 * returns that same entity with RESULT_OK, and the back arrow finishes without a result.
 */
package com.belvevex.network.activity.apps;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.entity.app.ChannelEntity;
import com.belvevex.network.view.LoadingView;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

public class ChannelActivity2 extends BaseActivity implements View.OnClickListener {

    /**
     * Check icons of group one, which offers 0, 40 and 20; groups two and three also offer 80.
     * Each field name carries the value its icon marks, so selection1Icon40 is bound to the second
     * row's image.
     */
    private View selection1Icon0;
    private View selection1Icon40;
    private View selection1Icon20;

    private View selection2Icon0;
    private View selection2Icon80;
    private View selection2Icon40;
    private View selection2Icon20;

    private View selection3Icon0;
    private View selection3Icon80;
    private View selection3Icon40;
    private View selection3Icon20;

    /**
     * Read from the launching Intent and changed in place by the update methods. Save returns this
     * same object, so the caller receives every change made here.
     */
    private ChannelEntity channelEntity;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_lab_si_channel2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast expects the caller to have put a ChannelEntity under "index". If the extra is
        // absent this is null, and initViews throws at getNickName.
        channelEntity = (ChannelEntity) getIntent().getSerializableExtra("index");
        initViews();
        onLoadingFinished();
    }

    private void initViews() {
        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        titleView.setTitle(getResources().getString(R.string.activity_lab_si_pwr));
        titleView.setOnTextClickedListener(new TitleView.OnSaveClickListener() {
            @Override
            public void onSaveClicked() {
                // The result goes back under the same "index" key the entity was read from.
                Intent intent = new Intent();
                intent.putExtra("index", channelEntity);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        titleView.setSaveVisible(View.VISIBLE);
        // Save starts disabled, and only onClick turns it on.
        titleView.setSaveEnable(false);

        loadingView = (LoadingView) findViewById(R.id.loading);

        // Uses the serial when the nickname is null or empty. For example, nickname "" and serial
        // "A1" give the labels "A1-2.4G", "A1-5G1" and "A1-5G2".
        String nodeName = TextUtils.isEmpty(channelEntity.getNickName())
                ? channelEntity.getNodeSn()
                : channelEntity.getNickName();

        ((TextView) findViewById(R.id.activity_lab_si_bw_sub)).setText(nodeName + "-2.4G");
        ((TextView) findViewById(R.id.activity_lab_si_bw_sub1)).setText(nodeName + "-5G1");
        ((TextView) findViewById(R.id.activity_lab_si_bw_sub2)).setText(nodeName + "-5G2");

        // Rows 1–3 make up group one (0, 40, 20), rows 4–7 group two and rows 8–11 group three (0,
        // 80, 40, 20). Each row's _img view is its check icon.
        findViewById(R.id.activity_lab_si_bw_selection1).setOnClickListener(this);
        selection1Icon0 = findViewById(R.id.activity_lab_si_bw_selection1_img);

        findViewById(R.id.activity_lab_si_bw_selection2).setOnClickListener(this);
        selection1Icon40 = findViewById(R.id.activity_lab_si_bw_selection2_img);

        findViewById(R.id.activity_lab_si_bw_selection3).setOnClickListener(this);
        selection1Icon20 = findViewById(R.id.activity_lab_si_bw_selection3_img);

        findViewById(R.id.activity_lab_si_bw_selection4).setOnClickListener(this);
        selection2Icon0 = findViewById(R.id.activity_lab_si_bw_selection4_img);

        findViewById(R.id.activity_lab_si_bw_selection5).setOnClickListener(this);
        selection2Icon80 = findViewById(R.id.activity_lab_si_bw_selection5_img);

        findViewById(R.id.activity_lab_si_bw_selection6).setOnClickListener(this);
        selection2Icon40 = findViewById(R.id.activity_lab_si_bw_selection6_img);

        findViewById(R.id.activity_lab_si_bw_selection7).setOnClickListener(this);
        selection2Icon20 = findViewById(R.id.activity_lab_si_bw_selection7_img);

        findViewById(R.id.activity_lab_si_bw_selection8).setOnClickListener(this);
        selection3Icon0 = findViewById(R.id.activity_lab_si_bw_selection8_img);

        findViewById(R.id.activity_lab_si_bw_selection9).setOnClickListener(this);
        selection3Icon80 = findViewById(R.id.activity_lab_si_bw_selection9_img);

        findViewById(R.id.activity_lab_si_bw_selection10).setOnClickListener(this);
        selection3Icon40 = findViewById(R.id.activity_lab_si_bw_selection10_img);

        findViewById(R.id.activity_lab_si_bw_selection11).setOnClickListener(this);
        selection3Icon20 = findViewById(R.id.activity_lab_si_bw_selection11_img);

        // Shows only the icon whose value equals the stored one. A stored value that is not among
        // the group's options, such as 80 in group one, leaves every icon in that group hidden.
        selection1Icon0.setVisibility(channelEntity.getSelection1() == 0 ? View.VISIBLE : View.GONE);
        selection1Icon40.setVisibility(channelEntity.getSelection1() == 40 ? View.VISIBLE : View.GONE);
        selection1Icon20.setVisibility(channelEntity.getSelection1() == 20 ? View.VISIBLE : View.GONE);

        selection2Icon0.setVisibility(channelEntity.getSelection2() == 0 ? View.VISIBLE : View.GONE);
        selection2Icon80.setVisibility(channelEntity.getSelection2() == 80 ? View.VISIBLE : View.GONE);
        selection2Icon40.setVisibility(channelEntity.getSelection2() == 40 ? View.VISIBLE : View.GONE);
        selection2Icon20.setVisibility(channelEntity.getSelection2() == 20 ? View.VISIBLE : View.GONE);

        selection3Icon0.setVisibility(channelEntity.getSelection3() == 0 ? View.VISIBLE : View.GONE);
        selection3Icon80.setVisibility(channelEntity.getSelection3() == 80 ? View.VISIBLE : View.GONE);
        selection3Icon40.setVisibility(channelEntity.getSelection3() == 40 ? View.VISIBLE : View.GONE);
        selection3Icon20.setVisibility(channelEntity.getSelection3() == 20 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        // Each case passes the value and one visibility per icon of its group, in field order,
        // with VISIBLE only at the tapped position.
        switch (view.getId()) {
            case R.id.activity_lab_si_bw_selection1:
                updateSelection1(0, View.VISIBLE, View.GONE, View.GONE);
                break;
            case R.id.activity_lab_si_bw_selection2:
                updateSelection1(40, View.GONE, View.VISIBLE, View.GONE);
                break;
            case R.id.activity_lab_si_bw_selection3:
                updateSelection1(20, View.GONE, View.GONE, View.VISIBLE);
                break;

            case R.id.activity_lab_si_bw_selection4:
                updateSelection2(0, View.VISIBLE, View.GONE, View.GONE, View.GONE);
                break;
            case R.id.activity_lab_si_bw_selection5:
                updateSelection2(80, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                break;
            case R.id.activity_lab_si_bw_selection6:
                updateSelection2(40, View.GONE, View.GONE, View.VISIBLE, View.GONE);
                break;
            case R.id.activity_lab_si_bw_selection7:
                updateSelection2(20, View.GONE, View.GONE, View.GONE, View.VISIBLE);
                break;

            case R.id.activity_lab_si_bw_selection8:
                updateSelection3(0, View.VISIBLE, View.GONE, View.GONE, View.GONE);
                break;
            case R.id.activity_lab_si_bw_selection9:
                updateSelection3(80, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                break;
            case R.id.activity_lab_si_bw_selection10:
                updateSelection3(40, View.GONE, View.GONE, View.VISIBLE, View.GONE);
                break;
            case R.id.activity_lab_si_bw_selection11:
                updateSelection3(20, View.GONE, View.GONE, View.GONE, View.VISIBLE);
                break;
        }
        // Runs after every handled click, so Save becomes enabled even when the tapped option was
        // already chosen and nothing changed.
        titleView.setSaveEnable(true);
    }

    private void updateSelection1(int value, int visible1, int visible2, int visible3) {
        // Tapping the value that is already chosen returns here and leaves both the entity and the
        // icons as they were.
        if (value == channelEntity.getSelection1())
            return;
        channelEntity.setSelection1(value);
        selection1Icon0.setVisibility(visible1);
        selection1Icon40.setVisibility(visible2);
        selection1Icon20.setVisibility(visible3);
    }

    /**
     * Works like updateSelection1, but for group two's four icons in the order 0, 80, 40, 20.
     */
    private void updateSelection2(int value, int visible1, int visible2, int visible3, int visible4) {
        if (value == channelEntity.getSelection2())
            return;
        channelEntity.setSelection2(value);
        selection2Icon0.setVisibility(visible1);
        selection2Icon80.setVisibility(visible2);
        selection2Icon40.setVisibility(visible3);
        selection2Icon20.setVisibility(visible4);
    }

    /**
     * Same as updateSelection2, applied to group three's field and icons.
     */
    private void updateSelection3(int value, int visible1, int visible2, int visible3, int visible4) {
        if (value == channelEntity.getSelection3())
            return;
        channelEntity.setSelection3(value);
        selection3Icon0.setVisibility(visible1);
        selection3Icon80.setVisibility(visible2);
        selection3Icon40.setVisibility(visible3);
        selection3Icon20.setVisibility(visible4);
    }
}
