/*
 * Tracks Wi-Fi connectivity as a process-wide singleton and reads the system proxy settings for
 * HTTP clients. init creates the one instance, which registers a NetworkReceiver on the
 * application context and seeds the connected flag by asking WifiManager directly; after that the
 * receiver keeps the flag current and notifies the listener. isConnected reports false until init
 * has run.
 */
package com.wiyun.game.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import org.apache.http.HttpHost;

public class NetworkState {
	public interface ConnectionListener {
		void onConnected();
		void onDisconnected();
	}
	
	private static NetworkState instance;
	 
	private Context context;
	
	/**
	 * Package-visible so NetworkReceiver can call it; may be null, and the receiver checks for
	 * that.
	 */
	ConnectionListener listener;
	
	boolean connected;
	
	private BroadcastReceiver receiver = new NetworkReceiver(this);
	
	private NetworkState(Context context, ConnectionListener listener) {
		// The receiver is registered on the application context, not on the context passed in.
		this.context = context.getApplicationContext();
		this.listener = listener;
		
		IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		this.context.registerReceiver(this.receiver, filter);
		
		connected = checkWifiConnected(context);
	}
	
	public static void init(Context context, ConnectionListener listener) {
		// Later calls are ignored, including the listener they pass.
		if (instance == null) {
			instance = new NetworkState(context, listener);
		}
	}
	
	public static boolean isConnected() {
		return (instance == null) ? false : instance.connected;
	}

	public static boolean checkWifiConnected(Context context) {
		boolean ret = false;
		
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wm != null) {
			WifiInfo info = wm.getConnectionInfo();
			// Only a completed supplicant handshake counts as connected; states such as scanning
			// or associating give false.
			if (info != null && info.getSupplicantState() == SupplicantState.COMPLETED) {
				ret = true;
			}
		}
		
		return ret;
	}
	
	public static boolean isProxyEnabled() {
		// A null or empty default host means no proxy is configured.
		return !TextUtils.isEmpty(android.net.Proxy.getDefaultHost());
	}
	
	public static HttpHost getProxyHost() {
		// Callers should check isProxyEnabled first, since the host and port are taken from the
		// system defaults as they are.
		return new HttpHost(android.net.Proxy.getDefaultHost(), android.net.Proxy.getDefaultPort());
	}
}
