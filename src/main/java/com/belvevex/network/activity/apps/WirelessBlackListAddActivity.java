/*
 * Lets the user choose a MAC to blacklist and returns it to the caller as a DeviceEntity. The MAC
 * is either typed into six two-character fields with a custom keyboard, or picked from the
 * router's connected devices. The "index" extra selects the mode, and the "tag" extra brings the
 * caller's MAC list, used to reject duplicates and to stop at 64 entries. In hand mode,
 * text-change subscriptions move focus between fields and recompute whether Save is enabled; in
 * device mode, /GetDevListInfo is published and its reply fills the adapter. Both paths end with
 * setResult(RESULT_OK) carrying the entity under "index", then finish.
 */
package com.belvevex.network.activity.apps;


import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.adapter.list.WirelessBlacklistAdapter;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.entity.app.DeviceEntity;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.util.NetValidator;
import com.belvevex.network.view.DazooKeyboard;
import com.belvevex.network.view.KeyboardController;
import com.taotronics.router.R;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WirelessBlackListAddActivity extends BaseActivity {

    /**
     * The six MAC fields are only looked up in hand mode; every method touching them is reached
     * from hand-mode listeners or the Save button, which device mode hides.
     */
    private EditText nickNameEdit, macPart1, macPart2, macPart3, macPart4, macPart5, macPart6;
    private DazooKeyboard keyboard;
    private View keyboardParent;
    private KeyboardController keyboardHelper;

    private SwipeMenuRecyclerView deviceList;
    private WirelessBlacklistAdapter adapter;
    /**
     * Mode read from the "index" extra; a missing extra yields 0, which is TASK_HAND_ADD.
     */
    private int index;
    private ArrayList<String> macList = new ArrayList<>();
    private ArrayList<DeviceEntity> deviceEntities = new ArrayList<>();

    /**
     * True until the first tap on any MAC field; that first tap always focuses macPart1 so entry
     * starts at the leftmost octet.
     */
    private boolean firstFocus = true;

    /**
     * Values the caller puts in the "index" extra to choose the mode.
     */
    final static int TASK_HAND_ADD = 0;
    final static int TASK_DEVICE_ADD = 1;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_wireless_blacklist_add;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
        onLoadingFinished();
    }

    private void initViews() {
        titleView = findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.activity_wireless_blacklist_title));
        titleView.setLeftClickedListener(() -> finish());
        titleView.setSaveText(getResources().getString(R.string.save));
        titleView.setOnTextClickedListener(() ->
                saveNewDevice()
        );

        loadingView = findViewById(R.id.loading);
        nickNameEdit = findViewById(R.id.activity_wireless_blacklist_add_nameEv);

        index = getIntent().getIntExtra("index", 0);
        // The caller's blacklisted MACs; this screen only reads it, through contains and size.
        macList = getIntent().getStringArrayListExtra("tag");

        TextView tipTv = findViewById(R.id.activity_wireless_blacklist_add_subTv);
        View handLy = findViewById(R.id.activity_wireless_blacklist_add_handLy);
        View view = findViewById(R.id.activity_wireless_blacklist_add_view);
        deviceList = findViewById(R.id.activity_wireless_blacklist_add_recycler);

        if (index == TASK_HAND_ADD) {
            tipTv.setText(getResources().getString(R.string.activity_wireless_blacklist_hand));
            handLy.setVisibility(View.VISIBLE);
            view.setVisibility(View.VISIBLE);
            deviceList.setVisibility(View.GONE);
            titleView.setSaveVisible(View.VISIBLE);

            // Order matters: initMacFields finds the fields and keyboard views that bindKeyboard
            // needs. focusField and watchNickName both use the keyboardHelper that bindKeyboard
            // creates, and the nickname subscription calls it immediately.
            initMacFields();
            // The controller is first attached to the mac0 field, and focusField then moves it to
            // macPart1 at once.
            EditText firstMac = findViewById(R.id.activity_wireless_blacklist_add_mac0);
            bindKeyboard(keyboardParent, keyboard, firstMac);

            focusField(macPart1);
            watchNickName();
        } else if (index == TASK_DEVICE_ADD) {
            tipTv.setText(getResources().getString(R.string.activity_wireless_blacklist_device_sub));
            handLy.setVisibility(View.GONE);
            view.setVisibility(View.GONE);
            deviceList.setVisibility(View.VISIBLE);
            titleView.setSaveVisible(View.GONE);
        }

        deviceList.setLayoutManager(new LinearLayoutManager(this));
        //此处类型直接写为1
        adapter = new WirelessBlacklistAdapter(1, this, deviceEntities);
        // Tapping a row returns that device to the caller at once, subject to the 64-entry cap.
        adapter.setClickListener(this::selectDevice);
        deviceList.setAdapter(adapter);
    }

    private void selectDevice(int position) {
        returnSelectedDevice(deviceEntities.get(position));
    }

    /**
     * Wires three controller callbacks. Delete moves focus back a field, text input moves it
     * forward, and the visibility callback calls hideKeyboard for the nickname field while the
     * custom keyboard is showing.
     */
    private void bindKeyboard(View parent, DazooKeyboard keyboard, EditText firstMac) {
        keyboardHelper = new KeyboardController(parent, keyboard, firstMac);
        keyboardHelper.setDeleteListener(() -> moveToPreviousField());
        keyboardHelper.setTextListener(keyword -> inputKey(keyword));
        keyboardHelper.setVisibilityListener(() -> onKeyboardHidden());
    }

    /**
     * Runs on delete: hands focus and the controller to the field before the focused one, with the
     * cursor at its end, or at 0 when it is empty. Nothing happens when macPart1 or no MAC field
     * has focus.
     */
    private void moveToPreviousField() {
        if (macPart2.hasFocus()) {
            if (!TextUtils.isEmpty(macPart1.getText())) {
                macPart1.setSelection(macPart1.getText().length());
            } else {
                macPart1.setSelection(0);
            }

            keyboardHelper.setEditText(macPart1);
            macPart1.requestFocus();
        } else if (macPart3.hasFocus()) {
            if (!TextUtils.isEmpty(macPart2.getText())) {
                macPart2.setSelection(macPart2.getText().length());
            } else {
                macPart2.setSelection(0);
            }

            keyboardHelper.setEditText(macPart2);
            macPart2.requestFocus();
        } else if (macPart4.hasFocus()) {
            if (!TextUtils.isEmpty(macPart3.getText())) {
                macPart3.setSelection(macPart3.getText().length());
            } else {
                macPart3.setSelection(0);
            }

            keyboardHelper.setEditText(macPart3);
            macPart3.requestFocus();
        } else if (macPart5.hasFocus()) {
            if (!TextUtils.isEmpty(macPart4.getText())) {
                macPart4.setSelection(macPart4.getText().length());
            } else {
                macPart4.setSelection(0);
            }

            keyboardHelper.setEditText(macPart4);
            macPart4.requestFocus();
        } else if (macPart6.hasFocus()) {
            if (!TextUtils.isEmpty(macPart5.getText())) {
                macPart5.setSelection(macPart5.getText().length());
            } else {
                macPart5.setSelection(0);
            }

            keyboardHelper.setEditText(macPart5);
            macPart5.requestFocus();
        }
    }

    /**
     * Runs when the controller reports text. The text is appended to the field after the focused
     * one, and the cursor, focus and controller all move there. For example, with macPart1 focused
     * and macPart2 holding "a", the text "b" leaves macPart2 as "ab". With macPart6 focused
     * nothing happens.
     */
    private void inputKey(String text) {
        if (macPart1.hasFocus()) {
            if (!TextUtils.isEmpty(macPart2.getText())) {
                macPart2.setText(new StringBuilder(macPart2.getText().toString()).append(text).toString());
            } else {
                macPart2.setText(text);
            }

            macPart2.setSelection(macPart2.getText().length());
            keyboardHelper.setEditText(macPart2);
            macPart2.requestFocus();
        } else if (macPart2.hasFocus()) {
            if (!TextUtils.isEmpty(macPart3.getText())) {
                macPart3.setText(new StringBuilder(macPart3.getText().toString()).append(text).toString());
            } else {
                macPart3.setText(text);
            }

            macPart3.setSelection(macPart3.getText().length());
            keyboardHelper.setEditText(macPart3);
            macPart3.requestFocus();
        } else if (macPart3.hasFocus()) {
            if (!TextUtils.isEmpty(macPart4.getText())) {
                macPart4.setText(new StringBuilder(macPart4.getText().toString()).append(text).toString());
            } else {
                macPart4.setText(text);
            }

            macPart4.setSelection(macPart4.getText().length());
            keyboardHelper.setEditText(macPart4);
            macPart4.requestFocus();
        } else if (macPart4.hasFocus()) {
            if (!TextUtils.isEmpty(macPart5.getText())) {
                macPart5.setText(new StringBuilder(macPart5.getText().toString()).append(text).toString());
            } else {
                macPart5.setText(text);
            }

            macPart5.setSelection(macPart5.getText().length());
            keyboardHelper.setEditText(macPart5);
            macPart5.requestFocus();
        } else if (macPart5.hasFocus()) {
            if (!TextUtils.isEmpty(macPart6.getText())) {
                macPart6.setText(new StringBuilder(macPart6.getText().toString()).append(text).toString());
            } else {
                macPart6.setText(text);
            }

            macPart6.setSelection(macPart6.getText().length());
            keyboardHelper.setEditText(macPart6);
            macPart6.requestFocus();
        }
    }

    /**
     * Acts only while the custom keyboard is visible.
     */
    private void onKeyboardHidden() {
        if (keyboardHelper.getKeyboardVisibility() == View.VISIBLE) {
            hideKeyboard(nickNameEdit);
        }
    }

    private void initMacFields() {
        macPart1 = findViewById(R.id.activity_wireless_blacklist_add_mac1);
        macPart2 = findViewById(R.id.activity_wireless_blacklist_add_mac2);
        macPart3 = findViewById(R.id.activity_wireless_blacklist_add_mac3);
        macPart4 = findViewById(R.id.activity_wireless_blacklist_add_mac4);
        macPart5 = findViewById(R.id.activity_wireless_blacklist_add_mac5);
        macPart6 = findViewById(R.id.activity_wireless_blacklist_add_mac6);

        // Each link watches one field and moves on to the next when it holds two characters;
        // macPart6 has no successor, so its subscription only re-checks Save.
        linkMacFields(macPart1, macPart2);
        linkMacFields(macPart2, macPart3);
        linkMacFields(macPart3, macPart4);
        linkMacFields(macPart4, macPart5);
        linkMacFields(macPart5, macPart6);

        RxTextView.textChanges(macPart6)
                .subscribe(this::onMacChanged)
                .isDisposed();

        keyboard = findViewById(R.id.ky_keyboard1);
        keyboardParent = findViewById(R.id.ky_keyboard_parent1);

        setTouchFocus(macPart1);
        setTouchFocus(macPart2);
        setTouchFocus(macPart3);
        setTouchFocus(macPart4);
        setTouchFocus(macPart5);
        setTouchFocus(macPart6);
    }

    private void onMacChanged(CharSequence s) {
        updateSaveEnable();
    }

    /**
     * RxTextView.textChanges emits the current text on subscribe, so onMacPartChanged runs once
     * right away; with empty fields that only re-checks Save.
     */
    private void linkMacFields(EditText currentField, EditText nextField) {
        RxTextView.textChanges(currentField)
                .subscribe(sequence -> onMacPartChanged(nextField, sequence))
                .isDisposed();
    }

    /**
     * A length of exactly 2 counts as a full octet. Before focus moves, the next field's cursor is
     * placed at its end, or at 0 when it is empty. Shorter or longer text keeps focus where it is,
     * and Save is re-checked on every change.
     */
    private void onMacPartChanged(EditText nextField, CharSequence sequence) {
        if (sequence != null && sequence.length() == 2) {
            if (!TextUtils.isEmpty(nextField.getText())) {
                nextField.setSelection(nextField.getText().length());
            } else {
                nextField.setSelection(0);
            }
            focusField(nextField);
        }

        updateSaveEnable();
    }

    private void setTouchFocus(EditText et) {
        et.setOnTouchListener((v, event) -> {
            return onMacTouch(et, v, event);
        });
    }

    /**
     * Acts only on ACTION_UP but returns true for every event, consuming it so the EditText's own
     * touch handling never runs; focus is set through focusField instead.
     */
    private boolean onMacTouch(EditText et, View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (firstFocus) {
                focusField(macPart1);
                firstFocus = false;
            } else {
                focusField(et);
            }
        }

        return true;
    }

    /**
     * Save stays disabled until the nickname and all six parts are non-empty. The parts are then
     * joined with colons: "aa","bb","cc","dd","ee","ff" gives "aa:bb:cc:dd:ee:ff", which must pass
     * NetValidator.isMacAddress and must not already be in macList.
     */
    private void updateSaveEnable() {
        Editable nameStr = nickNameEdit.getText();

        CharSequence part1 = macPart1.getText();
        CharSequence part2 = macPart2.getText();
        CharSequence part3 = macPart3.getText();
        CharSequence part4 = macPart4.getText();
        CharSequence part5 = macPart5.getText();
        CharSequence part6 = macPart6.getText();

        if (TextUtils.isEmpty(nameStr)
                || TextUtils.isEmpty(part1)
                || TextUtils.isEmpty(part2)
                || TextUtils.isEmpty(part3)
                || TextUtils.isEmpty(part4)
                || TextUtils.isEmpty(part5)
                || TextUtils.isEmpty(part6)) {
            titleView.setSaveEnable(false);
        } else {
            StringBuilder macBuilder = new StringBuilder()
                    .append(part1.toString())
                    .append(":")
                    .append(part2.toString())
                    .append(":")
                    .append(part3.toString())
                    .append(":")
                    .append(part4.toString())
                    .append(":")
                    .append(part5.toString())
                    .append(":")
                    .append(part6.toString());
            String mac = macBuilder.toString();
            boolean canSave = false;
            if (NetValidator.isMacAddress(mac)) {
                //当当前mac不属于黑名单列表时，才可保存
                canSave = !isInBlacklist(mac);
            }
            titleView.setSaveEnable(canSave);
        }
    }

    /**
     * Keeps the controller's target field and the focused field the same.
     */
    private void focusField(EditText editText) {
        keyboardHelper.setEditText(editText);
        editText.requestFocus();
    }

    /**
     * Lowercases the input before contains, so "AA:BB:CC:DD:EE:FF" matches a stored
     * "aa:bb:cc:dd:ee:ff". Empty input or a missing list counts as not listed.
     */
    public boolean isInBlacklist(String macStr) {
        if (TextUtils.isEmpty(macStr) || macList == null) {
            return false;
        }
        String loMac = macStr.toLowerCase();
        return macList.contains(loMac);
    }

    /**
     * Reached from the Save button, which updateSaveEnable enables only for a valid, unlisted MAC
     * with a nickname. With 64 or more listed MACs a dialog is shown and the screen stays open.
     * Otherwise the MAC is rebuilt from the fields, lowercased, and returned under "index", the
     * extra the list screen reads.
     */
    private void saveNewDevice() {
        if (macList.size() >= 64) {
            showDialog();
            return;
        }

        StringBuilder macBuilder = new StringBuilder()
                .append(macPart1.getText().toString())
                .append(":")
                .append(macPart2.getText().toString())
                .append(":")
                .append(macPart3.getText().toString())
                .append(":")
                .append(macPart4.getText().toString())
                .append(":")
                .append(macPart5.getText().toString())
                .append(":")
                .append(macPart6.getText().toString());

        String macStr = macBuilder.toString();
        DeviceEntity info = new DeviceEntity();
        info.setMac(macStr.toLowerCase());
        info.setNickName(nickNameEdit.getText().toString());

        Intent intent = new Intent();
        intent.putExtra("index", info);
        setResult(RESULT_OK, intent);
        finish();
    }

    //直接选择设备返回
    private void returnSelectedDevice(DeviceEntity dev) {
        // Applies the same 64-entry cap as hand entry; the picked entity is returned unchanged.
        if (macList.size() >= 64) {
            showDialog();
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("index", dev);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Information dialog with the confirm button hidden and the cancel button relabelled with the
     * confirm text.
     */
    private void showDialog() {
        OperateDialog dialog = new OperateDialog(this);
        dialog.setTitle(getResources().getString(R.string.blacklist_info));
        dialog.setEnsureVisibility(View.GONE);
        dialog.setCancelText(getResources().getString(R.string.ensure));
        dialog.show();
    }

    /**
     * The initial emission from textChanges calls onNickNameChanged once; Save is then explicitly
     * disabled after it.
     */
    private void watchNickName() {
        RxTextView.textChanges(nickNameEdit)
                .subscribe(this::onNickNameChanged)
                .isDisposed();
        titleView.setSaveEnable(false);
    }

    /**
     * Any nickname change hides the custom MAC keyboard and re-checks Save.
     */
    private void onNickNameChanged(CharSequence s) {
        keyboardHelper.hideKeyboard();
        updateSaveEnable();
    }

    @Override
    protected void onLoadingFinished() {
        // Only device mode needs the connected-device list; hand mode loads nothing.
        if (index != TASK_DEVICE_ADD) {
            return;
        }

        loadingView.show();
        try {
            JSONObject object = new JSONObject();
            JSONArray array = new JSONArray();

            // The request carries one template device with empty fields and SystemType 0; the
            // reply is handled in Event.
            JSONObject ssidObject = new JSONObject();
            ssidObject.put("NickName", "");
            ssidObject.put("HostName", "");
            ssidObject.put("SystemType", 0);
            ssidObject.put("Mac", "");
            ssidObject.put("Ip", "");
            array.put(ssidObject);

            object.put("AppId", MeshStorage.getOrCreateUuid(this));
            object.put("Timeout", 0);
            object.put("ErrorCode", 0);
            object.put("Data", array);

            // Uses the delayed timeout variant with an explicit value, registered under the same
            // key that Event removes from pendingRequests.
            startTimeoutDelayed("/GetDevListInfo", 20000L);
            MqttManager.getInstance().publish("/GetDevListInfo", object.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage message) {
        // Replies come on the request topic prefixed with this app's UUID, the same value sent as
        // AppId.
        if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetDevListInfo")) {
            pendingRequests.remove("/GetDevListInfo");
            loadingView.hide();
            try {
                JSONObject object = new JSONObject(message.getMessage());
                int code = object.optInt("ErrorCode");
                if (code != 0) {
                    return;
                }

                Gson gson = new Gson();
                JSONArray devices = object.optJSONArray("Data");
                if (devices != null) {
                    // The list is cleared before refilling, so a repeated reply replaces rows
                    // rather than adding to them. Devices whose GroupType is 1, the value the list
                    // screen reads as blacklist groups, are left out.
                    deviceEntities.clear();
                    for (int i = 0; i < devices.length(); i++) {
                        JSONObject infoObject = devices.optJSONObject(i);
                        DeviceEntity entity = gson.fromJson(infoObject.toString(), DeviceEntity.class);
                        if (entity.getGroupType() != 1) {
                            deviceEntities.add(entity);
                        }
                    }
                    refreshList();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The adapter holds deviceEntities, so a full notify shows the refilled list.
     */
    private void refreshList() {
        adapter.notifyDataSetChanged();
    }
}
