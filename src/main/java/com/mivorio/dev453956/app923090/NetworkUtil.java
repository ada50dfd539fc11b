/*
 * Answers whether the network or external storage can be used right now, using an application
 * context that init stores statically. Until init has run, both network checks answer false,
 * because no ConnectivityManager can be obtained.
 */
package com.mivorio.dev453956.app923090;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.net.ConnectivityManagerCompat;

/** Network and storage checks for the cache; needs the application context set with init. */
public final class NetworkUtil {

    /**
     * Holds the application context rather than the caller's, so an activity passed to init is not
     * kept alive; volatile so other threads see it.
     */
    private static volatile Context appContext;

    private NetworkUtil() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** A usable network connection is up. */
    public static boolean isCacheAllowed() {
        ConnectivityManager cm = getConnectivityManager();
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }

    /** Queued downloads may start now: the connection is up and not metered (Wi-Fi and the like). */
    public static boolean isAutoDownloadAllowed() {
        // Short-circuiting means the metered check runs only when a ConnectivityManager exists,
        // since isCacheAllowed is false otherwise.
        return isCacheAllowed() && !ConnectivityManagerCompat.isActiveNetworkMetered(getConnectivityManager());
    }

    public static boolean isExternalStorageAvailable() {
        // Storage mounted read-only counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static ConnectivityManager getConnectivityManager() {
        Context context = appContext;
        return (context != null)
                ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }
}
