/*
 * Hosts one fragment in a toolbar screen and picks it from the launching intent's action: device
 * info or dependency-library info. The toolbar's up arrow acts like the back button.
 */
package com.realsil.sdk.support.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.realsil.sdk.support.R;
import com.realsil.sdk.support.base.BaseActivity;

public class LocalActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rtk_activity_fragment);

        String action = getIntent().getAction();

        Toolbar appbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        // Default title, kept when the action matches neither known value.
        appbar.setTitle(R.string.rtk_title_device_info);
        setSupportActionBar(appbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        appbar.setNavigationOnClickListener(v -> onNavigationClick(v));

        // Calling equals on the string constant lets a null action fall through to the final
        // branch instead of throwing.
        if ("rtk.action.local.DEVICE_INFO".equals(action)) {
            appbar.setTitle(R.string.rtk_title_device_info);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, DeviceInfoFragment
                    .newInstance(), "DeviceInfoFragment").commit();
        } else if ("rtk.action.local.DEPENDENCE_INFO".equals(action)) {
            appbar.setTitle(R.string.rtk_title_dependences_library);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, DependenceFragment
                    .newInstance(), "DependenceFragment").commit();
        } else {
            // Any other or missing action shows the device info screen under the default title.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, DeviceInfoFragment
                    .newInstance(), "DeviceInfoFragment").commit();
        }
    }

    private void onNavigationClick(View v) {
        onBackPressed();
    }

}
