/*
 * Reads the active network once, in the constructor, and stores netConnected as 1 or 0 and netType
 * as wifi, mobile or none.
 */
package com.valrinix.deviceinfo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network's facts: whether one is connected, and whether it is wifi or mobile.
 */
public class NetInfo extends BaseInfo {

    public NetInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        getMap().put("netConnected", connected ? 1 : 0);
        String type = "none";
        if (connected) {
            // Any connected type other than wifi is reported as mobile.
            type = info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
        }
        getMap().put("netType", type);
    }
}
