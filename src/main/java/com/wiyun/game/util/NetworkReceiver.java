/*
 * Listens for Wi-Fi network state broadcasts and copies the connected flag into a shared
 * NetworkState, calling that state's listener only when the flag actually flips.
 */
package com.wiyun.game.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

class NetworkReceiver extends BroadcastReceiver{
	final NetworkState state;
	
	NetworkReceiver(NetworkState state) { 
		super();
		this.state = state;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		// A broadcast without network info counts as disconnected.
		boolean connected = info != null && info.isConnected();
		// Repeated broadcasts with an unchanged state are ignored, so the listener sees each
		// transition once.
		if (state.connected != connected) {
			state.connected = connected;
			if (connected) {
				if (state.listener != null) {
					state.listener.onConnected();
				}
			} else {
				if (state.listener != null) {
					state.listener.onDisconnected();
				}
			}
		}
	}
}
