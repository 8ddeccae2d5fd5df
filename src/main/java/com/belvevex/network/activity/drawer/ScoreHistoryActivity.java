/*
 * Lists the user's score history. onCreate binds a ScoreAdapter to scoreList, shows the loading
 * view and asks ApiClient for the history. The reply arrives later as an ApiEvent of type 44 on
 * the main thread. Its message is parsed with Gson as a JSON array of ScoreEntity, which replaces
 * the list contents before the adapter is told to redraw. A failed reply leads to a forced-logout
 * dialog or a toast, depending on ErrorCodes.
 */
package com.belvevex.network.activity.drawer;

import android.os.Bundle;
import android.widget.ListView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.adapter.drawer.ScoreAdapter;
import com.belvevex.network.api.ApiClient;
import com.belvevex.network.api.ApiEvent;
import com.belvevex.network.api.ErrorCodes;
import com.belvevex.network.entity.drawer.ScoreEntity;
import com.belvevex.network.util.ToastUtils;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScoreHistoryActivity extends BaseActivity {

    /**
     * Handed to the adapter at creation and then changed in place by Event (clear, then addAll),
     * followed by notifyDataSetChanged.
     */
    private List<ScoreEntity> scoreList = new ArrayList<>();

    private ScoreAdapter scoreAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_base_choose;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionDialogEnabled = false;
        titleView = findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.act_integral_detail));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });

        loadingView = findViewById(R.id.loading);
        ListView chooseListView = findViewById(R.id.activity_base_choose_listview);
        scoreAdapter = new ScoreAdapter(ScoreHistoryActivity.this, scoreList);
        chooseListView.setAdapter(scoreAdapter);

        // The loading view stays up until a type-44 event arrives, whether it succeeds or fails.
        loadingView.show();
        ApiClient.getInstance().getScoreHistory();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ApiEvent event) {
        if (event.type == 44) {
            loadingView.hide();
            if (event.status == 200) {
                // The anonymous TypeToken subclass keeps the generic List<ScoreEntity> type, which
                // Gson needs to build typed elements.
                Type type = new com.google.gson.reflect.TypeToken<List<ScoreEntity>>() {
                }.getType();
                com.google.gson.Gson parser = new com.google.gson.Gson();
                scoreList.clear();
                scoreList.addAll(parser.fromJson(event.message, type));
                scoreAdapter.notifyDataSetChanged();
            } else {
                // On failure the list keeps its previous contents, which are empty on the first
                // load.
                if (ErrorCodes.isRecoverable(event.status)) {
                    showForceLogoutDialog();
                } else {
                    ToastUtils.showToast(this, ErrorCodes.getErrorMessage(this, event.status));
                }
            }
        }
    }
}
