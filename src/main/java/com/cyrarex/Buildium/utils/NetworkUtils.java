/*
 * Reports whether the active network is connected and is of Wi-Fi or mobile type, using the
 * ConnectivityManager the caller passes in.
 */
package com.cyrarex.Buildium.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public static boolean isWifiConnected(ConnectivityManager connMgr) {
        // getActiveNetworkInfo returns null when there is no default network, and both methods
        // treat that as not connected.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileConnected(ConnectivityManager connMgr) {
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

}
