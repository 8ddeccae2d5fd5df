/*
 * Static helpers for feature checks against a per-character flag string and for the topics that
 * MqttManager.publish may route over the server link even while the device state is 2 or 3.
 */
package com.belvevex.network.net;

import android.text.TextUtils;

public class MqttUtils {

    /**
     * One character per feature bit; "1" at index n enables bit n.
     */
    public static String featureMask;

    /**
     * Bits 0–41, 50–51 and 53–100 are always supported. For other bits the mask decides; bit 45
     * with a 40-character mask gives false, and bit 45 with "1" at index 45 gives true.
     */
    public static boolean isSupported(int bit) {
        if (bit >= 0 && bit < 42 ||
                bit > 49 && bit < 52 ||
                bit > 52 && bit < 101) {
            return true;
        }
        if (TextUtils.isEmpty(featureMask)) return false;
        if (bit > featureMask.length() - 1) return false;
        String flag = featureMask.substring(bit, bit + 1);
        return "1".equals(flag);
    }

    /**
     * Matching topics may use the server link in MqttManager.publish even while the device state
     * is 2 or 3.
     */
    static boolean isLongRunningTopic(String topicName) {
        return "/GetUpgradeInfo".equals(topicName)
                || "/GetDeviceUpgradeStatus".equals(topicName)
                || "/GetSumOfNetworkFlowDaily".equals(topicName)
                || "/GetSumOfNetworkFlowMonthly".equals(topicName)
                || "/GetSumOfNetworkFlowTop5Weekly".equals(topicName)
                || "/GetTop5OfClientNetworkFlowWeekly".equals(topicName)
                || "/GetTop5OfClientOnlineTimeWeekly".equals(topicName);
    }

}
