/*
 * Lets the user pick a start time, an end time, a tag and a set of repeat days, then returns them
 * to the calling screen. Each wheel listener turns the wheel positions into 24-hour values in
 * startHour/endHour and the minute fields, and refreshTimeViews copies those fields into the
 * labels. An RxJava combineLatest over six of those labels re-runs validation on each text change
 * and switches the title bar's save action on or off. The tag and repeat days are edited in two
 * child screens whose results come back through onActivityResult. Saving packs the fields into the
 * result Intent.
 */
package com.belvevex.network.activity.apps;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.contrarywind.view.WheelView;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.entity.app.ParentDetailEntity;
import com.belvevex.network.util.FormatUtils;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 上网时间管理类
 */
public class ParentManageTimeActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Six wheels, three per time: AM/PM, hour and minute. The start wheels sit in startWheelLayout
     * and the end wheels in endWheelLayout.
     */
    WheelView endMinuteWheel;
    WheelView startAmPmWheel;
    WheelView endAmPmWheel;
    WheelView endHourWheel;
    WheelView startHourWheel;
    WheelView startMinuteWheel;

    private TextView startHourText;
    private TextView startMinuteText;
    private TextView startAmPmText;
    private TextView endHourText;
    private TextView endMinuteText;
    private TextView endAmPmText;

    private TextView tagText;
    private TextView repeatText;
    private View startWheelLayout;
    private View endWheelLayout;
    private View splitLine;

    /**
     * Start and end times in 24-hour form. Hours are 0..23 and minutes 0..59. The wheel listeners
     * write these fields, and refreshTimeViews, the validator and the save handler read them.
     */
    private int startHour;
    private int startMinute;
    private int endHour;
    private int endMinute;

    private ParentDetailEntity parentDetail;

    /**
     * Repeat-day codes kept as numeric strings "0".."6". They come from
     * ParentDetailEntity.getTimes or from the repeat screen's result.
     */
    private ArrayList<String> repeatDays = new ArrayList<>();

    /**
     * Item lists shared by the start and end wheels. hourItems holds labels "1".."12" at indexes
     * 0..11, and minuteItems holds minutes 0..59 at matching indexes.
     */
    private List<String> amPmItems;
    private List<String> hourItems;
    private List<String> minuteItems;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_parent_manage_time;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The entry to edit is passed under the "index" key. When it is null, the screen opens
        // with default times.
        parentDetail = (ParentDetailEntity) intent.getSerializableExtra("index");

        initViews();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        titleView = findViewById(R.id.titleView);
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        titleView.setTitle(getResources().getString(R.string.time_setting));
        titleView.setSaveVisible(View.VISIBLE);
        titleView.setOnTextClickedListener(new TitleView.OnSaveClickListener() {
            @Override
            public void onSaveClicked() {
                // Builds the result: tag text under "index", the time range under "hour" and the
                // repeat codes under "tag". Hours are written as plain integers and minutes go
                // through padTwoDigitsAlt, so the same "H:M-H:M" shape that initViews parses is
                // produced.
                Intent intent = new Intent();
                intent.putExtra("index", tagText.getText().toString());
                intent.putExtra("hour", startHour + ":" + FormatUtils.padTwoDigitsAlt(startMinute) + "-"
                        + endHour + ":" + FormatUtils.padTwoDigitsAlt(endMinute));
                intent.putExtra("tag", getRepeatDays());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        findViewById(R.id.parent_manage_time_startLy).setOnClickListener(this);
        findViewById(R.id.parent_manage_time_endLy).setOnClickListener(this);
        findViewById(R.id.parent_manage_time_tagLy).setOnClickListener(this);
        findViewById(R.id.parent_manage_time_repeatLy).setOnClickListener(this);

        startHourText = findViewById(R.id.parent_manage_time_start);
        startMinuteText = findViewById(R.id.parent_manage_time_start1);
        startAmPmText = findViewById(R.id.parent_manage_time_start2);
        endHourText = findViewById(R.id.parent_manage_time_end);
        endMinuteText = findViewById(R.id.parent_manage_time_end1);
        endAmPmText = findViewById(R.id.parent_manage_time_end2);

        tagText = findViewById(R.id.parent_manage_time_tagTv);
        repeatText = findViewById(R.id.parent_manage_time_repeatTv);

        startWheelLayout = findViewById(R.id.parent_manage_time_startWheel);
        startAmPmWheel = findViewById(R.id.parent_manage_time_wheel0);
        startAmPmWheel.setCyclic(false);
        startAmPmWheel.setGravity(Gravity.RIGHT);

        amPmItems = new ArrayList<>();
        amPmItems.add(getResources().getString(R.string.time1));
        amPmItems.add(getResources().getString(R.string.time3));
        startAmPmWheel.setAdapter(new com.bigkoo.pickerview.adapter.ArrayWheelAdapter<>(amPmItems));
        // Its listener recomputes the start hour when the user turns it.
        startAmPmWheel.setEnabled(true);
        startAmPmWheel.setFocusable(true);
        // This listener reads startHourWheel, which is assigned further down. That works because
        // the listener only runs on later user scrolls, after initViews has finished.
        startAmPmWheel.setOnItemSelectedListener(new com.contrarywind.listener.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                // Hour index 11 is the "12" label. It gives 0 on AM and 12 on PM. Other indexes
                // give index+1 on AM or index+13 on PM, so index 7 on PM gives 20.
                if (startHourWheel.getCurrentItem() == 11) {
                    if (startAmPmWheel.getCurrentItem() == 0) {
                        startHour = 0;
                    } else {
                        startHour = 12;
                    }
                } else {
                    if (startAmPmWheel.getCurrentItem() == 0) {
                        startHour = startHourWheel.getCurrentItem() + 1;
                    } else {
                        startHour = startHourWheel.getCurrentItem() + 13;
                    }
                }
                refreshTimeViews();
            }
        });

        startHourWheel = findViewById(R.id.parent_manage_time_wheel1);
        startHourWheel.setCyclic(true);

        hourItems = new ArrayList<>();
        for (int i = 1; i < 13; i++) {
            hourItems.add("" + i);
        }
        startHourWheel.setAdapter(new com.bigkoo.pickerview.adapter.ArrayWheelAdapter<>(hourItems));
        // Uses the same index-to-hour mapping as the AM/PM listener, so turning either wheel gives
        // a consistent startHour.
        startHourWheel.setOnItemSelectedListener(new com.contrarywind.listener.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                if (startHourWheel.getCurrentItem() == 11) {
                    if (startAmPmWheel.getCurrentItem() == 0) {
                        startHour = 0;
                    } else {
                        startHour = 12;
                    }
                } else {
                    if (startAmPmWheel.getCurrentItem() == 0) {
                        startHour = startHourWheel.getCurrentItem() + 1;
                    } else {
                        startHour = startHourWheel.getCurrentItem() + 13;
                    }
                }
                refreshTimeViews();
            }
        });

        startMinuteWheel = findViewById(R.id.parent_manage_time_wheel2);
        startMinuteWheel.setCyclic(false);
        startMinuteWheel.setGravity(Gravity.LEFT);

        minuteItems = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            minuteItems.add(FormatUtils.padTwoDigitsAlt(i));
        }
        startMinuteWheel.setAdapter(new com.bigkoo.pickerview.adapter.ArrayWheelAdapter<>(minuteItems));
        startMinuteWheel.setOnItemSelectedListener(new com.contrarywind.listener.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                // Minute items are 00..59 in order, so the selected index is the minute itself.
                startMinute = index;
                refreshTimeViews();
            }
        });

        endWheelLayout = findViewById(R.id.parent_manage_time_endWheel);
        endAmPmWheel = findViewById(R.id.parent_manage_time_wheel4);
        endAmPmWheel.setCyclic(false);
        endAmPmWheel.setGravity(Gravity.RIGHT);
        endAmPmWheel.setAdapter(new com.bigkoo.pickerview.adapter.ArrayWheelAdapter<>(amPmItems));
        endAmPmWheel.setEnabled(true);
        endAmPmWheel.setFocusable(true);
        // Mirrors the start AM/PM listener for endHour. It reads endHourWheel, which is assigned
        // just below.
        endAmPmWheel.setOnItemSelectedListener(new com.contrarywind.listener.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                if (endHourWheel.getCurrentItem() == 11) {
                    if (endAmPmWheel.getCurrentItem() == 0) {
                        endHour = 0;
                    } else {
                        endHour = 12;
                    }
                } else {
                    if (endAmPmWheel.getCurrentItem() == 0) {
                        endHour = endHourWheel.getCurrentItem() + 1;
                    } else {
                        endHour = endHourWheel.getCurrentItem() + 13;
                    }
                }
                refreshTimeViews();
            }
        });

        endHourWheel = findViewById(R.id.parent_manage_time_wheel5);
        endHourWheel.setCyclic(true);
        endHourWheel.setAdapter(new com.bigkoo.pickerview.adapter.ArrayWheelAdapter<>(hourItems));
        // Same mapping as the end AM/PM listener: index 11 gives 0 or 12, and other indexes give
        // index+1 on AM or index+13 on PM.
        endHourWheel.setOnItemSelectedListener(new com.contrarywind.listener.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                if (endHourWheel.getCurrentItem() == 11) {
                    if (endAmPmWheel.getCurrentItem() == 0) {
                        endHour = 0;
                    } else {
                        endHour = 12;
                    }
                } else {
                    if (endAmPmWheel.getCurrentItem() == 0) {
                        endHour = endHourWheel.getCurrentItem() + 1;
                    } else {
                        endHour = endHourWheel.getCurrentItem() + 13;
                    }
                }
                refreshTimeViews();
            }
        });

        endMinuteWheel = findViewById(R.id.parent_manage_time_wheel6);
        endMinuteWheel.setCyclic(false);
        endMinuteWheel.setGravity(Gravity.LEFT);
        endMinuteWheel.setAdapter(new com.bigkoo.pickerview.adapter.ArrayWheelAdapter<>(minuteItems));
        endMinuteWheel.setOnItemSelectedListener(new com.contrarywind.listener.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                endMinute = index;
                refreshTimeViews();
            }
        });

        splitLine = findViewById(R.id.parent_manage_time_split);

        if (parentDetail != null) {
            tagText.setText(parentDetail.getDesc());

            // The content must look like "H:M-H:M", for example "8:30-20:00". A missing "-" or ":"
            // throws ArrayIndexOutOfBoundsException, and a non-number throws
            // NumberFormatException.
            String str = parentDetail.getContent();
            if (!TextUtils.isEmpty(str)) {
                String[] strings = str.split("-");
                String[] strings1 = strings[0].split(":");
                startHour = Integer.parseInt(strings1[0]);
                startMinute = Integer.parseInt(strings1[1]);

                // Inverse of the listener mapping. 0 gives AM at index 11, 1..11 give AM at index
                // h-1, 12 gives PM at index 11, and 13..23 give PM at index h-13, so 20 selects PM
                // with index 7.
                if (startHour == 0) {
                    startAmPmWheel.setCurrentItem(0);
                    startHourWheel.setCurrentItem(11);
                } else if (startHour < 12) {
                    startAmPmWheel.setCurrentItem(0);
                    startHourWheel.setCurrentItem(startHour - 1);
                } else if (startHour == 12) {
                    startAmPmWheel.setCurrentItem(1);
                    startHourWheel.setCurrentItem(11);
                } else {
                    startAmPmWheel.setCurrentItem(1);
                    startHourWheel.setCurrentItem(startHour - 13);
                }
                startMinuteWheel.setCurrentItem(Integer.parseInt(strings1[1]));

                String[] strings2 = strings[1].split(":");
                endHour = Integer.parseInt(strings2[0]);
                endMinute = Integer.parseInt(strings2[1]);

                if (endHour == 0) {
                    endAmPmWheel.setCurrentItem(0);
                    endHourWheel.setCurrentItem(11);
                } else if (endHour < 12) {
                    endAmPmWheel.setCurrentItem(0);
                    endHourWheel.setCurrentItem(endHour - 1);
                } else if (endHour == 12) {
                    endAmPmWheel.setCurrentItem(1);
                    endHourWheel.setCurrentItem(11);
                } else {
                    endAmPmWheel.setCurrentItem(1);
                    endHourWheel.setCurrentItem(endHour - 13);
                }
                endMinuteWheel.setCurrentItem(Integer.parseInt(strings2[1]));
                refreshTimeViews();
            }

            // Day codes are copied as strings so they match the string list that the repeat screen
            // reads and returns.
            int[] ints = parentDetail.getTimes();
            if (ints != null) {
                for (int i = 0; i < ints.length; i++) {
                    repeatDays.add("" + ints[i]);
                }
                repeatText.setText(buildRepeatText());
            }
        } else {
            // Defaults are 8:00 to 20:00. The wheel indexes below match them: AM with index 7 for
            // 8, and PM with index 7 for 20.
            startHour = 8;
            startMinute = 0;
            endHour = 20;
            endMinute = 0;
            refreshTimeViews();

            startAmPmWheel.setCurrentItem(0);
            startHourWheel.setCurrentItem(7);
            startMinuteWheel.setCurrentItem(0);
            endAmPmWheel.setCurrentItem(1);
            endHourWheel.setCurrentItem(7);
            endMinuteWheel.setCurrentItem(0);
        }

        // combineLatest emits only after every one of the six label streams has emitted, then
        // emits again on each change. The function reads the fields rather than its arguments, so
        // the labels act only as change triggers. Wheel moves reach it because refreshTimeViews
        // rewrites the hour and minute labels.
        Observable.combineLatest(
                com.jakewharton.rxbinding2.widget.RxTextView.textChanges(tagText),
                com.jakewharton.rxbinding2.widget.RxTextView.textChanges(repeatText),
                com.jakewharton.rxbinding2.widget.RxTextView.textChanges(startHourText),
                com.jakewharton.rxbinding2.widget.RxTextView.textChanges(startMinuteText),
                com.jakewharton.rxbinding2.widget.RxTextView.textChanges(endHourText),
                com.jakewharton.rxbinding2.widget.RxTextView.textChanges(endMinuteText),
                new io.reactivex.functions.Function6<CharSequence,
                        CharSequence, CharSequence, CharSequence, CharSequence, CharSequence, Object>() {
                    @Override
                    public Object apply(CharSequence charSequence, CharSequence charSequence2, CharSequence charSequence3,
                                    CharSequence charSequence4, CharSequence charSequence5, CharSequence charSequence6) {
                        // An empty tag or an empty repeat label blocks saving. buildRepeatText
                        // returns "" for an empty day list.
                        if (TextUtils.isEmpty(tagText.getText())
                                || TextUtils.isEmpty(repeatText.getText())) {
                            return false;
                        }

                        // Before comparing, the hour is remapped: 0 becomes 12, 12 becomes 24, and
                        // other hours stay the same. With start 9:30 and end 9:45, sh equals eh
                        // and 30 < 45 allows saving. With start 10 and end 9, sh > eh blocks
                        // saving.
                        int sh = (startHour == 0 ? 12 : (startHour == 12 ? 24 : startHour));
                        int eh = (endHour == 0 ? 12 : (endHour == 12 ? 24 : endHour));
                        if (sh > eh) {
                            return false;
                        } else if (sh == eh) {
                            return startMinute < endMinute ? true : false;
                        }
                        return true;
                    }
                })
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        boolean saveEnable = (Boolean) o;
                        titleView.setSaveEnable(saveEnable);
                    }
                }).isDisposed();
        // Runs after subscribe, so it overrides whatever the first combined emission set. Saving
        // stays disabled until one of the watched labels changes.
        titleView.setSaveEnable(false);
    }

    /**
     * Converts the 24-hour fields into the 12-hour labels. For example, 20 shows hour 8 with "pm",
     * and 0 shows hour 12 with "am".
     */
    private void refreshTimeViews() {
        startHourText.setText(formatHour(startHour));
        startAmPmText.setText(formatAmPm(startHour));
        endHourText.setText(formatHour(endHour));
        endAmPmText.setText(formatAmPm(endHour));

        startMinuteText.setText(FormatUtils.padTwoDigitsAlt(startMinute));
        endMinuteText.setText(FormatUtils.padTwoDigitsAlt(endMinute));
    }

    /**
     * Returns "pm" only for hours 12..23. It returns "am" for 0..11 and for 24 and above.
     */
    private String formatAmPm(int hour) {
        if (hour >= 12) {
            if (hour == 12) {
                return "pm";
            } else if (hour >= 24) {
                if (hour == 24) {
                    return "am";
                } else {
                    return "am";
                }
            } else {
                return "pm";
            }
        } else {
            if (hour == 0) {
                return "am";
            }
            return "am";
        }
    }

    /**
     * Maps 0 to 12, keeps 1..12, subtracts 12 from 13..23, maps 24 to 12 and subtracts 24 above
     * 24. The result is then passed to padTwoDigits.
     */
    private String formatHour(int hour) {
        if (hour >= 12) {
            if (hour == 12) {
                return FormatUtils.padTwoDigits(hour);
            } else if (hour >= 24) {
                if (hour == 24) {
                    return FormatUtils.padTwoDigits(hour / 2);
                } else {
                    return FormatUtils.padTwoDigits(hour - 24);
                }
            } else {
                return FormatUtils.padTwoDigits(hour - 12);
            }
        } else {
            if (hour == 0) {
                return FormatUtils.padTwoDigits(12);
            }
            return FormatUtils.padTwoDigits(hour);
        }
    }

    private String buildRepeatText() {
        // Only the count is checked, so any seven entries produce the every-day label.
        if (repeatDays.size() == 7) {
            return getResources().getString(R.string.every_day);
        }

        // Labels are appended in the fixed code order 0 to 6, whatever the order of the list, each
        // followed by a comma. Duplicate codes add only one label each.
        StringBuilder sb = new StringBuilder();
        if (repeatDays.contains("0")) {
            sb.append(getResources().getString(R.string.seven1));
            sb.append(",");
        }
        if (repeatDays.contains("1")) {
            sb.append(getResources().getString(R.string.one1));
            sb.append(",");
        }
        if (repeatDays.contains("2")) {
            sb.append(getResources().getString(R.string.two1));
            sb.append(",");
        }
        if (repeatDays.contains("3")) {
            sb.append(getResources().getString(R.string.three1));
            sb.append(",");
        }
        if (repeatDays.contains("4")) {
            sb.append(getResources().getString(R.string.four1));
            sb.append(",");
        }
        if (repeatDays.contains("5")) {
            sb.append(getResources().getString(R.string.five1));
            sb.append(",");
        }
        if (repeatDays.contains("6")) {
            sb.append(getResources().getString(R.string.six1));
            sb.append(",");
        }
        // Drops the trailing comma, so {"1","3"} gives the two labels joined by a single comma. An
        // empty list returns "".
        if (sb.length() > 0) {
            sb.delete(sb.length() - 1, sb.length());
        }
        return sb.toString();
    }

    /**
     * Parses each stored code back to an int, keeping the list order. A non-numeric entry throws
     * NumberFormatException.
     */
    public int[] getRepeatDays() {
        int[] value = new int[repeatDays.size()];
        for (int i = 0; i < repeatDays.size(); i++) {
            value[i] = Integer.parseInt(repeatDays.get(i));
        }
        return value;
    }

    @Override
    public void onClick(View v) {
        // The start and end rows swap which wheel panel is visible, so only one time is edited at
        // a time.
        if (v.getId() == R.id.parent_manage_time_startLy) {
            startWheelLayout.setVisibility(View.VISIBLE);
            endWheelLayout.setVisibility(View.GONE);
            splitLine.setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.parent_manage_time_endLy) {
            startWheelLayout.setVisibility(View.GONE);
            endWheelLayout.setVisibility(View.VISIBLE);
            splitLine.setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.parent_manage_time_tagLy) {
            Intent intent = new Intent(this, ParentManageCreateActivity.class);
            // Passes 5 under "index" to the create screen, along with the current tag when one is
            // set. Request code 17 is matched in onActivityResult.
            intent.putExtra("index", 5);
            if (!TextUtils.isEmpty(tagText.getText())) {
                intent.putExtra("tag", tagText.getText().toString());
            }
            startActivityForResult(intent, 17);
        } else if (v.getId() == R.id.parent_manage_time_repeatLy) {
            Intent intent = new Intent(this, ParentManageRepeatActivity.class);
            // Sends the current day list. Request code 34 routes the returned list back in
            // onActivityResult.
            intent.putStringArrayListExtra("index", repeatDays);
            startActivityForResult(intent, 34);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are applied only on RESULT_OK. Cancelled child screens leave the tag and days as
        // they were.
        if (resultCode == RESULT_OK) {
            if (requestCode == 17 && data != null) {
                String tag = data.getStringExtra("index");
                // An empty returned tag is ignored, so the existing tag is kept.
                if (!TextUtils.isEmpty(tag)) {
                    tagText.setText(tag);
                }
            }

            if (requestCode == 34 && data != null) {
                ArrayList<String> tags = data.getStringArrayListExtra("index");
                if (tags != null) {
                    // The returned list replaces the field itself rather than being copied in.
                    // Rewriting repeatText then re-runs the save validation.
                    repeatDays = tags;
                    repeatText.setText(buildRepeatText());
                }
            }
        }
    }
}
