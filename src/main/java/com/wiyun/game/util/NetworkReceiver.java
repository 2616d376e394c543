package com.wiyun.game.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

class NetworkReceiver extends BroadcastReceiver{
	final NetworkState outer;
	
	NetworkReceiver(NetworkState outer) { 
		super();
		this.outer = outer;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		boolean connected = info != null && info.isConnected();
		if (outer.connected != connected) {
			outer.connected = connected;
			if (connected) {
				if (outer.listener != null) {
					outer.listener.onConnected();
				}
			} else {
				if (outer.listener != null) {
					outer.listener.onDisconnected();
				}
			}
		}
	}
}
