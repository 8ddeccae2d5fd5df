/*
 * Shows the user agreement screen: a sentence with two tappable links (service agreement and
 * privacy policy), two separate link rows and, when the int "index" extra is 0, an email opt-in
 * toggle. initViews sends two ApiClient requests whose answers come back as ApiEvent type 27
 * (agreement URLs) and type 28 (email status). The loading view hides once both have arrived, in
 * either order, tracked by two flags. Links open H5Activity with the fetched URL and do nothing
 * until that URL is known. Tapping the email toggle flips status between 1 and 3 and, when index
 * is 0, submits it to the server.
 */
package com.belvevex.network.activity.drawer;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.api.ApiClient;
import com.belvevex.network.api.ApiEvent;
import com.belvevex.network.api.ErrorCodes;
import com.belvevex.network.event.Empty;
import com.belvevex.network.util.FormatUtils;
import com.belvevex.network.util.ToastUtils;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户协议
 */
public class UserAgreementActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 0 shows the email row and lets toggles be submitted; any other value hides the row.
     */
    private int index;

    /**
     * Filled from the type-27 response and null until then, so taps on a link before it arrives
     * are ignored.
     */
    private String serviceAgreementUrl;
    private String privacyPolicyUrl;

    /**
     * Each flag is set when its response arrives, and whichever response comes second hides the
     * loading view.
     */
    private boolean emailStatusLoaded;
    private boolean agreementLoaded;

    /**
     * 同意规则/同意发送邮件
     */
    private TextView ruleTextView;
    /**
     * Its background shows checked (act_login_en, status 3) or unchecked (act_login_un, status 1).
     */
    private View emailCheckView;

    /**
     * 邮件设置状态
     */
    private int status = 1;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_agreement;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra gives 0, the variant that shows the email option.
        index = getIntent().getIntExtra("index", 0);

        connectionDialogEnabled = false;

        initViews();

        EventBus.getDefault().post(new Empty());
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        titleView = findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.nav_user));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        loadingView = findViewById(R.id.loading);

        ruleTextView = findViewById(R.id.activity_user_agreement_ruleTvs);
        findViewById(R.id.activity_user_agreement_ruleTv).setOnClickListener(this);
        findViewById(R.id.activity_user_agreement_ruleTv1).setOnClickListener(this);

        //可选择是否发送邮件
        View emailView = findViewById(R.id.activity_activity_user_agreement_emailLy);
        emailView.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        emailCheckView = findViewById(R.id.activity_user_agreement_email);
        emailCheckView.setOnClickListener(this);

        // The loading view is shown before both requests and is hidden only from Event.
        loadingView.show();
        ApiClient.getInstance().getUserAgreement(FormatUtils.getSystemLanguageTag());
        // Called here with true and 0, and in onClick with false and the toggled status; Event
        // handles the email-status answer as type 28.
        ApiClient.getInstance().getOrSetUserAgreementStatus(true, 0);

        setupAgreementText();
    }

    /**
     * 设置服务协议/隐私政策
     */
    private void setupAgreementText() {
        String agreement = getResources().getString(R.string.act_user_agreement_rule2);
        String privacy = getResources().getString(R.string.act_user_agreement_rule4);
        // Built as rule1 + agreement + rule3 + privacy + rule5; the spans are placed by searching
        // this text for the two link pieces.
        String text = getResources().getString(R.string.act_user_agreement_rule1) + agreement + getResources().getString(R.string.act_user_agreement_rule3) + privacy + getResources().getString(R.string.act_user_agreement_rule5);

        SpannableStringBuilder ssb = new SpannableStringBuilder(text);

        // indexOf finds the first occurrence: with rule1 "Read the " and agreement "Terms",
        // agreementStart is 9 and the span covers 9 to 14; had rule1 contained "Terms", the span
        // would land there instead.
        int agreementStart = text.indexOf(agreement);
        int privacyStart = text.indexOf(privacy);

        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (!TextUtils.isEmpty(serviceAgreementUrl)) {
                    openH5Page(serviceAgreementUrl, 0);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Both links are drawn in #EB6100 without an underline.
                ds.setColor(Color.parseColor("#EB6100"));
                ds.setUnderlineText(false);
            }
        }, agreementStart, agreementStart + agreement.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (!TextUtils.isEmpty(privacyPolicyUrl)) {
                    openH5Page(privacyPolicyUrl, 1);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#EB6100"));
                ds.setUnderlineText(false);
            }
        }, privacyStart, privacyStart + privacy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ruleTextView.setText(ssb);
        // The ClickableSpans only receive taps once LinkMovementMethod is installed on the
        // TextView.
        ruleTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The separate link rows behave the same as the links inside the sentence.
            case R.id.activity_user_agreement_ruleTv:
                if (!TextUtils.isEmpty(serviceAgreementUrl)) {
                    openH5Page(serviceAgreementUrl, 0);
                }
                break;
            case R.id.activity_user_agreement_ruleTv1:
                if (!TextUtils.isEmpty(privacyPolicyUrl)) {
                    openH5Page(privacyPolicyUrl, 1);
                }
                break;

            case R.id.activity_user_agreement_email:
                // 在状态1和3之间切换
                if (status == 1) {
                    emailCheckView.setBackgroundResource(R.drawable.act_login_en);
                    status = 3;
                } else if (status == 3) {
                    emailCheckView.setBackgroundResource(R.drawable.act_login_un);
                    status = 1;
                }
                //提交邮件设置状态
                if (index == 0) {
                    // Local state and the drawable change before the server replies; nothing here
                    // rolls them back on failure.
                    ApiClient.getInstance().getOrSetUserAgreementStatus(false, status);
                }
                break;
        }
    }

    /**
     * 打开H5页面
     *
     * @param url   链接地址
     * @param index 0:服务协议 1: 隐私政策
     */
    private void openH5Page(String url, int index) {
        // The parameter index shadows the field, so this extra carries the link kind, not the
        // screen mode.
        Intent intent = new Intent(UserAgreementActivity.this, H5Activity.class);
        intent.putExtra("index", index);
        intent.putExtra("tag", url);
        startActivity(intent);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ApiEvent event) {
        //服务协议
        if (event.type == 27) {
            // Set even when the request failed, so an error still counts toward hiding the loading
            // view.
            agreementLoaded = true;
            if (emailStatusLoaded) {
                loadingView.hide();
            }
            if (event.status == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(event.message);
                    // optString returns "" for a missing key, which the isEmpty checks treat as
                    // having no link.
                    serviceAgreementUrl = jsonObject.optString("serviceAgreement");
                    privacyPolicyUrl = jsonObject.optString("privacyPolicy");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // After a failure the URLs stay unset, so both links stay inactive.
                ToastUtils.showToast(this, ErrorCodes.getErrorMessage(this, event.status));
            }

            //邮箱状态
        } else if (event.type == 28) {
            emailStatusLoaded = true;
            if (agreementLoaded) {
                loadingView.hide();
            }
            if (event.status == 200) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(event.message);
                    // optInt returns 0 for a missing key, which matches neither branch, so the
                    // drawable is left as it was.
                    status = jsonObject.optInt("status");
                    if (status == 1) {
                        emailCheckView.setBackgroundResource(R.drawable.act_login_un);
                    } else if (status == 3) {
                        emailCheckView.setBackgroundResource(R.drawable.act_login_en);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (event.type == 29) {
            // Type 29 only dismisses the loading view through the inherited dismissLoading.
            dismissLoading();
        }
    }

}
