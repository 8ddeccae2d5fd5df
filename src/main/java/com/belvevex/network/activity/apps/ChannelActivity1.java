/*
 * Edits the three channel values of one entity received from ChannelActivity under "index", with 0
 * meaning automatic in every slot. Each band row opens BaseChooseItemActivity at the position of
 * the current channel in that band's option array, and onActivityResult turns the returned
 * position back into a channel number stored in the entity. Save returns the edited entity under
 * "index" with RESULT_OK, while the back button finishes without a result. The option arrays must
 * exist before the views are filled and before any result is converted.
 */
package com.belvevex.network.activity.apps;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.activity.BaseChooseItemActivity;
import com.belvevex.network.entity.app.ChannelEntity;
import com.belvevex.network.view.LoadingView;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

public class ChannelActivity1 extends BaseActivity implements View.OnClickListener {

    private TextView subtitleView;
    private TextView value2GView, value5G1View, value5G2View;
    private View layout2G;
    private View layout5G1;
    private View layout5G2;
    /**
     * Edited in place by onActivityResult and sent back unchanged in identity when Save is
     * pressed.
     */
    private ChannelEntity entity;
    /**
     * Position 0 holds the auto label and later positions hold channel numbers as text; positions
     * and channel numbers are converted through these arrays in both directions.
     */
    private String[] channels2G;
    private String[] channels5G1;
    private String[] channels5G2;
    private TextView label2G;
    private TextView label5G1;
    private TextView label5G2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        entity = (ChannelEntity) getIntent().getSerializableExtra("index");
        initChannelOptions();
        initViews();
        onLoadingFinished();
    }

    private void initChannelOptions() {
        channels2G = new String[]{getResources().getString(R.string.activity_lab_si_channel_auto),
                "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13"};
        channels5G1 = new String[]{getResources().getString(R.string.activity_lab_si_channel_auto),
                "36", "40", "44", "48", "52", "56", "60", "64",};
        channels5G2 = new String[]{getResources().getString(R.string.activity_lab_si_channel_auto),
                "149", "153", "157", "161", "165",};
    }

    private void initViews() {
        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        titleView.setSaveVisible(View.VISIBLE);
        // Save stays disabled until a chooser returns a usable position.
        titleView.setSaveEnable(false);
        titleView.setOnTextClickedListener(new TitleView.OnSaveClickListener() {
            @Override
            public void onSaveClicked() {
                Intent intent = new Intent();
                intent.putExtra("index", entity);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        loadingView = (LoadingView) findViewById(R.id.loading);
        subtitleView = (TextView) findViewById(R.id.activity_lab_si_channel1_sub);
        layout2G = findViewById(R.id.activity_lab_si_channel1_ly1);
        layout2G.setOnClickListener(ChannelActivity1.this);
        label2G = (TextView) findViewById(R.id.activity_lab_si_channel1_tv1);
        value2GView = (TextView) findViewById(R.id.activity_lab_si_channel1_tv2);
        layout5G1 = findViewById(R.id.activity_lab_si_channel1_ly2);
        layout5G1.setOnClickListener(ChannelActivity1.this);
        label5G1 = (TextView) findViewById(R.id.activity_lab_si_channel1_tv3);
        value5G1View = (TextView) findViewById(R.id.activity_lab_si_channel1_tv4);
        layout5G2 = findViewById(R.id.activity_lab_si_channel1_ly3);
        layout5G2.setOnClickListener(ChannelActivity1.this);
        label5G2 = (TextView) findViewById(R.id.activity_lab_si_channel1_tv5);
        value5G2View = (TextView) findViewById(R.id.activity_lab_si_channel1_tv6);

        titleView.setTitle(getResources().getString(R.string.activity_lab_si_channel));
        // TextUtils.isEmpty treats null and "" alike, so a missing nickname falls back to NodeSn.
        String nickName = TextUtils.isEmpty(entity.getNickName()) ? entity.getNodeSn() : entity.getNickName();
        subtitleView.setText(nickName);
        label2G.setText("2.4G");
        value2GView.setText(getChannelText(entity.getSelection1(), 0));
        label5G1.setText("5G");
        value5G1View.setText(getChannelText(entity.getSelection2(), 1));
        label5G2.setText("5G2");
        value5G2View.setText(getChannelText(entity.getSelection3(), 2));
    }

    /**
     * 0 gives the auto label and any other value its decimal text, e.g. 149 gives "149".
     */
    private String getChannelText(int selection1, int band) {
        String text = "";
        if (selection1 == 0) {
            text = getResources().getString(R.string.activity_lab_si_channel_auto);
        } else {
            text = "" + selection1;
        }
        return text;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activity_lab_si_channel1_ly1:
                // Each row passes its current position, a chooser type and a distinct request code
                // that onActivityResult uses to decide which slot to update.
                openChooser(findIndex2G(entity.getSelection1()), 0x124, 0x11);
                break;
            case R.id.activity_lab_si_channel1_ly2:
                openChooser(findIndex5G1(entity.getSelection2()), 0x125, 0x22);
                break;
            case R.id.activity_lab_si_channel1_ly3:
                openChooser(findIndex5G2(entity.getSelection3()), 0x126, 0x33);
                break;
        }
    }

    /**
     * Returns the array position of a channel, e.g. channel 6 gives position 6 because the auto
     * label sits at 0. Both 0 and a channel not in the list give position 0.
     */
    private int findIndex2G(int selection1) {
        if (selection1 == 0) {
            return 0;
        }
        for (int i = 0; i < channels2G.length; i++) {
            if (channels2G[i].equals("" + selection1)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Example: channel 44 gives position 3, after auto, "36" and "40".
     */
    private int findIndex5G1(int selection2) {
        if (selection2 == 0) {
            return 0;
        }
        for (int i = 0; i < channels5G1.length; i++) {
            if (channels5G1[i].equals("" + selection2)) {
                return i;
            }
        }
        return 0;
    }

    private int findIndex5G2(int selection3) {
        if (selection3 == 0) {
            return 0;
        }
        for (int i = 0; i < channels5G2.length; i++) {
            if (channels5G2[i].equals("" + selection3)) {
                return i;
            }
        }
        return 0;
    }

    private void openChooser(int index, int type, int code) {
        Intent intent = new Intent(ChannelActivity1.this, BaseChooseItemActivity.class);
        intent.putExtra("index", index);
        intent.putExtra("type", type);
        // The "hour" extra carries the node's display name, using the same nickname fallback as
        // the subtitle.
        intent.putExtra("hour", TextUtils.isEmpty(entity.getNickName()) ? entity.getNodeSn() : entity.getNickName());
        startActivityForResult(intent, code);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 0x11) {
                //2.4G
                if (data != null) {
                    // Position 0 stores 0 for automatic; positions 1 to length-1 are parsed from
                    // the array; -1 or any out-of-range position is ignored and leaves Save as it
                    // was.
                    int index = data.getIntExtra("index", -1);
                    if (index == 0) {
                        entity.setSelection1(index);
                        //修改channel
                        value2GView.setText(getChannelText(entity.getSelection1(), 0));
                        titleView.setSaveEnable(true);
                    } else if (index > 0 && index < channels2G.length) {
                        int channel = Integer.parseInt(channels2G[index]);
                        entity.setSelection1(channel);
                        //修改channel
                        value2GView.setText(getChannelText(entity.getSelection1(), 0));
                        titleView.setSaveEnable(true);
                    }
                }
            }
            if (requestCode == 0x22) {
                //5G1
                if (data != null) {
                    int index = data.getIntExtra("index", -1);
                    if (index == 0) {
                        entity.setSelection2(index);
                        //修改channel
                        value5G1View.setText(getChannelText(entity.getSelection2(), 1));
                        titleView.setSaveEnable(true);
                    } else if (index > 0 && index < channels5G1.length) {
                        // Example: position 3 reads "44" and stores channel 44 in selection2.
                        int channel = Integer.parseInt(channels5G1[index]);
                        entity.setSelection2(channel);
                        //修改channel
                        value5G1View.setText(getChannelText(entity.getSelection2(), 1));
                        titleView.setSaveEnable(true);
                    }
                }
            }
            if (requestCode == 0x33) {
                //5G2
                if (data != null) {
                    int index = data.getIntExtra("index", -1);
                    if (index == 0) {
                        entity.setSelection3(index);
                        //修改channel
                        value5G2View.setText(getChannelText(entity.getSelection3(), 2));
                        titleView.setSaveEnable(true);
                    } else if (index > 0 && index < channels5G2.length) {
                        // Positions are checked against the array length first, so parseInt only
                        // ever sees the numeric entries.
                        int channel = Integer.parseInt(channels5G2[index]);
                        entity.setSelection3(channel);
                        //修改channel
                        value5G2View.setText(getChannelText(entity.getSelection3(), 2));
                        titleView.setSaveEnable(true);
                    }
                }
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_lab_si_channel1;
    }
}
