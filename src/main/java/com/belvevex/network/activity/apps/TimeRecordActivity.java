/*
 * Sends a request for the app rules when the page is created, using the standard envelope of app
 * UUID, zero timeout, zero error code and an empty Data object. The page lays out
 * activity_time_record but reads no reply, and its record lists and index are not used by the code
 * on this page.
 */
package com.belvevex.network.activity.apps;

import android.os.Bundle;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.entity.app.TimeRecordEntity;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.util.MeshStorage;
import com.taotronics.router.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Marked deprecated, so the compiler warns wherever this class is referenced.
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

    /**
     * Asks the router for the app rules. No reply is read on this page.
     */
    private void requestAppRule() {
        try {
            JSONObject jsonObject = new JSONObject();
            // The AppId is the stored app UUID, the same value the upgrade pages send and use as
            // the prefix of reply topics.
            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            jsonObject.put("Data", new JSONObject());
            MqttManager.getInstance().publish("/GetAppRule", jsonObject.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
