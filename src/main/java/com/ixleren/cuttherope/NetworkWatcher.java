package com.ixleren.cuttherope;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import org.apache.http.HttpHost;

/**
 * Keeps the network state from the connectivity broadcasts, so that it can be read without a Context.
 */
public class NetworkWatcher extends BroadcastReceiver {
    private static boolean sWifiConnected;

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
            sWifiConnected = info.isConnected();
        } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            sWifiConnected = false;
        }
    }

    public static boolean isWifiConnected() {
        return sWifiConnected;
    }

    public static boolean hasProxy() {
        return Proxy.getDefaultHost() != null;
    }

    public static HttpHost getProxy() {
        String host = Proxy.getDefaultHost();
        return host == null ? null : new HttpHost(host, Proxy.getDefaultPort());
    }
}
