/*
 * Walks the user through the prerequisites for a Bluetooth device search and then opens
 * GuideSearchDeviceActivity. Each onStart checks the fine-location permission and requests it with
 * code 200 if it is missing. Once the permission is granted, checkLocationService requires GPS or
 * network location to be on, and enableBluetooth then either goes straight to the search or asks
 * the system to turn Bluetooth on with request code 1. BluetoothStateReceiver opens the search
 * when the adapter reports STATE_ON, and onActivityResult re-asks after refusals. The
 * searchStarted flag means the search screen opens at most once per instance, whichever path
 * reaches it first.
 */
package com.belvevex.network.activity.guide;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.dialog.OperateDialog;
import com.taotronics.router.R;

public class GuideBluetoothActivity extends BaseActivity {

    /**
     * Counts re-requests made after a refused enable prompt. Trace: refusals 1 to 3 see 0, 1 and
     * 2, so each re-asks. The fourth refusal sees 3 and finishes the activity.
     */
    private int enableAttempts = 0;
    /**
     * Default adapter fetched once in onCreate and read by enableBluetooth on every pass through
     * the check chain.
     */
    BluetoothAdapter bluetoothAdapter;
    /**
     * Created and registered lazily by enableBluetooth, and only on the branch where Bluetooth is
     * off; null means it was never registered.
     */
    BluetoothStateReceiver stateReceiver;
    /**
     * Set when the search screen is launched and never reset, so later onStart passes that find
     * Bluetooth already on do not open it a second time.
     */
    private boolean searchStarted;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bluetooth;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionDialogEnabled = false;

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        findViewById(R.id.activity_bluetooth_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // this only runs when enableBluetooth actually created one.
        if (stateReceiver != null) {
            unregisterReceiver(stateReceiver);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 200 matches the code used in onStart. An empty grantResults array, as from an
        // interrupted request, is handled like a denial: a state-0 dialog that points to the app's
        // settings page.
        if (requestCode == 200) {
            if (grantResults.length <= 0) {
                showLocationPermissionDialog(0);
            } else {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkLocationService();
                } else {
                    showLocationPermissionDialog(0);
                }
            }
        }
    }

    /**
     * state 0 means the permission was refused, so the settings button opens this app's details
     * page. Any other state means location services are off, so it opens the location settings.
     * The ensure button is labelled "back" and finishes the activity; the cancel button carries
     * the settings label, so confirm == false is the settings action.
     */
    private void showLocationPermissionDialog(int state) {
        final OperateDialog operateDialog = new OperateDialog(this);
        operateDialog.setCanceledOnTouchOutside(false);
        operateDialog.setTitle(getResources().getString(R.string.dialog_location_title1));
        operateDialog.setEnsureText(getResources().getString(R.string.dialog_location_back));
        operateDialog.setCancelText(getResources().getString(R.string.dialog_location_setting));
        operateDialog.setOperateListener(new OperateDialog.OnOperateListener() {
            @Override
            public void onOperateClicked(boolean confirm) {
                if (confirm) {
                    finish();
                } else {
                    if (state == 0) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // onActivityResult only acts on code 1, so the re-check after leaving
                        // location settings comes from onStart running again when this activity
                        // returns to the foreground.
                        startActivityForResult(intent, 17);
                    }
                }
            }
        });

        if (!operateDialog.isShowing()) {
            operateDialog.show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so coming back from either settings screen repeats the whole
        // permission, location and Bluetooth chain.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            //申请位置权限
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 200);
        } else {
            checkLocationService();
        }
    }

    private void checkLocationService() {
        //判断位置服务是否打开
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Either provider being on is enough; only when both are off is the user sent to the
        // location-settings dialog (state 1).
        if (!gps && !network) {
            //位置服务没有打开,打开位置服务的提示框
            showLocationPermissionDialog(1);
        } else {
            enableBluetooth();
        }
    }

    private void enableBluetooth() {
        if (bluetoothAdapter.isEnabled()) {
            openSearchDevice();
        } else {
            // Registered before the enable request so the STATE_ON broadcast that follows
            // acceptance is caught; the request result itself only handles refusals.
            if (stateReceiver == null) {
                stateReceiver = new BluetoothStateReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                registerReceiver(stateReceiver, intentFilter);
            }
            Intent enable = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enable, 1);
        }
    }

    private void openSearchDevice() {
        // Both the receiver and the already-enabled path can get here, possibly more than once, so
        // only the first call launches the screen.
        if (this.searchStarted) {
            return;
        }
        this.searchStarted = true;
        startActivity(new Intent(this, GuideSearchDeviceActivity.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acceptance is left to the receiver; only a non-OK result for code 1 is handled. The
        // counter is incremented after the decision, so the check sees how many re-requests were
        // made before this refusal.
        if (requestCode == 1 && resultCode != Activity.RESULT_OK) {
            if (this.enableAttempts >= 3) {
                finish();
            } else {
                Intent enable = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enable, 1);
            }
            this.enableAttempts++;
        }
    }

    class BluetoothStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // Defaults to 0 when the extra is missing, which is not STATE_ON, so nothing
                // happens; turning-off and other transitions are ignored as well.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                if (state == BluetoothAdapter.STATE_ON) {
                    GuideBluetoothActivity.this.openSearchDevice();
                }
            }
        }
    }
}
