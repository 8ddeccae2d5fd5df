/*
 * Embeds a Bluetooth scan list with pull-to-refresh in a fragment and reports the tapped
 * ScanResult2 to a host activity that implements OnDeviceSelectedListener. onCreateView reads the
 * optional "scannerParams" settings, builds the list and adapter, replaces any earlier Scanner and
 * initialises the new one. onResume asks to enable Bluetooth if needed and starts scanning, and
 * onDestroy releases the scanner. Callbacks update the adapter and the refresh spinner through
 * getActivity().runOnUiThread and are dropped while no activity is attached. Without settings the
 * fragment runs in simple mode and shows the local Bluetooth address.
 */
package com.realsil.sdk.support.scanner;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.realsil.sdk.core.bluetooth.BluetoothUtils;
import com.realsil.sdk.core.scan.ScanCallback;
import com.realsil.sdk.core.scan.ScanResult2;
import com.realsil.sdk.core.scan.ScanSettings;
import com.realsil.sdk.core.bluetooth.scanner.Scanner;
import com.realsil.sdk.core.logger.Logger;
import com.realsil.sdk.support.SupportResources;
import com.realsil.sdk.support.base.BaseFragment;
import com.realsil.sdk.support.view.LineItemDecoration;

public class ScannerFragment extends BaseFragment {
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView bluetoothAddressView;
    private Scanner scanner;
    // data
    private boolean simpleMode;

    //ui
    private RecyclerView mRecyclerView;
    private DeviceListAdapter deviceAdapter;

    /**
     * Set in onAttach only when the host implements OnDeviceSelectedListener; with no listener, a
     * tap just stops scanning.
     */
    private OnDeviceSelectedListener listener;

    public interface OnDeviceSelectedListener {
        void onDeviceSelected(ScanResult2 device);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // the hosting activity receives the choice
        if (context instanceof OnDeviceSelectedListener) listener = (OnDeviceSelectedListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ScanSettings scanSettings = null;
        Bundle args = getArguments();
        if (args != null) {
            scanSettings = (ScanSettings) args.getSerializable("scannerParams");
            args.getString("title");
        }

        simpleMode = scanSettings == null;

        rootView = inflater.inflate(SupportResources.Layout.rtk_fragment_scanner, container, false);
        swipeRefreshLayout = rootView.findViewById(SupportResources.Id.swipe_refresh_layout);
        bluetoothAddressView = rootView.findViewById(SupportResources.Id.tv_device_bluetooth_address);
        mRecyclerView = rootView.findViewById(SupportResources.Id.devices_list);

        swipeRefreshLayout.setColorSchemeResources(SupportResources.attr.colorPrimary);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(SupportResources.attr.colorAccent);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull restarts scanning; the spinner is then turned on or off by the status in
                // onScanError.
                startScan();
            }
        });
        // The adapter is set up before the scanner exists; its click handler reads the scanner
        // field only when a device is tapped.
        setupRecyclerView();
        // onCreateView can run again for the same fragment, so a scanner from an earlier view is
        // released before the field is replaced.
        if (scanner != null) scanner.onDestroy();
        scanner = new Scanner(getContext(), scanSettings, scanCallback);
        // Unlike ScannerActivity there is no early return: the notice is shown and setup continues
        // with the same scanner.
        if (!scanner.isBluetoothSupported()) {
            Logger.w("This device do not support Bluetooth");
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage("This device do not support Bluetooth");
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        if (simpleMode) {
            bluetoothAddressView.setText(getString(SupportResources.StringRes.rtksdk_device_bluetooth_address,
                    BluetoothUtils.formatAddress(getContext(), scanner.getBluetoothAddress())));
            bluetoothAddressView.setVisibility(View.VISIBLE);
        } else {
            bluetoothAddressView.setVisibility(View.GONE);
        }

        scanner.init();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!scanner.isBluetoothEnabled()) {
            if (!scanner.isBluetoothEnabled()) {
                Logger.d("start bluetooth");
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Scanning starts below without waiting for the reply to this enable request.
                startActivityForResult(intent, 35);
            }
        }
        startScan();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the scanner built by the latest onCreateView, after super.onDestroy.
        scanner.onDestroy();
    }

    private void setupRecyclerView() {
        LinearLayoutManager layout = new LinearLayoutManager(getContext());
        layout.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layout);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addItemDecoration(new LineItemDecoration(getContext(),
                1, 8));
        deviceAdapter = new DeviceListAdapter(getContext(), new DeviceListAdapter.OnDeviceClickListener() {
            @Override
            public void onDeviceClick(ScanResult2 device) {
                // The fragment stays on screen after a choice; a pull or the next onResume starts
                // scanning again.
                scanner.setScanning(false);
                if (listener != null) {
                    listener.onDeviceSelected(device);
                }
            }
        });
        mRecyclerView.setAdapter(deviceAdapter);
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
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deviceAdapter.addOrUpdateDevice(scanResult);
                    }
                });
            }
        }

        @Override
        public void onScanError(int status) {
            super.onScanError(status);
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The spinner shows only for status 1 and is cleared for any other value.
                        swipeRefreshLayout.setRefreshing(status == 1);
                    }
                });
            }
        }

        @Override
        public void onScanStarted() {
            super.onScanStarted();
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // When a scan starts, the list is replaced with the scanner's current
                        // device collection.
                        deviceAdapter.setDevices(scanner.getDevices());
                    }
                });
            }
        }
    };
}
