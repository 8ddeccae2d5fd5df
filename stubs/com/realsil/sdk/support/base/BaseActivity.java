// Stand-in for the OTA SDK's base screen (com.realsil.sdk.support.base.BaseActivity), written from its
// subclasses (ScannerActivity, LocalActivity, HelpActivity): an AppCompatActivity that adds
// showToast(resId).
package com.realsil.sdk.support.base;

import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

public class BaseActivity extends AppCompatActivity {

    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }
}
