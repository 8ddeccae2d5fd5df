/*
 * Scans with the pre-Lollipop BluetoothAdapter.startLeScan API and passes each raw advertisement
 * from the system callback to the listeners through notifyScanResult.
 */
package com.realsil.sdk.core.scan;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import com.realsil.sdk.core.logger.Logger;

import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class LeScannerV19 extends LeScanner {

    private BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    notifyScanResult(device, rssi, scanRecord);
                }
            };

    public LeScannerV19(Context context) {
        super(context);
        Logger.v("LeScannerV19 init");
    }

    @Override
    public boolean startScan(UUID[] uuids) {
        super.startScan(uuids);
        // Listeners are told the scan started before the adapter call; the result is the adapter's
        // answer, or true when there is no adapter.
        return (bluetoothAdapter == null) ||
                bluetoothAdapter.startLeScan(uuids, leScanCallback);
    }

    @Override
    public boolean stopScan() {
        super.stopScan();
        if (bluetoothAdapter != null) {
            // Stopping needs the same callback instance that started the scan.
            bluetoothAdapter.stopLeScan(leScanCallback);
        }

        return true;
    }
}
