/*
 * Answers from static calls whether Wi-Fi is connected, and whether a system proxy is set and
 * which host and port it names.
 */
package com.ixleren.cuttherope;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import org.apache.http.HttpHost;

/**
 * Reports the network state of the running application and the system proxy, without a Context.
 */
public class NetworkWatcher {
    public static boolean isWifiConnected() {
        try {
            // The running application is reached by reflection. Any failure on the way, such as a
            // null application, ends in the catch and reads as not connected.
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return wifi != null && wifi.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean hasProxy() {
        return Proxy.getDefaultHost() != null;
    }

    public static HttpHost getProxy() {
        String host = Proxy.getDefaultHost();
        // Null when no proxy host is set, so callers either test hasProxy first or check the
        // result for null.
        return host == null ? null : new HttpHost(host, Proxy.getDefaultPort());
    }
}
