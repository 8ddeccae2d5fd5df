/*
 * Edits one mesh network in one of two modes picked by the int "index" extra, with the MeshEntity
 * read from the "tag" extra. Mode 0 edits the alias, and the title bar's save action, enabled only
 * for 1 to 32 characters, calls updateDeviceAlias. Mode 1 shows the master user id, requests a
 * code through smsByTypeAndRole with a 60-second resend countdown, and submits a six-digit code
 * through requestRemoteManage. Replies arrive through the EventBus handler Event on the main
 * thread. The countdown's Timer thread hands its updates to CodeHandler so that view changes run
 * on the main thread.
 */
package com.belvevex.network.activity.drawer;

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

import com.belvevex.network.MainActivity;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.api.ApiClient;
import com.belvevex.network.api.ApiEvent;
import com.belvevex.network.api.ErrorCodes;
import com.belvevex.network.entity.MeshEntity;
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

public class NetworkUpdateActivity extends BaseActivity {

    /**
     * 0 selects alias mode and 1 selects code mode; any other value, including the -1 default,
     * only sets the title.
     */
    private int index;
    private EditText noteEdit, codeEdit;
    private MeshEntity meshEntity;
    private TextView saveView, sendCodeView;

    /**
     * Created lazily by startCountdown and set back to null by stopCountdown, because a cancelled
     * Timer cannot accept new tasks.
     */
    private Timer countdownTimer;
    /**
     * Seconds left, written only by the timer task; it starts at 60 and drops by one per tick.
     */
    private int countdown;
    /**
     * Created only in mode 1, so it stays null in alias mode.
     */
    private CodeHandler codeHandler;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_network_update;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionDialogEnabled = false;
        index = getIntent().getIntExtra("index", -1);
        // Must be present, because the title and both modes dereference meshEntity without a null
        // check.
        meshEntity = (MeshEntity) getIntent().getSerializableExtra("tag");
        titleView = findViewById(R.id.titleView);
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        // Falls back to the SSID when no alias is set.
        if (!TextUtils.isEmpty(meshEntity.getAlias())) {
            titleView.setTitle(meshEntity.getAlias());
        } else {
            titleView.setTitle(meshEntity.getSsid());
        }
        TextView tipView = findViewById(R.id.activity_network_update_tip);
        if (index == 0) {
            titleView.setSaveVisible(View.VISIBLE);
            titleView.setOnTextClickedListener(new TitleView.OnSaveClickListener() {
                @Override
                public void onSaveClicked() {
                    saveAlias();
                }
            });
            tipView.setText(getResources().getString(R.string.act_network_manage_alias));
            findViewById(R.id.activity_network_update_noteLy).setVisibility(View.VISIBLE);
            noteEdit = findViewById(R.id.activity_network_update_noteEv);
            if (!TextUtils.isEmpty(meshEntity.getAlias())) {
                noteEdit.setText(meshEntity.getAlias());
            }
            findViewById(R.id.activity_network_update_phoneLy).setVisibility(View.GONE);
            findViewById(R.id.activity_network_update_codeLy).setVisibility(View.GONE);
            findViewById(R.id.activity_network_update_split).setVisibility(View.GONE);
            findViewById(R.id.activity_network_update_saveTv).setVisibility(View.GONE);
            // RxTextView emits the current text on subscribe and on every change. Save is enabled
            // only for 1 to 32 characters, so an empty field or 33 characters disables it.
            com.jakewharton.rxbinding2.widget.RxTextView.textChanges(noteEdit)
                    .subscribe(new Consumer<CharSequence>() {
                        @Override
                        public void accept(CharSequence charSequence) {
                            boolean enable = TextUtils.isEmpty(charSequence)
                                    || (noteEdit.getText().toString().length() > 32);
                            titleView.setSaveEnable(!enable);
                        }
                    })
                    .isDisposed();
            // Runs after the initial emission above, so Save stays disabled until the user first
            // edits the text, even when an alias was prefilled.
            titleView.setSaveEnable(false);
        } else if (index == 1) {
            tipView.setText(getResources().getString(R.string.act_network_mange_title1));
            TextView phoneView = findViewById(R.id.activity_network_update_phoneTv);
            phoneView.setText(meshEntity.getMasterUserId());
            codeEdit = findViewById(R.id.activity_network_update_code);
            sendCodeView = findViewById(R.id.activity_network_update_send);
            saveView = findViewById(R.id.activity_network_update_saveTv);
            // The save button follows the code field: it is enabled, with white text and the save
            // background, only when the text is non-empty and NetValidator.isSixDigitCode accepts
            // it; otherwise it is disabled and grey.
            com.jakewharton.rxbinding2.widget.RxTextView.textChanges(codeEdit).subscribe(new Consumer<CharSequence>() {
                @Override
                public void accept(CharSequence charSequence) {
                    boolean enable = !TextUtils.isEmpty(charSequence)
                            && NetValidator.isSixDigitCode(codeEdit.getText().toString());
                    if (enable) {
                        saveView.setEnabled(true);
                        saveView.setTextColor(Color.WHITE);
                        saveView.setBackground(ContextCompat.getDrawable(NetworkUpdateActivity.this, R.drawable.shape_wireless_save));
                    } else {
                        saveView.setEnabled(false);
                        saveView.setTextColor(Color.parseColor("#B2B2B2"));
                        saveView.setBackground(ContextCompat.getDrawable(NetworkUpdateActivity.this, R.drawable.shape_send_disable));
                    }
                }
            }).isDisposed();
            // Sends the master user id with the device language tag. The countdown starts at once
            // without waiting for a reply, and a failed type 5 event later undoes it.
            sendCodeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String language = FormatUtils.getSystemLanguageTag();
                    ApiClient.getInstance().smsByTypeAndRole(meshEntity.getMasterUserId(), 5, 0, language);
                    startCountdown();
                }
            });
            // Sends the mesh id with the code as typed; the button is reachable only after the
            // validation above has enabled it.
            saveView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ApiClient.getInstance().requestRemoteManage(meshEntity.getMeshId(), codeEdit.getText().toString());
                }
            });
            // Created here on the main thread, so its messages are handled there.
            codeHandler = new CodeHandler(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the timer and drops queued messages, so no countdown update reaches a destroyed
        // activity.
        stopCountdown();
        if (codeHandler != null) {
            codeHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Greys out and disables the send button, then ticks once immediately and every 1000 ms after
     * that. Trace: the ticks post "60s", "59s" ... "1s" as message 1. The tick that sees 0, about
     * 60 seconds in, posts message 2, whose handler restores the button and cancels the timer.
     */
    private void startCountdown() {
        sendCodeView.setBackgroundResource(R.drawable.shape_save_disable);
        sendCodeView.setTextColor(Color.parseColor("#B2B2B2"));
        sendCodeView.setEnabled(false);
        // Reuses a live timer; after stopCountdown it is null, so a new one is made.
        if (countdownTimer == null) {
            countdownTimer = new Timer();
        }
        // Reset before scheduling, so each run counts down from 60.
        countdown = 60;
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (countdown == 0) {
                    // Message 2 restores the button and stops this timer.
                    codeHandler.sendEmptyMessage(2);
                } else {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    msg.obj = countdown + "s";
                    codeHandler.sendMessage(msg);
                }
                countdown--;
            }
        }, 0, 1000);
    }

    private void stopCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    /**
     * Puts the new text in the title at once and shows loading, then sends the mesh id and alias.
     * The loading indicator is dismissed when a type 32 event arrives.
     */
    private void saveAlias() {
        titleView.setTitle(noteEdit.getText().toString());
        showLoading();
        ApiClient.getInstance().updateDeviceAlias(meshEntity.getMeshId(), noteEdit.getText().toString());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void Event(ApiEvent event) {
        // Type 32: a 200 status toasts success, returns the note text under "index" with RESULT_OK
        // and finishes. Recoverable codes show the force-logout dialog, and other codes toast the
        // mapped message.
        if (event.type == 32) {
            dismissLoading();
            if (event.status == 200) {
                ToastUtils.showToast(this, getResources().getString(R.string.submit_success));
                Intent intent = new Intent();
                intent.putExtra("index", noteEdit.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            } else if (ErrorCodes.isRecoverable(event.status)) {
                showForceLogoutDialog();
            } else {
                ToastUtils.showToast(this, ErrorCodes.getErrorMessage(this, event.status));
            }
        } else if (event.type == 33) {
            dismissLoading();
            if (event.status == 200) {
                startActivity(new Intent(this, MainActivity.class));
            } else if (ErrorCodes.isRecoverable(event.status)) {
                showForceLogoutDialog();
            } else {
                ToastUtils.showToast(this, ErrorCodes.getErrorMessage(this, event.status));
            }
        } else if (event.type == 5) {
            if (event.status == 200) {
                if (NetValidator.isEmail(meshEntity.getMasterUserId())) {
                    ToastUtils.showToast(this, getResources().getString(R.string.email_hint));
                }
            } else {
                ToastUtils.showToast(this, ErrorCodes.getErrorMessage(this, event.status));
                stopCountdown();
                codeHandler.sendEmptyMessage(2);
            }
        }
    }

    /**
     * Applies timer ticks to the send button on the main thread. It holds the activity through a
     * SoftReference, and once that reference is cleared, messages are dropped.
     */
    static class CodeHandler extends Handler {
        SoftReference<NetworkUpdateActivity> activityRef;

        CodeHandler(NetworkUpdateActivity activity) {
            activityRef = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            NetworkUpdateActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Message 1 shows the remaining seconds. Message 2 re-enables the send button with its
            // orange style and original label, then stops the timer.
            if (msg.what == 1) {
                String text = (String) msg.obj;
                if (!TextUtils.isEmpty(text)) {
                    activity.sendCodeView.setText(text);
                }
            } else if (msg.what == 2) {
                activity.sendCodeView.setEnabled(true);
                activity.sendCodeView.setBackgroundResource(R.drawable.shape_save);
                activity.sendCodeView.setTextColor(Color.parseColor("#EB6100"));
                activity.sendCodeView.setText(activity.getResources().getString(R.string.act_login_code1));
                activity.stopCountdown();
            }
        }
    }

}
