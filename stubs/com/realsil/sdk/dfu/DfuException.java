// Stand-in for the OTA SDK's checked DFU error (com.realsil.sdk.dfu.DfuException), written from its
// callers: a message plus the error code that DfuThread reports through OtaCallback.onError.
package com.realsil.sdk.dfu;

public class DfuException extends Exception {
    private final int errorCode;

    public DfuException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return super.toString() + " (errorCode=" + errorCode + ")";
    }
}
