// Stand-in for the OTA SDK's constants (com.realsil.sdk.dfu.DfuConstants), written from its callers:
// only the DEBUG flag that gates the bin-file parsers' detail logs. The code implies no value; it is
// off here.
package com.realsil.sdk.dfu;

public final class DfuConstants {
    public static boolean DEBUG = false;
}
