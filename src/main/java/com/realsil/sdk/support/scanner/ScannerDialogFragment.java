/*
 * Shows a scan list inside a dialog and passes the tapped ScanResult2 to a host activity that
 * implements OnDeviceSelectedListener. onCreate builds the Scanner from the optional
 * "scannerParams" argument. onCreateDialog wires the list, the adapter and a single scan button,
 * initialises the scanner and starts scanning on first creation, and onDestroyView releases the
 * scanner. Callbacks reach the views only through getActivity().runOnUiThread and are dropped
 * while the fragment has no activity.
 */
package com.realsil.sdk.support.scanner;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.realsil.sdk.core.scan.ScanCallback;
import com.realsil.sdk.core.scan.ScanResult2;
import com.realsil.sdk.core.scan.ScanSettings;
import com.realsil.sdk.core.bluetooth.scanner.Scanner;
import com.realsil.sdk.support.SupportResources;

public class ScannerDialogFragment extends DialogFragment {
    private Scanner scanner;
    private OnDeviceSelectedListener listener;

    //ui
    private com.realsil.sdk.support.scanner.DeviceListAdapter deviceAdapter;
    private AlertDialog dialog;
    private Button scanButton;
    /**
     * Created as a field initializer, so it exists before onCreate hands it to the Scanner.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(ScanResult2 result) {
            super.onScanResult(result);
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deviceAdapter.addOrUpdateDevice(result);
                    }
                });
            }
        }

        @Override
        public void onScanError(int errorCode) {
            super.onScanError(errorCode);
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Status 1 switches the label to cancel and any other status switches it
                        // to scan. Only the text changes, since a tap decides its action from
                        // scanner.isScanning.
                        if (errorCode == 1) {
                            scanButton.setText(SupportResources.StringRes.rtksdk_action_cancel);
                        } else {
                            scanButton.setText(SupportResources.StringRes.rtksdk_action_scan);
                        }
                    }
                });
            }
        }
    };

    public interface OnDeviceSelectedListener {
        void onDeviceSelected(ScanResult2 device);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScanSettings scanSettings = null;
        Bundle args = getArguments();
        if (args != null) {
            scanSettings = (ScanSettings) args.getSerializable("scannerParams");
        }
        // getContext is available here because onCreate follows onAttach; without arguments the
        // scanner receives null settings.
        scanner = new Scanner(getContext(), scanSettings, scanCallback);
    }

    @Override
    public void onDestroyView() {
        // The scanner is released together with the dialog's views, before super.onDestroyView
        // runs.
        scanner.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // the hosting activity receives the choice
        if (context instanceof OnDeviceSelectedListener) listener = (OnDeviceSelectedListener) context;
    }

    @Override
    public void onDetach() {
        // Clearing the listener keeps a later tap from reaching an activity this fragment has
        // left.
        if (listener != null) {
            listener = null;
        }
        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(SupportResources.Layout.rtksdk_dialog_scanner, null);

        LinearLayoutManager layout = new LinearLayoutManager(getActivity());
        layout.setOrientation(LinearLayoutManager.VERTICAL);
        RecyclerView mRecyclerView = dialogView.findViewById(SupportResources.Id.devices_list);
        mRecyclerView.setLayoutManager(layout);
        mRecyclerView.setHasFixedSize(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(SupportResources.StringRes.rtksdk_title_scanner);
        builder.setView(dialogView);

        dialog = builder.create();
        // The click handler cancels the dialog field, so the adapter is built after dialog is
        // assigned. A selection stops scanning first, then cancels the dialog, then notifies the
        // listener if one is attached.
        deviceAdapter = new DeviceListAdapter(getActivity(), new DeviceListAdapter.OnDeviceClickListener() {
            @Override
            public void onDeviceClick(ScanResult2 device) {
                scanner.setScanning(false);
                dialog.cancel();
                if (listener != null) {
                    listener.onDeviceSelected(device);
                }
            }
        });
        mRecyclerView.setAdapter(deviceAdapter);
        scanButton = dialogView.findViewById(SupportResources.Id.action_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == SupportResources.Id.action_scan) {
                    // While scanning, the button closes the dialog; otherwise it starts a new
                    // scan.
                    if (scanner.isScanning()) {
                        dialog.cancel();
                    } else {
                        startScan();
                    }
                }
            }
        });

        scanner.init();
        // A restored dialog has a non-null savedInstanceState and does not start scanning on its
        // own; the user starts the scan with the button.
        if (savedInstanceState == null) {
            startScan();
        }
        return dialog;
    }

    // start the scanner..
    private void startScan() {
        scanButton.setText(SupportResources.StringRes.rtksdk_action_cancel);
        deviceAdapter.setDevices(scanner.getDevices());

        scanner.setScanning(true);
    }

}
