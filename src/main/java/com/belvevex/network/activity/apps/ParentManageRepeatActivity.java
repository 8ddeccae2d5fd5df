/*
 * Lets the user pick the weekdays on which a schedule repeats and hands that choice back to the
 * caller. The day list arrives as string indices under the "index" extra, and clicks on eight rows
 * edit it in place. The same list goes back under the same key with RESULT_OK on every path that
 * ends in finish(), including the title bar's back arrow.
 */
package com.belvevex.network.activity.apps;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.util.ArrayList;

public class ParentManageRepeatActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Check mark for the "all" row. Only clicks on that row show or hide it; updateDayIcons never
     * touches it.
     */
    ImageView allDaysIcon;
    ImageView mondayIcon;
    ImageView tuesdayIcon;
    ImageView wednesdayIcon;
    ImageView thursdayIcon;
    ImageView fridayIcon;
    ImageView saturdayIcon;
    ImageView sundayIcon;

    /**
     * The list received from the intent and returned by finish(), edited in place and holding
     * indices "0" to "6" as strings. If the extra is missing it stays null, and updateDayIcons
     * then does nothing.
     */
    private ArrayList<String> selectedDays;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 获取已选择的星期列表
        selectedDays = getIntent().getStringArrayListExtra("index");

        // 初始化标题栏
        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.act_parent_manage_week_title));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });

        // 初始化图标
        allDaysIcon = (ImageView) findViewById(R.id.activity_restart_c0);
        // The check-view ids are offset by one from the day indices: cN belongs to index N-1, so
        // c1 is index "0" and c7 is index "6", while c0 is the all-days mark.
        sundayIcon = (ImageView) findViewById(R.id.activity_restart_c1);
        mondayIcon = (ImageView) findViewById(R.id.activity_restart_c2);
        tuesdayIcon = (ImageView) findViewById(R.id.activity_restart_c3);
        wednesdayIcon = (ImageView) findViewById(R.id.activity_restart_c4);
        thursdayIcon = (ImageView) findViewById(R.id.activity_restart_c5);
        fridayIcon = (ImageView) findViewById(R.id.activity_restart_c6);
        saturdayIcon = (ImageView) findViewById(R.id.activity_restart_c7);

        // 绑定点击事件
        findViewById(R.id.activity_restart_0).setOnClickListener(this);
        findViewById(R.id.activity_restart_1).setOnClickListener(this);
        findViewById(R.id.activity_restart_2).setOnClickListener(this);
        findViewById(R.id.activity_restart_3).setOnClickListener(this);
        findViewById(R.id.activity_restart_4).setOnClickListener(this);
        findViewById(R.id.activity_restart_5).setOnClickListener(this);
        findViewById(R.id.activity_restart_6).setOnClickListener(this);
        findViewById(R.id.activity_restart_7).setOnClickListener(this);

        // 更新图标显示状态
        updateDayIcons();
    }

    @Override
    public void finish() {
        // Every close reports RESULT_OK with the current list, even when nothing was changed.
        Intent intent = new Intent();
        intent.putStringArrayListExtra("index", selectedDays);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    /**
     * 根据当前选择状态更新图标显示
     */
    private void updateDayIcons() {
        if (selectedDays == null) {
            return;
        }
        // Each mark depends only on list membership, so the order of entries does not matter here
        // and neither does a repeated entry.
        mondayIcon.setVisibility(selectedDays.contains("1") ? View.VISIBLE : View.GONE);
        tuesdayIcon.setVisibility(selectedDays.contains("2") ? View.VISIBLE : View.GONE);
        wednesdayIcon.setVisibility(selectedDays.contains("3") ? View.VISIBLE : View.GONE);
        thursdayIcon.setVisibility(selectedDays.contains("4") ? View.VISIBLE : View.GONE);
        fridayIcon.setVisibility(selectedDays.contains("5") ? View.VISIBLE : View.GONE);
        saturdayIcon.setVisibility(selectedDays.contains("6") ? View.VISIBLE : View.GONE);
        sundayIcon.setVisibility(selectedDays.contains("0") ? View.VISIBLE : View.GONE);
    }

    /** 星期索引：0=周日, 1=周一, 2=周二, 3=周三, 4=周四, 5=周五, 6=周六 */

    @Override
    public void onClick(View view) {
        // Row activity_restart_N toggles day index N-1; row 0 is the all-days row.
        switch (view.getId()) {
            case R.id.activity_restart_0: // 全部
                // Hiding the all-days mark leaves selectedDays and the day marks as they are.
                // Showing it replaces the list with exactly seven entries, and the clear() call
                // first means no index appears twice.
                if (allDaysIcon.getVisibility() == View.VISIBLE) {
                    allDaysIcon.setVisibility(View.GONE);
                } else {
                    allDaysIcon.setVisibility(View.VISIBLE);
                    // The list is cleared first, then all seven indices are appended once each.
                    selectedDays.clear();
                    selectedDays.add("0");
                    selectedDays.add("1");
                    selectedDays.add("2");
                    selectedDays.add("3");
                    selectedDays.add("4");
                    selectedDays.add("5");
                    selectedDays.add("6");
                    updateDayIcons();
                }
                break;
            case R.id.activity_restart_1: // 周日
                toggleDay("0");
                break;
            case R.id.activity_restart_2: // 周一
                toggleDay("1");
                break;
            case R.id.activity_restart_3: // 周二
                toggleDay("2");
                break;
            case R.id.activity_restart_4: // 周三
                toggleDay("3");
                break;
            case R.id.activity_restart_5: // 周四
                toggleDay("4");
                break;
            case R.id.activity_restart_6: // 周五
                toggleDay("5");
                break;
            case R.id.activity_restart_7: // 周六
                toggleDay("6");
                break;
            default:
                break;
        }
    }

    /**
     * 切换某天的选择状态
     *
     * @param dayIndex 星期索引（0-6）
     */
    private void toggleDay(String dayIndex) {
        // contains and remove compare with String.equals, and remove drops only the first match.
        // Example: ["1","3"] with toggleDay("3") gives ["1"], then toggleDay("0") gives ["1","0"],
        // since new days are appended unsorted.
        if (selectedDays.contains(dayIndex)) {
            selectedDays.remove(dayIndex);
        } else {
            selectedDays.add(dayIndex);
        }
        updateDayIcons();
    }

    @Override
    protected int getLayoutId() {
        // Layout supplied to BaseActivity; the row and check ids looked up in onCreate come from
        // it.
        return R.layout.activity_parent_manage_repeat;
    }
}
