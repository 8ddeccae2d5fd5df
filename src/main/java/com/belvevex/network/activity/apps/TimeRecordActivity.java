package com.belvevex.network.activity.apps;

import android.os.Bundle;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.entity.app.TimeRecordEntity;
import com.taotronics.router.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Deprecated. It only loads the layout and calls requestAppRule. records, otherRecords and
 * recordIndex keep their initial values here.
 */
@Deprecated
public class TimeRecordActivity extends BaseActivity {

    private List<TimeRecordEntity> records = new ArrayList<TimeRecordEntity>();
    private List<TimeRecordEntity> otherRecords = new ArrayList<TimeRecordEntity>();
    private int recordIndex = -1;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_time_record;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestAppRule();
    }
}
