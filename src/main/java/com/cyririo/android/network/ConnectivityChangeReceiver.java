package com.cyririo.android.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.greenrobot.event.EventBus;

/**
 * Receives android.net.conn.CONNECTIVITY_CHANGE and posts whether the device now has a connected
 * network as a ConnectivityChangeEvent on the default EventBus (NetworkConnectionUtil caches it,
 * the observation sync and the chat screens react to it).
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean connected = NetworkConnectionUtil.getInstance().isNetworkAvailable(context);
        EventBus.getDefault().post(new ConnectivityChangeEvent(connected));
    }

    public static class ConnectivityChangeEvent {
        private final boolean connected;

        public ConnectivityChangeEvent(boolean connected) {
            this.connected = connected;
        }

        public boolean isConnected() {
            return connected;
        }
    }
}
