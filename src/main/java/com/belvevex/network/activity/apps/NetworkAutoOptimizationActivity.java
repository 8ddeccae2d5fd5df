/*
 * Shows and changes the router's automatic optimisation settings (channel, bandwidth and power)
 * and its roaming settings (fast roaming, AP steering and band steering) over MQTT. On creation it
 * publishes two read requests whose Data objects list the wanted keys with 0 placeholders, and the
 * MQTT replies come back through the EventBus handler on topics prefixed with the app's UUID. The
 * handler sets the six switches from the replies and hides the loading view only after both have
 * arrived. Changes are sent back one key at a time: auto settings through a confirmation dialog,
 * roaming settings through switch listeners.
 */
package com.belvevex.network.activity.apps;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.view.IOSSwitchButton;
import com.belvevex.network.view.LoadingView;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkAutoOptimizationActivity extends BaseActivity
{
	/**
	 * Auto-optimisation switches, handled as indices 0, 1 and 2 by showOptimizeDialog and
	 * saveAutoOptimizeSetting; their rows are wired to the dialog, and this class sets no change
	 * listener on these switches.
	 */
	private IOSSwitchButton autoChannelSwitch;
	private IOSSwitchButton autoBandwidthSwitch;
	private IOSSwitchButton autoPowerSwitch;

	/**
	 * Roaming switches, handled as indices 0, 1 and 2 by saveRoamingSetting; their change
	 * listeners are attached only after a successful roaming reply.
	 */
	private IOSSwitchButton fastRoamingSwitch;
	private IOSSwitchButton apSteeringSwitch;
	private IOSSwitchButton bandSteeringSwitch;

	/**
	 * Each flag is set when its reply arrives, so whichever reply comes second hides the loading
	 * view.
	 */
	private boolean infoLoaded = false;
	private boolean roamingLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		initViews();

		// Called right after initViews because the reply handler writes into the switches and
		// loading view found there.
		onLoadingFinished();
	}

	private void initViews()
	{
		titleView = (TitleView) findViewById(R.id.titleView);
		titleView.setTitle(getResources().getString(R.string.app_tag1_s2));
		titleView.setLeftClickedListener(new TitleView.LeftClickListener()
		{
			@Override
			public void onLeftClicked()
			{
				finish();
			}
		});

		loadingView = (LoadingView) findViewById(R.id.loading);

		autoChannelSwitch = (IOSSwitchButton) findViewById(R.id.activity_net_auto_ch);
		findViewById(R.id.activity_net_auto_chLy).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showOptimizeDialog(0);
			}
		});

		autoBandwidthSwitch = (IOSSwitchButton) findViewById(R.id.activity_net_auto_bw);
		findViewById(R.id.activity_net_auto_bwrLy).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showOptimizeDialog(1);
			}
		});

		autoPowerSwitch = (IOSSwitchButton) findViewById(R.id.activity_net_auto_pwr);
		findViewById(R.id.activity_net_auto_pwrLy).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showOptimizeDialog(2);
			}
		});

		fastRoamingSwitch = (IOSSwitchButton) findViewById(R.id.activity_net_auto_fast);
		apSteeringSwitch = (IOSSwitchButton) findViewById(R.id.activity_net_auto_ap);
		bandSteeringSwitch = (IOSSwitchButton) findViewById(R.id.activity_net_auto_band);
	}

	@Override
	protected void onLoadingFinished()
	{
		try
		{
			loadingView.show();

			// Data names the three auto keys with 0 values as a template of the fields to return.
			JSONObject publishObject = new JSONObject();
			JSONObject bodyObject = new JSONObject();
			bodyObject.put("AutoCh", 0);
			bodyObject.put("AutoBw", 0);
			bodyObject.put("AutoPwr", 0);
			publishObject.put("AppId", MeshStorage.getOrCreateUuid(this));
			publishObject.put("Timeout", 0);
			publishObject.put("ErrorCode", 0);
			publishObject.put("Data", bodyObject);
			// The reply comes back on this topic prefixed with the app UUID; startTimeout gets the
			// bare topic, the same key that Event later removes from pendingRequests.
			MqttManager.getInstance().publish("/GetAutoOptimezeInfo", publishObject.toString().getBytes(), true);
			startTimeout("/GetAutoOptimezeInfo");

			JSONObject publishObject1 = new JSONObject();
			JSONObject bodyObject1 = new JSONObject();
			bodyObject1.put("FtEnable", 0);
			bodyObject1.put("ApStrgEnable", 0);
			bodyObject1.put("BndStrgEnable", 0);
			publishObject1.put("AppId", MeshStorage.getOrCreateUuid(this));
			publishObject1.put("Timeout", 0);
			publishObject1.put("ErrorCode", 0);
			publishObject1.put("Data", bodyObject1);
			MqttManager.getInstance().publish("/GetRoamingInfo", publishObject1.toString().getBytes(), true);
			startTimeout("/GetRoamingInfo");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	private void showOptimizeDialog(final int index)
	{
		OperateDialog dialog = new OperateDialog(this);

		// The title resource is a format string filled with the name of the chosen setting: index
		// 0 is channel, 1 is bandwidth, and any other value is power.
		String title = getResources().getString(R.string.fra_app_optimiza_dialog_ch_title);
		if (index == 0)
		{
			dialog.setTitle(String.format(title, getResources().getString(R.string.fra_app_optimiza_wireless_channel)));
		}
		else if (index == 1)
		{
			dialog.setTitle(String.format(title, getResources().getString(R.string.fra_app_optimiza_wireless_band)));
		}
		else
		{
			dialog.setTitle(String.format(title, getResources().getString(R.string.fra_app_optimiza_wireless_power)));
		}

		dialog.setCancelText(getResources().getString(R.string.fra_app_optimiza_dialog_cancel));
		dialog.setEnsureText(getResources().getString(R.string.fra_app_optimiza_dialog_ensure));
		dialog.setOperateListener(new OperateDialog.OnOperateListener()
		{
			@Override
			public void onOperateClicked(boolean isEnsure)
			{
				// When the listener reports isEnsure as false, the matching switch is flipped and
				// its new state is published. Nothing is done when it reports true.
				if (!isEnsure)
				{
					if (index == 0)
					{
						autoChannelSwitch.setChecked(!autoChannelSwitch.isChecked());
					}
					else if (index == 1)
					{
						autoBandwidthSwitch.setChecked(!autoBandwidthSwitch.isChecked());
					}
					else
					{
						autoPowerSwitch.setChecked(!autoPowerSwitch.isChecked());
					}

					saveAutoOptimizeSetting(index);
				}
			}
		});
		dialog.show();
	}

	/**
	 * EventBus delivers this on the main thread, so it can touch views directly. It dispatches on
	 * the full reply topic, which is UUID plus request topic; other topics are ignored.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void Event(MqttMessage mqttMessage)
	{
		if (mqttMessage.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetAutoOptimezeInfo"))
		{
			// Clearing the pending key here stops the timeout started in onLoadingFinished from
			// treating this request as unanswered.
			pendingRequests.remove("/GetAutoOptimezeInfo");
			infoLoaded = true;
			// Hide the loading view only once both requests have answered
			if (roamingLoaded)
			{
				loadingView.hide();
			}

			try
			{
				JSONObject resultObject = new JSONObject(mqttMessage.getMessage());
				// Only a value of 1 turns a switch on; a missing key reads as 0 through optInt.
				// For example, Data {"AutoCh":1,"AutoBw":0} leaves channel on and both bandwidth
				// and power off.
				if (resultObject.optInt("ErrorCode") == 0)
				{
					JSONObject dataObject = resultObject.optJSONObject("Data");
					autoChannelSwitch.setChecked(dataObject.optInt("AutoCh") == 1);
					autoBandwidthSwitch.setChecked(dataObject.optInt("AutoBw") == 1);
					autoPowerSwitch.setChecked(dataObject.optInt("AutoPwr") == 1);
				}
				else
				{
					// On a non-zero ErrorCode the switches keep their current state and the
					// loading view is released.
					loadingView.release();
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		else if (mqttMessage.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetRoamingInfo"))
		{
			pendingRequests.remove("/GetRoamingInfo");
			roamingLoaded = true;
			if (infoLoaded)
			{
				loadingView.hide();
			}

			try
			{
				JSONObject resultObject = new JSONObject(mqttMessage.getMessage());
				if (resultObject.optInt("ErrorCode") == 0)
				{
					JSONObject dataObject = resultObject.optJSONObject("Data");
					fastRoamingSwitch.setChecked(dataObject.optInt("FtEnable") == 1);
					apSteeringSwitch.setChecked(dataObject.optInt("ApStrgEnable") == 1);
					bandSteeringSwitch.setChecked(dataObject.optInt("BndStrgEnable") == 1);

					// The listeners are attached after the setChecked calls above, so the values
					// loaded from the first reply are not sent back as changes.
					fastRoamingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
					{
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{
							saveRoamingSetting(0);
						}
					});

					apSteeringSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
					{
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{
							saveRoamingSetting(1);
						}
					});

					bandSteeringSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
					{
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{
							saveRoamingSetting(2);
						}
					});
				}
				else
				{
					loadingView.release();
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Publishes only the key for the given index, read from the switch's current state as 1 or 0.
	 * For example, index 1 with bandwidth on sends Data {"AutoBw":1}. An index outside 0 to 2
	 * sends an empty Data object.
	 */
	private void saveAutoOptimizeSetting(int index)
	{
		try
		{
			JSONObject publish = new JSONObject();
			JSONObject body = new JSONObject();
			if (index == 0)
			{
				body.put("AutoCh", autoChannelSwitch.isChecked() ? 1 : 0);
			}
			else if (index == 1)
			{
				body.put("AutoBw", autoBandwidthSwitch.isChecked() ? 1 : 0);
			}
			else if (index == 2)
			{
				body.put("AutoPwr", autoPowerSwitch.isChecked() ? 1 : 0);
			}
			publish.put("AppId", MeshStorage.getOrCreateUuid(this));
			publish.put("Timeout", 0);
			publish.put("ErrorCode", 0);
			// The timestamp is in whole seconds because integer division drops the milliseconds.
			// For example, 12,345 ms becomes 12.
			publish.put("Timestamp", System.currentTimeMillis() / 1000);
			publish.put("Data", body);

			startSubmitWait("/SetAutoOptimezeInfo");
			MqttManager.getInstance().publish("/SetAutoOptimezeInfo", publish.toString().getBytes(), false);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Publishes only the roaming key for the given index, as 1 or 0. For example, index 2 with
	 * band steering off sends Data {"BndStrgEnable":0}. An index outside 0 to 2 sends an empty
	 * Data object.
	 */
	private void saveRoamingSetting(int index)
	{
		try
		{
			JSONObject publish = new JSONObject();
			JSONObject body = new JSONObject();
			if (index == 0)
			{
				body.put("FtEnable", fastRoamingSwitch.isChecked() ? 1 : 0);
			}
			else if (index == 1)
			{
				body.put("ApStrgEnable", apSteeringSwitch.isChecked() ? 1 : 0);
			}
			else if (index == 2)
			{
				body.put("BndStrgEnable", bandSteeringSwitch.isChecked() ? 1 : 0);
			}
			publish.put("AppId", MeshStorage.getOrCreateUuid(this));
			publish.put("Timeout", 0);
			publish.put("ErrorCode", 0);
			publish.put("Timestamp", System.currentTimeMillis() / 1000);
			publish.put("Data", body);

			MqttManager.getInstance().publish("/SetRoamingInfo", publish.toString().getBytes(), false);
			startSubmitWait("/SetRoamingInfo");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_net_auto_optimiza;
	}
}
