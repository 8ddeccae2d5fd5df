/*
 * Lets a user sign in with a phone number or an email address plus a six-digit code. Phone or
 * email mode comes from FormatUtils.isFeatureDisabledAf, read at creation and again on each Holder
 * event. Text-change streams on the two inputs enable the send-code and login buttons. Send-code
 * starts a one-second Timer whose ticks go through LoginHandler to the main thread, which counts
 * down on the button. Results arrive as ApiEvent posts on the main thread: a successful login
 * reports the email-notice choice and opens NetworkListActivity, a failed code send stops the
 * countdown, and a type 27 event fills the two agreement URLs used by the clickable links.
 */
package com.belvevex.network.activity.drawer;

import io.reactivex.Observable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvevex.network.NetworkListActivity;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.api.ApiClient;
import com.belvevex.network.api.ApiEvent;
import com.belvevex.network.api.ErrorCodes;
import com.belvevex.network.event.Holder;
import com.belvevex.network.util.FormatUtils;
import com.belvevex.network.util.NetValidator;
import com.belvevex.network.util.ToastUtils;
import com.taotronics.router.R;

import java.lang.ref.SoftReference;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录页
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 手机号/邮箱文字
     */
    private EditText userInput;
    /**
     * 验证码EditText
     */
    private EditText codeInput;
    /**
     * 手机号/邮箱验证码发送TextView
     */
    private TextView sendCodeButton;
    /**
     * 登录TextView
     */
    private TextView loginButton;
    /**
     * 邮箱接受通知按钮图
     */
    private ImageView emailIcon;
    /**
     * 用户协议tipTv
     */
    private TextView agreementTip;

    /**
     * Filled only by a successful type 27 ApiEvent. Until then they are null, and the isEmpty
     * checks make the agreement links do nothing.
     */
    private String serviceAgreementUrl;
    private String privacyPolicyUrl;

    /**
     * 邮箱通知信息
     */
    private boolean emailChecked = false;
    private boolean agreedFlag = false;
    /**
     * 是否使用手机登录
     */
    private boolean phoneMode = false;
    /**
     * 60秒倒计时的剩余时间
     */
    private int countdownSeconds;
    /**
     * 验证码定时器
     */
    private Timer countdownTimer;
    /**
     * Handler
     */
    private LoginHandler loginHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        phoneMode = FormatUtils.isFeatureDisabledAf(this);
        connectionDialogEnabled = false;
        initViews();
        // The agreement request below is sent after the handler exists. Its reply comes back as a
        // type 27 ApiEvent handled in Event(ApiEvent).
        loginHandler = new LoginHandler(this);
        // 登录页获取的用户协议
        ApiClient.getInstance().getUserAgreement(FormatUtils.getSystemLanguageTag());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 清除定时器
        stopCountdown();
        // 清除Handler
        if (loginHandler != null) {
            // Dropping pending messages and nulling the field means a Timer task still running
            // after destroy finds a null handler and returns without posting. stopCountdown runs
            // first, so no new ticks are scheduled.
            loginHandler.removeCallbacksAndMessages(null);
            loginHandler = null;
        }
    }

    /**
     * Called from initViews and from each Holder event. It sets both hints for the current mode
     * and re-applies FormatUtils.applyInputFilters so the user field accepts input suited to that
     * mode.
     */
    private void refreshHints() {
        if (phoneMode) {
            // 手机号输入框提示
            userInput.setHint(getResources().getString(R.string.v_e_phone));
            // 手机验证码输入框提示
            codeInput.setHint(getResources().getString(R.string.v_e_code));
        } else {
            // 邮箱输入框提示
            userInput.setHint(getResources().getString(R.string.v_e_email));
            // 邮箱验证码输入框提示
            codeInput.setHint(getResources().getString(R.string.v_e_code1));
        }
        FormatUtils.applyInputFilters(phoneMode, userInput, this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    private void initViews() {
        // 手机号/邮箱输入框
        userInput = findViewById(R.id.activity_login_userEv);
        // 验证码输入框
        codeInput = findViewById(R.id.activity_login_codeEv);
        // 刷新输入框提示
        refreshHints();
        // 发送手机验证码TextView初始化
        sendCodeButton = findViewById(R.id.activity_login_sendTv);
        // Enabled state and colour of both buttons are not set here; the text-change subscriptions
        // below set them as soon as they first emit.
        sendCodeButton.setOnClickListener(this);
        // 登录按钮初始化
        loginButton = findViewById(R.id.activity_login_loginTv);
        loginButton.setOnClickListener(this);
        // 邮箱接受通知按钮初始化
        emailIcon = findViewById(R.id.activity_login_emailIv);
        // 邮箱接受通知按钮点击事件
        findViewById(R.id.activity_login_emailLy).setOnClickListener(this);
        // 用户协议tipTv
        agreementTip = findViewById(R.id.activity_login_tipTv);
        // Must run after agreementTip is assigned, since it sets the spanned text on it.
        setupAgreementText();
        // 手机号/邮箱RxBinding
        final Observable<CharSequence> userObservable = com.jakewharton.rxbinding2.widget.RxTextView.textChanges(userInput);
        // 验证码RxBinding
        final com.jakewharton.rxbinding2.InitialValueObservable<CharSequence> codeObservable = com.jakewharton.rxbinding2.widget.RxTextView.textChanges(codeInput);

        // userInput监听
        userObservable.subscribe(new Consumer<CharSequence>() {
            @Override
            public void accept(CharSequence s) {
                // While a countdown runs, countdownTimer is non-null and typing must not re-enable
                // the button. LoginHandler message 2 restores the button and clears the timer,
                // after which this listener takes over again.
                if (countdownTimer != null) {
                    return;
                }
                // Empty text, or text that fails the check for the current mode, gives a disabled
                // grey button. Text that passes gives an enabled black one.
                if (TextUtils.isEmpty(s)) {
                    sendCodeButton.setEnabled(false);
                    sendCodeButton.setTextColor(Color.parseColor("#B2B2B2"));
                } else if (phoneMode) {
                    if (NetValidator.isPhoneNumber(s.toString())) {
                        sendCodeButton.setEnabled(true);
                        sendCodeButton.setTextColor(Color.parseColor("#000000"));
                    } else {
                        sendCodeButton.setEnabled(false);
                        sendCodeButton.setTextColor(Color.parseColor("#B2B2B2"));
                    }
                } else {
                    if (NetValidator.isEmail(s.toString())) {
                        sendCodeButton.setEnabled(true);
                        sendCodeButton.setTextColor(Color.parseColor("#000000"));
                    } else {
                        sendCodeButton.setEnabled(false);
                        sendCodeButton.setTextColor(Color.parseColor("#B2B2B2"));
                    }
                }
            }
        }).isDisposed();

        // 将userInput和codeInput进行合并监听
        Observable.combineLatest(userObservable, codeObservable,
                new BiFunction<CharSequence, CharSequence, Boolean>() {
                    // RxBinding text streams emit the current text on subscribe, so this runs once
                    // at start-up. apply reads both EditTexts directly instead of s and s2, so it
                    // always checks the latest text against the current phoneMode. The result is
                    // true only when the user text passes the phone or email check and the code
                    // passes isSixDigitCode.
                    @Override
                    public Boolean apply(CharSequence s, CharSequence s2) {
                        // 用户名和密码都不能为空
                        if (TextUtils.isEmpty(userInput.getText()) || TextUtils.isEmpty(codeInput.getText())) {
                            return false;
                        }
                        // 查看是否输入是否符合正则
                        return phoneMode ? NetValidator.isPhoneNumber(userInput.getText().toString()) && NetValidator
                                .isSixDigitCode(codeInput.getText().toString()) : NetValidator
                                .isEmail(userInput.getText().toString()) && NetValidator
                                .isSixDigitCode(codeInput.getText().toString());
                    }
                }).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean s) {
                // true gives an enabled button with white text on shape_wireless_save_tt. false
                // gives a disabled button with grey text on shape_send_disable.
                if (s) {
                    loginButton.setEnabled(true);
                    loginButton.setTextColor(Color.WHITE);
                    loginButton.setBackground(ContextCompat.getDrawable(
                            LoginActivity.this, R.drawable.shape_wireless_save_tt));
                } else {
                    loginButton.setEnabled(false);
                    loginButton.setTextColor(Color.parseColor("#B2B2B2"));
                    loginButton.setBackground(ContextCompat.getDrawable(LoginActivity.this, R.drawable.shape_send_disable));
                }
            }
        }).isDisposed();
        // The activity_login_testLy row is always hidden on this page.
        findViewById(R.id.activity_login_testLy).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.activity_login_loginTv) {
            // 登录按钮
            showLoadingWithTitle(getResources().getString(R.string.logining));
            // The loading dialog shown above stays up on success, because openActivity then
            // finishes this activity. Event(ApiEvent) dismisses it only when the login fails.
            ApiClient.getInstance().loginByVerifyCode(userInput.getText().toString(), codeInput.getText().toString());
        } else if (v.getId() == R.id.activity_login_sendTv) {
            // 发送验证码按钮
            codeInput.setText("");
            // 发送验证码：手机号为0，其他为1
            int type = NetValidator.isPhoneNumber(userInput.getText().toString())?0:1;
            String lang = FormatUtils.getSystemLanguageTag();
            // The 2 is passed as is. type is derived from the entered text rather than from
            // phoneMode: any text that passes isPhoneNumber gives 0, and anything else gives 1.
            // Clearing codeInput first also makes the combined stream disable the login button.
            ApiClient.getInstance().smsByTypeAndRole(userInput.getText().toString(), 2, type, lang);
            // The countdown starts before any reply arrives. A failed type 5 event stops it and
            // restores the button.
            startCountdown();
        } else if (v.getId() == R.id.activity_login_emailLy) {
            // 邮箱接受通知按钮
            emailChecked = !emailChecked;
            // emailChecked is read only in openActivity, which sends 3 when it is on and 1 when it
            // is off.
            emailIcon.setBackgroundResource(emailChecked ? R.drawable.act_login_en : R.drawable.act_login_un);
        } else if (v.getId() == R.id.activity_login_tipTv) {
            // 跳转到用户协议
            Intent intent = new Intent(this, UserAgreementActivity.class);
            intent.putExtra("index", 1);
            startActivity(intent);
        } else if (v.getId() == R.id.act_speed_test_allLy) {
            // 点服务协议
            if (!TextUtils.isEmpty(serviceAgreementUrl)) {
                Intent intent = new Intent(this, H5Activity.class);
                intent.putExtra("index", 0);
                intent.putExtra("tag", serviceAgreementUrl);
                startActivity(intent);
            }
        } else if (v.getId() == R.id.act_speed_test_allLy) {
            // 点隐私政策
            if (!TextUtils.isEmpty(privacyPolicyUrl)) {
                Intent intent = new Intent(this, H5Activity.class);
                intent.putExtra("index", 1);
                intent.putExtra("tag", privacyPolicyUrl);
                startActivity(intent);
            }
        }
    }

    /**
     * Joins tip1, rule2, tip2, rule4 and tip3 into one string and makes rule2 and rule4 clickable.
     * For example, if the first prefix is 10 characters and rule2 is 8, the first span covers 10
     * to 18.
     */
    private void setupAgreementText() {
        String tip2 = getResources().getString(R.string.act_user_agreement_rule2);
        String tip4 = getResources().getString(R.string.act_user_agreement_rule4);
        String tip1 = getResources().getString(R.string.act_login_tip1) + tip2 +
                getResources().getString(R.string.act_login_tip2) + tip4 + getResources()
                .getString(R.string.act_login_tip3);
        SpannableStringBuilder style = new SpannableStringBuilder(tip1);
        // indexOf returns the first occurrence. Both strings are part of tip1, so both results are
        // non-negative. If rule2 or rule4 also occurs earlier in the prefix, the span lands on
        // that earlier copy.
        int iStart = tip1.indexOf(tip2);
        int jStart = tip1.indexOf(tip4);

        style.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Opens H5Activity with index 0 and the service URL in "tag". The click is ignored
                // until a type 27 event has supplied a non-empty URL.
                if (!TextUtils.isEmpty(serviceAgreementUrl)) {
                    Intent intent = new Intent(LoginActivity.this, H5Activity.class);
                    intent.putExtra("index", 0);
                    intent.putExtra("tag", serviceAgreementUrl);
                    startActivity(intent);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Both links are drawn in #EB6100 without underline, over the default link paint
                // set by super.
                ds.setColor(Color.parseColor("#EB6100"));
                ds.setUnderlineText(false);
            }
        }, iStart, iStart + tip2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        style.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Same as the service link, but with index 1 and the privacy URL.
                if (!TextUtils.isEmpty(privacyPolicyUrl)) {
                    Intent intent = new Intent(LoginActivity.this, H5Activity.class);
                    intent.putExtra("index", 1);
                    intent.putExtra("tag", privacyPolicyUrl);
                    startActivity(intent);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#EB6100"));
                ds.setUnderlineText(false);
            }
        }, jStart, jStart + tip4.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        agreementTip.setText(style);
        // Without LinkMovementMethod, a TextView does not deliver touches to
        // ClickableSpan.onClick.
        agreementTip.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * 发送验证码倒计时
     */
    private void startCountdown() {
        sendCodeButton.setTextColor(Color.parseColor("#B2B2B2"));
        sendCodeButton.setEnabled(false);
        if (countdownTimer == null) {
            countdownTimer = new Timer();
        }
        countdownSeconds = 60;
        // With delay 0 and period 1000, the first tick posts "60s" at once, then 59 and onward
        // each second. The tick at 60 seconds sees 0 and posts message 2, and the handler then
        // cancels the timer. countdownSeconds is changed on the Timer thread; only the text
        // crosses to the main thread, inside a Message.
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Reads the field once into a local, so onDestroy nulling it between the check and
                // the send cannot cause a null dereference.
                LoginHandler handler = loginHandler;
                if (handler == null) {
                    return;
                }
                if (countdownSeconds == 0) {
                    // 倒计时完成
                    handler.sendEmptyMessage(2);
                } else {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    msg.obj = countdownSeconds + "s";
                    handler.sendMessage(msg);
                }
                countdownSeconds--;
            }
        }, 0, 1000);
    }

    /**
     * 清除计数器
     */
    private void stopCountdown() {
        // Cancelling stops later ticks. Nulling the field is what lets the userInput listener
        // manage the button again, and it makes a repeated call do nothing.
        if (null != countdownTimer) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ApiEvent event) {
        // Only failure is handled here: the loading dialog is hidden and ErrorCodes supplies the
        // message text for the status.
        if (event.type == 0) {
            if (event.status != 200) {
                dismissLoading();
                ToastUtils.showToast(this, ErrorCodes.getErrorMessage(this, event.status));
            }
            // 登录
        } else if (event.type == 1) {
            // On success, openActivity starts the next page and finishes this one, so the loading
            // dialog is not dismissed on this path.
            if (event.status == 200) {
                ToastUtils.showToast(this, getResources().getString(R.string.login_success));
                openActivity(NetworkListActivity.class);
            } else {
                dismissLoading();
                ToastUtils.showToast(this, ErrorCodes.getErrorMessage(this, event.status));
            }
            // 发送验证码
        } else if (event.type == 5) {
            // On success, only email mode shows a hint toast.
            if (event.status == 200) {
                if (!phoneMode) {
                    ToastUtils.showToast(this, getResources().getString(R.string.email_hint));
                }
            } else {
                // On failure, the timer is stopped and message 2 resets the button text and
                // enabled state at once. The handler's own stopCountdown call then finds null and
                // does nothing.
                ToastUtils.showToast(this, ErrorCodes.getErrorMessage(this, event.status));
                stopCountdown();
                loginHandler.sendEmptyMessage(2);
            }
        }

        // Checked apart from the chain above. optString yields an empty string for a missing key,
        // which the isEmpty checks treat like null, so that link stays inert. A parse error leaves
        // the earlier values in place.
        if (event.type == 27) {
            if (event.status == 200) {
                try {
                    JSONObject object = new JSONObject(event.message);
                    serviceAgreementUrl = object.optString("serviceAgreement");
                    privacyPolicyUrl = object.optString("privacyPolicy");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(Holder holder) {
        // Only hints and filters change here. Button states are recomputed by the text listeners,
        // so they follow the new mode only after the next text change.
        phoneMode = FormatUtils.isFeatureDisabledAf(this);
        refreshHints();
    }

    /**
     * 跳转到相应的页面
     */
    private void openActivity(Class<? extends BaseActivity> classObj) {
        // The notice value is 3 when the email option is checked and 1 otherwise. It is sent with
        // false as the first argument, and navigation does not wait for the reply.
        int notify = emailChecked ? 3 : 1;
        ApiClient.getInstance().getOrSetUserAgreementStatus(false, notify);
        startActivity(new Intent(this, classObj));
        // Finishing removes the login page from the back stack, so Back does not return to it.
        finish();
    }

    /**
     * 使用软引用避免Handler导致的内存泄露问题
     */
    static class LoginHandler extends Handler {
        // 软引用
        SoftReference<LoginActivity> activityRef;

        LoginHandler(LoginActivity activity) {
            // get() can return null once the activity has been collected. handleMessage then
            // ignores the message.
            activityRef = new SoftReference<LoginActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            LoginActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // 60秒倒计时处理
            if (msg.what == 1) {
                // obj carries the "Ns" text built by the Timer task, for example "42s".
                String time = (String) msg.obj;
                if (!TextUtils.isEmpty(time)) {
                    activity.sendCodeButton.setText(time);
                }
                // 计时完成
            } else if (msg.what == 2) {
                // When the countdown ends, the button is re-enabled only if the current input is
                // valid for the current mode. The colour follows isEnabled, the label returns to
                // act_login_code, and stopCountdown clears countdownTimer so the userInput
                // listener resumes.
                if (activity.phoneMode) {
                    activity.sendCodeButton.setEnabled(NetValidator.isPhoneNumber(activity.userInput
                            .getText().toString()));
                } else {
                    activity.sendCodeButton.setEnabled(NetValidator.isEmail(activity.userInput.getText()
                            .toString()));
                }
                activity.sendCodeButton.setTextColor(activity.sendCodeButton.isEnabled() ? Color.BLACK
                        : Color.parseColor("#B2B2B2"));
                activity.sendCodeButton.setText(activity.getResources().getString(R.string.act_login_code));
                activity.stopCountdown();
            }
        }
    }
}
