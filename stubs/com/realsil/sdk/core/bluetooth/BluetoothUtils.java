// Stand-in for the OTA SDK's Bluetooth display helper (com.realsil.sdk.core.bluetooth.BluetoothUtils),
// written from its callers: the local address for display, upper case; an unknown address shows as "".
package com.realsil.sdk.core.bluetooth;

import android.content.Context;

import java.util.Locale;

public final class BluetoothUtils {

    public static String formatAddress(Context context, String address) {
        return address == null ? "" : address.toUpperCase(Locale.US);
    }
}
