/*
 * Manages the router's private cloud user accounts. On creation it asks for the current users over
 * MQTT and fills a swipeable list from the reply. After each add, edit or delete it republishes
 * the whole list. Adds and edits happen in PrivateCloudUserActivity through
 * startActivityForResult, and the returned entity is merged into userList before the upload.
 * userList and userNames are kept index-aligned, because the edit path removes the edited user's
 * name by list position. Deleting also sends a share-removal request for that user before the list
 * upload.
 */
package com.belvevex.network.activity.apps;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.Gson;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.adapter.list.CloudUserAdapter;
import com.belvevex.network.entity.app.CloudUserEntity;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.view.LoadingView;
import com.taotronics.router.R;
import com.yanzhenjie.recyclerview.swipe.SwipeItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenu;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivateCloudUserListActivity extends BaseActivity {

    /**
     * Backing list shared with the adapter. It is changed in place and followed by
     * notifyDataSetChanged, so assigning a new list would leave the adapter showing the old one.
     */
    private List<CloudUserEntity> userList = new ArrayList<>();
    /**
     * Names in the same order as userList, rebuilt from each reply and on every upload. They are
     * passed to the add/edit screen under "index" so it knows which names are in use.
     */
    private ArrayList<String> userNames = new ArrayList<>();
    private SwipeMenuRecyclerView recyclerView;
    private CloudUserAdapter userAdapter;
    private View addButton;
    /**
     * Row opened for editing, read back when request 0x22 returns; it is -1 until a row has been
     * tapped.
     */
    private int pos = -1;
    private Gson gson = new Gson();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_private_cloud_userlist;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        // Sends the initial user query once views exist; loadingView must already be assigned by
        // initViews because it is shown inside.
        onLoadingFinished();
    }

    private void initViews() {
        //返回
        findViewById(R.id.activity_private_cloud_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //添加
        addButton = findViewById(R.id.activity_private_cloud_add);
        // Stays hidden until a successful reply arrives, so adding can't start before the existing
        // names are known.
        addButton.setVisibility(View.GONE);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while a request is still loading.
                if (loadingView != null && loadingView.isLoading()) {
                    return;
                }
                Intent intent = new Intent(PrivateCloudUserListActivity.this, PrivateCloudUserActivity.class);
                intent.putStringArrayListExtra("index", userNames);
                startActivityForResult(intent, 0x11);
            }
        });

        loadingView = (LoadingView) findViewById(R.id.loading);
        recyclerView = (SwipeMenuRecyclerView) findViewById(R.id.activity_private_cloud_recycler);

        //监听
        recyclerView.setSwipeItemClickListener(new SwipeItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                pos = position;
                Intent intent = new Intent(PrivateCloudUserListActivity.this, PrivateCloudUserActivity.class);
                intent.putExtra("tag", (Serializable) userList.get(position));
                // The edited user's own name is not taken.
                ArrayList<String> otherNames = new ArrayList<>(userNames);
                // Removes by int index, which is correct only because userNames follows userList
                // order; for example, names [a, b, c] and a tap on row 1 pass [a, c].
                otherNames.remove(position);
                intent.putStringArrayListExtra("index", otherNames);
                startActivityForResult(intent, 0x22);
            }
        });

        // 菜单创建器。添加菜单，包括侧滑时左侧Item，右侧Item，根据viewType区分菜单。
        SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
            @Override
            public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int viewType) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(PrivateCloudUserListActivity.this)
                        .setBackgroundColorResource(R.color.bottom_delete_text_color)
                        .setText(getResources().getString(R.string.delete))
                        .setTextColor(Color.WHITE)
                        .setWidth(getResources().getDimensionPixelOffset(R.dimen.layout_dimen_150))
                        .setHeight(getResources().getDimensionPixelOffset(R.dimen.layout_dimen_76));
                rightMenu.addMenuItem(deleteItem);
            }
        };
        recyclerView.setSwipeMenuCreator(swipeMenuCreator);
        // 菜单点击监听。
        recyclerView.setSwipeMenuItemClickListener(swipeMenuItemClickListener);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        userAdapter = new CloudUserAdapter(this, userList);
        recyclerView.setAdapter(userAdapter);
    }

    @Override
    protected void onLoadingFinished() {
        // startTimeout is given the same topic string that the reply handler later removes from
        // pendingRequests.
        loadingView.show();
        try {
            JSONObject request = new JSONObject();
            JSONArray data = new JSONArray();
            request.put("AppId", MeshStorage.getOrCreateUuid(this));
            // The request carries an empty Data array; only the reply's Data is read.
            request.put("Timeout", 0);
            request.put("ErrorCode", 0);
            request.put("Data", data);
            startTimeout("/GetPrivateUsers");
            MqttManager.getInstance().publish("/GetPrivateUsers", request.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //上传
    private void uploadUserList(boolean isSubmit) {
        try {
            JSONObject request = new JSONObject();
            JSONArray data = new JSONArray();
            JSONObject jsonItem;
            // Rebuilds userNames in the same loop as the JSON, so both stay aligned after any add,
            // edit or delete.
            userNames.clear();
            for (CloudUserEntity itemEntity : userList) {
                jsonItem = new JSONObject();
                jsonItem.put("Name", itemEntity.getName());
                jsonItem.put("Passwd", itemEntity.getPasswd());
                data.put(jsonItem);
                userNames.add(itemEntity.getName());
            }
            request.put("AppId", MeshStorage.getOrCreateUuid(this));
            request.put("Timeout", 0);
            request.put("ErrorCode", 0);
            request.put("Data", data);
            // Timestamp in whole seconds by integer division; for example, 12345678 ms becomes
            // 12345.
            request.put("Timestamp", System.currentTimeMillis() / 1000);
            // Only the delete path passes true, so only deletions go through startSubmitWait; adds
            // and edits publish without it.
            if (isSubmit) {
                startSubmitWait("/SetPrivateUsers");
            }
            MqttManager.getInstance().publish("/SetPrivateUsers", request.toString().getBytes(), false);
            // Caps the list at 100 users by hiding the add button at 100 or more; dropping from
            // 100 to 99 brings it back.
            addButton.setVisibility(userList.size() >= 100 ? View.GONE : View.VISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //删除共享目录
    private void deleteUserShare(CloudUserEntity itemEntity) {
        try {
            JSONObject request = new JSONObject();
            JSONArray data = new JSONArray();
            JSONObject jsonItem = new JSONObject();
            jsonItem.put("User",itemEntity.getName());
            data.put(jsonItem);
            request.put("AppId", MeshStorage.getOrCreateUuid(this));
            request.put("Timeout", 0);
            request.put("ErrorCode", 0);
            request.put("Data", data);
            request.put("Timestamp", System.currentTimeMillis() / 1000);
            MqttManager.getInstance().publish("/DelPrivateShare", request.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage message) {
        String topic = message.getTopic();
        if (topic.equals(MeshStorage.getOrCreateUuid(this) + "/GetPrivateUsers")) {
            pendingRequests.remove("/GetPrivateUsers");
            try {
                JSONObject response = new JSONObject(message.getMessage());
                int errorCode = response.optInt("ErrorCode");
                // On success both lists are replaced wholesale, and a missing Data array gives an
                // empty list. A non-zero code calls release instead of hide and leaves the lists
                // untouched.
                if (errorCode == 0) {
                    loadingView.hide();
                    userNames.clear();
                    userList.clear();
                    JSONArray data = response.optJSONArray("Data");
                    CloudUserEntity itemEntity;
                    if (data != null) {
                        for (int i = 0; i < data.length(); i++) {
                            // Each element is turned back into a string and mapped by Gson onto
                            // CloudUserEntity.
                            itemEntity = gson.fromJson(data.optJSONObject(i).toString(), CloudUserEntity.class);
                            userList.add(itemEntity);
                            userNames.add(itemEntity.getName());
                        }
                    }
                    addButton.setVisibility(userList.size() >= 100 ? View.GONE : View.VISIBLE);
                    userAdapter.notifyDataSetChanged();
                } else {
                    loadingView.release();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 0x11 is the add path: the returned entity is appended and the full list
        // uploaded. With no result data or no "tag" extra, nothing changes.
        if (requestCode == 0x11) {
            if (data != null) {
                CloudUserEntity entity = (CloudUserEntity) data.getSerializableExtra("tag");
                if (entity != null) {
                    userList.add(entity);
                    userAdapter.notifyDataSetChanged();
                    uploadUserList(false);
                }
            }
        } else if (requestCode == 0x22) {
            if (data != null) {
                CloudUserEntity entity = (CloudUserEntity) data.getSerializableExtra("tag");
                // The pos guard skips the update when no row was tapped. The entity replaces the
                // row in place, so indexes stay aligned.
                if (entity != null && pos != -1) {
                    userList.set(pos, entity);
                    uploadUserList(false);
                    userAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch that reaches the activity outside the list closes any open swipe menu.
        recyclerView.smoothCloseMenu();
        return super.onTouchEvent(event);
    }

    /**
     * RecyclerView的Item的Menu点击监听。
     */
    private SwipeMenuItemClickListener swipeMenuItemClickListener = new SwipeMenuItemClickListener() {
        @Override
        public void onItemClick(SwipeMenuBridge closeable) { final int position = closeable.getAdapterPosition();
            closeable.closeMenu();// 关闭被点击的菜单。
            if (closeable.getDirection() == -1) {
                //右侧
                deleteUserShare(userList.get(position));
                userList.remove(position);
                userAdapter.notifyDataSetChanged();
                uploadUserList(true);
            }
        }
    };

}
