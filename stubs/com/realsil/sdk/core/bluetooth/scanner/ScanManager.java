// Stand-in for the OTA SDK's background scan manager (com.realsil.sdk.core.bluetooth.scanner.ScanManager),
// written from its caller DfuThread: init() then scanDevice(true/false), results going to the given
// core.scan.ScanCallback. It hands the work on to this package's Scanner.
package com.realsil.sdk.core.bluetooth.scanner;

import android.content.Context;

import com.realsil.sdk.core.scan.ScanCallback;
import com.realsil.sdk.core.scan.ScanSettings;

public class ScanManager {
    private final Scanner scanner;

    public ScanManager(Context context, ScanSettings settings, ScanCallback callback) {
        scanner = new Scanner(context, settings, callback);
        scanner.periodic = false;
    }

    public void init() {
        scanner.init();
    }

    public boolean scanDevice(boolean enable) {
        return scanner.setScanning(enable);
    }
}
