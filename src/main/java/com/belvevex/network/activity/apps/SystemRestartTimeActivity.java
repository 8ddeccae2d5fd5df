/*
 * Lets the user pick a restart time on three wheels (amPm, hour 1–12, minute 0–59) and returns it
 * as a 24-hour hour plus a minute. The incoming hour and minute extras preset the wheels, and
 * pressing the title's left button converts the wheel positions back, sets RESULT_OK with both
 * values and finishes. The index extra only selects the title.
 */
package com.belvevex.network.activity.apps;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;

import com.contrarywind.view.WheelView;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.util.FormatUtils;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.util.ArrayList;
import java.util.List;

public class SystemRestartTimeActivity extends BaseActivity {

    /*========================       define widgets   =============================================*/
    WheelView amPmWheel;
    WheelView hourWheel;
    WheelView minuteWheel;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_restart_time;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    /**
     * initialize all views
     */
    private void initViews() {
        titleView = (TitleView) findViewById(R.id.titleView);
        // Same rule as the calling screen: 0 picks the restart-only title, anything else the
        // schedule title.
        int index=getIntent().getIntExtra("index",-1);
        if (index==0){
            titleView.setTitle(getResources().getString(R.string.app_tag6_s3));
        }else{
            titleView.setTitle(getResources().getString(R.string.app_tag5_s1));
        }
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                Intent i = new Intent();
                int hour;
                // Inverse of the preset mapping below: hour item 11 is "12", giving 12 with amPm 0
                // and 0 with amPm 1; other items give item + 1 or item + 13, e.g. item 4 ("5")
                // with amPm 1 gives 17.
                if (hourWheel.getCurrentItem() == 11) {
                    if (amPmWheel.getCurrentItem() == 0) {
                        hour = 12;
                    } else {
                        hour = 0;
                    }
                } else {
                    if (amPmWheel.getCurrentItem() == 0) {
                        hour = hourWheel.getCurrentItem() + 1;
                    } else {
                        hour = hourWheel.getCurrentItem() + 13;
                    }
                }
                i.putExtra("hour", hour);
                // Minute item i holds minute i, so the item index is the minute value.
                i.putExtra("minute", minuteWheel.getCurrentItem());
                setResult(RESULT_OK, i);
                finish();
            }
        });
        amPmWheel = (WheelView) findViewById(R.id.activity_restart_time_wheel0);
        amPmWheel.setCyclic(false);
        amPmWheel.setGravity(Gravity.RIGHT);
        final List<String> stateList = new ArrayList<String>();
        stateList.add(getResources().getString(R.string.time1));
        stateList.add(getResources().getString(R.string.time3));
        amPmWheel.setAdapter(new com.bigkoo.pickerview.adapter.ArrayWheelAdapter<String>(stateList));
        // The am/pm position starts from the incoming hour set below and can then be changed.
        amPmWheel.setEnabled(true);
        amPmWheel.setFocusable(true);
        hourWheel = (WheelView) findViewById(R.id.activity_restart_time_wheel1);
        hourWheel.setCyclic(true);
        final List<String> hourList = new ArrayList<String>();
        // Hour item i shows i + 1, so item 11 is "12".
        for (int i = 1; i < 13; i++) {
            hourList.add("" + i);
        }
        hourWheel.setAdapter(new com.bigkoo.pickerview.adapter.ArrayWheelAdapter<String>(hourList));
        minuteWheel = (WheelView) findViewById(R.id.activity_restart_time_wheel2);
        minuteWheel.setCyclic(true);
        minuteWheel.setGravity(Gravity.LEFT);
        final List<String> minuteList = new ArrayList<String>();
        for (int i = 0; i < 60; i++) {
            minuteList.add(FormatUtils.padTwoDigitsAlt(i));
        }
        minuteWheel.setAdapter(new com.bigkoo.pickerview.adapter.ArrayWheelAdapter<String>(minuteList));

        // A missing hour leaves the wheels as set up above.
        int hour = getIntent().getIntExtra("hour", -1);
        if (hour != -1) {
            // Maps 0 to amPm 1 with "12", 1–11 to amPm 0 with item hour - 1, 12 to amPm 0 with
            // "12", and 13 and up to amPm 1 with item hour - 13; e.g. 17 selects item 4.
            if (hour == 0) {
                amPmWheel.setCurrentItem(1);
                hourWheel.setCurrentItem(11);
            } else if (hour < 12) {
                amPmWheel.setCurrentItem(0);
                hourWheel.setCurrentItem(hour - 1);
            } else if (hour == 12) {
                amPmWheel.setCurrentItem(0);
                hourWheel.setCurrentItem(11);
            } else {
                amPmWheel.setCurrentItem(1);
                hourWheel.setCurrentItem(hour - 13);
            }
        }

        int minute = getIntent().getIntExtra("minute", -1);
        if (minute != -1) {
            minuteWheel.setCurrentItem(minute);
        }
    }

}
