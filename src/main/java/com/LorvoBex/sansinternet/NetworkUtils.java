package com.LorvoBex.sansinternet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * Determines whether or not the device has a connected network.
     * @return True if the active network is connected, or false otherwise.
     */
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) AudioApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null ? manager.getActiveNetworkInfo() : null);
        return info != null && info.isConnected();
    }
}
