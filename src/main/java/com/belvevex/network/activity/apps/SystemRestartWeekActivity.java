/*
 * Lets the user choose the weekdays on which a scheduled restart repeats. The incoming "week"
 * extra is turned into a list of day codes by FormatUtils. Each row tap flips one code and redraws
 * the check images. Closing the screen by any route encodes the list back under the same key as an
 * OK result.
 */
package com.belvevex.network.activity.apps;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.util.FormatUtils;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.util.List;

public class SystemRestartWeekActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Day codes run from "0" (Sunday, per refreshDayViews) to "6" (Saturday). toggleDay adds to
     * and removes from this list directly, so the list returned by getWeekdaysFromBits has to
     * accept changes.
     */
    private List<String> selectedDays;

    ImageView mondayView;
    ImageView tuesdayView;
    ImageView wednesdayView;
    ImageView thursdayView;
    ImageView fridayView;
    ImageView saturdayView;
    ImageView sundayView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The caller's "week" extra seeds the selection, and finish() returns the edited selection
        // under the same key.
        selectedDays = FormatUtils.getWeekdaysFromBits(getIntent().getStringExtra("week"));

        titleView = findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.repeat));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });

        mondayView = findViewById(R.id.activity_restart_c2);
        tuesdayView = findViewById(R.id.activity_restart_c3);
        wednesdayView = findViewById(R.id.activity_restart_c4);
        thursdayView = findViewById(R.id.activity_restart_c5);
        fridayView = findViewById(R.id.activity_restart_c6);
        saturdayView = findViewById(R.id.activity_restart_c7);
        // The Sunday check image is c1, and row 1 toggles "0", so both the rows and the images run
        // from Sunday to Saturday; Monday starts at c2.
        sundayView = findViewById(R.id.activity_restart_c1);

        findViewById(R.id.activity_restart_1).setOnClickListener(this);
        findViewById(R.id.activity_restart_2).setOnClickListener(this);
        findViewById(R.id.activity_restart_3).setOnClickListener(this);
        findViewById(R.id.activity_restart_4).setOnClickListener(this);
        findViewById(R.id.activity_restart_5).setOnClickListener(this);
        findViewById(R.id.activity_restart_6).setOnClickListener(this);
        findViewById(R.id.activity_restart_7).setOnClickListener(this);

        // Runs once before any tap so the check images match the incoming selection.
        refreshDayViews();
    }

    @Override
    public void onClick(View view) {
        // Each row id toggles the code one below its suffix: activity_restart_1 toggles "0"
        // (Sunday) and activity_restart_7 toggles "6" (Saturday).
        switch (view.getId()) {
            case R.id.activity_restart_1:
                toggleDay("0");
                break;
            case R.id.activity_restart_2:
                toggleDay("1");
                break;
            case R.id.activity_restart_3:
                toggleDay("2");
                break;
            case R.id.activity_restart_4:
                toggleDay("3");
                break;
            case R.id.activity_restart_5:
                toggleDay("4");
                break;
            case R.id.activity_restart_6:
                toggleDay("5");
                break;
            case R.id.activity_restart_7:
                toggleDay("6");
                break;
        }
    }
    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("week", FormatUtils.weekdaysToBits(selectedDays));
        setResult(RESULT_OK, intent);
        super.finish();
    }

    /**
     * Flips membership of one code. With ["1","3"], tapping row 4 removes "3"; tapping it again
     * appends "3", so the list keeps tap order rather than weekday order when it reaches
     * weekdaysToBits.
     */
    private void toggleDay(String day) {
        if (selectedDays.contains(day)) {
            selectedDays.remove(day);
        } else {
            selectedDays.add(day);
        }
        refreshDayViews();
    }

    /**
     * Shows an image only while its code is in the list; GONE also frees the image's layout space.
     */
    private void refreshDayViews() {
        mondayView.setVisibility(selectedDays.contains("1") ? View.VISIBLE : View.GONE);
        tuesdayView.setVisibility(selectedDays.contains("2") ? View.VISIBLE : View.GONE);
        wednesdayView.setVisibility(selectedDays.contains("3") ? View.VISIBLE : View.GONE);
        thursdayView.setVisibility(selectedDays.contains("4") ? View.VISIBLE : View.GONE);
        fridayView.setVisibility(selectedDays.contains("5") ? View.VISIBLE : View.GONE);
        saturdayView.setVisibility(selectedDays.contains("6") ? View.VISIBLE : View.GONE);
        sundayView.setVisibility(selectedDays.contains("0") ? View.VISIBLE : View.GONE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_restart_week;
    }
}
