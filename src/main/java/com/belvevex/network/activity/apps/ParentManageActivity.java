/*
 * Lists the parental-control groups read from the router over MQTT and opens the screens for
 * creating a group or viewing one. The list is requested on every onResume, so returning from the
 * create or detail screen reloads it. The reply handler parses each Data element into a
 * ParentManageEntity with Gson and shows either the list or an empty layout. The add button is
 * shown only while fewer than 32 groups exist.
 */
package com.belvevex.network.activity.apps;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.adapter.list.ParentManageAdapter;
import com.belvevex.network.entity.app.ParentManageEntity;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.view.LoadingView;
import com.taotronics.router.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParentManageActivity extends BaseActivity implements View.OnClickListener
{
	private View addButton;

	ListView listView;
	View emptyLayout;
	ParentManageAdapter adapter;
	/**
	 * Holds the parsed groups. It is passed to the adapter and read by the item click listener,
	 * and each successful reply clears and refills it.
	 */
	List<ParentManageEntity> entities = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initViews();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Re-requesting here instead of in onCreate refreshes the list after a group is created or
		// changed on another screen.
		onLoadingFinished();
	}

	private void initViews()
	{
		findViewById(R.id.activity_parent_manage_back).setOnClickListener(this);
		addButton = findViewById(R.id.activity_parent_manage_add);
		addButton.setOnClickListener(this);

		loadingView = (LoadingView) findViewById(R.id.loading);
		listView = (ListView) findViewById(R.id.activity_parent_manage_list);

		emptyLayout = findViewById(R.id.activity_parent_manage_emptyLy);
		findViewById(R.id.activity_parent_manage_create).setOnClickListener(this);
	}

	@Override
	protected void onLoadingFinished()
	{
		loadingView.show();

		try
		{
			JSONObject publish = new JSONObject();
			JSONArray bodyArray = new JSONArray();
			// The request's Data is a one-element array whose object has empty or zero fields, a
			// template of the group fields to return.
			JSONObject body = new JSONObject();
			body.put("GroupId", "");
			body.put("GroupName", "");
			body.put("Enable", 0);
			body.put("Internet", 0);
			bodyArray.put(body);
			publish.put("AppId", MeshStorage.getOrCreateUuid(this));
			publish.put("Timeout", 0);
			publish.put("ErrorCode", 0);
			publish.put("Data", bodyArray);
			MqttManager.getInstance().publish("/GetParentManageList", publish.toString().getBytes(), true);
			startTimeout("/GetParentManageList");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void Event(MqttMessage mqttMessage)
	{
		// Only the reply on the UUID-prefixed list topic is handled; its pending key is cleared so
		// the timeout started in onLoadingFinished stops tracking it.
		if (mqttMessage.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetParentManageList"))
		{
			pendingRequests.remove("/GetParentManageList");

			try
			{
				JSONObject resultObject = new JSONObject(mqttMessage.getMessage());
				if (resultObject.optInt("ErrorCode") == 0)
				{
					loadingView.hide();
					JSONArray dataObject = resultObject.optJSONArray("Data");
					// optJSONArray returns null when Data is missing or is not an array, and that
					// case is shown as an empty state.
					if (dataObject == null)
					{
						entities.clear();
						listView.setAdapter(null);
						emptyLayout.setVisibility(View.VISIBLE);
						addButton.setVisibility(View.GONE);
					}
					else
					{
						entities.clear();
						Gson jsonParser = new Gson();
						for (int index = 0; index < dataObject.length(); index++)
						{
							// optString(index) gives the element's JSON text, which Gson maps onto
							// the entity's fields.
							entities.add(jsonParser.fromJson(dataObject.optString(index), ParentManageEntity.class));
						}
						if (entities.size() > 0)
						{
							emptyLayout.setVisibility(View.GONE);
							// At most 32 groups can be created
							addButton.setVisibility(entities.size() < 32 ? View.VISIBLE : View.GONE);
							adapter = new ParentManageAdapter(this, entities);
							listView.setAdapter(adapter);
							listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
							{
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id)
								{
									// The bounds check keeps a tap from reading past the list if
									// it fires after entities has changed size.
									if (position >= 0 && position < entities.size())
									{
										Intent intent = new Intent(ParentManageActivity.this, ParentManageDetailActivity.class);
										// The detail screen receives the group id under the extra
										// key "index".
										intent.putExtra("index", entities.get(position).getGroupId());
										startActivity(intent);
									}
								}
							});
						}
						else
						{
							listView.setAdapter(null);
							emptyLayout.setVisibility(View.VISIBLE);
							addButton.setVisibility(View.GONE);
						}
					}
				}
				else
				{
					// On a non-zero ErrorCode the loading view is released and the list keeps
					// whatever it showed before.
					loadingView.release();
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.activity_parent_manage_back)
		{
			finish();
		}
		else if (v.getId() == R.id.activity_parent_manage_add || v.getId() == R.id.activity_parent_manage_create)
		{
			// The header add button and the empty-state create button both open the create screen
			// with "index" set to 0.
			Intent intent = new Intent(this, ParentManageCreateActivity.class);
			intent.putExtra("index", 0);
			startActivity(intent);
		}
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_parent_manage;
	}
}
