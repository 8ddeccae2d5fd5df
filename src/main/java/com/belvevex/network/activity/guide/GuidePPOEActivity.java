/*
 * Collects a PPPoE user name and password during setup and sends them to the router over Bluetooth
 * as a SetWizardWan command. An Rx stream over both text fields enables the next button only while
 * neither field is empty. Sending shows loading, clears responded and arms a five-second timeout
 * on TimeoutHandler. Replies handled in Event set responded and choose between finishing on
 * ErrorCode 0, resending on ErrorCode 2 and reporting a Bluetooth error.
 */
package com.belvevex.network.activity.guide;

import io.reactivex.Observable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jakewharton.rxbinding2.widget.RxTextView;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.bluetooth.BluetoothManager2;
import com.belvevex.network.bluetooth.BluetoothProtocol;
import com.belvevex.network.dialog.HintDialog;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.event.ResultMessage;
import com.belvevex.network.util.ActivityStack;
import com.belvevex.network.util.MeshStorage;
import com.taotronics.router.R;

import java.lang.ref.SoftReference;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuidePPOEActivity extends BaseActivity {

    EditText userEdit, passwordEdit;

    TextView nextButton;

    @Override
    protected int getLayoutId() {
        return R.layout.pager_guide_ppoe;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionDialogEnabled = false;

        userEdit = (EditText) findViewById(R.id.pager_guide_ppoe_userEv);
        passwordEdit = (EditText) findViewById(R.id.pager_guide_ppoe_passEv);

        findViewById(R.id.pager_guide_ppoe_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Leaves for the WAN update screen and finishes this one, so back does not return to the
        // PPPoE form.
        findViewById(R.id.pager_guide_ppoe_updateTv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GuidePPOEActivity.this, GuideUpdateActivity.class);
                startActivity(intent);
                finish();
            }
        });
        findViewById(R.id.pager_guide_ppoe_hintTv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHintDialog();
            }
        });
        nextButton = (TextView) findViewById(R.id.pager_guide_ppoe_nextTv);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPppoeConfig();
            }
        });
        // The next button is enabled only when both user name and password are filled in
        Observable.combineLatest(
                RxTextView.textChanges(userEdit),
                RxTextView.textChanges(passwordEdit),
                new BiFunction() {
                    @Override
                    public Object apply(Object user, Object pass) {
                        // E.g. user "a" with an empty password gives false. textChanges emits the
                        // current text on subscribe, so the button state is set right away as well
                        // as on each edit.
                        if (TextUtils.isEmpty((CharSequence) user) || TextUtils.isEmpty((CharSequence) pass)) {
                            return false;
                        }
                        return true;
                    }
                }
        ).subscribe(
                new Consumer() {
                    @Override
                    public void accept(Object apply) {
                        // true gives the enabled style with white text. false disables the button
                        // and greys it, so sendPppoeConfig cannot be triggered with an empty
                        // field.
                        if ((Boolean) apply) {
                            nextButton.setEnabled(true);
                            nextButton.setTextColor(Color.parseColor("#FFFFFFFF"));
                            nextButton.setBackground(ContextCompat.getDrawable(GuidePPOEActivity.this, R.drawable.shape_wireless_save_tt));
                        } else {
                            nextButton.setEnabled(false);
                            nextButton.setTextColor(Color.parseColor("#FFB2B2B2"));
                            nextButton.setBackground(ContextCompat.getDrawable(GuidePPOEActivity.this, R.drawable.shape_send_disable));
                        }
                    }
                }
        ).isDisposed();
        // Created at the end of onCreate. sendPppoeConfig uses it without a null check, and
        // onDestroy nulls it.
        timeoutHandler = new TimeoutHandler(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timeoutHandler != null) {
            // Clears any pending timeout so it cannot report an error after the screen is
            // destroyed.
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
        if (hintDialog != null && hintDialog.isShowing()) {
            hintDialog.dismiss();
        }
    }

    private OperateDialog waitDialog;
    private HintDialog hintDialog;

    /**
     * Creates the dialog once and reuses it; a tap while it is already showing does nothing.
     */
    private void showHintDialog() {
        if (hintDialog == null)
            hintDialog = new HintDialog(GuidePPOEActivity.this);
        if (!hintDialog.isShowing()) {
            hintDialog.show();
        }
    }

    /**
     * Sends "SetWizardWan," followed by a JSON envelope and a newline. Data is an array whose
     * first object sets WanProto 2, ManualDns 0 and the typed credentials, and whose second object
     * sets WanDisabled 1. Event calls this again on an ErrorCode 2 reply.
     */
    private void sendPppoeConfig() {
        showLoading();
        // Reset so only a reply to this attempt stops the timeout. Any earlier timeout message is
        // dropped so only one timer is pending at a time.
        responded = false;
        timeoutHandler.removeMessages(1);
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("/SetWizardWan".substring(1)).append(",");
            JSONArray aliFPPObj = new JSONArray();
            JSONObject ppoe = new JSONObject();
            ppoe.put("WanProto", 2);
            ppoe.put("ManualDns", 0);
            // The fields are read at send time, so a retry after ErrorCode 2 sends whatever they
            // hold at that moment.
            ppoe.put("PppoeUser", userEdit.getText().toString());
            ppoe.put("PppoePass", passwordEdit.getText().toString());
            aliFPPObj.put(ppoe);
            JSONObject f = new JSONObject();
            f.put("WanDisabled", 1);
            aliFPPObj.put(f);
            JSONObject tempObj = new JSONObject();
            tempObj.put("AppId", MeshStorage.getOrCreateUuid(GuidePPOEActivity.this));
            tempObj.put("Timeout", 0);
            tempObj.put("ErrorCode", 0);
            // Whole seconds, e.g. 12345678 ms becomes 12345.
            tempObj.put("Timestamp", System.currentTimeMillis() / 1000);
            tempObj.put("Data", aliFPPObj);
            sb.append(tempObj.toString()).append("\n");
            if (!TextUtils.isEmpty(sb.toString())) {
                // Set before the write so the ErrorCode 2 fallback in Event can match this
                // command.
                BluetoothManager2.lastMessage = "/SetWizardWan";
                BluetoothManager2.getInstance().write(sb.toString().getBytes());
                timeoutHandler.sendEmptyMessageDelayed(1, 5000);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ResultMessage event) {
        // Replies are ignored unless this activity is on top of ActivityStack, compared by simple
        // class name. A copy hidden behind another screen therefore does not act on them.
        if (!ActivityStack.getTopActivityName().equals(GuidePPOEActivity.this.getClass().getSimpleName())) {
            return;
        }
        if (event.type == 22) {
            // A reply naming the command marks responded and hides loading before the ErrorCode is
            // read. 0 finishes this screen, 2 resends, and other codes or a parse failure show the
            // Bluetooth error.
            if (BluetoothProtocol.containsCommand(event.message, "/SetWizardWan")) {
                responded = true;
                try {
                    JSONObject jo = BluetoothProtocol.parseMessage(event.message);

                    dismissLoading();
                    if (jo != null && jo.optInt("ErrorCode") == 0) {
                        finish();
                    } else if (jo != null && jo.optInt("ErrorCode") == 2) {
                        sendPppoeConfig();
                    } else {
                        ActivityStack.showBluetoothError();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ActivityStack.showBluetoothError();
                }
            } else if (event.message.contains("\"ErrorCode\":2")
                    && "/SetWizardWan".equals(BluetoothManager2.lastMessage)) {
                // Text containing "ErrorCode":2 without the command name still triggers a resend,
                // but only when SetWizardWan was the last command written.
                sendPppoeConfig();
            }
        }
    }

    private TimeoutHandler timeoutHandler;
    /**
     * Written by Event and read by TimeoutHandler, both on the main thread.
     */
    private boolean responded;

    static class TimeoutHandler extends Handler {
        /**
         * A soft reference keeps a queued timeout from holding the activity; if the activity has
         * been collected, the message is dropped.
         */
        SoftReference<GuidePPOEActivity> activityRef;

        TimeoutHandler(GuidePPOEActivity activity) {
            activityRef = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            GuidePPOEActivity activity = activityRef.get();
            if (activity == null) return;

            // Reports an error if the device has not answered in time
            if (msg.what == 1) {
                // A reply dismisses loading in Event, so on a timeout it is dismissed here before
                // the error is shown.
                if (!activity.responded) {
                    activity.dismissLoading();
                    ActivityStack.showBluetoothError();
                }
            }
        }
    }
}
