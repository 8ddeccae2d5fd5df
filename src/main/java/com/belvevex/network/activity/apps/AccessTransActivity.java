/*
 * Lets the user hand the current mesh to another account. The account, a phone number or an email
 * depending on phoneMode, is sent a verification code. Saving the account with that code goes
 * through a confirm dialog and then an ApiClient request. Rx text streams keep the send and save
 * buttons enabled only for valid input. Sending a code starts a 60-second countdown: a Timer on a
 * background thread posts its ticks to the UI through CountdownHandler, and a non-null
 * countdownTimer keeps the send button disabled meanwhile. Replies arrive as ApiEvents: a failed
 * type 5 reply ends the countdown early, and a successful type 19 reply returns to the network
 * list.
 */
package com.belvevex.network.activity.apps;

import io.reactivex.Observable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.api.ApiClient;
import com.belvevex.network.api.ApiEvent;
import com.belvevex.network.api.ErrorCodes;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.event.Holder;
import com.belvevex.network.util.ActivityStack;
import com.belvevex.network.util.FormatUtils;
import com.belvevex.network.util.NetValidator;
import com.belvevex.network.util.ToastUtils;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.lang.ref.SoftReference;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AccessTransActivity extends BaseActivity implements View.OnClickListener {

    private EditText phoneInput;
    private EditText codeInput;
    private TextView sendCodeButton;
    private TextView saveButton;
    /**
     * True when the account field takes a phone number and false for an email. It is set from
     * FormatUtils.isFeatureDisabledAf in onCreate and again on each Holder event. Both validators,
     * the hint and the end of the countdown read it.
     */
    private boolean phoneMode = false;

    /**
     * Seconds left in the countdown. startCountdown sets it to 60 on the main thread, and each
     * tick on the Timer thread decrements it.
     */
    private int countdownSeconds;
    /**
     * Non-null only while a countdown runs. The account-field observer takes that as its cue to
     * leave the send button alone, and stopCountdown sets it back to null.
     */
    private Timer countdownTimer;
    /**
     * Carries Timer ticks to the main thread. onDestroy sets it to null so that a tick already
     * running finds no handler and returns.
     */
    private CountdownHandler countdownHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        phoneMode = FormatUtils.isFeatureDisabledAf(this);

        connectionDialogEnabled = false;

        initViews();
        // Built on the main thread in onCreate, so the no-argument Handler binds to the main
        // looper and its handleMessage may touch views.
        countdownHandler = new CountdownHandler(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is cancelled first so no further tick runs. Removing queued messages then
        // drops any update already posted, and nulling the field makes a tick in progress return
        // early.
        stopCountdown();
        if (countdownHandler != null) {
            countdownHandler.removeCallbacksAndMessages(null);
            countdownHandler = null;
        }
    }

    /**
     * The code hint is the same in both modes; only the account field's hint and its input filters
     * follow phoneMode.
     */
    private void updateHint() {
        if (phoneMode) {
            phoneInput.setHint(getResources().getString(R.string.fra_app_share_hint_trans_phone));
            codeInput.setHint(getResources().getString(R.string.act_trans_hint_code));
        } else {
            phoneInput.setHint(getResources().getString(R.string.v_e_email));
            codeInput.setHint(getResources().getString(R.string.act_trans_hint_code));
        }
        FormatUtils.applyInputFilters(phoneMode, phoneInput, this);
    }

    private void initViews() {
        titleView = findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.fra_app_share));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });

        ((TextView) findViewById(R.id.activity_access_trans_tv)).setText(MeshApplication.currentSsidText);
        phoneInput = findViewById(R.id.activity_access_trans_phone);
        codeInput = findViewById(R.id.activity_access_trans_code);
        updateHint();

        sendCodeButton = findViewById(R.id.activity_access_trans_send);
        sendCodeButton.setOnClickListener(this);
        saveButton = findViewById(R.id.activity_access_trans_save);
        saveButton.setOnClickListener(this);

        // textChanges emits a field's current text as soon as it is subscribed, so both
        // subscriptions below set the button states right away. The account stream feeds two
        // subscribers.
        Observable<CharSequence> phoneInputObservable = com.jakewharton.rxbinding2.widget.RxTextView.textChanges(phoneInput);
        com.jakewharton.rxbinding2.InitialValueObservable<CharSequence> codeInputObservable = com.jakewharton.rxbinding2.widget.RxTextView.textChanges(codeInput);

        // Drives the send button from the account field alone. The button is enabled only for
        // non-empty text that passes isPhoneNumber in phone mode or isEmail otherwise.
        phoneInputObservable.subscribe(new Consumer<CharSequence>() {
            @Override
            public void accept(CharSequence charSequence) {
                // Returning here leaves the disabled countdown button as it is; CountdownHandler
                // checks the field again when the countdown ends.
                if (countdownTimer != null) {
                    // 正处于倒计时状态
                    return;
                }

                if (TextUtils.isEmpty(charSequence)) {
                    sendCodeButton.setEnabled(false);
                    sendCodeButton.setBackgroundResource(R.drawable.shape_save_disable);
                    sendCodeButton.setTextColor(Color.parseColor("#B2B2B2"));
                } else {
                    if (phoneMode) {
                        if (NetValidator.isPhoneNumber(charSequence.toString())) {
                            sendCodeButton.setEnabled(true);
                            sendCodeButton.setBackgroundResource(R.drawable.shape_save);
                            sendCodeButton.setTextColor(Color.parseColor("#EB6100"));
                        } else {
                            sendCodeButton.setEnabled(false);
                            sendCodeButton.setBackgroundResource(R.drawable.shape_save_disable);
                            sendCodeButton.setTextColor(Color.parseColor("#B2B2B2"));
                        }
                    } else {
                        if (NetValidator.isEmail(charSequence.toString())) {
                            sendCodeButton.setEnabled(true);
                            sendCodeButton.setBackgroundResource(R.drawable.shape_save);
                            sendCodeButton.setTextColor(Color.parseColor("#EB6100"));
                        } else {
                            sendCodeButton.setEnabled(false);
                            sendCodeButton.setBackgroundResource(R.drawable.shape_save_disable);
                            sendCodeButton.setTextColor(Color.parseColor("#B2B2B2"));
                        }
                    }
                }
            }
        }).isDisposed();

        //目标账号和验证码输入框变化时更新保存按钮状态
        Observable.combineLatest(
                phoneInputObservable,
                codeInputObservable,
                new BiFunction<CharSequence, CharSequence, Boolean>() {
                    @Override
                    public Boolean apply(CharSequence observer, CharSequence targetPhone) {
                        // Both lambda arguments are ignored and the current field texts are read
                        // instead. For example, an empty code field gives false before any
                        // validator runs; otherwise the account must pass the validator for the
                        // current mode and the code must pass isSixDigitCode.
                        if (TextUtils.isEmpty(phoneInput.getText()) || TextUtils.isEmpty(codeInput.getText())) {
                            return false;
                        } else {
                            if (phoneMode) {
                                return NetValidator.isPhoneNumber(phoneInput.getText().toString())
                                        && NetValidator.isSixDigitCode(codeInput.getText().toString());
                            } else {
                                return NetValidator.isEmail(phoneInput.getText().toString())
                                        && NetValidator.isSixDigitCode(codeInput.getText().toString());
                            }
                        }
                    }
                })
        .subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean enable) {
                if (enable) {
                    saveButton.setEnabled(true);
                    saveButton.setTextColor(Color.WHITE);
                    saveButton.setBackground(ContextCompat.getDrawable(AccessTransActivity.this,
                            R.drawable.shape_wireless_save));
                } else {
                    saveButton.setEnabled(false);
                    saveButton.setTextColor(Color.parseColor("#B2B2B2"));
                    saveButton.setBackground(ContextCompat.getDrawable(AccessTransActivity.this,
                            R.drawable.shape_send_disable));
                }
            }
        })
        .isDisposed();
    }

    @Override
    public void onClick(View v) {
        // Saving asks for confirmation first. Only a confirmed dialog shows the loading view and
        // sends authorityFromSI with the mesh id, the account text and the code text.
        if (v.getId() == R.id.activity_access_trans_save) {
            OperateDialog operateDialog = new OperateDialog(this);
            operateDialog.setTitle(getResources().getString(R.string.fra_app_share_dialog_info));
            operateDialog.setEnsureText(getResources().getString(R.string.ensure));
            operateDialog.setCancelText(getResources().getString(R.string.dazoo_cancel));
            operateDialog.setOperateListener(new OperateDialog.OnOperateListener() {
                @Override
                public void onOperateClicked(boolean confrim) {
                    if (confrim) {
                        showLoading();
                        ApiClient.getInstance().authorityFromSI(MeshApplication.getCurrentMeshId(),
                                phoneInput.getText().toString(), codeInput.getText().toString());
                    }
                }
            });
            operateDialog.show();
        } else if (v.getId() == R.id.activity_access_trans_send) {
            // The role sent with the code request comes from the input itself, not from phoneMode:
            // 0 when the text passes isPhoneNumber, otherwise 1.
            int role = 1;
            if (NetValidator.isPhoneNumber(phoneInput.getText().toString()))
                role = 0;
            String lang = FormatUtils.getSystemLanguageTag();
            ApiClient.getInstance().smsByTypeAndRole(phoneInput.getText().toString(), 4, role, lang);
            // The countdown starts as soon as the request is sent, without waiting for the reply;
            // a failed type 5 reply stops it again.
            startCountdown();
        }
    }

    /**
     * Disables the send button and schedules a tick every 1000 ms, starting at once. For example,
     * the ticks label the button 60s, 59s, down to 1s, which is 60 ticks. The 61st tick, 60
     * seconds after the first, sees 0 and posts message 2, which resets the button and cancels the
     * timer.
     */
    private void startCountdown() {
        sendCodeButton.setEnabled(false);
        sendCodeButton.setBackgroundResource(R.drawable.shape_save_disable);
        sendCodeButton.setTextColor(Color.parseColor("#B2B2B2"));
        // An existing timer is reused; a new one is created only after stopCountdown has cleared
        // the old one.
        if (countdownTimer == null) {
            countdownTimer = new Timer();
        }
        countdownSeconds = 60;
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Reads the field into a local once, since onDestroy may null it on the main
                // thread while this runs on the Timer thread.
                CountdownHandler handler = countdownHandler;
                if (handler == null) {
                    return;
                }
                if (countdownSeconds == 0) {
                    handler.sendEmptyMessage(2);
                } else {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    msg.obj = countdownSeconds + "s";
                    handler.sendMessage(msg);
                }
                // The decrement comes after the send, so each label shows the value before it
                // drops.
                countdownSeconds--;
            }
        }, 0, 1000);
    }

    /**
     * Cancelling the Timer discards its scheduled task. Clearing the field lets the account-field
     * observer manage the send button again and lets startCountdown create a fresh timer. The null
     * check makes a second call harmless.
     */
    private void stopCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_access_trans;
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ApiEvent event) {
        // Loading is dismissed for every event type, including types that neither branch handles.
        dismissLoading();
        if (event.type == 5) {
            if (event.status == 200) {
                // A successful code request shows the email_hint toast only in email mode; phone
                // mode shows nothing.
                if (!phoneMode) {
                    ToastUtils.showToast(this, getResources().getString(R.string.email_hint));
                }
            } else if (ErrorCodes.isRecoverable(event.status)) {
                showForceLogoutDialog();
            } else {
                ToastUtils.showToast(this, ErrorCodes.getErrorMessage(this, event.status));
                // On a failed code request the countdown is stopped and message 2 is posted, so
                // the button label and enabled state come back at once rather than after 60
                // seconds.
                stopCountdown();
                countdownHandler.sendEmptyMessage(2);
            }
        } else if (event.type == 19) {
            if (event.status == 200) {
                ToastUtils.showToast(this, getResources().getString(R.string.act_trans_success_hint));
                ActivityStack.backToNetworkList();
            } else if (ErrorCodes.isRecoverable(event.status)) {
                showForceLogoutDialog();
            } else {
                ToastUtils.showToast(this, ErrorCodes.getErrorMessage(this, event.status));
            }
        }
    }

    /**
     * Re-reads phoneMode and refreshes the hints and filters; the button states are recomputed
     * only on the next text change or when a countdown ends.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(Holder holder) {
        phoneMode = FormatUtils.isFeatureDisabledAf(this);
        updateHint();
    }

    /**
     * A static class that holds the activity only through a SoftReference, so pending messages
     * keep no strong reference to it; handleMessage does nothing once the reference is cleared.
     */
    static class CountdownHandler extends Handler {
        SoftReference<AccessTransActivity> activityRef;

        CountdownHandler(AccessTransActivity activity) {
            activityRef = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AccessTransActivity transActivity = activityRef.get();
            if (transActivity == null) {
                return;
            }
            // Message 1 carries a label such as "37s" built by the timer task; message 2 ends the
            // countdown.
            if (msg.what == 1) {
                String text = (String) msg.obj;
                if (!TextUtils.isEmpty(text)) {
                    transActivity.sendCodeButton.setText(text);
                }
            } else if (msg.what == 2) {
                // Restores the act_login_code1 label and stops the timer. It then repeats the
                // observer's validation against the current account text, because the observer
                // skipped every change made during the countdown.
                transActivity.sendCodeButton.setText(transActivity.getResources().getString(R.string.act_login_code1));
                transActivity.stopCountdown();
                if (transActivity.phoneMode) {
                    if (NetValidator.isPhoneNumber(transActivity.phoneInput.getText().toString())) {
                        transActivity.sendCodeButton.setEnabled(true);
                        transActivity.sendCodeButton.setBackgroundResource(R.drawable.shape_save);
                        transActivity.sendCodeButton.setTextColor(Color.parseColor("#EB6100"));
                    } else {
                        transActivity.sendCodeButton.setEnabled(false);
                        transActivity.sendCodeButton.setBackgroundResource(R.drawable.shape_save_disable);
                        transActivity.sendCodeButton.setTextColor(Color.parseColor("#B2B2B2"));
                    }
                } else {
                    if (NetValidator.isEmail(transActivity.phoneInput.getText().toString())) {
                        transActivity.sendCodeButton.setEnabled(true);
                        transActivity.sendCodeButton.setBackgroundResource(R.drawable.shape_save);
                        transActivity.sendCodeButton.setTextColor(Color.parseColor("#EB6100"));
                    } else {
                        transActivity.sendCodeButton.setEnabled(false);
                        transActivity.sendCodeButton.setBackgroundResource(R.drawable.shape_save_disable);
                        transActivity.sendCodeButton.setTextColor(Color.parseColor("#B2B2B2"));
                    }
                }
            }
        }
    }
}
