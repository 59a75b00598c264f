/*
 * Callback pair for being told when the network connects or drops.
 */
package com.cyririo.android.network;

public interface OnNetworkStateChangedListener {
    void onConnected();
    void onDisconnected();
}
