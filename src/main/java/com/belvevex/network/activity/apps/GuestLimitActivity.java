/*
 * Edits up to five guest limited-network entries over MQTT. onCreate wires the title bar and the
 * five EditTexts, then onLoadingFinished publishes GetGuestLimitedNetInfo. Event parses the
 * NetList reply into GuestEntity objects, sorts them and passes them to populateAndValidate. That
 * method fills the fields and subscribes a validator that turns Save on or off. saveSettings pairs
 * the sorted entities with the fields by index, so the entity order from the last reply decides
 * which Id each field's text is saved under.
 */
package com.belvevex.network.activity.apps;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function5;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.entity.app.GuestEntity;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.util.NetValidator;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;

public class GuestLimitActivity extends BaseActivity {

    private EditText          netEdit1;
    private EditText          netEdit2;
    private EditText          netEdit3;
    private EditText          netEdit4;
    private EditText          netEdit5;
    /**
     * Entities from the last reply, in sorted order; position i matches netEdits position i.
     */
    private List<GuestEntity> guestEntities = new ArrayList<>();
    private Gson gson = new Gson();
    /**
     * The five fields in layout order, so index lookups in saveSettings and populateAndValidate
     * line up with guestEntities.
     */
    private List<EditText> netEdits = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_guest_limit;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.activity_guest_limit));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        // Save is visible from the start but stays disabled until the validator enables it.
        titleView.setSaveVisible(View.VISIBLE);
        titleView.setSaveEnable(false);

        titleView.setOnTextClickedListener(new TitleView.OnSaveClickListener() {

            @Override
            public void onSaveClicked() {
                saveSettings();
            }
        });

        loadingView = findViewById(R.id.loading);
        netEdit1 = findViewById(R.id.activity_guest_limit_ev1);
        netEdits.add(netEdit1);
        netEdit2 = findViewById(R.id.activity_guest_limit_ev2);
        netEdits.add(netEdit2);
        netEdit3 = findViewById(R.id.activity_guest_limit_ev3);
        netEdits.add(netEdit3);
        netEdit4 = findViewById(R.id.activity_guest_limit_ev4);
        netEdits.add(netEdit4);
        netEdit5 = findViewById(R.id.activity_guest_limit_ev5);
        netEdits.add(netEdit5);

        onLoadingFinished();
    }

    @Override
    protected void onLoadingFinished() {
        try {
            loadingView.show();
            JSONObject message = new JSONObject();
            // The get request sends Data as an array with one placeholder entry, while the reply's
            // Data is an object holding NetList.
            JSONArray data = new JSONArray();
            JSONObject obj = new JSONObject();
            obj.put("Id", 0);
            obj.put("Net", "");
            data.put(obj);
            message.put("AppId", MeshStorage.getOrCreateUuid(this));
            message.put("Timeout", 0);
            message.put("ErrorCode", 0);
            message.put("Data", data);
            startTimeout("/GetGuestLimitedNetInfo");
            MqttManager.getInstance().publish("/GetGuestLimitedNetInfo", message.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void saveSettings() {
        try {
            JSONObject message = new JSONObject();
            JSONObject data = new JSONObject();
            JSONArray arr = new JSONArray();
            // Builds one entry per entity, not per field. With 3 entities only the first three
            // fields are sent, and an entity past the fifth gets its Id but no Net key.
            for (int i = 0; i < guestEntities.size(); i++) {
                JSONObject obj = new JSONObject();
                obj.put("Id", guestEntities.get(i).getId());
                if(i < netEdits.size()) {
                    // Blank fields are sent as an empty string rather than left out.
                    if (TextUtils.isEmpty(netEdits.get(i).getText())) {
                        obj.put("Net", "");
                    } else {
                        obj.put("Net", netEdits.get(i).getText().toString());
                    }
                }
                arr.put(obj);
            }
            data.put("NetList", arr);
            message.put("AppId", MeshStorage.getOrCreateUuid(this));
            message.put("Timeout", 0);
            message.put("ErrorCode", 0);
            message.put("Timestamp", System.currentTimeMillis() / 1000);
            message.put("Data", data);
            startSubmitWait("/SetGuestLimitedNetInfo");
            MqttManager.getInstance().publish("/SetGuestLimitedNetInfo", message.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage message) {
        // Handles only replies addressed to this app's UUID plus the get topic.
        if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetGuestLimitedNetInfo")) {
            pendingRequests.remove("/GetGuestLimitedNetInfo");
            loadingView.hide();
            try {
                JSONObject root = new JSONObject(message.getMessage());
                if (root.optInt("ErrorCode") == 0) {
                    JSONObject data = root.optJSONObject("Data");
                    JSONArray arr = data.optJSONArray("NetList");
                    // Cleared first so a later reply replaces the list instead of appending to it.
                    guestEntities.clear();
                    for (int i = 0; i < arr.length(); i++) {
                        // Each array element is read back as a JSON string and mapped by Gson to a
                        // GuestEntity.
                        GuestEntity entity = gson.fromJson(arr.optString(i), GuestEntity.class);
                        guestEntities.add(entity);
                    }
                    // Sorts by GuestEntity's natural order, which decides the field each entity
                    // fills.
                    Collections.sort(guestEntities);
                    populateAndValidate();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void populateAndValidate() {
        for (int i = 0; i < guestEntities.size(); i++) {
            if(i < netEdits.size()) {
                // An entity with an empty Net leaves its field untouched, so any text already
                // there stays.
                if (!TextUtils.isEmpty(guestEntities.get(i).getNet())) {
                    netEdits.get(i).setText(guestEntities.get(i).getNet());
                }
            }
        }
        // Save is enabled only while every field is either empty or passes validation
        Observable.combineLatest(com.jakewharton.rxbinding2.widget.RxTextView.textChanges(netEdit1), com.jakewharton.rxbinding2.widget.RxTextView.textChanges(netEdit2), com.jakewharton.rxbinding2.widget.RxTextView.textChanges(netEdit3), com.jakewharton.rxbinding2.widget.RxTextView.textChanges(netEdit4), com.jakewharton.rxbinding2.widget.RxTextView.textChanges(netEdit5), new Function5<CharSequence, CharSequence,CharSequence, CharSequence, CharSequence, Object>() {
            @Override
            public Object apply(CharSequence charSequence, CharSequence charSequence2, CharSequence charSequence3, CharSequence charSequence4, CharSequence charSequence5) {
                // a is true only for a field that is non-empty and rejected by
                // NetValidator.isEmptyOrCidr; an empty field never counts as invalid.
                boolean a =  (!TextUtils.isEmpty(charSequence)) && (!NetValidator.isEmptyOrCidr(charSequence.toString()));
                boolean b =  (!TextUtils.isEmpty(charSequence2)) && (!NetValidator.isEmptyOrCidr(charSequence2.toString()));
                boolean c =  (!TextUtils.isEmpty(charSequence3)) && (!NetValidator.isEmptyOrCidr(charSequence3.toString()));
                boolean d =  (!TextUtils.isEmpty(charSequence4)) && (!NetValidator.isEmptyOrCidr(charSequence4.toString()));
                boolean e =  (!TextUtils.isEmpty(charSequence5)) && (!NetValidator.isEmptyOrCidr(charSequence5.toString()));
                return !a && !b && !c && !d && !e;
            }
        }).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                boolean isValid = (boolean) o;
                titleView.setSaveEnable(isValid);
            }
        }).isDisposed();

        // Runs after the immediate emission above, so Save starts disabled until a field changes.
        titleView.setSaveEnable(false);
    }
}
