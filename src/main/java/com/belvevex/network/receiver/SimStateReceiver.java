/*
 * Reacts only to SIM_STATE_CHANGED broadcasts and asks TelephonyManager for the current SIM state
 * instead of reading the intent extras. When the SIM is absent or ready, it posts an empty Holder
 * event to the default EventBus. Any other state only resets lastSimState, and no event is posted.
 */
package com.belvevex.network.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.belvevex.network.event.Holder;
import com.belvevex.network.util.LogUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * DESC : sim card state receiver
 */

public class SimStateReceiver extends BroadcastReceiver {
    /**
     * Set to absent on the absent and other branches; the ready branch leaves it as it was.
     */
    private int lastSimState = TelephonyManager.SIM_STATE_ABSENT;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions delivered to this receiver are ignored.
        if ("android.intent.action.SIM_STATE_CHANGED".equals(intent.getAction())) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int simState = tm.getSimState();

            switch (simState) {
                case TelephonyManager.SIM_STATE_ABSENT://the SIM card is missing
                    LogUtils.error("SimStateReceiver received msg:ABSENT");
                    // Holder carries no data, so subscribers learn only that the state changed,
                    // not what it became.
                    EventBus.getDefault().post(new Holder());
                    lastSimState = TelephonyManager.SIM_STATE_ABSENT;
                    break;
                case TelephonyManager.SIM_STATE_READY://when SIM card available
                    LogUtils.error("SimStateReceiver received msg:READY");
                    EventBus.getDefault().post(new Holder());
                    break;
                default:
                    lastSimState = TelephonyManager.SIM_STATE_ABSENT;
                    break;
            }
        }
    }
}
