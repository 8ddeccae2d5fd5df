/*
 * Shows a setup-guide screen for a router with no internet, laid out by the "index" extra, with
 * buttons leading to the modem, WAN-update, static or PPPoE steps or skipping network setup.
 * Skipping sends a SetWizardSkipNetSet command over Bluetooth through BluetoothManager2, records
 * it in BluetoothManager2.lastMessage and arms a five-second timeout on TimeoutHandler. Replies
 * arrive as ResultMessage events on the main thread. A matching reply sets responded, which the
 * timeout checks before reporting an error. ErrorCode 0 calls ActivityStack.finishGuideNetworking
 * and opens GuideWirelessActivity, while ErrorCode 2 resends the command.
 */
package com.belvevex.network.activity.guide;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.bluetooth.BluetoothManager2;
import com.belvevex.network.bluetooth.BluetoothProtocol;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.event.ResultMessage;
import com.belvevex.network.util.ActivityStack;
import com.belvevex.network.util.FormatUtils;
import com.belvevex.network.util.LogUtils;
import com.belvevex.network.util.MeshStorage;
import com.taotronics.router.R;

import java.lang.ref.SoftReference;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class GuideNoNetActivity extends BaseActivity {

    /**
     * Page variant from the "index" extra. initViews configures the buttons for 1 and 5 only; the
     * default of -1 or any other value leaves the layout as inflated.
     */
    private int pageIndex;

    private TextView closeModemButton, updateButton, nextButton, escapeButton;

    private OperateDialog waitDialog;

    @Override
    protected int getLayoutId() {
        return R.layout.pager_guide_no_net;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageIndex = getIntent().getIntExtra("index", -1);
        connectionDialogEnabled = false;
        initViews();
        // The handler must exist before sendSkipNetSetCommand runs, because that method calls
        // removeMessages and sendEmptyMessageDelayed on it with no null check.
        timeoutHandler = new TimeoutHandler(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timeoutHandler != null) {
            // Dropping the pending timeout message keeps handleMessage from reporting a Bluetooth
            // error after this screen is gone. The field is nulled afterwards.
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
    }

    private void initViews() {
        findViewById(R.id.pager_guide_no_net_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tvTitle = (TextView) findViewById(R.id.pager_guide_no_net_title);
        View pageImg = findViewById(R.id.pager_guide_no_net_img);
        View noWayLy = findViewById(R.id.pager_guide_no_way_Ly);

        nextButton = (TextView) findViewById(R.id.pager_guide_no_net_next);
        escapeButton = (TextView) findViewById(R.id.pager_guide_no_net_escape);
        // The skip option needs both a supported prefix on BluetoothManager2.lastError and a
        // supported model; if either check fails the button stays hidden.
        if (FormatUtils.hasSupportedPrefix(BluetoothManager2.lastError)) {
            escapeButton.setVisibility(FormatUtils.isSupportedModel() ? View.VISIBLE : View.GONE);
        } else {
            escapeButton.setVisibility(View.GONE);
        }

        escapeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSkipNetSetCommand();
            }
        });

        closeModemButton = (TextView) findViewById(R.id.pager_guide_no_net_next1);
        updateButton = (TextView) findViewById(R.id.pager_guide_no_net_wan);
        TextView staticButton = (TextView) findViewById(R.id.pager_guide_no_net_static);
        TextView pppoeButton = (TextView) findViewById(R.id.pager_guide_no_net_pppoe);
        // Page 1 shows only the plain next button, which just closes this screen. Page 5 swaps the
        // image for the no-net error title and shows the modem, static and PPPoE choices instead.
        if (pageIndex == 1) {
            nextButton.setVisibility(View.VISIBLE);
            closeModemButton.setVisibility(View.GONE);
            updateButton.setVisibility(View.GONE);
        } else if (pageIndex == 5) {
            pageImg.setVisibility(View.GONE);
            tvTitle.setText(getResources().getString(R.string.act_no_net_error));
            noWayLy.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.GONE);
            closeModemButton.setVisibility(View.VISIBLE);
            updateButton.setVisibility(View.GONE);
            staticButton.setVisibility(View.VISIBLE);
            pppoeButton.setVisibility(View.VISIBLE);
        }

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GuideNoNetActivity.this, GuideUpdateActivity.class);
                startActivity(intent);
                finish();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        closeModemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GuideNoNetActivity.this, GuideCloseModemActivity.class);
                startActivity(intent);
                finish();
            }
        });
        // Unlike the update and modem buttons, the static and PPPoE buttons keep this screen on
        // the back stack and pass index 1 or 2 to GuideUpdateActivity.
        staticButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GuideNoNetActivity.this, GuideUpdateActivity.class);
                intent.putExtra("index", 1);
                startActivity(intent);
            }
        });
        pppoeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GuideNoNetActivity.this, GuideUpdateActivity.class);
                intent.putExtra("index", 2);
                startActivity(intent);
            }
        });
    }

    /**
     * Builds one line of command name, comma, JSON envelope and newline, writes it over Bluetooth
     * and starts the reply timeout. Event calls it again when the device answers with ErrorCode 2.
     */
    private void sendSkipNetSetCommand() {
        showLoading();
        // Cleared before writing so a reply to an earlier attempt does not count. Any older
        // timeout message is removed so only the timer of this attempt can fire.
        responded = false;
        timeoutHandler.removeMessages(1);
        try {
            StringBuilder sb = new StringBuilder();
            // substring(1) drops the leading slash, so the line starts with "SetWizardSkipNetSet,"
            // followed by the JSON object.
            sb.append("/SetWizardSkipNetSet".substring(1)).append(",");
            JSONObject aliFPPObj = new JSONObject();
            aliFPPObj.put("SIAccount", 1);
            JSONObject tempObj = new JSONObject();
            tempObj.put("AppId", MeshStorage.getOrCreateUuid(GuideNoNetActivity.this));
            tempObj.put("Timeout", 0);
            tempObj.put("ErrorCode", 0);
            // Whole seconds, e.g. 12345678 ms becomes 12345.
            tempObj.put("Timestamp", System.currentTimeMillis() / 1000);
            tempObj.put("Data", aliFPPObj);
            sb.append(tempObj.toString()).append("\n");
            LogUtils.error("bluetooth form data:" + sb.toString());
            // Recorded before the write so the ErrorCode 2 fallback in Event can tell that this
            // command was the last one sent.
            BluetoothManager2.lastMessage = "/SetWizardSkipNetSet";
            BluetoothManager2.getInstance().write(sb.toString().getBytes());
            // What 1 is the timeout that TimeoutHandler checks against responded after 5000 ms. A
            // JSONException skips both the write and the timer.
            timeoutHandler.sendEmptyMessageDelayed(1, 5000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread, so it can start and finish activities directly. Only type 22 events
     * are looked at.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ResultMessage event) {
        if (event.type == 22) {
            // A reply carrying this command marks responded, so the pending timeout no longer
            // reports an error. Its ErrorCode picks the outcome: 0 moves on to
            // GuideWirelessActivity, 2 resends, and any other code or an unparseable reply shows
            // the Bluetooth error.
            if (BluetoothProtocol.containsCommand(event.message, "/SetWizardSkipNetSet")) {
                responded = true;
                try {
                    JSONObject jo = BluetoothProtocol.parseMessage(event.message);

                    if (jo != null && jo.optInt("ErrorCode") == 0) {
                        ActivityStack.finishGuideNetworking();

                        startActivity(new Intent(GuideNoNetActivity.this, GuideWirelessActivity.class));

                        finish();
                    } else if (jo != null && jo.optInt("ErrorCode") == 2) {
                        sendSkipNetSetCommand();
                    } else {
                        ActivityStack.showBluetoothError();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ActivityStack.showBluetoothError();
                }
            } else if (event.message.contains("\"ErrorCode\":2")
                    && "/SetWizardSkipNetSet".equals(BluetoothManager2.lastMessage)) {
                // A reply that does not name the command but contains "ErrorCode":2 still counts
                // as a retry request when this command was the last one sent. responded is not set
                // here, and the resend clears it anyway.
                sendSkipNetSetCommand();
            }
        }
    }

    private TimeoutHandler timeoutHandler;
    /**
     * Set by Event when a matching reply arrives and read by TimeoutHandler. Both run on the main
     * thread because the handler is built in onCreate on the main looper.
     */
    private boolean responded;

    static class TimeoutHandler extends Handler {
        /**
         * A soft reference lets the activity be collected while a delayed message is still queued;
         * handleMessage returns early if it has been.
         */
        SoftReference<GuideNoNetActivity> activityRef;

        TimeoutHandler(GuideNoNetActivity activity) {
            activityRef = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            GuideNoNetActivity activity = activityRef.get();
            if (activity == null) return;

            // Reports an error if the device has not answered in time
            if (msg.what == 1) {
                if (!activity.responded) {
                    ActivityStack.showBluetoothError();
                }
            }
        }
    }
}
