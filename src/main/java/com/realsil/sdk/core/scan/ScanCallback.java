/*
 * Offers empty scan event hooks so subclasses override only those they need.
 */
package com.realsil.sdk.core.scan;

public abstract class ScanCallback {

    public void onScanStarted() {
    }

    public void onScanResult(ScanResult2 result) {
    }

    public void onScanError(int errorCode) {
    }
}
