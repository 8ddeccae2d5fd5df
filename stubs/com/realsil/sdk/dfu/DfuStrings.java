// Stand-in for the OTA SDK's label table (com.realsil.sdk.dfu.DfuStrings), written from its callers:
// log labels for the connection steps, the process statuses, the work modes and the IC types, with
// the meanings the OTA code gives each number; any other number is shown as it is.
package com.realsil.sdk.dfu;

import java.util.Locale;

public final class DfuStrings {

    public static String stepToString(int step) {
        switch (step) {
            case 0: return "STEP_DISCONNECTED(0)";
            case 1: return "STEP_CONNECTING(1)";
            case 2: return "STEP_CONNECTED(2)";
            case 3: return "STEP_SERVICES_DISCOVERED(3)";
            case 4: return "STEP_DISCONNECTING(4)";
            case 5: return "STEP_CLOSED(5)";
            default: return String.format(Locale.US, "STEP_UNKNOWN(%d)", step);
        }
    }

    public static String statusToString(int status) {
        switch (status) {
            case 257: return "STATUS_INIT(257)";
            case 258: return "STATUS_START(258)";
            case 259: return "STATUS_SCAN_TARGET_DEVICE(259)";
            case 260: return "STATUS_CONNECT_DEVICE(260)";
            case 261: return "STATUS_PREPARE_OTA_ENVIRONMENT(261)";
            case 262: return "STATUS_ENTER_OTA_MODE(262)";
            case 263: return "STATUS_SCAN_OTA_DEVICE(263)";
            case 264: return "STATUS_CONNECT_OTA_DEVICE(264)";
            case 265: return "STATUS_UPLOAD_IMAGE(265)";
            case 266: return "STATUS_UPLOAD_FINISHED(266)";
            case 267: return "STATUS_ACTIVATE_IMAGE(267)";
            case 268: return "STATUS_ACTIVATED_AND_RESET(268)";
            default: return String.format(Locale.US, "STATUS_UNKNOWN(%d)", status);
        }
    }

    public static String processStateToString(int state) {
        return statusToString(state);
    }

    public static String workModeToString(int workMode) {
        switch (workMode) {
            case 0: return "WORK_MODE_NORMAL(0)";
            case 1: return "WORK_MODE_OTA_ALREADY(1)";
            case 2: return "WORK_MODE_OTA_ALREADY_PAUSED(2)";
            default: return String.format(Locale.US, "WORK_MODE(%d)", workMode);
        }
    }

    public static String icTypeToString(int icType) {
        if (icType >= 0 && icType <= 3) {
            return String.format(Locale.US, "IC_FLASH(%d)", icType);
        } else if (icType == 4) {
            return "IC_BIN(4)";
        } else if (icType == 5) {
            return "IC_SECURE(5)";
        }
        return String.format(Locale.US, "IC_TYPE(%d)", icType);
    }
}
