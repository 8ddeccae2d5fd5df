/*
 * Lets the user add whitelist entries, either by typing a name and a six-part MAC address or by
 * picking from the router's device list, then sends them over MQTT and hands the added entries
 * back to the caller. On creation it reads the caller's existing MACs, builds the views and
 * requests the device list. The reply arrives through the event-bus handler, which filters it into
 * the adapter. Text-change subscriptions on the name and MAC fields, plus adapter selection, keep
 * the save button's enabled state in step with isInputValid. Saving publishes an add request, and
 * the base-class success callback sets the result and finishes.
 */
package com.belvevex.network.activity.apps;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.activity.BaseChooseItemActivity;
import com.belvevex.network.adapter.list.VirtualServerAdapter2;
import com.belvevex.network.entity.app.DeviceEntity;
import com.belvevex.network.entity.app.WhiteEntity;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.util.NetValidator;
import com.belvevex.network.util.ToastUtils;
import com.belvevex.network.view.DazooKeyboard;
import com.belvevex.network.view.KeyboardController;
import com.belvevex.network.view.LoadingView;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhiteListAddActivity extends BaseActivity {

    /**
     * 添加白名单的方式标题
     */
    private TextView wayTextView;
    /**
     * 添加白名单的方式的详细描述
     */
    private TextView subTextView;
    /**
     * 添加白名单的方式 0：手动添加 1：添加设备
     */
    private int wayIndex = 0;
    /**
     * 手动添加的layout 和注释
     */
    private View handLayout;
    /**
     * Separator line that is shown and hidden together with handLayout.
     */
    private View divider;
    /**
     * 已有设备的列表
     */
    private ListView deviceListView;
    /**
     * Adapter over devices that tracks which rows are selected. Its selection count drives both
     * the save button and the 260-entry cap, and it supplies the submitted JSON and entities.
     */
    private VirtualServerAdapter2 deviceAdapter;
    /**
     * 设备列表
     */
    private List<DeviceEntity> devices = new ArrayList<>();

    /**
     * 名称命名
     */
    private EditText handNameEdit;

    /**
     * 手动输入MAC地址的6个格子
     */
    private EditText macSegment1;
    private EditText macSegment2;
    private EditText macSegment3;
    private EditText macSegment4;
    private EditText macSegment5;
    private EditText macSegment6;

    /**
     * Custom keyboard view and its container, looked up in initMacFields and handed to the
     * KeyboardController.
     */
    private DazooKeyboard keyboard;
    private View keyboardParent;
    /**
     * Created only in setupKeyboard during the initial layout. The name watcher, way switching and
     * every MAC-field helper dereference it, so none of them may run before updateWayView(true).
     */
    private KeyboardController keyboardHelper;

    /**
     * MAC strings already on the whitelist, passed in by the caller under "index"; it may be null.
     * It is used to skip devices already listed, to reject a typed MAC already present (compared
     * in lower case), and to work out the room left under the 260 cap.
     */
    private ArrayList<String> indexList;

    /**
     * 首次触摸时先聚焦第一个格子
     */
    private boolean firstTouch = true;
    /**
     * 提交的白名单，返回给上一页
     */
    private ArrayList<WhiteEntity> resultEntities = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_white_list_add;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before initViews because the validation and list filtering rely on it.
        indexList = getIntent().getStringArrayListExtra("index");
        initViews();
        // Reuses the base-class hook to send the device-list request immediately.
        onLoadingFinished();
    }

    @Override
    protected void onLoadingFinished() {
        try {
            // The spinner stays up until the matching reply is handled in Event.
            loadingView.show();
            //publish /GetDevListInfo
            JSONObject json = new JSONObject();
            JSONArray joArray = new JSONArray();
            JSONObject dataJo = new JSONObject();
            dataJo.put("NickName", "");
            dataJo.put("HostName", "");
            dataJo.put("SystemType", 0);
            dataJo.put("Mac", "");
            dataJo.put("Ip", "");
            dataJo.put("GroupType", 0);
            joArray.put(dataJo);
            json.put("AppId", MeshStorage.getOrCreateUuid(WhiteListAddActivity.this));
            json.put("Timeout", 0);
            json.put("ErrorCode", 0);
            json.put("Data",joArray);
            // Base-class timeout of 20 seconds keyed by the topic name; Event removes the same key
            // from pendingRequests when the reply arrives.
            startTimeoutDelayed("/GetDevListInfo", 20000L);
            MqttManager.getInstance().publishRemote("/GetDevListInfo", json.toString().getBytes(),true);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        //toolbarView
        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.activity_white_list_add_title));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                WhiteListAddActivity.this.finish();
            }
        });
        titleView.setSaveVisible(View.VISIBLE);
        titleView.setOnTextClickedListener(new TitleView.OnSaveClickListener() {
            @Override
            public void onSaveClicked() {
                if (wayIndex == 0) {
                    //手动输入
                    String mac = macSegment1.getText().toString() + ":" +
                            macSegment2.getText().toString() + ":" +
                            macSegment3.getText().toString() + ":" +
                            macSegment4.getText().toString() + ":" +
                            macSegment5.getText().toString() + ":" +
                            macSegment6.getText().toString();

                    submitManualEntry(mac.toLowerCase(), handNameEdit.getText().toString());

                } else {
                    //已有设备，超过上限时提示
                    int existingCount = indexList == null ? 0 : indexList.size();
                    if (deviceAdapter.getSelectedCount() + existingCount > 260) {
                        String total = String.format(getResources().getString(R.string.activity_white_list_add_err1), 260 - existingCount);
                        ToastUtils.showToast(WhiteListAddActivity.this, total);
                        return;
                    }
                    submitDevices();
                }
            }
        });

        loadingView = (LoadingView) findViewById(R.id.loading);

        wayTextView = (TextView) findViewById(R.id.activity_white_list_add_wayTv);
        //选择方式，跳转CHOOSE_ITEM_ACTIVITY
        findViewById(R.id.activity_white_list_add_wayLy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the shared chooser preselected on the current way; the choice comes back
                // in onActivityResult under request code 17.
                Intent intent = new Intent(WhiteListAddActivity.this, BaseChooseItemActivity.class);
                intent.putExtra("index", wayIndex);
                intent.putExtra("type", 296);
                startActivityForResult(intent, 17);
            }
        });

        subTextView = (TextView) findViewById(R.id.activity_white_list_add_subTv);

        handLayout = findViewById(R.id.activity_white_list_add_handLy);
        divider = findViewById(R.id.activity_white_list_add_view);
        handNameEdit = (EditText) findViewById(R.id.activity_white_list_add_hand_nameEv);

        deviceListView = (ListView) findViewById(R.id.activity_white_list_add_listview);
        // The adapter reads the same devices list that parseDeviceList refills, so that list is
        // changed in place and never reassigned.
        deviceAdapter = new VirtualServerAdapter2(this, devices);
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores clicks while the list is empty or on a position past its end.
                if (devices.size() <= 0 || position >= devices.size())
                    return;
                deviceAdapter.toggleSelection(position);
                //重新设置文本以触发输入监听，刷新保存按钮状态
                CharSequence headText = macSegment1.getText();
                // Setting macSegment1 to its own text fires its change subscription from
                // linkFields. That subscription ends in refreshSaveState, so the save button is
                // re-evaluated for the new selection.
                macSegment1.setText(TextUtils.isEmpty(headText) ? "" : headText);
            }
        });

        // Must run before bindNameWatcher, because the initial layout creates keyboardHelper and
        // the name watcher calls it on its first emission.
        updateWayView(Boolean.TRUE);

        bindNameWatcher();
    }

    /**
     * 用于给手动添加的名称加EditText的事件
     */
    private void bindNameWatcher() {
        // RxTextView.textChanges emits the current text as soon as it is subscribed, so
        // onNameChanged runs once right here.
        com.jakewharton.rxbinding2.widget.RxTextView.textChanges(handNameEdit).subscribe(charSequence -> onNameChanged(charSequence)).isDisposed();

        // Disabled after subscribing, so the save button starts off whatever the initial emission
        // computed.
        titleView.setSaveEnable(false);
    }

    private void onNameChanged(CharSequence value) {
        // Any edit to the name hides the MAC keyboard before the save state is recomputed.
        keyboardHelper.hideKeyboard();
        titleView.setSaveEnable(isInputValid());
    }

    /**
     * Switches between the manual-entry layout (wayIndex 0) and the device list (any other value).
     * With isInitialLayout true in manual mode, it also wires the MAC fields and creates the
     * keyboard controller; later calls only change texts and visibility.
     */
    private void updateWayView(boolean isInitialLayout) {
        if (wayIndex == 0) {
            wayTextView.setText(getResources().getString(R.string.activity_white_list_hand_title));
            subTextView.setText(getResources().getString(R.string.activity_white_list_way_hand));

            handLayout.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            deviceListView.setVisibility(View.GONE);

            if (isInitialLayout) {
                initMacFields();
                // The keyboard controller starts attached to this field, which is separate from
                // the six MAC boxes.
                EditText activityWhiteListAddHand0 = (EditText) findViewById(R.id.activity_white_list_add_hand0);
                setupKeyboard(keyboardParent, keyboard, activityWhiteListAddHand0);
            }
        } else {
            wayTextView.setText(getResources().getString(R.string.activity_white_list_way_device));
            subTextView.setText(getResources().getString(R.string.activity_white_list_device_list));

            handLayout.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            deviceListView.setVisibility(View.VISIBLE);
            keyboardHelper.hideKeyboard();
        }
    }

    /**
     * Wires the controller's delete, text and visibility callbacks to the MAC-field navigation
     * methods below.
     */
    private void setupKeyboard(View keyboardParent, DazooKeyboard keyboardView, EditText editText) {
        keyboardHelper = new KeyboardController(keyboardParent, keyboardView, editText);
        keyboardHelper.setDeleteListener(() -> focusPreviousField());
        keyboardHelper.setTextListener(this::appendToField);
        keyboardHelper.setVisibilityListener(this::onKeyboardEnter);
    }

    /**
     * Delete-key callback: moves focus from the focused box back to the one before it, puts the
     * caret at its end (or at 0 when empty) and retargets the keyboard there. Nothing happens when
     * the first box, or no box, has focus.
     */
    private void focusPreviousField() {
        if (macSegment2.hasFocus()) {
            if (!TextUtils.isEmpty(macSegment1.getText())) {
                macSegment1.setSelection(macSegment1.getText().length());
            } else {
                macSegment1.setSelection(0);
            }
            keyboardHelper.setEditText(macSegment1);
            macSegment1.requestFocus();
        } else if (macSegment3.hasFocus()) {
            if (!TextUtils.isEmpty(macSegment2.getText())) {
                macSegment2.setSelection(macSegment2.getText().length());
            } else {
                macSegment2.setSelection(0);
            }
            keyboardHelper.setEditText(macSegment2);
            macSegment2.requestFocus();
        } else if (macSegment4.hasFocus()) {
            if (!TextUtils.isEmpty(macSegment3.getText())) {
                macSegment3.setSelection(macSegment3.getText().length());
            } else {
                macSegment3.setSelection(0);
            }
            keyboardHelper.setEditText(macSegment3);
            macSegment3.requestFocus();
        } else if (macSegment5.hasFocus()) {
            if (!TextUtils.isEmpty(macSegment4.getText())) {
                macSegment4.setSelection(macSegment4.getText().length());
            } else {
                macSegment4.setSelection(0);
            }
            keyboardHelper.setEditText(macSegment4);
            macSegment4.requestFocus();
        } else if (macSegment6.hasFocus()) {
            if (!TextUtils.isEmpty(macSegment5.getText())) {
                macSegment5.setSelection(macSegment5.getText().length());
            } else {
                macSegment5.setSelection(0);
            }
            keyboardHelper.setEditText(macSegment5);
            macSegment5.requestFocus();
        }
    }

    /**
     * Text callback from the keyboard controller: appends the character to the box after the
     * focused one, then moves the caret to its end and moves focus and the keyboard there. For
     * example, with focus on box 1, box 2 holding "a" and "b" arriving, box 2 becomes "ab". When
     * the sixth box, or no box, has focus, the character is not used.
     */
    private void appendToField(String newCharacter) {
        if (macSegment1.hasFocus()) {
            if (!TextUtils.isEmpty(macSegment2.getText())) {
                macSegment2.setText(macSegment2.getText().toString() + newCharacter);
            } else {
                macSegment2.setText(newCharacter);
            }
            macSegment2.setSelection(macSegment2.getText().length());
            keyboardHelper.setEditText(macSegment2);
            macSegment2.requestFocus();
        } else if (macSegment2.hasFocus()) {
            if (!TextUtils.isEmpty(macSegment3.getText())) {
                macSegment3.setText(macSegment3.getText().toString() + newCharacter);
            } else {
                macSegment3.setText(newCharacter);
            }
            macSegment3.setSelection(macSegment3.getText().length());
            keyboardHelper.setEditText(macSegment3);
            macSegment3.requestFocus();
        } else if (macSegment3.hasFocus()) {
            if (!TextUtils.isEmpty(macSegment4.getText())) {
                macSegment4.setText(macSegment4.getText().toString() + newCharacter);
            } else {
                macSegment4.setText(newCharacter);
            }
            macSegment4.setSelection(macSegment4.getText().length());
            keyboardHelper.setEditText(macSegment4);
            macSegment4.requestFocus();
        } else if (macSegment4.hasFocus()) {
            if (!TextUtils.isEmpty(macSegment5.getText())) {
                macSegment5.setText(macSegment5.getText().toString() + newCharacter);
            } else {
                macSegment5.setText(newCharacter);
            }
            macSegment5.setSelection(macSegment5.getText().length());
            keyboardHelper.setEditText(macSegment5);
            macSegment5.requestFocus();
        } else if (macSegment5.hasFocus()) {
            if (!TextUtils.isEmpty(macSegment6.getText())) {
                macSegment6.setText(macSegment6.getText().toString() + newCharacter);
            } else {
                macSegment6.setText(newCharacter);
            }
            macSegment6.setSelection(macSegment6.getText().length());
            keyboardHelper.setEditText(macSegment6);
            macSegment6.requestFocus();
        }
    }

    /**
     * Visibility callback: when the controller reports its keyboard as visible, it calls the base
     * hideKeyboard with the name field.
     */
    private void onKeyboardEnter() {
        if (keyboardHelper.getKeyboardVisibility() == View.VISIBLE) {
            hideKeyboard(handNameEdit);
        }
    }

    /**
     * Looks up the six boxes and chains each to the next, so a full box advances focus. It also
     * watches the last box for save state, finds the keyboard views and installs the shared touch
     * handler on every box.
     */
    private void initMacFields() {
        macSegment1 = (EditText) findViewById(R.id.activity_white_list_add_hand1);
        macSegment2 = (EditText) findViewById(R.id.activity_white_list_add_hand2);
        macSegment3 = (EditText) findViewById(R.id.activity_white_list_add_hand3);
        macSegment4 = (EditText) findViewById(R.id.activity_white_list_add_hand4);
        macSegment5 = (EditText) findViewById(R.id.activity_white_list_add_hand5);
        macSegment6 = (EditText) findViewById(R.id.activity_white_list_add_hand6);

        linkFields(macSegment1, macSegment2);
        linkFields(macSegment2, macSegment3);
        linkFields(macSegment3, macSegment4);
        linkFields(macSegment4, macSegment5);
        linkFields(macSegment5, macSegment6);

        // The last box has no successor, so it gets its own watcher that only refreshes the save
        // state.
        com.jakewharton.rxbinding2.widget.RxTextView.textChanges(macSegment6).subscribe(charSequence -> onLastSegmentChanged(charSequence)).isDisposed();

        keyboard = (DazooKeyboard) findViewById(R.id.ky_keyboard1);
        keyboardParent = findViewById(R.id.ky_keyboard_parent1);

        bindTouchListener(macSegment1);
        bindTouchListener(macSegment2);
        bindTouchListener(macSegment3);
        bindTouchListener(macSegment4);
        bindTouchListener(macSegment5);
        bindTouchListener(macSegment6);
    }

    private void onLastSegmentChanged(CharSequence value) {
        refreshSaveState();
    }

    /**
     * Each text change in origin goes to advanceIfTwoChars, with target as the next box;
     * subscribing also emits the current text at once.
     */
    private void linkFields(EditText origin, EditText target) {
        com.jakewharton.rxbinding2.widget.RxTextView.textChanges(origin).subscribe(charSequence -> advanceIfTwoChars(target, charSequence)).isDisposed();
    }

    /**
     * A box counts as full at exactly two characters. The caret then goes to the end of target (or
     * to 0 if it is empty), and focus and the keyboard move there. Any other length, such as one
     * or three, only refreshes the save state.
     */
    private void advanceIfTwoChars(final EditText target, CharSequence value) {
        if (value == null || value.length() != 2) {
            refreshSaveState();
            return;
        }
        if (!TextUtils.isEmpty(target.getText())) {
            target.setSelection(target.getText().length());
        } else {
            target.setSelection(0);
        }
        showKeyboardFor(target);
        refreshSaveState();
    }

    private void bindTouchListener(EditText target) {
        target.setOnTouchListener((view, motionEvent) -> onFieldTouch(target, view, motionEvent));
    }

    /**
     * Acts only on ACTION_UP but returns true for every event, so the box's own onTouchEvent never
     * runs. The very first tap focuses box 1 whichever box was touched; later taps focus the
     * touched box.
     */
    private boolean onFieldTouch(EditText target, View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        if (action == MotionEvent.ACTION_UP) {
            if (firstTouch) {
                showKeyboardFor(macSegment1);
                firstTouch = false;
            } else {
                showKeyboardFor(target);
            }
        }
        return true;
    }

    private void refreshSaveState() {
        titleView.setSaveEnable(isInputValid());
    }

    /**
     * Manual mode needs a non-empty name and all six boxes non-empty. The joined
     * "xx:xx:xx:xx:xx:xx" string must then pass NetValidator.isMacAddress, and its lower-case form
     * must not already be in indexList. Device mode needs at least one selected row.
     */
    private boolean isInputValid() {
        if (wayIndex == 0) {
            Editable nameText = handNameEdit.getText();
            CharSequence macPart1 = macSegment1.getText();
            CharSequence macPart2 = macSegment2.getText();
            CharSequence macPart3 = macSegment3.getText();
            CharSequence macPart4 = macSegment4.getText();
            CharSequence macPart5 = macSegment5.getText();
            CharSequence macPart6 = macSegment6.getText();

            if (TextUtils.isEmpty(nameText)
                    || TextUtils.isEmpty(macPart1)
                    || TextUtils.isEmpty(macPart2)
                    || TextUtils.isEmpty(macPart3)
                    || TextUtils.isEmpty(macPart4)
                    || TextUtils.isEmpty(macPart5)
                    || TextUtils.isEmpty(macPart6))
                return false;

            String mac = macPart1.toString() + ":" +
                    macPart2.toString() + ":" +
                    macPart3.toString() + ":" +
                    macPart4.toString() + ":" +
                    macPart5.toString() + ":" +
                    macPart6.toString();
            return NetValidator.isMacAddress(mac) && (indexList == null || !indexList.contains(mac.toLowerCase()));
        } else {
            return deviceAdapter.getSelectedCount() > 0;
        }
    }

    /**
     * Points the keyboard controller at target before requesting focus, so keystrokes go to the
     * box that gains focus.
     */
    private void showKeyboardFor(final EditText target) {
        keyboardHelper.setEditText(target);
        target.requestFocus();
    }

    /**
     * Copies the selected entities into resultEntities before publishing, so the list returned on
     * success matches what was sent.
     */
    private void submitDevices() {
        try {
            resultEntities.clear();
            resultEntities.addAll(deviceAdapter.getSelectedWhiteEntities());
            JSONObject json = new JSONObject();
            JSONObject dataJo = new JSONObject();
            dataJo.put("WhiteDevList", deviceAdapter.getSelectedJson());
            json.put("AppId", MeshStorage.getOrCreateUuid(WhiteListAddActivity.this));
            json.put("Timeout", 0);
            json.put("ErrorCode", 0);
            json.put("Data", dataJo);
            // Timestamp in whole seconds since the epoch.
            json.put("Timestamp", System.currentTimeMillis() / 1000);

            // Three-second base-class wait, keyed by the same topic string that onSubmitSuccess
            // checks.
            startSubmitWaitDelayed("/AddDevWhitelist", 3000L);
            MqttManager.getInstance().publish("/AddDevWhitelist", json.toString().getBytes(),false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one WhiteEntity from the typed MAC and name as the result to return, and sends the
     * same pair as a one-element WhiteDevList.
     */
    private void submitManualEntry(String mac, String name) {
        try {
            // Cleared first, so a repeated save never returns entries from an earlier attempt.
            resultEntities.clear();
            WhiteEntity entity = new WhiteEntity();
            entity.setSelected(false);
            entity.setMac(mac);
            entity.setNickName(name);
            resultEntities.add(entity);
            JSONObject json = new JSONObject();
            JSONObject dataObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            JSONObject dataJo = new JSONObject();
            dataJo.put("Mac", mac);
            dataJo.put("NickName", name);
            jsonArray.put(dataJo);
            dataObject.put("WhiteDevList", jsonArray);
            json.put("AppId", MeshStorage.getOrCreateUuid(WhiteListAddActivity.this));
            json.put("Timeout", 0);
            json.put("ErrorCode", 0);
            json.put("Timestamp", System.currentTimeMillis() / 1000);
            json.put("Data", dataObject);

            startSubmitWaitDelayed("/AddDevWhitelist", 3000L);
            MqttManager.getInstance().publish("/AddDevWhitelist", json.toString().getBytes(),false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 17) {
            if (data != null) {
                int position = data.getIntExtra("index", -1);
                if (position != -1 && position != wayIndex) {
                    wayIndex = position;
                    updateWayView(Boolean.FALSE);

                    //重新设置文本以触发输入监听，刷新保存按钮状态
                    CharSequence headText = macSegment1.getText();
                    // The same self-assignment used on list clicks: it re-fires the linkFields
                    // watcher, so the save button reflects the newly chosen way.
                    macSegment1.setText(TextUtils.isEmpty(headText) ? "" : headText);
                }
            }
        }
    }

    @Override
    protected void onSubmitSuccess(String command) {
        super.onSubmitSuccess(command);
        if ("/AddDevWhitelist".equals(command)) {
            Intent returnIntent = new Intent();
            returnIntent.putParcelableArrayListExtra("index", resultEntities);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage message) {
        if (message.getTopic().equals(MeshStorage.getOrCreateUuid(WhiteListAddActivity.this) + "/GetDevListInfo")) {
            pendingRequests.remove("/GetDevListInfo");
            loadingView.hide();

            parseDeviceList(message.getMessage());
        }
    }

    /**
     * Rebuilds devices from a reply whose ErrorCode is 0; optInt also yields 0 when the key is
     * missing. Each Data element is mapped with Gson to DeviceEntity and kept only if its client
     * type is 1, 2 or 5 and its MAC is not already in indexList. A missing Data array leaves the
     * old list in place, and a non-zero ErrorCode skips the adapter refresh.
     */
    private void parseDeviceList(String message) {
        Gson jsonParser = new Gson();
        try {
            JSONObject jsonObject = new JSONObject(message);
            if (jsonObject.optInt("ErrorCode") == 0) {
                JSONArray informationArray = jsonObject.optJSONArray("Data");
                if (informationArray != null) {
                    devices.clear();
                    for (int i = 0; i < informationArray.length(); i++) {
                        JSONObject information = informationArray.optJSONObject(i);
                        DeviceEntity entity = jsonParser.fromJson(information.toString(), DeviceEntity.class);
                        if (entity.getClientType() != 1 && entity.getClientType() != 2 && entity.getClientType() != 5)
                            continue;
                        if (indexList != null && indexList.contains(entity.getMac()))
                            continue;
                        devices.add(entity);
                    }
                }
                deviceAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
