/*
 * Static cache of mobile and Wi-Fi connectivity that queries ConnectivityManager at most once per
 * second for each network kind and returns the cached flag in between. init must run first. Before
 * that, connectivityManager is null, the lookup throws, and the catch makes the check return
 * false. Because the check time was already updated, that false result is then reused for up to a
 * second. isConnected combines the two checks.
 */
package com.lanviza.transport.api;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class NetworkStatus {

    /**
     * Minimum gap in milliseconds between real queries for the same network kind.
     */
    private static final long CHECK_INTERVAL_MS = 1000;

    /**
     * Set only by init; both checks read it without a null test and rely on the catch when it is
     * missing.
     */
    private static android.net.ConnectivityManager connectivityManager;
    private static android.net.wifi.WifiManager wifiManager;

    private static boolean wifiConnected = false;
    private static long lastWifiCheck = 0;
    private static boolean mobileConnected = false;
    private static long lastMobileCheck = 0;

    public static void init(ConnectivityManager connectivityManager, WifiManager wifiManager) {
        NetworkStatus.connectivityManager = connectivityManager;
        NetworkStatus.wifiManager = wifiManager;
    }

    public static boolean isConnected() {
        // Mobile is checked first; because || short-circuits, Wi-Fi is queried only when mobile is
        // not connected.
        return isMobileConnected() || isWifiConnected();
    }

    public static boolean isMobileConnected() {
        boolean connected = false;
        try {
            long currentTime = System.currentTimeMillis();
            // Example: after a query at 5000 ms, a call at 5600 reuses the cached value, and a
            // call at 6000 queries again. If the clock moves backwards the difference is negative,
            // and the cache holds until time passes the old check again.
            if (currentTime - lastMobileCheck >= CHECK_INTERVAL_MS) {
                // Updated before the query, so a query that throws still delays the next attempt
                // by the full interval.
                lastMobileCheck = currentTime;
                NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                // A null NetworkInfo, for a device with no such network, counts as disconnected.
                mobileConnected = mobile != null && mobile.isConnected();
            }
            connected = mobileConnected;
        } catch (Throwable ignored) { }
        return connected;
    }

    public static boolean isWifiConnected() {
        boolean connected = false;
        try {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastWifiCheck >= CHECK_INTERVAL_MS) {
                lastWifiCheck = currentTime;
                // Same caching scheme as the mobile check, with its own timestamp and flag, so the
                // two intervals run independently.
                NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                wifiConnected = wifi != null && wifi.isConnected();
            }
            connected = wifiConnected;
        } catch (Throwable ignored) { }
        return connected;
    }

    /**
     * Returns whatever init stored, or null before init.
     */
    public static WifiManager getWifiManager() {
        return wifiManager;
    }
}
