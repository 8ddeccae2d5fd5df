/*
 * Lets the user add one static IP binding, either typed by hand (mode 0: an IP, a name and a MAC
 * split over six two-character octet fields driven by a custom keyboard) or picked from the online
 * devices the router reports over MQTT (mode 1). The mode and the current static list arrive in
 * the launching Intent; the static list is never changed here and is only used to flag duplicates
 * and to enforce MAX_COUNT. In mode 1, onLoadingFinished publishes /GetDevListInfo, and Event
 * fills deviceEntries from the reply, marks entries already in the static list and sorts them.
 * Both paths end in saveStaticEntry or saveDeviceEntry, which hand one LanAcEntity back under the
 * "index" extra with RESULT_OK and finish.
 */
package com.belvevex.network.activity.apps;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import android.app.Activity;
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
import com.belvevex.network.adapter.list.StaticIpAdapter;
import com.belvevex.network.entity.app.DeviceEntity;
import com.belvevex.network.entity.app.LanAcEntity;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.FormatUtils;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.util.NetValidator;
import com.belvevex.network.util.ToastUtils;
import com.belvevex.network.view.DazooKeyboard;
import com.belvevex.network.view.KeyboardController;
import com.taotronics.router.R;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//手动添加静态IP 或者选择在线设备
public class LanStaticIpListAddActivity extends BaseActivity {

    /**
     * Cap on the passed-in static list; once it holds this many entries, both save paths show an
     * error toast instead of returning a result.
     */
    private final int MAX_COUNT = 100; //static最大值
    /**
     * Read from the Intent's "index" extra with a default of 0; a value other than 0 or 1 runs
     * neither setup branch in initViews, and onLoadingFinished then skips the device query.
     */
    private int index;//0手动，1选择设备

    private SwipeMenuRecyclerView deviceRecycler;
    private StaticIpAdapter deviceAdapter;

    /**
     * 当前static静态列表
     */
    private ArrayList<LanAcEntity> staticEntries = new ArrayList<>();
    /**
     * 当前连接设备
     */
    private ArrayList<LanAcEntity> deviceEntries = new ArrayList<>();


    /**
     * Each MAC field holds one two-character octet; submit and isFormComplete join them with
     * colons. They are only looked up in mode 0, by initMacFields.
     */
    private EditText ipEditText, nameEditText, macPart0EditText, macPart1EditText, macPart2EditText, macPart3EditText, macPart4EditText, macPart5EditText;
    private View keyboardParent;
    private DazooKeyboard keyboard;
    private KeyboardController keyboardHelper;
    /**
     * The first touch on any MAC field focuses octet 0, so entry always starts at the leftmost
     * octet; later touches focus the field that was touched.
     */
    private boolean firstTouch = true;//第一次弹窗

    @Override
    protected int getLayoutId() {
        return R.layout.activity_static_ip_add;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run first because it sets index and loadingView, and onLoadingFinished
        // reads both.
        super.onCreate(savedInstanceState);
        initViews();
        onLoadingFinished();
    }

