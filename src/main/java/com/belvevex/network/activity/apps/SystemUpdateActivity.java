/*
 * Lists the firmware state of mesh devices and runs a firmware upgrade over MQTT. Each resume
 * requests either upgrade offers or only the current versions, and the replies arrive in Event,
 * which refills the list and enables the update button. After the user confirms, an upgrade plan
 * is published; an accepted plan starts one-second progress polling for download and install. When
 * install succeeds, a two-second status timer drives a simulated restart bar and, from its 30th
 * tick, polls device status until every device is online or a 200-second timeout message arrives.
 * UpdateHandler moves the timer work onto the main thread, and the resultShown flag lets only one
 * result screen or failure close happen per run.
 */
package com.belvevex.network.activity.apps;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.adapter.list.UpdateListAdapter;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.dialog.LoadingProgressDialog;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.entity.app.SystemUpdateEntity;
import com.belvevex.network.event.ActiveState;
import com.belvevex.network.event.Reserved;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.FormatUtils;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.util.ToastUtils;
import com.belvevex.network.view.LoadingView;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemUpdateActivity extends BaseActivity {

    /**
     * UpdateListAdapter receives this list in onCreate, and replies clear and refill it in place
     * before calling notifyDataSetChanged.
     */
    private ArrayList<SystemUpdateEntity> systemEntities = new ArrayList<>();

    private TextView updateButton;
    private ListView updateListView;
    private UpdateListAdapter updateAdapter;

	private OperateDialog confirmDialog;
    private LoadingProgressDialog progressDialog;
    private UpdateHandler handler;
    private Timer progressTimer;
    private Timer statusTimer;
    /**
     * Lets setStatusTimer ignore a second activation. Repeated UpgradeSucc replies would otherwise
     * reset fakeProgress to 0 and restart the timer.
     */
    private boolean statusTimerActive;
    /**
     * The simulated restart percentage. The status timer thread adds 1 every two seconds, and
     * handler message 3 adds 5 every second during the final run-up.
     */
    private int fakeProgress;
    /**
     * The last download and install percentages from /GetUpgradeProg. A timeout warning uses them
     * to pick result stage 0 or 1.
     */
    private int downloadProgress;
    private int upgradeProgress;
	/**
	 * The last UpgradeStatus array from /GetDeviceUpgradeStatus. It stays null until the first
	 * reply, and showUpgradeResult treats null as failure.
	 */
	private JSONArray deviceUpgradeStatuses;

	/**
	 * Set once every listed device reports Online 1. The 200-second timeout message then does
	 * nothing.
	 */
	private boolean allDevicesOnline;
	/**
	 * DeviceSn of the entry whose RouterType is 0 (the last one wins). sendUpgradePlan sends it as
	 * "SN" on the first plan item.
	 */
	private String routerSn;
	/**
	 * A one-shot guard so only one result screen or failure close happens per upgrade run;
	 * sendUpgradePlan resets it.
	 */
	private boolean resultShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Keeps the display from timing out while this screen is shown, since an upgrade run can
		// take several minutes of polling.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		connectionDialogEnabled = false;

        titleView = findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.app_tag5_s2));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });

        loadingView = findViewById(R.id.loading);
        updateListView = findViewById(R.id.activity_system_update_list);
        // The update button lives in a footer view, so it scrolls with the list and takes the
        // position just after the last row.
        View field = LayoutInflater.from(this).inflate(R.layout.activity_system_update_footer, null);
        updateButton = field.findViewById(R.id.activity_system_update_tv);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				confirmUpdate();
            }
        });

        // The footer is added before setAdapter, which older ListView versions require.
        updateListView.addFooterView(field);
        updateAdapter = new UpdateListAdapter(this, systemEntities);
        updateListView.setAdapter(updateAdapter);

		updateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				if (systemEntities.size() > 0) {
					// Positions at or past the list size are the footer. A row opens details only
					// if it is eligible: status 1 and a non-empty new version that differs from
					// the old one. sendUpgradePlan and the update button use the same test.
					if (i < systemEntities.size() &&
							systemEntities.get(i).getStatus() == 1 &&
							!TextUtils.isEmpty(systemEntities.get(i).getOldVersion()) &&
							!TextUtils.isEmpty(systemEntities.get(i).getNewVersion()) &&
							!systemEntities.get(i).getOldVersion().equals(systemEntities.get(i).getNewVersion())) {
						Intent intent = new Intent(SystemUpdateActivity.this, SystemUpdateDetailActivity.class);
						// The cast means SystemUpdateEntity must implement Parcelable, or this
						// throws ClassCastException.
						intent.putExtra("index", (Parcelable) systemEntities.get(i));
						startActivity(intent);
					}
				}
			}
		});

        progressDialog = new LoadingProgressDialog(this);
        // Created after progressDialog because every handler message uses the dialog.
        handler = new UpdateHandler(SystemUpdateActivity.this);
    }

    /**
     * Holds the activity through a SoftReference, so queued or delayed messages do not keep a
     * closed screen alive. Messages are dropped once the reference clears. Codes: 1 shows a
     * restart percentage, 2 means all devices are back, 3 steps the run-up, 4 shows the result,
     * and 256 is the 200-second timeout.
     */
    static class UpdateHandler extends Handler {

        SoftReference<SystemUpdateActivity> activityRef;

        UpdateHandler(SystemUpdateActivity activity){
            activityRef = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SystemUpdateActivity activity = activityRef.get();
            if (activity == null) {
            	return;
			}
            // Code 1 comes from the status timer thread with fakeProgress boxed in obj. The
            // restart text it sets is also the marker that stops /GetUpgradeProg replies from
            // overwriting the dialog.
            if (msg.what == 1) {
                if (!activity.progressDialog.isShowing()) {
                    activity.progressDialog.show();
                }
                activity.progressDialog.setProgress((int) msg.obj);
                activity.progressDialog.setInfo(activity.getResources().getString(R.string.act_update_progress_restart));
            } else if (msg.what == 2) {
            	// The timer stops posting after 99, so 99 jumps straight to 100. Any other value
            	// runs up by 5 per second: from 40, message 3 reaches 100 on its 12th run, about
            	// 11 s later, and the result follows 1 s after that.
            	if (activity.fakeProgress == 99) {
					activity.progressDialog.setProgress(100);
					sendEmptyMessageDelayed(4, 1000);
				} else {
					sendEmptyMessage(3);
				}
			} else if (msg.what == 3) {
            	activity.fakeProgress += 5;
				if (activity.fakeProgress >= 100) {
					activity.progressDialog.setProgress(100);
					sendEmptyMessageDelayed(4, 1000);
				} else {
					activity.progressDialog.setProgress(activity.fakeProgress);
					sendEmptyMessageDelayed(3, 1000);
				}
			} else if (msg.what == 4) {
				activity.showUpgradeResult();
				if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
					activity.progressDialog.dismiss();
				}
			} else if (msg.what == 256) {
            	// Posted 200 s after install success. It acts only if the devices never all came
            	// back, showing a result from the last statuses (a failure close if none arrived)
            	// and stopping status polling.
            	if (!activity.allDevicesOnline) {
					activity.showUpgradeResult();
					activity.setStatusTimer(false);
					if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
						activity.progressDialog.dismiss();
					}
				}
			}
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the list on every return to this screen, such as back from the detail screen,
        // and greys out the button until a reply arrives.
        onLoadingFinished();
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops both timers and clears queued messages. Nulling handler lets the timer task's
		// local copy check skip late ticks.
		setProgressTimer(false);
		setStatusTimer(false);
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (confirmDialog != null && confirmDialog.isShowing()) {
			confirmDialog.dismiss();
		}
	}

	@Override
	protected int getLayoutId() {
        return R.layout.activity_system_update;
    }

	@Override
	protected void onLoadingFinished() {
		// The button stays disabled and grey until an upgrade-info reply finds an eligible device.
		updateButton.setEnabled(false);
		updateButton.setTextColor(Color.parseColor("#B2B2B2"));
		loadingView.show();
		// States 2 and 3, or a local-only broker link, request only current versions; replies to
		// that request never enable the button. A server connection, or no connection at all,
		// requests upgrade offers.
		if (MeshApplication.getCurrentState() == 2 || MeshApplication.getCurrentState() == 3) {
			requestSysVerInfo();
		} else {
			if (MqttManager.getInstance().isServerConnected()) {
				requestUpgradeInfo();
			} else {
				if (MqttManager.getInstance().isLocalConnected()) {
					requestSysVerInfo();
				} else {
					requestUpgradeInfo();
				}
			}
		}
	}

	private void requestUpgradeInfo() {
		final String sysLocale = FormatUtils.getSystemLanguageTag();
		try {
			JSONObject element = new JSONObject();
			JSONObject data = new JSONObject();
			data.put("Language", sysLocale);
			element.put("AppId", MeshStorage.getOrCreateUuid(this));
			element.put("Timeout", 0);
			element.put("ErrorCode", 0);
            element.put("Data", data);
			// Registers the request with BaseActivity's request tracking; the reply branch in
			// Event removes the /GetUpgradeInfo and /GetUpgradeInfoV2 entries from
			// pendingRequests.
			recordRequestTime("/GetUpgradeInfo");
			MqttManager.getInstance().publish("/GetUpgradeInfo", element.toString().getBytes(), true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    private void requestSysVerInfo() {
        try {
            JSONObject element = new JSONObject();
			JSONArray array = new JSONArray();
			JSONObject data = new JSONObject();
            data.put("NodeSn", "");
			data.put("Version", "");
			data.put("Name", "");
			array.put(data);
			element.put("AppId", MeshStorage.getOrCreateUuid(this));
            element.put("Timeout", 0);
            element.put("ErrorCode", 0);
            element.put("Data", array);
            recordRequestTime("/GetSysVerInfo");
            MqttManager.getInstance().publish("/GetSysVerInfo", element.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void confirmUpdate() {
        if (confirmDialog == null) {
			confirmDialog = new OperateDialog(this);
			confirmDialog.setCancelText(getResources().getString(R.string.act_update_dialog_update));
			confirmDialog.setEnsureText(getResources().getString(R.string.dazoo_cancel));
			confirmDialog.setTitle(getResources().getString(R.string.dialog_update_title));
        }
		// The listener is set again on every show. The plan is sent only when the press reports
		// isCancel false.
		confirmDialog.setOperateListener(new OperateDialog.OnOperateListener() {
			@Override
			public void onOperateClicked(boolean isCancel) {
				if (!isCancel) {
					sendUpgradePlan();
				}
			}
		});
		confirmDialog.show();
    }

    private void sendUpgradePlan() {
		try {
			JSONObject element = new JSONObject();
			JSONArray array = new JSONArray();
			for (int i = 0; i < systemEntities.size(); i++) {
				SystemUpdateEntity entity = systemEntities.get(i);
				// Only eligible devices go into the plan, using the same test as the list click
				// and the button.
				if (entity.getStatus() == 1 &&
					!TextUtils.isEmpty(entity.getOldVersion()) &&
					!TextUtils.isEmpty(entity.getNewVersion()) &&
					!entity.getOldVersion().equals(entity.getNewVersion())) {
					JSONObject data = new JSONObject();
					// Only the first plan item carries the router serial. If routerSn is null,
					// org.json's put drops the "SN" key instead of writing it.
					if (array.length() == 0) {
						data.put("SN", routerSn);
					}
					data.put("NodeSn", systemEntities.get(i).getDeviceSn());
					data.put("Url", systemEntities.get(i).getDownLoadUrl());
					data.put("MD5", systemEntities.get(i).getMd5());
					data.put("Version", systemEntities.get(i).getNewVersion());
					array.put(data);
				}
			}
			element.put("AppId", MeshStorage.getOrCreateUuid(this));
			element.put("Timeout", 0);
			element.put("ErrorCode", 0);
			element.put("Data", array);
			// The timestamp is in whole seconds since the epoch.
			element.put("Timestamp", System.currentTimeMillis() / 1000);
			// Clears state left by an earlier run before the new plan. This drops the pending
			// timeout and the old /GetUpgradeProg timing, resets the flags, and blanks the dialog
			// text so the restart-text check in Event no longer matches.
			handler.removeMessages(256);
			requestStartTimes.remove("/GetUpgradeProg");
			requestBaseTimes.remove("/GetUpgradeProg");
			allDevicesOnline = false;
			resultShown = false;
			progressDialog.setInfo("");
			recordRequestTime("/SetSysUpgradePlan");
			// Progress polling starts only after the plan reply returns ErrorCode 0.
			MqttManager.getInstance().publish("/SetSysUpgradePlan", element.toString().getBytes(), false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancels any running timer first, so at most one poller exists. Ticks run on the Timer
	 * thread, the first one immediately and then every second. Each tick records a request time,
	 * and each reply stamps requestBaseTimes.
	 */
	private void setProgressTimer(boolean active) {
		if (active) {
			if (progressTimer != null) {
				progressTimer.cancel();
				progressTimer = null;
			}
			progressTimer = new Timer();
			progressTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						JSONObject element = new JSONObject();
						JSONObject data = new JSONObject();
						data.put("ErrorCode", 0);
						data.put("DownloadProg", 0);
						data.put("UpgradeProg", 0);
						data.put("UpgradeSucc", 0);
						element.put("AppId", MeshStorage.getOrCreateUuid(SystemUpdateActivity.this));
						element.put("Timeout", 0);
						element.put("ErrorCode", 0);
						element.put("Data", data);
						recordRequestTime("/GetUpgradeProg");
						MqttManager.getInstance().publish("/GetUpgradeProg", element.toString().getBytes(), true);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, 0, 1000);
		} else {
			if (progressTimer != null) {
				progressTimer.cancel();
				progressTimer = null;
			}
		}
	}

	// Advances the restart progress every tick and, from the 30th tick on, polls the device upgrade status.
	private void setStatusTimer(boolean active) {
		// Ignores a second activation while running, so fakeProgress is not reset mid-restart.
		// Deactivating always clears the flag.
		if (statusTimerActive && active) {
			return;
		}
		statusTimerActive = active;
		if (active) {
			fakeProgress = 0;
			if (statusTimer != null) {
				statusTimer.cancel();
				statusTimer = null;
			}
			statusTimer = new Timer();
			statusTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Tick n runs about 2(n−1) s after start. Polling therefore begins at tick 30,
					// about 58 s in, and the bar stops moving after tick 99, about 196 s in, just
					// before the 200-second timeout.
					fakeProgress += 1;
					if (fakeProgress <= 99) {
						Message message = Message.obtain();
						message.what = 1;
						message.obj = fakeProgress;
						// Reads the field once, because onDestroy on the main thread can null it
						// between the check and the send.
						UpdateHandler updateHandler = handler;
						if (updateHandler != null) {
							updateHandler.sendMessage(message);
						}
					}
					if (fakeProgress >= 30) {
						try {
							JSONObject element = new JSONObject();
							JSONObject data = new JSONObject();
							element.put("AppId", MeshStorage.getOrCreateUuid(SystemUpdateActivity.this));
							element.put("Timeout", 0);
							element.put("ErrorCode", 0);
							element.put("Data", data);
							MqttManager.getInstance().publish("/GetDeviceUpgradeStatus", element.toString().getBytes(), true);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}, 0, 2000);
		} else {
			if (statusTimer != null) {
				statusTimer.cancel();
				statusTimer = null;
			}
		}
	}

	@Override
	protected void onRequestTimeoutWarning(String module) {
		// Only progress polling leads to a result here. A download below 100 gives stage 0, a
		// finished download with install below 100 gives stage 1, and nothing happens when both
		// are at 100.
		if ("/GetUpgradeProg".equals(module)) {
			if (downloadProgress < 100) {
				startResultActivity(0);
			} else if (upgradeProgress < 100) {
				startResultActivity(1);
			}
		}
	}

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage messageEvent) {
        if (messageEvent.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetUpgradeInfo") ||
			messageEvent.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetUpgradeInfoV2")) {
            pendingRequests.remove("/GetUpgradeInfo");
            pendingRequests.remove("/GetUpgradeInfoV2");
            try {
                loadingView.hide();
                Gson parser = new Gson();
                systemEntities.clear();
                JSONObject element = new JSONObject(messageEvent.getMessage());
                if (element.optInt("ErrorCode") == 0) {
                    JSONArray array = element.optJSONArray("Data");
                    boolean enable = false;
					for (int i = 0; i < array.length(); i++) {
						SystemUpdateEntity entity = parser.fromJson(array.optString(i), SystemUpdateEntity.class);
						// The button is enabled if at least one entry is eligible.
						if (!enable &&
							!TextUtils.isEmpty(entity.getOldVersion()) &&
							!TextUtils.isEmpty(entity.getNewVersion()) &&
							!entity.getOldVersion().equals(entity.getNewVersion()) &&
							entity.getStatus() == 1) {
							enable = true;
						}
						if (entity.getRouterType() == 0) {
							routerSn = entity.getDeviceSn();
						}
                        systemEntities.add(entity);
                    }
					updateAdapter.notifyDataSetChanged();
					updateButton.setEnabled(enable);
					updateButton.setTextColor(enable ? Color.parseColor("#EB6100") : Color.parseColor("#B2B2B2"));
                } else {
					ToastUtils.showToast(this, getResources().getString(R.string.update_fail_info));
					finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
		} else if (messageEvent.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetSysVerInfo")) {
			pendingRequests.remove("/GetSysVerInfo");
			try {
				loadingView.hide();
				systemEntities.clear();
				JSONObject element = new JSONObject(messageEvent.getMessage());
				if (element.optInt("ErrorCode") == 0) {
					JSONArray array = element.optJSONArray("Data");
					// Version-only replies store the same value as old and new version, so no row
					// is eligible: row taps do nothing and the button stays disabled.
					for (int i = 0; i < array.length(); i++) {
						JSONObject data = array.optJSONObject(i);
						SystemUpdateEntity entity = new SystemUpdateEntity();
						entity.setNickName(data.optString("Name"));
						entity.setDeviceSn(data.optString("NodeSn"));
						entity.setOldVersion(data.optString("Version"));
						entity.setNewVersion(data.optString("Version"));
						systemEntities.add(entity);
					}
					updateAdapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (messageEvent.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetUpgradeProg")) {
			// Stamps the arrival time of each progress reply.
			requestBaseTimes.put("/GetUpgradeProg", System.currentTimeMillis());
			try {
				JSONObject element = new JSONObject(messageEvent.getMessage());
				if (element.optInt("ErrorCode") == 0) {
					JSONObject data = element.optJSONObject("Data");
					int errorCode = data.optInt("ErrorCode");
					downloadProgress = data.optInt("DownloadProg");
					upgradeProgress = data.optInt("UpgradeProg");
					int upgradeSucc = data.optInt("UpgradeSucc");
					if (errorCode == 0) {
						// Once the handler has shown the restart text, progress replies leave the
						// dialog alone, because the restart phase now drives it.
						if (!getResources().getString(R.string.act_update_progress_restart).equals(progressDialog.getInfo())) {
							// Install progress takes over once it is above 0. Download 100 with
							// upgrade 0 shows 100 with the download text; upgrade 20 then shows 20
							// with the install text.
							if (upgradeProgress > 0) {
								progressDialog.setProgress(upgradeProgress);
								progressDialog.setInfo(getResources().getString(R.string.act_update_progress_update));
							} else {
								progressDialog.setProgress((downloadProgress > 0) ? downloadProgress : 0);
								progressDialog.setInfo(getResources().getString(R.string.act_update_progress_download));
							}
							if (!progressDialog.isShowing()) {
								progressDialog.show();
							}
							// Install succeeded: polling stops, the restart phase starts, and the
							// 200-second timeout is armed.
							if (upgradeSucc == 1) {
								setProgressTimer(false);
								setStatusTimer(true);
								handler.sendEmptyMessageDelayed(256, 200000);
							}
						}
					} else if (errorCode == 1) {
						// Inner ErrorCode 1 is a failure; the download percentage decides whether
						// it is reported as stage 0 or stage 1.
						if (downloadProgress < 100) {
							startResultActivity(0);
						} else {
							startResultActivity(1);
						}
					} else {
						ToastUtils.showToast(this, getResources().getString(R.string.update_fail_info));
						finish();
					}
				} else {
					// A non-zero outer ErrorCode is handled like UpgradeSucc 1: progress polling
					// stops and the restart phase begins.
					setProgressTimer(false);
					setStatusTimer(true);
					handler.sendEmptyMessageDelayed(256, 200000);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				ToastUtils.showToast(this, getResources().getString(R.string.update_fail_info));
				finish();
			}
		} else if (messageEvent.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetDeviceUpgradeStatus")) {
			try {
				JSONObject element = new JSONObject(messageEvent.getMessage());
				if (element.optInt("ErrorCode") == 0) {
					JSONObject data = element.optJSONObject("Data");
					// Kept for showUpgradeResult, which may run later from handler message 4 or
					// 256.
					deviceUpgradeStatuses = data.optJSONArray("UpgradeStatus");
					int onlineCount = 0;
					for (int i = 0; i < deviceUpgradeStatuses.length(); i++) {
						JSONObject status = deviceUpgradeStatuses.optJSONObject(i);
						if (status.optInt("Online") == 1) {
							onlineCount += 1;
						}
					}
					// An empty status array also counts as all online, since 0 equals 0.
					if (onlineCount == deviceUpgradeStatuses.length()) {
						allDevicesOnline = true;
						setStatusTimer(false);
						handler.sendEmptyMessage(2);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				ToastUtils.showToast(this, getResources().getString(R.string.update_fail_info));
				finish();
			}
		} else if (messageEvent.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/SetSysUpgradePlan")) {
			pendingRequests.remove("/SetSysUpgradePlan");
			try {
				JSONObject element = new JSONObject(messageEvent.getMessage());
				if (element.optInt("ErrorCode") == 0) {
					// An accepted plan starts progress polling; a rejected or unreadable reply
					// closes the screen with a failure toast.
					setProgressTimer(true);
				} else {
					ToastUtils.showToast(SystemUpdateActivity.this, getResources().getString(R.string.update_fail_info));
					finish();
				}
			} catch (JSONException e) {
				ToastUtils.showToast(SystemUpdateActivity.this, getResources().getString(R.string.update_fail_info));
				finish();
				e.printStackTrace();
			}
		}
    }



	/**
	 * Counts a device as succeeded when its Status is 1, and as failed otherwise. A null array
	 * means no status ever arrived, which gives a failure toast and close.
	 */
	private void showUpgradeResult() {
		if (deviceUpgradeStatuses == null) {
			ToastUtils.showToast(this, getResources().getString(R.string.update_fail_info));
			finish();
		} else {
			int failedCount = 0;
			int succeededCount = 0;
			for (int i = 0; i < deviceUpgradeStatuses.length(); i++) {
				JSONObject status = deviceUpgradeStatuses.optJSONObject(i);
				status.optString("DeviceSn");
				if (status.optInt("Status") == 1) {
					succeededCount += 1;
				} else {
					failedCount += 1;
				}
			}
			// Reserved is posted when no device failed, including an empty array;
			// ActiveState(true) is posted when at least one succeeded.
			if (failedCount == 0) {
				EventBus.getDefault().post(new Reserved());
			}
			if (succeededCount != 0) {
				EventBus.getDefault().post(new ActiveState(true));
			}
			startResultWithCounts(succeededCount, failedCount);
		}
	}

	/**
	 * Synchronized together with resultShown, so only the first of the timeout callback and the
	 * error replies opens a result. Stage 0 or 1 goes in "index", and this screen stays open
	 * underneath.
	 */
	private synchronized void startResultActivity(int i) {
		if (resultShown) {
			return;
		}
		resultShown = true;
		setProgressTimer(false);
		setStatusTimer(false);
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		Intent intent = new Intent(this, SystemUpdateResultActivity.class);
		intent.putExtra("index", i);
		startActivity(intent);
	}

	/**
	 * Example: three statuses, two with Status 1, give index 2, "tag" 2 and "hour" 1. With no
	 * successes, the result is a failure toast and this screen closes.
	 */
	private synchronized void startResultWithCounts(int succeededCount, int failedCount) {
		if (resultShown) {
			return;
		}
		resultShown = true;
		setProgressTimer(false);
		setStatusTimer(false);
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (succeededCount > 0) {
			Intent intent = new Intent(this, SystemUpdateResultActivity.class);
			intent.putExtra("index", 2);
			intent.putExtra("tag", succeededCount);
			intent.putExtra("hour", failedCount);
			startActivity(intent);
		} else {
			ToastUtils.showToast(this, getResources().getString(R.string.update_fail_info));
			finish();
		}
	}

}
