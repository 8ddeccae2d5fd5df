/*
 * Runs a Bluetooth scan through Scanner, lists the results in a RecyclerView through
 * DeviceListAdapter, and returns the tapped device to the caller as an activity result. The
 * optional "scannerParams" extra supplies ScanSettings; without it the activity runs in simple
 * mode, showing the local Bluetooth address and a scan-mode menu. onCreate builds the scanner and
 * adapter, onResume asks to enable Bluetooth if needed and starts scanning, onPause stops scanning
 * and onDestroy releases the scanner. Scanner callbacks post their UI work with runOnUiThread and
 * are ignored once deviceSelected is set.
 */
package com.realsil.sdk.support.scanner;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.realsil.sdk.core.bluetooth.BluetoothUtils;
import com.realsil.sdk.core.scan.AdvertisementParser;
import com.realsil.sdk.core.scan.BleUuids;
import com.realsil.sdk.core.scan.ScanCallback;
import com.realsil.sdk.core.scan.ScanResult2;
import com.realsil.sdk.core.scan.ScanSettings;
import com.realsil.sdk.core.bluetooth.scanner.Scanner;
import com.realsil.sdk.core.logger.Logger;
import com.realsil.sdk.support.SupportResources;
import com.realsil.sdk.support.base.BaseActivity;
import com.realsil.sdk.support.view.LineItemDecoration;

public class ScannerActivity extends BaseActivity {
    private Toolbar toolbar;
    private TextView bluetoothAddressView;
    private Scanner scanner;
    /**
     * Read from the launching intent in onCreate; a null value here is what selects simple mode.
     */
    @Keep
    protected ScanSettings mScannerParams;
    // data
    private boolean simpleMode;

    //ui
    private RecyclerView mRecyclerView;
    private DeviceListAdapter deviceAdapter;
    /**
     * Set true on a device tap, so callbacks that arrive while the activity finishes stop changing
     * the list or menu.
     */
    private boolean deviceSelected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(SupportResources.Layout.rtksdk_activity_scanner);

        String title = null;
        Intent intent = getIntent();
        if (intent != null) {
            mScannerParams = (ScanSettings) intent.getSerializableExtra("scannerParams");
            title = intent.getStringExtra("title");
        }
        simpleMode = mScannerParams == null;

        toolbar = findViewById(SupportResources.Id.toolbar_actionbar);
        if (toolbar != null) {
            toolbar.setTitle(title);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        bluetoothAddressView = findViewById(SupportResources.Id.tv_device_bluetooth_address);
        mRecyclerView = findViewById(SupportResources.Id.devices_list);

        // scanCallback is an instance field initializer, so it already exists when passed here
        // even though it is declared lower in the class.
        scanner = new Scanner(this, mScannerParams, scanCallback);
        if (!scanner.isBluetoothSupported()) {
            Logger.w("This device do not support Bluetooth");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("This device do not support Bluetooth");
            AlertDialog dialog = builder.create();
            dialog.setOnDismissListener(d -> finish());
            dialog.show();
            // Returning here leaves deviceAdapter null and the scanner uninitialised; onResume
            // checks deviceAdapter for this case and then starts no scan.
            return;
        }

        if (simpleMode) {
            bluetoothAddressView.setText(getString(SupportResources.StringRes.rtksdk_device_bluetooth_address,
                    BluetoothUtils.formatAddress(this, scanner.getBluetoothAddress())));
            bluetoothAddressView.setVisibility(View.VISIBLE);
        } else {
            bluetoothAddressView.setVisibility(View.GONE);
        }

        scanner.init();
        setupRecyclerView();
    }