    private void initViews() {
        titleView = findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.activity_static_ip_title));
        titleView.setLeftClickedListener(this::finish);
        titleView.setSaveText(getResources().getString(R.string.activity_static_ip_hand_add));
        // The title's text button is the hand-entry Save, and it builds the MAC from the six octet
        // fields.
        titleView.setOnTextClickedListener(this::submit);

        loadingView = findViewById(R.id.loading);

        ipEditText = findViewById(R.id.activity_static_ip_add_ipEv);
        nameEditText = findViewById(R.id.activity_static_ip_add_nameEv);

        //从上一个页面获取信息
        index = getIntent().getIntExtra("index", 0);
        // Duplicate checks compare against this list; if the extra is absent it is null, which
        // isInStaticList treats as no match.
        staticEntries = getIntent().getParcelableArrayListExtra("tag");
        TextView subTv = findViewById(R.id.activity_static_ip_add_subTv);
        View handLayout = findViewById(R.id.activity_static_ip_add_handLy);
        View view = findViewById(R.id.activity_static_ip_add_view);
        deviceRecycler = findViewById(R.id.activity_static_ip_add_recycler);
        if (index == 0){
            subTv.setText(getResources().getString(R.string.activity_static_ip_hand_sub));
            handLayout.setVisibility(View.VISIBLE);
            view.setVisibility(View.VISIBLE);
            deviceRecycler.setVisibility(View.GONE);
            titleView.setSaveVisible(View.VISIBLE);
            // initMacFields must come before bindKeyboard because it is the only place that
            // assigns the keyboard and keyboardParent fields passed in on the next lines.
            initMacFields();
            EditText hand = findViewById(R.id.activity_static_ip_add_hand);
            bindKeyboard(keyboardParent, keyboard, hand);
            // Runs after bindKeyboard because the Save-state subscriber calls keyboardHelper as
            // soon as it is subscribed.
            bindSaveValidation();
        } else if(index == 1){
            subTv.setText(getResources().getString(R.string.activity_static_ip_device_sub));
            handLayout.setVisibility(View.GONE);
            view.setVisibility(View.GONE);
            deviceRecycler.setVisibility(View.VISIBLE);

            // Device mode has no Save button: tapping a row in the list submits that device
            // directly.
            titleView.setSaveVisible(View.GONE);
        }
        // The adapter is built in every mode over the shared deviceEntries list, which Event
        // refills in place so that notifyDataSetChanged picks up the new rows.
        deviceRecycler.setLayoutManager(new LinearLayoutManager(this));
        deviceAdapter = new StaticIpAdapter(1, this, deviceEntries);
        deviceAdapter.setBindListener(this::onDeviceClicked); //选择要添加的设备mac
        deviceRecycler.setAdapter(deviceAdapter);
    }

    @Override
    protected void onLoadingFinished() {
        // Only the device-selection mode needs the online device list; hand entry sends no
        // request.
        if (index != 1) {
            return;
        }
        loadingView.show();
        try {
            JSONObject root = new JSONObject();
            JSONArray data = new JSONArray();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("NickName", "");
            jsonObject.put("HostName", "");
            jsonObject.put("SystemType", 0);
            jsonObject.put("Mac", "");
            jsonObject.put("Ip", "");
            data.put(jsonObject);

            // The app UUID is sent as AppId, and Event expects the reply on that UUID prefixed to
            // the request topic.
            root.put("AppId", MeshStorage.getOrCreateUuid(this));
            root.put("Timeout", 0);
            root.put("ErrorCode", 0);
            root.put("Data", data);

            // The 20000 ms timeout is armed before publishing; Event removes the "/GetDevListInfo"
            // key from pendingRequests when the matching reply arrives.
            startTimeoutDelayed("/GetDevListInfo", 20000L);
            MqttManager.getInstance().publish("/GetDevListInfo", root.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage event) {
        // Only the reply to this app's own /GetDevListInfo request is handled; other MQTT messages
        // are ignored.
        if (event.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetDevListInfo")) {
            pendingRequests.remove("/GetDevListInfo");
            loadingView.hide();
            try {
                JSONObject jsonObject = new JSONObject(event.getMessage());
                // A non-zero ErrorCode, a missing Data array or a JSON parse error leaves the
                // current list unchanged; the loading view is hidden before parsing in every case.
                if (jsonObject.optInt("ErrorCode") == 0) {
                    Gson jsonParser = new Gson();
                    JSONArray data = jsonObject.optJSONArray("Data"); // 在线设备信息列表
                    if (data != null) {
                        deviceEntries.clear();

                        for (int i = 0; i < data.length(); i++) {
                            DeviceEntity deviceEntity = jsonParser.fromJson(data.optJSONObject(i).toString(), DeviceEntity.class);
                            // Only devices with AliveOnline equal to 1 are listed, with a display
                            // name from FormatUtils rather than the raw host name.
                            if (deviceEntity.getAliveOnline() == 1) { //标记是否上线 解析设备信息将其在线设备添加
                                LanAcEntity entry = new LanAcEntity();
                                entry.setIp(deviceEntity.getIp());
                                entry.setMac(deviceEntity.getMac());
                                entry.setHostName(FormatUtils.getDeviceDisplayName(deviceEntity));
                                // A device counts as bound when either its MAC or its IP is
                                // already in the static list, so an online device using an IP that
                                // is reserved for a different MAC is also marked.
                                if (isInStaticList(deviceEntity.getMac())|| isInStaticList(deviceEntity.getIp())) {
                                    entry.setBinded(true);
                                } else {
                                    entry.setBinded(false);
                                }
                                deviceEntries.add(entry);
                            }
                        }
                        sortAndRefresh();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 选择要添加的设备mac 检查和保存ip的对应关系，如果在静态列表中已存在ip和mac的配置就不进行重复保存
     */
    private void onDeviceClicked(int position) {
        // position indexes deviceEntries in its sorted order, which matches the rows on screen
        // because the adapter shows this same list.
        saveDeviceEntry(deviceEntries.get(position));
    }

    private void submit() {
        // The octets are joined with colons and lower-cased, so fields
        // "AA","bb","CC","dd","EE","ff" give "aa:bb:cc:dd:ee:ff" as the stored MAC.
        String mac = macPart0EditText.getText().toString() + ":" + macPart1EditText.getText().toString() + ":" + macPart2EditText.getText().toString() + ":" + macPart3EditText.getText().toString() + ":" + macPart4EditText.getText().toString() + ":" + macPart5EditText.getText().toString();
        saveStaticEntry(ipEditText.getText().toString(), mac.toLowerCase(), nameEditText.getText().toString());
    }

    /**
     * 绑定mac输入框的键盘事件
     */
    private void bindKeyboard(View keyboardParent, DazooKeyboard keyboard, EditText hand) {
        // The controller starts bound to the separate hand field; the delete and text callbacks
        // then move its target across the six MAC fields.
        keyboardHelper = new KeyboardController(keyboardParent, keyboard, hand);
        keyboardHelper.setDeleteListener(this::moveToPreviousField);
        keyboardHelper.setTextListener(this::appendKeyText);
        keyboardHelper.setVisibilityListener(this::onKeyboardDone);
    }

    /**
     * 删除键：向前跳转
     */
    private void moveToPreviousField() {
        // Moves focus and the keyboard target one octet to the left, with the cursor at the end of
        // that field's text or at 0 when it is empty. When focus is on octet 0 or outside the MAC
        // fields, nothing happens, and no text is removed here.
        if (macPart1EditText.hasFocus()) {
            if (!TextUtils.isEmpty(macPart0EditText.getText())) {
                macPart0EditText.setSelection(macPart0EditText.getText().length());
            } else {
                macPart0EditText.setSelection(0);
            }
            keyboardHelper.setEditText(macPart0EditText);
            macPart0EditText.requestFocus();
        } else if (macPart2EditText.hasFocus()) {
            if (!TextUtils.isEmpty(macPart1EditText.getText())) {
                macPart1EditText.setSelection(macPart1EditText.getText().length());
            } else {
                macPart1EditText.setSelection(0);
            }
            keyboardHelper.setEditText(macPart1EditText);
            macPart1EditText.requestFocus();
        } else if (macPart3EditText.hasFocus()) {
            if (!TextUtils.isEmpty(macPart2EditText.getText())) {
                macPart2EditText.setSelection(macPart2EditText.getText().length());
            } else {
                macPart2EditText.setSelection(0);
            }
            keyboardHelper.setEditText(macPart2EditText);
            macPart2EditText.requestFocus();
        } else if (macPart4EditText.hasFocus()) {
            if (!TextUtils.isEmpty(macPart3EditText.getText())) {
                macPart3EditText.setSelection(macPart3EditText.getText().length());
            } else {
                macPart3EditText.setSelection(0);
            }
            keyboardHelper.setEditText(macPart3EditText);
            macPart3EditText.requestFocus();
        } else if (macPart5EditText.hasFocus()) {
            if (!TextUtils.isEmpty(macPart4EditText.getText())) {
                macPart4EditText.setSelection(macPart4EditText.getText().length());
            } else {
                macPart4EditText.setSelection(0);
            }
            keyboardHelper.setEditText(macPart4EditText);
            macPart4EditText.requestFocus();
        }
    }

    /**
     * 数字键：向下跳转
     */
    private void appendKeyText(String key) {
        // Appends the key to the octet after the focused one and moves focus there. For example,
        // with focus on octet 0 and octet 1 holding "a", the key "b" makes octet 1 "ab". When
        // focus is on octet 5 or outside the MAC fields, the key is ignored.
        if (macPart0EditText.hasFocus()) {
            if (!TextUtils.isEmpty(macPart1EditText.getText())) {
                macPart1EditText.setText(macPart1EditText.getText().toString() + key);
            } else {
                macPart1EditText.setText(key);
            }
            macPart1EditText.setSelection(macPart1EditText.getText().length());
            keyboardHelper.setEditText(macPart1EditText);
            macPart1EditText.requestFocus();
        } else if (macPart1EditText.hasFocus()) {
            if (!TextUtils.isEmpty(macPart2EditText.getText())) {
                macPart2EditText.setText(macPart2EditText.getText().toString() + key);
            } else {
                macPart2EditText.setText(key);
            }
            macPart2EditText.setSelection(macPart2EditText.getText().length());
            keyboardHelper.setEditText(macPart2EditText);
            macPart2EditText.requestFocus();
        } else if (macPart2EditText.hasFocus()) {
            if (!TextUtils.isEmpty(macPart3EditText.getText())) {
                macPart3EditText.setText(macPart3EditText.getText().toString() + key);
            } else {
                macPart3EditText.setText(key);
            }
            macPart3EditText.setSelection(macPart3EditText.getText().length());
            keyboardHelper.setEditText(macPart3EditText);
            macPart3EditText.requestFocus();
        } else if (macPart3EditText.hasFocus()) {
            if (!TextUtils.isEmpty(macPart4EditText.getText())) {
                macPart4EditText.setText(macPart4EditText.getText().toString() + key);
            } else {
                macPart4EditText.setText(key);
            }
            macPart4EditText.setSelection(macPart4EditText.getText().length());
            keyboardHelper.setEditText(macPart4EditText);
            macPart4EditText.requestFocus();
        } else if (macPart4EditText.hasFocus()) {
            if (!TextUtils.isEmpty(macPart5EditText.getText())) {
                macPart5EditText.setText(macPart5EditText.getText().toString() + key);
            } else {
                macPart5EditText.setText(key);
            }
            macPart5EditText.setSelection(macPart5EditText.getText().length());
            keyboardHelper.setEditText(macPart5EditText);
            macPart5EditText.requestFocus();
        }
    }

    private void onKeyboardDone() {
        // Fires on each visibility change of the custom keyboard; hideKeyboard is called with
        // ipEditText only when the controller reports visibility 0.
        if (keyboardHelper.getKeyboardVisibility() == 0) {
            hideKeyboard(ipEditText);
        }
    }

    private void initMacFields() {
        macPart0EditText = findViewById(R.id.activity_static_ip_add_hand0);
        macPart1EditText = findViewById(R.id.activity_static_ip_add_hand1);
        macPart2EditText = findViewById(R.id.activity_static_ip_add_hand2);
        macPart3EditText = findViewById(R.id.activity_static_ip_add_hand3);
        macPart4EditText = findViewById(R.id.activity_static_ip_add_hand4);
        macPart5EditText = findViewById(R.id.activity_static_ip_add_hand5);

        // Each link watches one octet and moves the keyboard to the next octet once two characters
        // are entered; every change also refreshes Save.
        chainMacField(macPart0EditText, macPart1EditText);
        chainMacField(macPart1EditText, macPart2EditText);
        chainMacField(macPart2EditText, macPart3EditText);
        chainMacField(macPart3EditText, macPart4EditText);
        chainMacField(macPart4EditText, macPart5EditText);
        // Octet 5 has no successor, so its watcher only refreshes the Save button.
        RxTextView.textChanges(macPart5EditText).subscribe(this::onMacTextChanged).isDisposed();

        keyboard = findViewById(R.id.ky_keyboard1);
        keyboardParent = findViewById(R.id.ky_keyboard_parent1);

        bindTouchListener(macPart0EditText);
        bindTouchListener(macPart1EditText);
        bindTouchListener(macPart2EditText);
        bindTouchListener(macPart3EditText);
        bindTouchListener(macPart4EditText);
        bindTouchListener(macPart5EditText);
    }

    private void onMacTextChanged(CharSequence text) {
        refreshSaveButton();
    }

    private void chainMacField(EditText source, EditText target) {
        RxTextView.textChanges(source)
                .subscribe(text -> advanceIfTwoChars(target, text))
                .isDisposed();
    }

    private void advanceIfTwoChars(EditText target, CharSequence text) {
        // Two characters complete an octet. The cursor of the next field goes to its end, or to 0
        // when it is empty, before focus moves. Any other length only refreshes Save.
        if (text != null && text.length() == 2) {
            if (!TextUtils.isEmpty(target.getText())) {
                target.setSelection(target.getText().length());
            } else {
                target.setSelection(0);
            }
            showKeyboardFor(target);
        }
        refreshSaveButton();
    }

    private void bindTouchListener(EditText editText) {
        editText.setOnTouchListener((v, event) -> onFieldTouched(editText, v, event));
    }

    private boolean onFieldTouched(EditText editText, View v, MotionEvent event) {
        // Only ACTION_UP moves focus, but the listener returns true for every event, so the
        // field's own touch handling never runs and focus changes only through showKeyboardFor.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (firstTouch) {
                showKeyboardFor(macPart0EditText);
                firstTouch = false;
            } else {
                showKeyboardFor(editText);
            }
        }
        return true;
    }

    private void refreshSaveButton() {
        // Called from every MAC-field change; IP and name changes reach the button through
        // bindSaveValidation instead.
        titleView.setSaveEnable(isFormComplete());
    }

    private boolean isFormComplete() {
        CharSequence ip = ipEditText.getText();
        Editable name = nameEditText.getText();
        CharSequence mac0 = macPart0EditText.getText();
        CharSequence mac1 = macPart1EditText.getText();
        CharSequence mac2 = macPart2EditText.getText();
        CharSequence mac3 = macPart3EditText.getText();
        CharSequence mac4 = macPart4EditText.getText();
        CharSequence mac5 = macPart5EditText.getText();
        // All eight fields must be non-empty before NetValidator is asked about the IP and the
        // colon-joined MAC.
        if (TextUtils.isEmpty(ip) || TextUtils.isEmpty(name)
                || TextUtils.isEmpty(mac0) || TextUtils.isEmpty(mac1)
                || TextUtils.isEmpty(mac2) || TextUtils.isEmpty(mac3)
                || TextUtils.isEmpty(mac4) || TextUtils.isEmpty(mac5)) {
            return false;
        }
        String mac = mac0.toString() + ":" + mac1.toString() + ":" + mac2.toString() + ":"
                + mac3.toString() + ":" + mac4.toString() + ":" + mac5.toString();
        return NetValidator.isIpAddress(ip.toString()) && NetValidator.isMacAddress(mac);
    }

    private void showKeyboardFor(EditText editText) {
        // The controller is pointed at the field before focus is requested, so the next key press
        // goes to the field that has just been focused.
        keyboardHelper.setEditText(editText);
        editText.requestFocus();
    }

    /**
     * 检查IP和MAC地址是否已经存在于当前静态IP列表中
     *
     * 该方法不区分大小写，会将输入的IP/MAC地址转换为小写后进行比较
     * 同时检查已存在的静态IP列表中是否有相同的IP或MAC地址
     *
     * @param ipMac 需要检查的IP地址或MAC地址
     * @return boolean 如果IP或MAC地址已存在于静态IP列表中返回true，否则返回false
     */
    public boolean isInStaticList(String ipMac) {
        // Only the input is lower-cased, and it must exactly equal an entry's stored IP or MAC, so
        // stored values need to be lower-case already to match. Empty input or a null list returns
        // false.
        if(!TextUtils.isEmpty(ipMac) && staticEntries != null){
            ipMac = ipMac.toLowerCase();//不区分大小写
            for (int i = 0; i < staticEntries.size(); i++) {
                if (ipMac.equals(staticEntries.get(i).getIp()) || ipMac.equals(staticEntries.get(i).getMac())) {
                    return true;
                }
            }
        }else {
            return false;
        }
        return false;
    }

    /**
     * 返回新的静态条目给上一个页面
     *
     * @param ip  IP地址
     * @param mac MAC地址
     * @param name 主机名
     *
     * 列表已满时提示错误，不进行保存操作
     * 在返回前会检查IP和MAC是否已存在于列表中
     * 如果条目已存在，则显示提示信息，不进行保存操作
     */
    private void saveStaticEntry(String ip, String mac, String name) {
        // The size cap is checked before duplicates, so a full list shows the limit error even
        // when the entry is also a duplicate.
        if (staticEntries.size() >= MAX_COUNT) {
            ToastUtils.showToast(this, getResources().getString(R.string.act_lan_setting_static_error));
            return;
        }
        // An entry is rejected when either its IP or its MAC already exists; for example, a new
        // MAC paired with an IP that is already reserved shows the duplicate hint.
        if (!isInStaticList(ip) && !isInStaticList(mac)) { //检查IP和MAC是否已存在
            LanAcEntity output = new LanAcEntity(ip, name, mac, true);
            Intent intent = new Intent();
            // The result goes back under "index", the same key that carries the mode on the
            // incoming Intent.
            intent.putExtra("index", output);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            ToastUtils.showToast(this, getResources().getString(R.string.act_lan_setting_static_hint));
        }
    }

    /**
     * Uses the same cap and IP-or-MAC duplicate rules as saveStaticEntry but returns the listed
     * entry unchanged. A row marked bound always ends in the duplicate toast, because that mark
     * came from the same check against the same list.
     */
    private void saveDeviceEntry(LanAcEntity entry) {
        if (staticEntries.size() >= MAX_COUNT) {
            ToastUtils.showToast(this, getResources().getString(R.string.act_lan_setting_static_error));
            return;
        }
        if (!isInStaticList(entry.getIp()) && !isInStaticList(entry.getMac())) {//检查IP和MAC是否已存在
            Intent intent = new Intent();
            intent.putExtra("index", entry);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            ToastUtils.showToast(this, getResources().getString(R.string.act_lan_setting_static_hint));
        }
    }

    private void bindSaveValidation() {
        //监听IP、Name和MAC的变化, 设置按钮可用状态
        Observable.combineLatest(RxTextView.textChanges(ipEditText), RxTextView.textChanges(nameEditText), (ip, name) -> isFormComplete())
                .subscribe((Consumer<Boolean>) this::applySaveEnable)
                .isDisposed();
        // textChanges emits the current text on subscribe, so combineLatest fires once right away;
        // this line then forces Save off until the next edit.
        titleView.setSaveEnable(false);
    }

    private void applySaveEnable(Boolean enabled) {
        // Every IP or name edit, including the first emission on subscribe, hides the custom
        // keyboard before updating Save.
        keyboardHelper.hideKeyboard();
        titleView.setSaveEnable(enabled);
    }

    /**
     * 对设备列表进行排序并刷新UI显示
     * 首先根据设备的静态绑定状态和IP地址进行排序，然后更新列表显示
     */
    private void sortAndRefresh() {
        Collections.sort(deviceEntries, (e1, e2) -> compareWithBinding(e1, e2));
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * 比较两个LanAcEntity对象之间的绑定状态和IP地址
     *
     * 该方法实现了复杂的排序逻辑：
     * 1. 如果两个实体都是绑定设备，则按IP地址大小排序
     * 2. 如果只有一个实体是绑定设备，则绑定设备排在后面
     * 3. 如果两个实体都是非绑定设备，则按IP地址大小排序
     *
     * @param e1 第一个LAN地址记录实体
     * @param e2 第二个LAN地址记录实体
     * @return int 比较结果：
     *         - 正数：e1应排在e2之后
     *         - 负数：e1应排在e2之前
     *         - 0：两个实体的顺序无关紧要
     */
    private int compareWithBinding(LanAcEntity e1, LanAcEntity e2) {
        if (e1.isBinded()) {
            if (e2.isBinded()) {
                return compareByIp(e1, e2);
            } else {
                return 1;
            }
        } else {
            if (e2.isBinded()) {
                return -1;
            } else {
                return compareByIp(e1, e2);
            }
        }
    }

    /**
     * 比较两个LanAcEntity对象的IP地址大小
     *
     * 该方法将IP地址转换为长整型数值
     * 然后比较两个IP的数值大小来决定排序顺序
     *
     * @param e1 第一个LAN地址记录实体
     * @param e2 第二个LAN地址记录实体
     * @return int 比较结果：
     *         - 正数：e1的IP大于e2的IP
     *         - 负数：e1的IP小于e2的IP
     *         - 0：两个IP相等
     */
    private int compareByIp(LanAcEntity e1, LanAcEntity e2) {
        // The difference of the two long values is reduced to its sign, so the comparator returns
        // only 1, -1 or 0 and never needs to narrow a long to an int.
        long value = NetValidator.ipToLong(e1.getIp()) - NetValidator.ipToLong(e2.getIp());
        if (value > 0) {
            return 1;
        } else if (value < 0) {
            return -1;
        }
        return 0;
    }
}
