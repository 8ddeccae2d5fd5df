/*
 * On each broadcast it receives, resets the shared mesh state in MeshApplication: it clears the
 * last-seen map, sets firstLaunch to true and meshChanging to false. It then posts a
 * ConnectionState event with the current connectivity to the default EventBus, so subscribers see
 * the change after the reset.
 */
package com.belvevex.network.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.event.ConnectionState;
import com.belvevex.network.util.NetworkUtils;

import org.greenrobot.eventbus.EventBus;

public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (MeshApplication.meshLastSeen != null) {
            MeshApplication.meshLastSeen.clear();
        }
        MeshApplication.firstLaunch = true;
        MeshApplication.meshChanging = false;

        boolean connected = NetworkUtils.isNetworkConnected(context);
        EventBus.getDefault().post(new ConnectionState(connected));
    }
}
