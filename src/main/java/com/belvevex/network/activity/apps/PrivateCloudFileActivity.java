/*
 * Lets the user pick a disk partition or directory as a share location and returns the choice to
 * the caller. onCreate sends a GetDiskInfo request. When Event receives the reply, it flattens
 * disks, partitions and directories into one list for FileAdapter. The first entry matching the
 * CloudShareEntity passed in the "index" extra is preselected. Selection changes in the adapter go
 * through a static Handler that refreshes the list. The title bar's save action returns the
 * selected FileEntity under "index" with RESULT_OK.
 */
package com.belvevex.network.activity.apps;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.adapter.list.FileAdapter;
import com.belvevex.network.entity.app.CloudShareEntity;
import com.belvevex.network.entity.app.FileEntity;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.FormatUtils;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class PrivateCloudFileActivity extends BaseActivity {

    /**
     * Receives the adapter's selection signal and redraws the list; it is cleared in onDestroy.
     */
    FileActivityHandler handler6;
    /**
     * Share passed by the caller; when it is null or has no disk, nothing is preselected.
     */
    CloudShareEntity shareEntity;

    List<FileEntity> fileList;
    RecyclerView recyclerView;
    FileAdapter fileAdapter;

    /**
     * Position in fileList of the first entry that matches shareEntity, or -1. It is not reset
     * between replies, so a later reply keeps the first match.
     */
    int selectedIndex = -1;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_private_cloud_file;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        onLoadingFinished();
        handler6 = new FileActivityHandler(this);
        shareEntity = (CloudShareEntity) getIntent().getSerializableExtra("index");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler6 != null) {
            // Drops queued refresh messages so none run after the activity is gone.
            handler6.removeCallbacksAndMessages(null);
            handler6 = null;
        }
    }

    private void initViews() {
        titleView = findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.app_tag3_s4));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        titleView.setSaveVisible(View.VISIBLE);
        titleView.setOnTextClickedListener(new TitleView.OnSaveClickListener() {
            @Override
            public void onSaveClicked() {
                // Save is ignored while the disk list is still loading.
                if (loadingView != null && loadingView.isLoading()) {
                    return;
                }
                Intent intent = new Intent();
                // RESULT_OK is returned even with no selection; the "index" extra is then absent.
                FileEntity temp = fileAdapter == null ? null : fileAdapter.getSelectedFile();
                if (temp != null) {
                    intent.putExtra("index", temp);
                }
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        loadingView = findViewById(R.id.loading);
        recyclerView = findViewById(R.id.activity_private_file_recycler);
    }

    @Override
    protected void onLoadingFinished() {
        loadingView.show();
        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray object = new JSONArray();
            String topic = "/GetDiskInfo";
            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            jsonObject.put("Data", object);
            MqttManager.getInstance().publish(topic, jsonObject.toString().getBytes(), true);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares a partition Uuid against the share's disk. If the share has no directory, a disk
     * match is enough; otherwise the directory must match too. Example: share disk "u1" with dir
     * "docs" matches ("u1","docs") but not ("u1","").
     */
    private boolean matchesShare(String disk, String dir) {
        if (shareEntity == null) {
            return false;
        }
        if (TextUtils.isEmpty(shareEntity.getDisk())) {
            return false;
        }
        if (TextUtils.isEmpty(shareEntity.getDir())) {
            return shareEntity.getDisk().equals(disk);
        }
        return shareEntity.getDir().equals(dir) && shareEntity.getDisk().equals(disk);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage message) {
        if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetDiskInfo")) {//DiskInfo
            try {
                JSONObject object = new JSONObject(message.getMessage());
                if (object.optInt("ErrorCode") == 0) {
                    loadingView.hide();
                    JSONArray array = object.optJSONArray("Data");
                    // The list is rebuilt from scratch on every successful reply.
                    fileList = new ArrayList<>();
                    // at most 3 disks, each listing at most 5 partitions
                    for (int i = 0, size = 0, sub; i < array.length() && i < 3; i++) {
                        // size goes up once per disk row and once per partition row but not per
                        // directory. For disk A with partitions P1 (dirs d1, d2) and P2, the
                        // values are A 1, P1 2, d1 2, d2 2, P2 3.
                        sub = 0;
                        size++;
                        JSONObject diskObj = array.optJSONObject(i);
                        String brand = diskObj.optString("Brand");
                        diskObj.optString("Produce");
                        // First argument 0 marks a disk row; partitions use 1 and directories 2.
                        FileEntity shareEntity = new FileEntity(0, false, size, false, brand, "", -1);
                        fileList.add(shareEntity);
                        JSONArray partition = diskObj.optJSONArray("Partions");
                        for (int j = 0; partition != null && j < partition.length() && sub < 5; j++) {
                            sub++;
                            size++;
                            JSONObject sObj = partition.optJSONObject(j);
                            int id = sObj.optInt("Id");
                            String uuid = sObj.optString("Uuid");
                            // The partition's display name comes from FormatUtils.getDiskName
                            // using its Id, and the Uuid is carried as the disk key.
                            FileEntity shareEntity2 = new FileEntity(1,
                                    true, size, false, FormatUtils.getDiskName(this, id),
                                    uuid, id);
                            fileList.add(shareEntity2);
                            // Passing an empty dir means a partition row matches only when the
                            // share itself names no directory.
                            if (selectedIndex == -1 && this.matchesShare(uuid, "")) {
                                selectedIndex = fileList.size() - 1;
                            }
                            JSONArray dir = sObj.optJSONArray("Dirs");
                            // Directories are not capped, unlike disks (3) and partitions (5).
                            for (int l = 0; l < dir.length(); l++) {
                                FileEntity shareEntity3 = new FileEntity(2,
                                        true, size, false, dir.optString(l),
                                        uuid, id);
                                fileList.add(shareEntity3);
                                if (selectedIndex == -1 && this.matchesShare(uuid, dir.optString(l))) {
                                    selectedIndex = fileList.size() - 1;
                                }
                            }
                        }
                    }

                    // The adapter starts with selectedIndex, so the matched row appears chosen.
                    fileAdapter = new FileAdapter(this, fileList, selectedIndex);
                    fileAdapter.setListener(new FileAdapter.FileSelectListener() {
                        @Override
                        public void onSelect() {
                            // The adapter calls this on each selection, and message 1 makes the
                            // handler redraw.
                            handler6.sendEmptyMessage(1);
                        }
                    });
                    recyclerView.setLayoutManager(new LinearLayoutManager(this));
                    recyclerView.setAdapter(fileAdapter);
                } else {
                    loadingView.release();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the activity through a SoftReference, so the queued messages do not hold a strong
     * reference to it.
     */
    private static class FileActivityHandler extends Handler {
        SoftReference<PrivateCloudFileActivity> activityRef;

        FileActivityHandler(PrivateCloudFileActivity activity) {
            activityRef = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Every message redraws the adapter whatever its what value.
            activityRef.get().fileAdapter.notifyDataSetChanged();
        }
    }
}
