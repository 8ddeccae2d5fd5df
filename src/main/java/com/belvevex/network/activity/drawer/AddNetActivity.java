/*
 * Walks the user through adding a mesh node across four ViewPager pages: a placement page with a
 * live signal gauge, two tip pages and a search page. On the placement page a /SetRssiLevel
 * request goes over the local MQTT link, and a successful reply starts a one-second polling loop.
 * AddNetHandler message 0 drives that loop, publishing /GetRssiLevel and passing each reply to
 * updateSignalView, which moves a marker and enables Next only at -70 or stronger. Selecting the
 * search page publishes /GetNewNodeSN with a timeout and starts a spinner. The reply or the
 * timeout posts message 1, which opens SearchDeviceActivity no sooner than five seconds after the
 * page appeared. Closing or going back is decided by the shared MeshApplication.loggedIn and
 * BluetoothManager2.connected flags.
 */
package com.belvevex.network.activity.drawer;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.activity.guide.GuideRestartActivity;
import com.belvevex.network.adapter.drawer.ViewPagerAdapter;
import com.belvevex.network.anim.CircleAnimation;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.bluetooth.BluetoothManager2;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.dialog.OperateTitleDialog;
import com.belvevex.network.event.TypeHolder;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.ActivityStack;
import com.belvevex.network.util.LogUtils;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.util.NetworkUtils;
import com.belvevex.network.util.ToastUtils;
import com.taotronics.router.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddNetActivity extends BaseActivity
{
    // 控件
    private ViewPager viewPager;
    /**
     * Marker that updateSignalView slides along the gauge; showNodeError hides it.
     */
    private View signalPos;
    /**
     * signalPos1 to signalPos4 are only looked up and null-checked before a gauge update; nothing
     * else here reads them.
     */
    private View signalPos1;
    private View signalPos2;
    private View signalPos3;
    private View signalPos4;
    private TextView positionText;
    private TextView escapeButton;
    private TextView nextButton;
    private View scanImage;
    private OperateDialog exitDialog;

    // Wifi管理器
    private WifiManager wifiManager;

    /**
     * Page the screen opened on, read from the "index" extra; only 0, the placement page, lets
     * events and handler messages 56 and 291 update the signal.
     */
    private int index;

    /**
     * Replaced with the Mac24G values from each successful /GetExistNode reply; duplicates
     * collapse because it is a set.
     */
    private Set<String> existingMacs = new HashSet<>();

    private ObjectAnimator signalAnimator;
    private CircleAnimation scanAnimation;

    /**
     * Time the search page was last selected; message 1 measures the five-second minimum wait from
     * here.
     */
    private long pageShowTime;

    // 网络请求间隔时间戳
    private long lastRssiRequestTime = -1;
    /**
     * lastRssiRequestTime keeps /GetRssiLevel publishes at least 800 ms apart, and
     * lastRssiResponseTime drops replies within 100 ms of the last handled one; -1 means nothing
     * sent or handled yet.
     */
    private long lastRssiResponseTime = -1;

    private Timer timer;

    /**
     * Posts the polling and navigation messages; onDestroy sets it to null, which stops
     * requestNodeRssi from scheduling further rounds.
     */
    private AddNetHandler handler;

    /**
     * Layout values computed on the first gauge update and then reused; -1 marks a value not yet
     * computed.
     */
    private float signalMargin = -1;
    private float pixelsPerRssiStep = -1;
    private float screenWidth = -1;

    /**
     * Smoothed signal level in dBm, kept between -85 and -30 once set; -1 means no reading yet.
     */
    private int rssi = -1;

    /**
     * Polling rounds since the last /GetRssiLevel reply; any reply resets it, and hitting the
     * limit makes the handler drop the gauge to -85.
     */
    private int retryCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // 关闭链接提示框
        connectionDialogEnabled = false;

        handler = new AddNetHandler(this);

        initViews();

        // 初始化Wifi管理器
        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

        initData();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cancels the spinner; the handler is then emptied and nulled so no queued poll or
        // navigation message reaches the destroyed activity.
        stopScan();

        if (handler != null)
        {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        // A dialog still showing when the activity is destroyed would leave its window attached to
        // it.
        if (exitDialog != null)
        {
            if (exitDialog.isShowing())
                exitDialog.dismiss();
        }

        cancelTimer();
    }

    private void cancelTimer()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    private void initViews()
    {
        viewPager = (ViewPager) findViewById(R.id.activity_add_net_viewpager);

        // The order pages are added fixes the indexes used throughout: 0 placement, 1 tips, 2
        // hint, 3 search.
        List<View> dataList = new ArrayList();

        View pagerPosition = LayoutInflater.from(this).inflate(R.layout.pager_networking_position, null);
        // Close uses the same three-way rule as onBackPressed.
        pagerPosition.findViewById(R.id.pager_networking_position_close).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 判断是否登录
                if (MeshApplication.loggedIn)
                {
                    // 判断蓝牙连接状态
                    if (BluetoothManager2.connected)
                    {
                        // 退出并重启动设备
                        showExitDialog();
                    } else
                    {
                        // Logged in but with no Bluetooth link there is no device to restart, so
                        // the login is dropped and the user returns to the network list.
                        MeshApplication.loggedIn = false;
                        // 回到设备列表
                        ActivityStack.backToNetworkList();
                    }
                } else
                {
                    finish();
                }
            }
        });

        signalPos = pagerPosition.findViewById(R.id.pager_networking_position_pos);
        signalPos1 = pagerPosition.findViewById(R.id.pager_networking_position_pos1);
        signalPos2 = pagerPosition.findViewById(R.id.pager_networking_position_pos2);
        signalPos3 = pagerPosition.findViewById(R.id.pager_networking_position_pos3);
        signalPos4 = pagerPosition.findViewById(R.id.pager_networking_position_pos4);

        escapeButton = (TextView) pagerPosition.findViewById(R.id.pager_networking_position_escape);
        // Skip asks for confirmation, then moves to the tips page even while Next is disabled.
        escapeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OperateTitleDialog dialog = new OperateTitleDialog(AddNetActivity.this);
                dialog.setCancelText(getResources().getString(R.string.dazoo_cancel));
                dialog.setEnsureText(getResources().getString(R.string.ensure));
                dialog.setTitle(getResources().getString(R.string.add_net_escape_title));
                dialog.setContent(getResources().getString(R.string.add_net_escape));
                dialog.setOperateListener(new OperateTitleDialog.OnOperateTitleListener()
                {
                    @Override
                    public void onOperate(boolean ensure)
                    {
                        if (ensure)
                        {
                            viewPager.setCurrentItem(1);
                        }
                    }
                });
                dialog.show();
            }
        });

        positionText = (TextView) pagerPosition.findViewById(R.id.pager_networking_position_posTv);

        nextButton = (TextView) pagerPosition.findViewById(R.id.pager_networking_position_next);
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A disabled Next already gets no clicks; this check also ignores taps while it is
                // not visible.
                if (nextButton.getVisibility() == View.VISIBLE)
                {
                    viewPager.setCurrentItem(1);
                }
            }
        });

        dataList.add(pagerPosition);

        View pagerTips = LayoutInflater.from(this).inflate(R.layout.pager_networking_tips, null);
        // Same close handling as on the placement page.
        pagerTips.findViewById(R.id.pager_networking_tips_close).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 判断是否登录
                if (MeshApplication.loggedIn)
                {
                    // 判断蓝牙连接状态
                    if (BluetoothManager2.connected)
                    {
                        // 退出并重启动设备
                        showExitDialog();
                    } else
                    {
                        MeshApplication.loggedIn = false;
                        // 回到设备列表
                        ActivityStack.backToNetworkList();
                    }
                } else
                {
                    finish();
                }
            }
        });

        pagerTips.findViewById(R.id.pager_networking_tips_next).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                viewPager.setCurrentItem(2);
            }
        });

        dataList.add(pagerTips);

        View pagerHint = LayoutInflater.from(this).inflate(R.layout.pager_networking_hint, null);
        pagerHint.findViewById(R.id.pager_networking_hint_close).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 判断是否登录
                if (MeshApplication.loggedIn)
                {
                    // 判断蓝牙连接状态
                    if (BluetoothManager2.connected)
                    {
                        // 退出并重启动设备
                        showExitDialog();
                    } else
                    {
                        MeshApplication.loggedIn = false;
                        // 回到设备列表
                        ActivityStack.backToNetworkList();
                    }
                } else
                {
                    finish();
                }
            }
        });

        pagerHint.findViewById(R.id.pager_networking_hint_next).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                viewPager.setCurrentItem(3);
            }
        });

        dataList.add(pagerHint);

        View pagerSearch = LayoutInflater.from(this).inflate(R.layout.pager_networking_search, null);
        scanImage = pagerSearch.findViewById(R.id.pager_networking_search_img);
        // Manual entry replaces this screen with ScanActivity.
        pagerSearch.findViewById(R.id.pager_networking_search_hand).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(AddNetActivity.this, ScanActivity.class);
                startActivity(intent);
                finish();
            }
        });

        dataList.add(pagerSearch);

        ViewPagerAdapter adapter = new ViewPagerAdapter(dataList);
        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
                // 搜索页：开始获取新节点
                if (position == 3)
                {
                    // Recorded before the request so message 1 can hold navigation until five
                    // seconds after this moment.
                    pageShowTime = System.currentTimeMillis();
                    requestNewNodeSn();
                    // Each selection of page 3 starts a new request and a new spinner.
                    startScanAnimation();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });

        // 获取传递过来的索引位置
        index = getIntent().getIntExtra("index", 0);

        // 指向传入的页面
        viewPager.setCurrentItem(index);

        // 获取远程节点信息
        if (index == 0)
        {
            // Only the placement page starts the signal exchange; opening on any other page leaves
            // the gauge idle.
            refreshSignal();
        }
    }

    /**
     * A logged-in session with a live Bluetooth link must confirm a restart, a logged-in session
     * without one returns to the network list, and otherwise the activity closes normally.
     */
    @Override
    public void onBackPressed()
    {
        // 监听返回键
        // 判断登录状态
        if (MeshApplication.loggedIn)
        {
            // 判断蓝牙连接状态
            if (BluetoothManager2.connected)
            {
                // 退出并重启动设备
                showExitDialog();
            } else
            {
                MeshApplication.loggedIn = false;
                // 回到设备列表
                ActivityStack.backToNetworkList();
            }
        } else
        {
            super.onBackPressed();
        }
    }

    /**
     * 显示退出对话框
     */
    private void showExitDialog()
    {
        // Built on first use and reused; it is shown only when not already visible.
        if (exitDialog == null)
        {
            exitDialog = new OperateDialog(this);
            exitDialog.setTitle(getResources().getString(R.string.dialog_guide_exit_restart_title));
            exitDialog.setEnsureText(getResources().getString(R.string.ensure));
            exitDialog.setCancelText(getResources().getString(R.string.dazoo_cancel));
            exitDialog.setOperateListener(ensure -> {
                restartGuide(ensure);
            });
        }
        if (exitDialog != null && !exitDialog.isShowing())
        {
            exitDialog.show();
        }
    }

    /**
     * 重启设置
     */
    private void restartGuide(boolean ensure)
    {
        // Cancel leaves the user on this screen with the login still set.
        if (ensure)
        {
            // 重置登录状态
            MeshApplication.loggedIn = false;
            // 跳转到重新启动页面
            Intent intent = new Intent(AddNetActivity.this, GuideRestartActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_add_net;
    }

    /**
     * A TypeHolder of type 0 reruns the signal exchange, but only for a screen opened on the
     * placement page.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(TypeHolder holder)
    {
        // 更新远程节点的信息
        if (index == 0)
        {
            if (holder.type == 0)
            {
                refreshSignal();
            }
        }
    }

    /**
     * 刷新信号强度
     */
    private void refreshSignal()
    {
        // 判断是否本地连接
        if (MqttManager.getInstance().isLocalConnected())
        {
            // The exchange starts with /SetRssiLevel; polling begins only when that reply reports
            // ErrorCode 0.
            sendRssiLevelRequest();
        } else
        {
            showNodeError();
        }
    }

    private void showNodeError()
    {
        // The current SSID is filled into the add_node_error text, shown in red, and Next is
        // disabled.
        String hint = String.format(getResources().getString(R.string.add_node_error), MeshApplication.getCurrentSsid());
        positionText.setText(hint);
        positionText.setTextColor(Color.parseColor("#FF3B30"));
        signalPos.setVisibility(View.INVISIBLE);

        // 按钮置灰
        nextButton.setEnabled(false);
        nextButton.setTextColor(Color.parseColor("#B2B2B2"));
        nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_send_disable));
    }

    private void sendRssiLevelRequest()
    {
        try
        {
            JSONObject requestObject = new JSONObject();
            JSONObject dataObject = new JSONObject();
            // Data carries this phone's local IP, and AppId is the stored UUID that Event uses as
            // the reply topic prefix.
            dataObject.put("Ip", NetworkUtils.getLocalIpAddress(this));
            requestObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            requestObject.put("Timeout", 0);
            requestObject.put("ErrorCode", 0);
            requestObject.put("Data", dataObject);
            MqttManager.getInstance().publishLocal("/SetRssiLevel",
                    requestObject.toString().getBytes(), false);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * One polling round: updates the retry count, schedules the next round in one second while
     * page 0 is shown, and publishes /GetRssiLevel unless one went out in the last 800 ms. Without
     * a local link it shows the error instead, and since nothing reschedules, the loop ends.
     */
    private void requestNodeRssi()
    {
        LogUtils.error("getNodeRssi...");

        // 判断链接
        if (MqttManager.getInstance().isLocalConnected())
        {
            try
            {
                // 拼接请求参数
                JSONObject obj = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("RssiLevel", 0);
                obj.put("AppId", MeshStorage.getOrCreateUuid(this));
                obj.put("Timeout", 0);
                obj.put("ErrorCode", 0);
                obj.put("Data", data);
                // 定时轮询，间隔1秒
                if (handler != null)
                {
                    // Counts 0 to 9 step up to 1 to 10; the eleventh round in a row without a
                    // reply sees 10 and posts message 291. A reply in between resets the count to
                    // 0.
                    if (retryCount < 0)
                    {
                        retryCount = 0;
                    } else if (retryCount < 10)
                    {
                        retryCount++;
                    } else
                    {
                        handler.sendEmptyMessage(291);
                    }
                    // Rounds continue only while the placement page is visible; leaving it ends
                    // the loop.
                    if (viewPager.getCurrentItem() == 0)
                        handler.sendEmptyMessageDelayed(0, 1000);
                }
                // Keeps publishes at least 800 ms apart even when rounds come closer together.
                if (System.currentTimeMillis() - lastRssiRequestTime > 800)
                {
                    lastRssiRequestTime = System.currentTimeMillis();
                    MqttManager.getInstance().publishLocal("/GetRssiLevel", obj.toString().getBytes(), true);
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        } else
        {
            showNodeError();
        }
    }

    /**
     * 开始查询动画
     */
    private void startScanAnimation()
    {
        if (scanImage != null)
        {
            // A CircleAnimation inset by the 40 dimen, running a two-second linear cycle repeated
            // without end (repeat count -1) until stopScan cancels it.
            int padding = getResources().getDimensionPixelOffset(R.dimen.layout_dimen_40);
            scanAnimation = new CircleAnimation(padding);
            scanAnimation.setDuration(2000);
            scanAnimation.setInterpolator(new LinearInterpolator());
            scanAnimation.setRepeatCount(-1);
            scanAnimation.setRepeatMode(Animation.RESTART);
            scanImage.startAnimation(scanAnimation);
        }
    }

    /**
     * 结束查询动画
     */
    private void stopScan()
    {
        if (scanAnimation != null)
        {
            scanAnimation.cancel();
            scanAnimation = null;
        }
    }

    /**
     * 获取最新的节点
     */
    private void requestNewNodeSn()
    {
        try
        {
            JSONObject jsonObject = new JSONObject();
            JSONArray array = new JSONArray();
            JSONObject dataObject = new JSONObject();
            // Data is a one-element array whose GetNewNode key is empty; the reply's serial number
            // is read back from the same key.
            dataObject.put("GetNewNode", "");
            array.put(dataObject);
            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            jsonObject.put("Data", array);
            // The timeout is armed before publishing; the reply handler and onTimeout both act
            // only while "/GetNewNodeSN" is still in pendingRequests. Unlike the signal requests,
            // this goes through publish rather than publishLocal.
            startTimeout("/GetNewNodeSN");
            MqttManager.getInstance().publish("/GetNewNodeSN", jsonObject.toString().getBytes(), true);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 响应超时
     */
    @Override
    protected void onTimeout(String api)
    {
        // A timed-out request still pending counts as an empty result, so message 1 goes on to the
        // search-device screen with an empty serial number; other APIs get the base handling.
        if ("/GetNewNodeSN".equals(api))
        {
            if (pendingRequests.contains(api))
            {
                Message msg1 = Message.obtain();
                msg1.what = 1;
                msg1.obj = "";
                handler.sendMessage(msg1);
            }
        } else
        {
            super.onTimeout(api);
        }
    }

    /**
     * 接收mqtt响应消息
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage event)
    {
        // Topics are matched with the app UUID as prefix, the same value sent as AppId.
        if (event.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetNewNodeSN"))
        {
            if (pendingRequests.contains("/GetNewNodeSN"))
            {
                // Removed first so a later timeout no longer counts; a reply arriving after the
                // user left page 3 is then dropped.
                pendingRequests.remove("/GetNewNodeSN");
                if (viewPager.getCurrentItem() != 3) return;
                try
                {
                    JSONObject jsonObject = new JSONObject(event.getMessage());
                    if (jsonObject.optInt("ErrorCode") == 0)
                    {
                        JSONArray array = jsonObject.optJSONArray("Data");
                        // Every failure here, such as a nonzero code, a missing Data or first
                        // element, or bad JSON, still posts message 1 with an empty serial number,
                        // so the flow advances.
                        String nodeSn = "";
                        if (array != null)
                        {
                            JSONObject dataObject = array.optJSONObject(0);
                            if (dataObject != null)
                            {
                                nodeSn = dataObject.optString("GetNewNode");
                            }
                        }
                        Message msg1 = Message.obtain();
                        msg1.what = 1;
                        msg1.obj = nodeSn;
                        handler.sendMessage(msg1);
                    } else
                    {
                        Message msg1 = Message.obtain();
                        msg1.what = 1;
                        msg1.obj = "";
                        handler.sendMessage(msg1);
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    Message msg1 = Message.obtain();
                    msg1.what = 1;
                    msg1.obj = "";
                    handler.sendMessage(msg1);
                }
            }
        }
        // 接收到获取节点信号强度响应
        else if (event.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetRssiLevel"))
        {
            // Any reply counts as an answer for the retry limit.
            if (retryCount > 0)
            {
                retryCount = 0;
            }
            // 判断本地连接
            if (!MqttManager.getInstance().isLocalConnected())
            {
                showNodeError();
                return;
            }
            // Replies within 100 ms of the last handled one are dropped, so a burst moves the
            // marker only once.
            if (lastRssiResponseTime != -1 && (System.currentTimeMillis() - lastRssiResponseTime) < 100)
            {
                return;
            }
            lastRssiResponseTime = System.currentTimeMillis();
            try
            {
                JSONObject json = new JSONObject(event.getMessage());
                // ErrorCode 0 moves the gauge; 323 restarts from /SetRssiLevel; other codes leave
                // the display as it is.
                if (json.optInt("ErrorCode") == 0)
                {
                    JSONObject data = json.optJSONObject("Data");
                    // RssiLevel defaults to 0 when absent, which updateSignalView clamps to -30.
                    int signal = data.optInt("RssiLevel");
                    data.optInt("Hop");
                    if (positionText != null && signalPos != null && signalPos1 != null && signalPos2 != null && signalPos3 != null && signalPos4 != null)
                    {
                        updateSignalView(signalPos, signal);
                    }
                } else if (json.optInt("ErrorCode") == 323)
                {
                    // 重新获取
                    refreshSignal();
                } else
                {
                    // 获取失败
                    json.optInt("ErrorCode");
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        } else if (event.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/SetRssiLevel"))
        {
            try
            {
                JSONObject json = new JSONObject(event.getMessage());
                // ErrorCode 0 starts the polling loop, 324 shows the node error, and other codes
                // do nothing.
                if (json.optInt("ErrorCode") == 0)
                {
                    // 主动获取rssi值
                    requestNodeRssi();
                } else if (json.optInt("ErrorCode") == 324)
                {
                    showNodeError();
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        } else if (event.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetExistNode"))
        {
            try
            {
                JSONObject object = new JSONObject(event.getMessage());
                if (object.optInt("ErrorCode") == 0)
                {
                    JSONArray array = object.optJSONArray("Data");
                    // Cleared only on a successful reply, so a failed one keeps the previous set.
                    existingMacs.clear();
                    if (array != null)
                    {
                        for (int i = 0; i < array.length(); i++)
                        {
                            String node = array.optJSONObject(i).optString("Mac24G");
                            existingMacs.add(node);
                        }
                    }
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * 更新网络强度
     *
     * @param signal
     */
    private void updateSignalView(View view, int signal)
    {
        // Clamps to the gauge range, so -20 becomes -30 and -90 becomes -85. A reading at either
        // limit replaces the average outright; others are averaged with the previous value by
        // integer division. For example, previous -60 and new -71 give -131 / 2 = -65, since Java
        // truncates toward zero.
        if (signal > -30) signal = -30;
        if (signal < -85) signal = -85;
        if (signal == -30 || signal == -85)
        {
            this.rssi = signal;
        } else
        {
            if (rssi == -1)
                rssi = signal;
            else
                rssi = (rssi + signal) / 2;
        }
        view.setPivotX(0.5f);
        view.setPivotY(0.5f);
        if (view.getVisibility() != View.VISIBLE)
        {
            view.setVisibility(View.VISIBLE);
        }
        // Screen width and margin are read once and reused on later calls.
        if (screenWidth == -1)
            screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        if (signalMargin == -1)
            signalMargin = getResources().getDimensionPixelOffset(R.dimen.layout_dimen_30);

        // A running animation is cancelled so the new one starts from the marker's current x.
        if (signalAnimator != null)
        {
            if (signalAnimator.isRunning())
            {
                signalAnimator.cancel();
                signalAnimator = null;
            }
        }
        // 55 is the dBm span from -30 to -85, so each dBm moves the marker (screenWidth - 2 *
        // margin) / 55 pixels.
        if (pixelsPerRssiStep == -1)
            pixelsPerRssiStep = ((screenWidth - signalMargin * 2) / 55);
        // With screenWidth 1080 and margin 60 the step is 960 / 55 ≈ 17.45. rssi -65 gives 35 *
        // 17.45 ≈ 611, above the margin, so subtracting and re-adding 60 leaves 611. rssi -30
        // gives 0, not above the margin, so it becomes 60. rssi -85 gives 960, equal to the cap,
        // so it stays 960.
        float xPos = -30 - rssi; // 最大-30，最小-85
        xPos = pixelsPerRssiStep * xPos;
        if (xPos > signalMargin) xPos -= signalMargin;
        xPos += signalMargin;
        if (xPos > (screenWidth - signalMargin * 2))
            xPos = screenWidth - signalMargin * 2;

        // At -70 or stronger the text turns green and Next is enabled; weaker readings show the
        // far hint in red and disable Next.
        if (rssi >= -70)
        {
            positionText.setText(getResources().getString(R.string.add_node_close_right));
            positionText.setTextColor(Color.parseColor("#57B47C"));
        } else
        {
            positionText.setText(getResources().getString(R.string.add_node_far));
            positionText.setTextColor(Color.parseColor("#FF3B30"));
        }
        // 按钮置灰
        if (nextButton != null)
        {
            if (rssi >= -70)
            {
                nextButton.setEnabled(true);
                nextButton.setTextColor(Color.parseColor("#ffffff"));
                nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_wireless_save_tt));
            } else
            {
                nextButton.setEnabled(false);
                nextButton.setTextColor(Color.parseColor("#B2B2B2"));
                nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_send_disable));
            }
        }
        // Slides the marker from its current x to the new position over one second.
        signalAnimator = ObjectAnimator.ofFloat(view, "x", view.getX(), (float) xPos);
        signalAnimator.setDuration(1000);
        signalAnimator.start();
    }

    /**
     * 跳转到搜索设备页面
     *
     * @param tag
     */
    private void jumpToSearchDevice(String tag)
    {
        // The serial number, which may be empty, is passed as a String under the "index" key.
        Intent intent = new Intent(this, SearchDeviceActivity.class);
        intent.putExtra("index", tag);
        startActivity(intent);
        finish();
    }

    /**
     * 提示设备离线并关闭页面
     */
    private void exit()
    {
        // Reached through handler message 2: shows the offline toast and closes the screen.
        ToastUtils.showToast(this, getResources().getString(R.string.error_device_offline));
        finish();
    }

    private void initData()
    {

    }

    /**
     * Created in onCreate, so it runs on the main thread's looper. It holds the activity through a
     * SoftReference, so queued messages do nothing once the activity has been collected.
     */
    private static class AddNetHandler extends Handler
    {
        SoftReference<AddNetActivity> activityRef;

        AddNetHandler(AddNetActivity activity)
        {
            activityRef = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            AddNetActivity activity = activityRef.get();

            if (activity == null) return;

            // 刷新rssi值
            if (msg.what == 0)
            {
                activity.requestNodeRssi();
            } else if (msg.what == 1)
            {
                // 获取最新节点返回
                if (ActivityStack.getTopActivityName().equals("AddNetActivity"))
                {
                    String node = (String) msg.obj;
                    // Enforces five seconds on the search page: a result 2000 ms after the page
                    // appeared is re-posted as message 3 with a 3000 ms delay.
                    long delta = System.currentTimeMillis() - activity.pageShowTime;
                    if (delta >= 5 * 1000)
                    {
                        activity.jumpToSearchDevice(node);
                    } else
                    {
                        Message msg1 = Message.obtain();
                        msg1.what = 3;
                        msg1.obj = node;
                        activity.handler.sendMessageDelayed(msg1, (5 * 1000) - delta);
                    }
                }
            }
            // 提示离线并退出
            else if (msg.what == 2)
            {
                activity.exit();
            } else if (msg.what == 3)
            {
                // The delayed message checks the top activity again, since the user may have left
                // during the wait.
                if (ActivityStack.getTopActivityName().equals("AddNetActivity"))
                {
                    String node = (String) msg.obj;
                    activity.jumpToSearchDevice(node);
                }
            }
            // 刷新远程节点信息
            else if (msg.what == 56)
            {
                if (activity.index == 0)
                {
                    // Message 56 carries an int reading, where 100 means an error rather than a
                    // level.
                    int rssi = (int) msg.obj;
                    if (rssi == 100)
                    {
                        activity.showNodeError();
                    } else
                    {
                        activity.updateSignalView(activity.signalPos, rssi);
                    }
                }
            } else if (msg.what == 291)
            {
                // 重试10次后置灰
                if (activity.index == 0)
                {
                    // Retry limit reached: the count resets and the gauge shows -85, which
                    // disables Next.
                    activity.retryCount = 0;
                    activity.updateSignalView(activity.signalPos, -85);
                }
            }
        }
    }
}
