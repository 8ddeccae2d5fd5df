/*
 * Runs a network check over Bluetooth while an image spins, then opens the screen that matches the
 * result the remote side reports. Each start sends a DoWizardNetCheck command, and replies that
 * arrive through the event bus chain further DoWizardNetCheck or GetWizardNetCheck requests as
 * delayed handler messages, until a GetWizardNetCheck reply reports a final status. A repeating
 * timer sets timeoutReached every 45 seconds and queues a timeout, so codes that may still change
 * keep being polled until then. A final code passes through resetCheck, dispatchResult and the
 * handler, which hold it until at least five seconds have passed since start, and then goToResult
 * picks the next activity. The branches that open a screen set idle so that the next onResume
 * starts over.
 */
package com.belvevex.network.activity.guide;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.bluetooth.BluetoothManager2;
import com.belvevex.network.bluetooth.BluetoothProtocol;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.event.ResultMessage;
import com.belvevex.network.util.ActivityStack;
import com.belvevex.network.util.LogUtils;
import com.belvevex.network.util.MeshStorage;
import com.taotronics.router.R;

import java.lang.ref.SoftReference;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuideNetworkingActivity extends BaseActivity {

    /**
     * Drives every step on the main thread: 10 sends DoWizardNetCheck, 11 sends GetWizardNetCheck,
     * 256 is the timeout, 1 and 2 deliver a result, and 4096 and 4097 check that a reply came.
     */
    private NetworkingHandler networkingHandler;

    private TextView stepText;
    private View closeView;
    private ImageView animView;
    private OperateDialog operateDialog;
    private ObjectAnimator rotateAnimator;

    private Timer pollTimer;

    /**
     * Holds the last Wan1ResultCode from a final status reply, or 256 on timeout;
     * dispatchResult(0) reads it from here.
     */
    private int resultCode;  //错误码
    /**
     * Stays -1 until the first check starts in onResume; handler message 1 measures elapsed time
     * from it.
     */
    private long startTime = -1;

    /**
     * Written on the timer's thread and read on the main thread; result codes 4, 8, 9 and 10 count
     * as final only once it is true.
     */
    private boolean timeoutReached = false;
    /**
     * True before the first check and again after a result screen is opened; it decides whether
     * onResume restarts the check and whether onPause stops the timer.
     */
    private boolean idle = true;
    /**
     * Set both when a command is sent and when its reply arrives, so the 4096 and 4097 checks can
     * tell whether a reply came within five seconds.
     */
    private long doCheckTime;
    private long getCheckTime;

    @Override
    protected int getLayoutId()
    {
        return R.layout.pager_guide_networking;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        connectionDialogEnabled = false;
        networkingHandler = new NetworkingHandler(this);
        initViews();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Coming back from a dialog or another screen in the middle of a check does not start a
        // second chain; after a result screen set idle, returning restarts from step one.
        if (idle)
        {
            idle = false;
            stepText.setText(getResources().getString(R.string.act_networking_step1));
            startTime = System.currentTimeMillis();
            networkingHandler.sendEmptyMessage(10);

            startWaiting();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // During a running check idle is false, so the timer keeps counting toward the timeout
        // while the activity is paused.
        if (idle)
        {
            stopTimer();
        }
    }

    /**
     * 开始旋转动画,每45秒标记一次超时,并在5秒后发送超时消息
     */
    private void startWaiting()
    {
        startRotation();
        timeoutReached = false;
        // A new Timer each time; it first fires after 45 s and then every 45 s, and each firing
        // queues another 256 message. Example: start at 0 ms, flag set at 45000 ms, timeout
        // handled at 50000 ms.
        pollTimer = new Timer();
        pollTimer.schedule(new TimerTask()
        {

            @Override
            public void run()
            {
                // Runs on the Timer's own thread, so it only sets the flag and posts; the result
                // work happens when the handler receives 256.
                timeoutReached = true;
                networkingHandler.sendEmptyMessageDelayed(256, 5000);
            }
        }, 45000, 45000);
    }

    private void stopTimer()
    {
        if (pollTimer != null)
        {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        stopRotation();
        stopTimer();
        if (networkingHandler != null)
        {
            // Drops every queued message, the reply checks included, so none runs against the
            // destroyed activity.
            networkingHandler.removeCallbacksAndMessages(null);
            networkingHandler = null;
        }
        if (operateDialog != null && operateDialog.isShowing())
        {
            operateDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed()
    {
        // When the close view is hidden, back asks for confirmation instead of leaving.
        if (closeView.getVisibility() == View.VISIBLE)
        {
            super.onBackPressed();

        } else
        {
            showExitDialog();
        }
    }

    private void showExitDialog()
    {
        // The dialog is built once and reused; confirming returns to the home screen, and
        // cancelling only closes it.
        if (operateDialog == null)
        {
            operateDialog = new OperateDialog(this);
            operateDialog.setTitle(getResources().getString(R.string.dialog_guide_exit_info));
            operateDialog.setEnsureText(getResources().getString(R.string.ensure));
            operateDialog.setCancelText(getResources().getString(R.string.dazoo_cancel));
            operateDialog.setOperateListener(new OperateDialog.OnOperateListener()
            {
                @Override
                public void onOperateClicked(boolean ok)
                {
                    if (ok)
                    {
                        ActivityStack.returnToHome();
                    }
                }
            });
        }

        if (operateDialog != null && !operateDialog.isShowing())
        {
            operateDialog.show();
        }
    }

    private void startRotation()
    {
        rotateAnimator = ObjectAnimator.ofFloat(animView, "rotation", 0.0f, 360f);
        rotateAnimator.setDuration(3000);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        // Repeats until stopRotation cancels it.
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);// 设置动画重复次数
        rotateAnimator.setRepeatMode(ValueAnimator.RESTART);// 动画重复模式
        rotateAnimator.start();
    }

    private void stopRotation()
    {
        // The animator is cancelled only while running, but the rotation is reset to 0 in every
        // case so the image comes to rest upright.
        if (rotateAnimator != null && rotateAnimator.isRunning())
        {
            rotateAnimator.cancel();
            rotateAnimator = null;
        }
        animView.setRotation(0);
        animView.invalidate();
    }

    private void initViews()
    {
        stepText = (TextView) findViewById(R.id.pager_guide_networking_titleTv);
        closeView = findViewById(R.id.pager_guide_networking_close);
        closeView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (closeView.getVisibility() == View.VISIBLE)
                {
                    finish();
                }
            }
        });
        findViewById(R.id.pager_guide_networking_contentTv).setVisibility(View.GONE);
        animView = (ImageView) findViewById(R.id.pager_guide_networking_animImg);
    }

    /**
     * 轮询 DoCheck
     */
    private void sendDoNetCheck()
    {
        try
        {
            // With false, resetCheck returns at once, so sending leaves the timer and queued
            // messages in place.
            resetCheck(false);

            StringBuilder builder = new StringBuilder();

            // Wire format is the command name without its leading slash, a comma, the JSON body
            // and a newline, e.g. "DoWizardNetCheck,{...}\n".
            builder.append("/DoWizardNetCheck".substring(1));
            builder.append(",");

            JSONObject java = new JSONObject();
            JSONArray myJsonArray = new JSONArray();

            JSONObject arr1 = new JSONObject();
            // Both WAN entries ask for a check with the value 1.
            arr1.put("Wan1DoNetCheck", 1);
            myJsonArray.put(arr1);

            JSONObject arr2 = new JSONObject();
            arr2.put("Wan2DoNetCheck", 1);
            myJsonArray.put(arr2);

            java.put("AppId", MeshStorage.getOrCreateUuid(this));
            java.put("Timeout", 0);
            java.put("ErrorCode", 0);
            java.put("Data", myJsonArray);

            builder.append(java.toString());

            builder.append("\n");

            LogUtils.error("bluetooth form msg:" + builder.toString());
            // Keeps the slash form, because the fallback branch in Event compares against these
            // exact strings to choose which command to resend.
            BluetoothManager2.lastMessage = "/DoWizardNetCheck";
            BluetoothManager2.getInstance().write(builder.toString().getBytes());

            doCheckTime = System.currentTimeMillis();

            // After 5 s message 4096 compares the clock with doCheckTime to detect a missing
            // reply.
            networkingHandler.sendEmptyMessageDelayed(4096, 5000);

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void sendGetNetCheck()
    {
        // Returns without sending or queuing the reply check while another activity is on top.
        if(!ActivityStack.getTopActivityName().equals("GuideNetworkingActivity")){
            return;
        }
        try
        {
            StringBuilder builder = new StringBuilder();

            builder.append("/GetWizardNetCheck".substring(1));
            builder.append(",");

            JSONObject java = new JSONObject();
            JSONArray myJsonArray = new JSONArray();

            JSONObject arr1 = new JSONObject();
            arr1.put("Wan1StepCode", 0);
            arr1.put("Wan1ResultCode", 0);
            arr1.put("Wan1StatusCode", 0);
            myJsonArray.put(arr1);

            JSONObject arr2 = new JSONObject();
            arr2.put("Wan2StepCode", 0);
            arr2.put("Wan2ResultCode", 0);
            arr2.put("Wan2StatusCode", 0);
            myJsonArray.put(arr2);

            java.put("AppId", MeshStorage.getOrCreateUuid(this));
            java.put("Timeout", 0);
            java.put("ErrorCode", 0);
            java.put("Data", myJsonArray);

            builder.append(java.toString());

            builder.append("\n");

            LogUtils.error("bluetooth form msg:" + builder.toString());
            BluetoothManager2.lastMessage = "/GetWizardNetCheck";
            BluetoothManager2.getInstance().write(builder.toString().getBytes());

            getCheckTime = System.currentTimeMillis();

            // After 5 s message 4097 compares the clock with getCheckTime to detect a missing
            // reply.
            networkingHandler.sendEmptyMessageDelayed(4097, 5000);

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void goToResult(int resultCode)
    {
        // Clears queued polls and the timeout so no more commands follow once a screen is chosen.
        networkingHandler.removeMessages(10);
        networkingHandler.removeMessages(11);
        networkingHandler.removeMessages(256);
        if (resultCode == 1 || resultCode == 5)
        {
            idle = true;
            Intent intent = new Intent(this, GuideNoNetActivity.class);
            intent.putExtra("index", resultCode);
            startActivity(intent);

        } else if (resultCode == 3)
        {
            idle = true;
            Intent intent = new Intent(this, GuidePPOEActivity.class);
            startActivity(intent);

        } else if (resultCode == 2)
        {
            idle = true;
            Intent intent = new Intent(this, GuideResultActivity.class);
            intent.putExtra("index", resultCode);
            startActivity(intent);

        } else if (resultCode == 4)
        {
            // Code 4 is final only after timeoutReached; before that it is polled again in 2 s.
            if (timeoutReached)
            {
                idle = true;
                Intent intent = new Intent(this, GuideResultActivity.class);
                intent.putExtra("index", resultCode);
                startActivity(intent);
            } else
            {
                networkingHandler.sendEmptyMessageDelayed(11, 2000);
            }
        } else if (resultCode == 7)
        {
            idle = true;
            Intent intent = new Intent(this, GuideResultActivity.class);
            // Code 7 opens the same result screen as code 2, with index 2.
            intent.putExtra("index", 2);
            startActivity(intent);

        } else if (resultCode == 8 || resultCode == 9 || resultCode == 10)
        {
            if (timeoutReached)
            {
                idle = true;
                Intent intent = new Intent(this, GuideNetworkingFailActivity.class);
                // Every failure uses index 10; the reason text travels in the "tag" extra that
                // GuideNetworkingFailActivity shows.
                intent.putExtra("index", 10);
                String reason;
                if (resultCode == 8)
                {
                    reason = getResources().getString(R.string.act_guide_error_reason1);
                } else if (resultCode == 9)
                {
                    reason = getResources().getString(R.string.act_guide_error_reason2);
                } else
                {
                    reason = getResources().getString(R.string.act_guide_error_reason3);
                }
                intent.putExtra("tag", reason);
                startActivity(intent);

            } else
            {
                networkingHandler.sendEmptyMessageDelayed(11, 2000);
            }

        } else if (resultCode == 256)
        {
            //超时(timeout)
            idle = true;
            Intent intent = new Intent(this, GuideNetworkingFailActivity.class);
            intent.putExtra("index", 10);
            intent.putExtra("tag", getResources().getString(R.string.act_guide_error_default));
            startActivity(intent);
        }
    }

    /**
     * 联网结果分发
     *
     * @param errorCode 0:分发结果 非0:跳转升级页面
     */
    private void dispatchResult(int errorCode)
    {
        if (errorCode == 0)
        {
            Message msg = Message.obtain();
            msg.what = 1;
            // Boxed as an Integer; handler messages 1 and 2 unbox it with an int cast.
            msg.obj = resultCode;
            networkingHandler.sendMessage(msg);
        } else
        {
            // This branch stops the timer, the rotation and the queued timeout, and opens
            // GuideUpdateActivity at once, without the five-second hold.
            if (pollTimer != null)
            {
                pollTimer.cancel();
                pollTimer = null;
            }
            stopRotation();

            networkingHandler.removeMessages(256);
            idle = true;
            startActivity(new Intent(this, GuideUpdateActivity.class));
        }
    }

    private void resetCheck(boolean reset)
    {
        if (reset)
        {
            if (pollTimer != null)
            {
                pollTimer.cancel();
                pollTimer = null;
            }
            stopRotation();
            networkingHandler.removeMessages(10);
            networkingHandler.removeMessages(11);
            networkingHandler.removeMessages(256);
            // Always dispatches 0, so each final result goes through handler message 1 and its
            // minimum display time.
            dispatchResult(0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ResultMessage event)
    {
        // Only events of type 22 are handled; any other type is ignored.
        if (event.type == 22)
        {
            if (BluetoothProtocol.containsCommand(event.message, "/DoWizardNetCheck"))
            {
                // Moving the stamp to the reply time makes the pending 4096 check find less than
                // 5000 ms elapsed.
                doCheckTime = System.currentTimeMillis();

                try
                {
                    JSONObject json = BluetoothProtocol.parseMessage(event.message);
                    // ErrorCode 0 moves on to polling the status after 2 s, ErrorCode 2 resends
                    // DoWizardNetCheck after 2 s, and a null parse or any other code shows the
                    // Bluetooth error.
                    if (json != null && json.optInt("ErrorCode") == 0)
                    {
                        networkingHandler.sendEmptyMessageDelayed(11, 2000);
                    } else
                    {
                        if (json != null && json.optInt("ErrorCode") == 2)
                        {
                            networkingHandler.sendEmptyMessageDelayed(10, 2000);
                        } else
                        {
                            ActivityStack.showBluetoothError();
                        }
                    }

                } catch (JSONException e)
                {
                    e.printStackTrace();
                    ActivityStack.showBluetoothError();
                }
            } else if (BluetoothProtocol.containsCommand(event.message, "/GetWizardNetCheck"))
            {
                getCheckTime = System.currentTimeMillis();

                try
                {
                    JSONObject json = BluetoothProtocol.parseMessage(event.message);
                    if (json != null && json.optInt("ErrorCode") == 0)
                    {
                        JSONArray arr = json.optJSONArray("Data");
                        // Only the first Data entry, the Wan1 fields, is read; the Wan2 entry is
                        // ignored.
                        JSONObject data = arr.optJSONObject(0);
                        int stepCode = data.optInt("Wan1StepCode");

                        // Step codes outside 1 to 3 leave the current text unchanged.
                        if (stepCode == 1)
                        {
                            stepText.setText(getResources().getString(R.string.act_networking_step1));

                        } else if (stepCode == 2)
                        {
                            stepText.setText(getResources().getString(R.string.act_networking_step2));

                        } else if (stepCode == 3)
                        {
                            stepText.setText(getResources().getString(R.string.act_networking_step3));
                        }

                        int statusCode = data.optInt("Wan1StatusCode");

                        // Status 0 or 1 restarts with DoWizardNetCheck, 2 polls again, and 3
                        // carries a result; any other status queues nothing, so only the timer's
                        // 256 message ends the wait.
                        if (statusCode == 0 || statusCode == 1)
                        {
                            networkingHandler.sendEmptyMessageDelayed(10, 2000);

                        } else if (statusCode == 2)
                        {
                            networkingHandler.sendEmptyMessageDelayed(11, 2000);
                        } else if (statusCode == 3)
                        {
                            resultCode = data.optInt("Wan1ResultCode");

                            // These codes may still change, so before timeoutReached they are
                            // polled again instead of being reported.
                            if (resultCode == 4 || resultCode == 8 || resultCode == 9 || resultCode == 10)
                            {
                                if (timeoutReached)
                                {
                                    resetCheck(true);
                                } else
                                {
                                    networkingHandler.sendEmptyMessageDelayed(11, 2000);
                                }
                            } else
                            {
                                resetCheck(true);
                            }
                        }
                    } else
                    {
                        // ErrorCode 2 on a status reply asks for the same poll again after 2 s.
                        if (json != null && json.optInt("ErrorCode") == 2)
                        {
                            networkingHandler.sendEmptyMessageDelayed(11, 2000);
                        } else
                        {
                            ActivityStack.showBluetoothError();
                        }
                    }

                } catch (JSONException e)
                {
                    e.printStackTrace();
                    ActivityStack.showBluetoothError();
                }
            }else{
                // A plain substring match on the raw reply; it resends whichever of the two
                // commands lastMessage names, and any other reply is ignored.
                if(event.message.contains("\"ErrorCode\":2")){
                    if("/DoWizardNetCheck".equals(BluetoothManager2.lastMessage)){
                        networkingHandler.sendEmptyMessageDelayed(10, 2000);
                    }else if("/GetWizardNetCheck".equals(BluetoothManager2.lastMessage)){
                        networkingHandler.sendEmptyMessageDelayed(11, 2000);
                    }
                }
            }
        }
    }


    /**
     * Static and holding only a SoftReference, so queued messages do not keep the activity
     * strongly reachable; once the reference is cleared, messages are dropped.
     */
    static class NetworkingHandler extends Handler
    {
        SoftReference<GuideNetworkingActivity> activityRef;

        NetworkingHandler(GuideNetworkingActivity activity)
        {
            this.activityRef = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            GuideNetworkingActivity activity = activityRef.get();
            if (activity == null)
            {
                return;
            }

            long stagingTime = System.currentTimeMillis() - activity.startTime;

            if (msg.what == 1)
            {
                int resultCode = (int) msg.obj;
                Message message = Message.obtain();
                message.what = 2;
                message.obj = resultCode;
                // Keeps the checking screen up for at least 5 s from startTime. Example: a result
                // at 3200 ms is delayed by 1800 ms, and a result at 7000 ms is passed on at once.
                if (stagingTime >= 5000)
                {
                    sendMessage(message);

                } else
                {

                    sendMessageDelayed(message, 5000 - stagingTime);
                }
            } else if (msg.what == 2)
            {
                int resultCode = (int) msg.obj;
                activity.goToResult(resultCode);

            } else if (msg.what == 10)
            {
                activity.sendDoNetCheck();

            } else if (msg.what == 11)
            {
                activity.sendGetNetCheck();

            } else if (msg.what == 256)
            {
                // A timeout is dropped while another activity is on top; the timer is still
                // running, so its next firing queues another one.
                if (!ActivityStack.getTopActivityName().equals("GuideNetworkingActivity"))
                {
                    return;
                }
                // Set before resetCheck because dispatchResult reads the field, not an argument.
                activity.resultCode = 256;
                activity.resetCheck(true);

            } else if (msg.what == 4096)
            {
                long nowTime = System.currentTimeMillis();
                long staging = nowTime - activity.doCheckTime;
                // The gap exceeds 5000 ms only if no reply moved the stamp since sending. Example:
                // sent at 0, reply at 1200, check near 5000 gives about 3800, so no error.
                if (staging > 5000)
                {
                    ActivityStack.showBluetoothError();
                }

            } else if (msg.what == 4097)
            {
                long nowTime = System.currentTimeMillis();
                long staging = nowTime - activity.getCheckTime;
                if (staging > 5000)
                {
                    ActivityStack.showBluetoothError();
                }
            }
        }
    }
}