    @Override
    protected void onPause() {
        // Scanning is switched off before super.onPause whenever the activity leaves the
        // foreground.
        scanner.setScanning(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (deviceAdapter == null) {
            return;
        }
        if (!scanner.isBluetoothEnabled()) {
            if (!scanner.isBluetoothEnabled()) {
                Logger.d("start bluetooth");
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Request code 35 is matched in onActivityResult, where a refusal finishes the
                // activity; startScan below runs right away without waiting for that answer.
                startActivityForResult(intent, 35);
            }
        }
        startScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (scanner != null) {
            scanner.onDestroy();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(SupportResources.menu.rtksdk_menu_scanner, menu);
        // The scan-mode item appears only in simple mode, that is, when no ScanSettings were
        // passed in.
        menu.findItem(SupportResources.Id.menu_scan_mode).setVisible(simpleMode);

        // The menu mirrors scanner.isScanning at the moment it is built. refreshMenu in the
        // callback calls invalidateOptionsMenu, so this code runs again after a scan error and
        // swaps the scan and stop items and the progress view on the refresh item.
        if (!scanner.isScanning()) {
            menu.findItem(SupportResources.Id.menu_stop).setVisible(false);
            menu.findItem(SupportResources.Id.menu_scan).setVisible(true);
            menu.findItem(SupportResources.Id.menu_refresh).setActionView(null);
        } else {
            menu.findItem(SupportResources.Id.menu_stop).setVisible(true);
            menu.findItem(SupportResources.Id.menu_scan).setVisible(false);
            menu.findItem(SupportResources.Id.menu_refresh).setActionView(SupportResources.Layout.actionbar_indeterminate_progress);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            scanner.setScanning(false);
            onBackPressed();
        } else if (itemId == SupportResources.Id.menu_scan) {
            startScan();
        } else if (itemId == SupportResources.Id.menu_stop) {
            scanner.setScanning(false);
        } else if (itemId == SupportResources.Id.menu_scan_mode) {
            showScanModeMenu();
        }
        // Every id, including unlisted ones, is reported as handled.
        return true;
    }

    private void setupRecyclerView() {
        LinearLayoutManager layout = new LinearLayoutManager(this);
        layout.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layout);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addItemDecoration(new LineItemDecoration(this,
                1, 8));
        deviceAdapter = new DeviceListAdapter(this, new DeviceListAdapter.OnDeviceClickListener() {
            @Override
            public void onDeviceClick(ScanResult2 device) {
                // The flag is raised before scanning stops, so any result delivered after this
                // point is dropped by the callback.
                deviceSelected = true;
                scanner.setScanning(false);
                Intent data = new Intent();
                data.putExtra("device", device.device);

                boolean isHogpEnabled = false;
                // device_hogp is true only when the raw scan record parses and its service UUID
                // list contains BleUuids.HOGP_SERVICE_UUID; a failed parse or a missing list gives
                // false.
                AdvertisementParser advertisementParser = AdvertisementParser.parse(device.scanRecord);
                if (advertisementParser != null && advertisementParser.getServiceUuids() != null) {
                    isHogpEnabled = advertisementParser.getServiceUuids().contains(BleUuids.HOGP_SERVICE_UUID);
                }
                data.putExtra("device_hogp", isHogpEnabled);
                ScannerActivity.this.setResult(RESULT_OK, data);
                ScannerActivity.this.finish();
            }
        });
        mRecyclerView.setAdapter(deviceAdapter);
    }

    public void showScanModeMenu() {
        PopupMenu popup = new PopupMenu(this, toolbar);
        popup.setOnMenuItemClickListener(this::onScanModeSelected);

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(SupportResources.menu.rtksdk_menu_scan_mode, popup.getMenu());
        popup.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        popup.show();
    }

    private boolean onScanModeSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Each popup item maps to a fixed mode value for scanner.setScanMode. An id not listed
        // leaves the mode unchanged, and true is returned in every case.
        if (SupportResources.Id.action_scan_mode_dual == itemId) {
            scanner.setScanMode(0);
        } else if (SupportResources.Id.action_scan_mode_gatt == itemId) {
            scanner.setScanMode(17);
        } else if (SupportResources.Id.action_scan_mode_gatt_strict == itemId) {
            scanner.setScanMode(18);
        } else if (SupportResources.Id.action_scan_mode_spp == itemId) {
            scanner.setScanMode(32);
        } else if (SupportResources.Id.action_scan_mode_spp_strict == itemId) {
            scanner.setScanMode(33);
        }
        return true;
    }

    // start the scanner..
    public synchronized void startScan() {
        deviceAdapter.setDevices(scanner.getDevices());
        scanner.setScanning(true);
    }

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(ScanResult2 scanResult) {
            super.onScanResult(scanResult);
            // Results are dropped once a device is chosen, while scanner is null, or after
            // scanning has stopped, so late results cannot repopulate the list.
            if (!deviceSelected && scanner != null && scanner.isScanning()) {
                // Adapter changes are posted with runOnUiThread so they happen on the main thread,
                // whichever thread delivers the result.
                runOnUiThread(() -> notifyDevice(scanResult));
            }
        }

        private void notifyDevice(ScanResult2 scanResult) {
            deviceAdapter.addOrUpdateDevice(scanResult);
        }

        @Override
        public void onScanError(int status) {
            super.onScanError(status);
            if (!deviceSelected) {
                // On an error the menu is rebuilt so the scan and stop items reflect
                // scanner.isScanning again, and the list is redrawn.
                runOnUiThread(() -> refreshMenu());
            }
        }

        private void refreshMenu() {
            invalidateOptionsMenu();
            deviceAdapter.notifyDataSetChanged();
        }

        @Override
        public void onScanStarted() {
            super.onScanStarted();
            if (!deviceSelected) {
                runOnUiThread(() -> updateDeviceList());
            }
        }

        private void updateDeviceList() {
            // When a scan starts, the list is replaced with the scanner's current device
            // collection.
            deviceAdapter.setDevices(scanner.getDevices());
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Matches the enable request sent from onResume: acceptance shows a toast, while refusal
        // shows a different toast and closes the activity.
        if (requestCode == 35) {
            if (resultCode == RESULT_OK) {
                showToast(SupportResources.StringRes.rtksdk_toast_bt_enable);
            } else {
                showToast(SupportResources.StringRes.rtksdk_toast_bt_not_enable);
                ScannerActivity.this.finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
