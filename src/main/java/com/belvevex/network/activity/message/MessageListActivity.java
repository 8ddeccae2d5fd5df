/*
 * Shows the message center as a paged ExpandableListView and appends each page of results as it
 * arrives. loadMessages sends the request through ApiClient, and the reply comes back as an
 * ApiEvent delivered on the main thread to Event. The scroll listener asks for the next page only
 * when the list is at its end and idle, more pages remain, and no request is pending. Expanding a
 * group marks that message as read when its read flag is 0, and collapses every other group.
 */
package com.belvevex.network.activity.message;

import android.os.Bundle;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.adapter.message.MessageAdapter;
import com.belvevex.network.api.ApiClient;
import com.belvevex.network.api.ApiEvent;
import com.belvevex.network.api.ErrorCodes;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.event.Empty;
import com.belvevex.network.entity.message.MessageEntity;
import com.belvevex.network.util.ToastUtils;
import com.belvevex.network.view.LoadingView;
import com.belvevex.network.view.TitleView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taotronics.router.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MessageListActivity extends BaseActivity {

    private ExpandableListView messageList;
    private MessageAdapter adapter;
    /**
     * Owned by this activity and shared with the adapter, so pages are appended in place and then
     * announced with notifyDataSetChanged.
     */
    private List<MessageEntity> messageEntries = new ArrayList<>();
    /**
     * Cleared once a successful reply holds no entries, which permanently stops further
     * scroll-triggered loads.
     */
    private boolean hasMore = true;
    /**
     * Zero-based page last requested; it is raised before the request and lowered again if that
     * request fails.
     */
    private int pageIndex = 0;
    /**
     * Recomputed on every scroll callback; read only when the scroll state changes.
     */
    private boolean isAtEnd;
    /**
     * Set when a request is sent and cleared when its type-20 reply arrives, so a second page
     * cannot be requested while one is pending.
     */
    private boolean isLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.message_center));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });

        loadingView = (LoadingView) findViewById(R.id.loading);

        //message list
        messageList = (ExpandableListView) findViewById(R.id.activity_message_list);
        adapter = new MessageAdapter(this, messageEntries);
        messageList.setAdapter(adapter);
        messageList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                if (hasMore && !isLoading && isAtEnd && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    //load more

                    loadMessages(false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // The last visible row is the last row: for example, first 5, visible 10 and total
                // 15 gives isAtEnd true.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    isAtEnd = true;
                } else {
                    isAtEnd = false;
                }
            }
        });
        messageList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {

                if (messageEntries.get(groupPosition).getIsRead() == 0) {
                    //mark as read
                    markAsRead(messageEntries.get(groupPosition).getId());
                }

                // getCount counts flat rows, which is at least the group count, so the loop
                // reaches every group.
                int groupCount = messageList.getCount();
                for (int i = 0; i < groupCount; i++) {
                    if (i != groupPosition) {
                        messageList.collapseGroup(i);
                    }
                }
            }
        });

        // load messages
        loadMessages(true);

        EventBus.getDefault().post(new Empty());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_message;
    }

    /**
     * 消息列表
     */
    private void loadMessages(boolean first) {

        // Only the first load shows the full loading view, and it keeps page 0; later loads move
        // to the next page instead.
        if (first) {

            loadingView.show();
        } else {

            pageIndex++;
        }

        isLoading = true;
        ApiClient.getInstance().getMessageList(MeshApplication.currentSsidText, pageIndex);
    }

    /**
     * 标记为已读
     */
    private void markAsRead(int id) {

        ApiClient.getInstance().readMessage(id);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void Event(ApiEvent ApiEvent) {

        switch (ApiEvent.type) {

            case 20:

                loadingView.hide();
                isLoading = false;
                // Undoes the increment from loadMessages, so a failed request for page 3 leaves
                // pageIndex at 2 and the next scroll retries page 3. Page 0 is never lowered.
                if (ApiEvent.status != 200 && pageIndex > 0) {
                    pageIndex--;
                }
                if (ApiEvent.status == 200) {

                    Type type = new TypeToken<List<MessageEntity>>() {
                    }.getType();
                    List<MessageEntity> entries = new Gson().fromJson(ApiEvent.message, type);

                    // A null result from Gson or an empty page both mean the list is exhausted.
                    if (entries != null && entries.size() > 0) {

                        messageEntries.addAll(entries);
                        adapter.notifyDataSetChanged();
                    } else {

                        hasMore = false;
                    }

                } else if (ErrorCodes.isRecoverable(ApiEvent.status)) {

                    // Statuses that ErrorCodes.isRecoverable accepts lead to the forced-logout
                    // dialog rather than a toast.
                    showForceLogoutDialog();
                } else {

                    ToastUtils.showToast(this, ErrorCodes.getErrorMessage(this, ApiEvent.status));
                }

                break;
        }
    }
}
