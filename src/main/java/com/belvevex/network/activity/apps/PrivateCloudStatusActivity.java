/*
 * Lists the disks attached to the router together with their partitions, and lets the user
 * uninstall a disk, all over MQTT. onLoadingFinished publishes /GetDiskInfo with a timeout. The
 * reply in Event rebuilds statusEntities as a flat list, where each disk row (type 1) is followed
 * by its partition rows (type 2), and refreshes the adapter. The adapter's uninstall callback asks
 * for confirmation; rejectDisk then shows a progress dialog and publishes /RejectDisk. A
 * successful reply reruns onLoadingFinished, so the list is fetched again.
 */
package com.belvevex.network.activity.apps;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.adapter.list.CloudStatusAdapter;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.dialog.SubmitDialog;
import com.belvevex.network.entity.app.CloudStatusEntity;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.FormatUtils;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 私有云
 * 磁盘状态
 */
@SuppressWarnings("all")
public class PrivateCloudStatusActivity extends BaseActivity {

    private CloudStatusAdapter adapter;

    /**
     * This list is shared with the adapter, so the screen updates by clearing and refilling it and
     * then calling notifyDataSetChanged.
     */
    private List<CloudStatusEntity> statusEntities = new ArrayList<>();

    /**
     * Created lazily on first use and reused; its title is reset for each disk being uninstalled.
     */
    private SubmitDialog progressDialog2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleView = findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.disk_status));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });

        ((TextView)findViewById(R.id.activity_base_choose_title)).setVisibility(View.GONE);

        loadingView = findViewById(R.id.loading);
        ListView listView = findViewById(R.id.activity_base_choose_listview);
        adapter = new CloudStatusAdapter(this, statusEntities);
        adapter.setListener(new CloudStatusAdapter.StatusActionListener() {
            @Override
            public void onUninstall(int position) {
                OperateDialog dialog = new OperateDialog(PrivateCloudStatusActivity.this);
                dialog.setEnsureText(getResources().getString(R.string.uninstall));
                dialog.setCancelText(getResources().getString(R.string.dazoo_cancel));
                dialog.setTitle(getResources().getString(R.string.uninstall) + statusEntities.get(position).getBrand() + "?");
                dialog.setOperateListener(new OperateDialog.OnOperateListener() {
                    @Override
                    public void onOperateClicked(boolean isEnsure) {
                        if (isEnsure) {
                            // Brand only labels the progress dialog; DevNode and Sn identify the
                            // disk in the request. The position is read when the user confirms, so
                            // it indexes the list as it is at that moment.
                            rejectDisk(statusEntities.get(position).getBrand(), statusEntities.get(position).getDevNode(), statusEntities.get(position).getSn());
                        }
                    }
                });
                dialog.show();
            }
        });
        listView.setAdapter(adapter);

        onLoadingFinished();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_base_choose;
    }

    @Override
    protected void onLoadingFinished() {
        loadingView.show();
        try {
            JSONObject object = new JSONObject();
            JSONArray array = new JSONArray();
            object.put("AppId", MeshStorage.getOrCreateUuid(this));
            object.put("Timeout", 0);
            object.put("ErrorCode", 0);
            object.put("Data", array);
            // The timeout is registered under the same key that the GetDiskInfo reply handler
            // removes from pendingRequests.
            startTimeout("/GetDiskInfo");
            MqttManager.getInstance().publish("/GetDiskInfo", object.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showProgressDialog(String brand) {
        if (progressDialog2 == null) {
            progressDialog2 = new SubmitDialog(this);
        }
        // uninstall_title is a format string that takes the brand as its argument.
        String message = String.format(getResources().getString(R.string.uninstall_title), brand);
        progressDialog2.setTitle(message);
        progressDialog2.show();
    }

    private void dismissProgressDialog2() {
        if (progressDialog2 != null && progressDialog2.isShowing()) {
            progressDialog2.dismiss();
        }
    }

    private void rejectDisk(String brand, String devNode, String sn) {
        try {
            showProgressDialog(brand);
            JSONObject object = new JSONObject();
            JSONObject item = new JSONObject();
            item.put("DevNode", devNode);
            // Sn is sent only when non-empty; DevNode is always put, and it is an empty string if
            // the disk entry had none, since it came from optString.
            if (!TextUtils.isEmpty(sn)) {
                item.put("Sn", sn);
            }
            object.put("AppId", MeshStorage.getOrCreateUuid(this));
            object.put("Timeout", 0);
            object.put("ErrorCode", 0);
            object.put("Data", item);
            MqttManager.getInstance().publish("/RejectDisk", object.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage message) {
        if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetDiskInfo")) {
            // Any reply on this topic clears the pending timeout entry, whether it reports success
            // or not.
            pendingRequests.remove("/GetDiskInfo");
            try {
                JSONObject object = new JSONObject(message.getMessage());
                if (object.optInt("ErrorCode") == 0) {
                    loadingView.hide();
                    // The list is rebuilt from scratch on each successful reply, so a reload after
                    // an uninstall drops the removed disk.
                    statusEntities.clear();
                    JSONArray array = object.optJSONArray("Data");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.optJSONObject(i);
                        String brand = item.optString("Brand");
                        String devName = item.optString("DevNode");
                        String sn = item.optString("Sn");

                        CloudStatusEntity statusEntity = new CloudStatusEntity();
                        statusEntity.setBrand(brand);
                        // Type 1 marks a disk header row; its partition rows use type 2 and carry
                        // the parent's DevNode but no Sn.
                        statusEntity.setType(1);
                        statusEntity.setDevNode(devName);
                        statusEntity.setSn(sn);
                        statusEntities.add(statusEntity);

                        JSONArray partions = item.optJSONArray("Partions");
                        // A disk without a Partions array gets only its header row; e.g. two disks
                        // with 2 and 0 partitions give the rows disk, partition, partition, disk.
                        for (int j = 0; partions != null && j < partions.length(); j++) {
                            JSONObject partion = partions.optJSONObject(j);
                            int id = partion.optInt("Id");
                            CloudStatusEntity statusEntity1 = new CloudStatusEntity();
                            // The partition's display name comes from FormatUtils.getDiskName,
                            // keyed by the partition Id.
                            statusEntity1.setBrand(FormatUtils.getDiskName(this, id));
                            statusEntity1.setDevNode(devName);
                            statusEntity1.setType(2);
                            statusEntity1.setTotal(partion.optLong("Total"));
                            statusEntity1.setAvailable(partion.optLong("Available"));
                            statusEntities.add(statusEntity1);
                        }
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    // On a non-zero ErrorCode the current rows are kept and the loading view is
                    // released instead of hidden.
                    loadingView.release();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/RejectDisk")) {
            try {
                // The progress dialog closes on any RejectDisk reply; only ErrorCode 0 triggers
                // the reload, which shows the loading view again.
                dismissProgressDialog2();
                JSONObject object = new JSONObject(message.getMessage());
                if (object.optInt("ErrorCode") == 0) {
                    onLoadingFinished();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
