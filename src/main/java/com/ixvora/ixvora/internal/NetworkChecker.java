/*
 * Reports whether the device has a connected active network, using the context last handed to
 * getInstance.
 */
package com.ixvora.ixvora.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChecker {

    /**
     * Static, so each getInstance call replaces the context for every instance, including ones
     * created earlier.
     */
    private static Context appContext;

    public NetworkChecker() {
    }

    public static NetworkChecker getInstance(Context context) {
        appContext = context;
        return new NetworkChecker();
    }


    public boolean isNetworkAvailable() {
        if (appContext != null) {
            ConnectivityManager cm =
                    (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm != null) {
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                if (netInfo != null && netInfo.isConnected()) {
                    return true;
                }
            }
        }
        return false;
    }
}
