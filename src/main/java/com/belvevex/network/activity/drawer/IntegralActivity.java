/*
 * Shows the user's score summary and lets them open the score history, the rules and a shop page.
 * onCreate wires the views, shows the loading view and asks ApiClient for the data. The reply
 * comes back later as an ApiEvent on the main thread, and events of type 36 fill the network,
 * device and usage counters and decide whether the shop link is shown. A failed reply reveals an
 * error view, and tapping it repeats the request. shopUrl is shared state: the event handler
 * writes it and the shop link's click reads it, so it stays null until a successful reply arrives.
 */
package com.belvevex.network.activity.drawer;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.api.ApiClient;
import com.belvevex.network.api.ApiEvent;
import com.belvevex.network.api.ErrorCodes;
import com.belvevex.network.dialog.OperateTitleDialog;
import com.belvevex.network.event.Empty;
import com.belvevex.network.view.LoadingView;
import com.taotronics.router.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class IntegralActivity extends BaseActivity {
    private TextView networkText;
    private TextView deviceText;
    private TextView usefulText;
    private TextView shopText;
    /**
     * Set from the "shopUrl" field of a successful reply and passed as it is to H5Activity when
     * the shop link is tapped.
     */
    private String shopUrl;
    /**
     * Built on the first help tap and reused after that; onDestroy dismisses it if it is still
     * showing.
     */
    private OperateTitleDialog ruleDialog;
    private View errorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionDialogEnabled = false;
        findViewById(R.id.activity_integral_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.activity_integral_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRuleDialog();
            }
        });


        // All three summary rows share one listener, so each opens the same score history screen.
        findViewById(R.id.activity_integral_ly1).setOnClickListener(historyClickListener);
        findViewById(R.id.activity_integral_ly2).setOnClickListener(historyClickListener);
        findViewById(R.id.activity_integral_ly3).setOnClickListener(historyClickListener);
        loadingView = (LoadingView) findViewById(R.id.loading);
        errorView = findViewById(R.id.activity_integral_error);
        // Retry repeats the request made at the end of onCreate: it shows the loader and hides the
        // error view, and the next type 36 event hides the loader again.
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingView.show();
                errorView.setVisibility(View.GONE);
                ApiClient.getInstance().getSIScore();
            }
        });
        networkText = (TextView) findViewById(R.id.activity_integral_network);
        deviceText = (TextView) findViewById(R.id.activity_integral_device);
        usefulText = (TextView) findViewById(R.id.activity_integral_useful);
        shopText = (TextView) findViewById(R.id.activity_integral_shop);
        // The ">>" suffix is added in code after the localized label.
        shopText.setText(getResources().getString(R.string.act_integral_shop) + ">>");
        shopText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openShopPage(shopUrl);
            }
        });
        // The request is sent only after every view and listener is bound, because the reply
        // handler writes into those views.
        loadingView.show();
        ApiClient.getInstance().getSIScore();
        EventBus.getDefault().post(new Empty());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ruleDialog != null && ruleDialog.isShowing()) {
            ruleDialog.dismiss();
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ApiEvent event) {
        // Only type 36 events are handled here. The loader is hidden for success and failure
        // alike.
        if (event.type == 36) {
            loadingView.hide();
            if (event.status == 200) {
                try {
                    JSONObject json = new JSONObject(event.message);
                    int count1 = json.optInt("networks");
                    int count2 = json.optInt("devices");
                    // optInt gives 0 for a missing or non-numeric key, so an absent count shows as
                    // "0".
                    int count3 = json.optInt("scores");
                    int count4 = json.optInt("consumed");
                    shopUrl = json.optString("shopUrl");
                    networkText.setText(count1 + "");
                    deviceText.setText(count2 + "");
                    // Shown as consumed over total: for example, consumed 20 and scores 100 give
                    // "20/100".
                    usefulText.setText(count4 + "/" + count3);
                    // A missing shopUrl key gives an empty string, which hides the shop link.
                    shopText.setVisibility(TextUtils.isEmpty(shopUrl) ? View.GONE : View.VISIBLE);
                } catch (JSONException e) {
                    // If the body is not valid JSON, the views keep their earlier values and the
                    // error view stays hidden.
                    e.printStackTrace();
                }
            } else {
                // Any status other than 200 shows the retry view. When ErrorCodes.isRecoverable
                // accepts the status, the force-logout dialog is shown as well.
                errorView.setVisibility(View.VISIBLE);
                if (ErrorCodes.isRecoverable(event.status)) {
                    showForceLogoutDialog();
                }
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_integral;
    }

    private View.OnClickListener historyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(IntegralActivity.this, ScoreHistoryActivity.class);
            startActivity(intent);
        }
    };


    private void openShopPage(String url) {//打开网页
        Intent intent = new Intent(IntegralActivity.this, H5Activity.class);
        // The page always gets "index" 2, and the URL goes under "tag".
        intent.putExtra("index", 2);
        intent.putExtra("tag", url);
        startActivity(intent);
    }

    private void showRuleDialog() {
        // The dialog is configured once, with the ensure button hidden, left-aligned content and a
        // close label on the cancel button.
        if (ruleDialog == null) {
            ruleDialog = new OperateTitleDialog(IntegralActivity.this);
            ruleDialog.setEnsureVisibility(View.GONE);
            ruleDialog.setContentGravity(Gravity.LEFT);
            ruleDialog.setCancelText(getResources().getString(R.string.cloese));
            ruleDialog.setTitle(getResources().getString(R.string.act_integral_rule));
            ruleDialog.setContent(getResources().getString(R.string.act_integral_rule_info));
        }
        // The isShowing check keeps a second tap from calling show on a dialog that is already
        // visible.
        if (ruleDialog != null && !ruleDialog.isShowing()) {
            ruleDialog.show();
        }
    }
}
