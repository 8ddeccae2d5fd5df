// Stand-in for the OTA SDK's support check (com.realsil.sdk.core.bluetooth.BluetoothSupport), written
// from its caller: whether the device has Bluetooth Low Energy, asked of the PackageManager.
package com.realsil.sdk.core.bluetooth;

import android.content.Context;
import android.content.pm.PackageManager;

public final class BluetoothSupport {

    public static boolean isBleSupported(Context context) {
        return context != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
}
