/*
 * Shows the details of one system update, taken from a parcelable SystemUpdateEntity passed under
 * the "index" extra. It sets the page title, makes the title bar's left button close the page, and
 * fills in the version and change-log views. If the entity is missing or a field is empty, that
 * view keeps its layout default.
 */
package com.belvevex.network.activity.apps;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.entity.app.SystemUpdateEntity;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

public class SystemUpdateDetailActivity extends BaseActivity {

    SystemUpdateEntity entity;
    TextView versionView;
    TextView infoView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_system_update_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        entity = getIntent().getParcelableExtra("index");
        titleView = (TitleView) findViewById(R.id.titleView);

        titleView.setTitle(getResources().getString(R.string.app_tag5_s2));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });

        versionView = (TextView) findViewById(R.id.activity_system_update_detail_version);
        infoView = (TextView) findViewById(R.id.activity_system_update_detail_info);

        if (entity != null) {
            if (!TextUtils.isEmpty(entity.getNewVersion())) {
                versionView.setText(entity.getNewVersion());
            }
            if (!TextUtils.isEmpty(entity.getChangeLog())) {
                // The change log is treated as HTML markup and rendered as styled text, so tags in
                // it are not shown literally.
                infoView.setText(Html.fromHtml(entity.getChangeLog()));
            }
        }
    }
}
