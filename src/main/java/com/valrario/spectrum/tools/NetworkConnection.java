/*
 * Wraps a Context and asks ConnectivityManager on each call whether an active network exists and
 * is connected.
 */
package com.valrario.spectrum.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public class NetworkConnection {

    private final Context context;

    public NetworkConnection(Context context) {
        this.context = context;
    }

    public boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // There is no active network when getActiveNetworkInfo returns null; isConnected also
        // rules out networks that are still connecting.
        return info != null && info.isConnected();
    }
}
