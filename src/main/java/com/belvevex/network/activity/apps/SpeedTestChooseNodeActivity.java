/*
 * Lets the user pick one node from the list that SpeedTestActivity passes in the "index" extra.
 * The pick opens SpeedTestRealActivity for just that node with tag 1, while the whole-network path
 * uses tag 0.
 */
package com.belvevex.network.activity.apps;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.adapter.device.NodeListAdapter;
import com.belvevex.network.entity.wifi.NodeEntity;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.util.ArrayList;
import java.util.List;

public class SpeedTestChooseNodeActivity extends BaseActivity {

    private NodeListAdapter nodeAdapter;
    private List<NodeEntity> nodeList;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_base_choose;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    private void initViews() {
        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.act_speed_test_choose_title));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        titleView.setSplitLineVisible(View.GONE);

        //选项标题
        findViewById(R.id.activity_base_choose_title).setVisibility(View.GONE);

        //LISTVIEW
        ListView lv_data = (ListView) findViewById(R.id.activity_base_choose_listview);
        // The list comes straight from the launching intent; this screen makes no network request.
        nodeList = getIntent().getParcelableArrayListExtra("index");
        nodeAdapter = new NodeListAdapter(this, nodeList, 1);
        lv_data.setAdapter(nodeAdapter);
        lv_data.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Ignores taps whose position falls outside the list, including every tap when the
                // list is empty.
                if (nodeList.size() == 0 || pos >= nodeList.size()) {
                    return;
                }
                //进入单路由测试界面
                Intent intent = new Intent(SpeedTestChooseNodeActivity.this, SpeedTestRealActivity.class);
                // Wraps the chosen node in a one-element list, so SpeedTestRealActivity receives
                // the same extra type as on the whole-network path.
                ArrayList<NodeEntity> dataList = new ArrayList<>();
                dataList.add(nodeList.get(pos));
                intent.putParcelableArrayListExtra("index", dataList);
                intent.putExtra("tag", 1);
                startActivity(intent);
            }
        });
    }

}
