/*
 * Picks the LeScanner subclass for the running Android version and forwards scanning and listener
 * calls to it.
 */
package com.realsil.sdk.core.scan;

import android.content.Context;
import android.os.Build;

import java.util.UUID;

public class ScanController {
    private LeScanner scanner;

    public ScanController(Context context) {
        scanner = createScanner(context, Build.VERSION.SDK_INT);
    }

    public LeScanner createScanner(Context context, int version) {
        LeScanner scanner = null;

        // Below JELLY_BEAN_MR2 no scanner is made, so setScanning returns false and the listener
        // calls do nothing.
        if (version >= Build.VERSION_CODES.LOLLIPOP) {
            scanner = new LeScannerV21(context);
        } else if (version >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            scanner = new LeScannerV19(context);
        }

        return scanner;
    }

    public boolean enableScanning(boolean enable) {
        // With a null UUID array, LeScannerV19 gives startLeScan no service filter.
        return setScanning(null, enable);
    }

    public boolean setScanning(UUID[] uuids, boolean enable) {
        if (scanner == null) {
            return false;
        }
        return scanner.setScanning(uuids, enable);
    }

    public void addListener(LeScanner.ScanListener l) {
        if (scanner != null) {
            scanner.addListener(l);
        }
    }

    public synchronized void removeListener(LeScanner.ScanListener l) {
        if (scanner != null) {
            scanner.removeListener(l);
        }
    }
}
