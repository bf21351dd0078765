package com.evretec.baby.sounds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

/**
 * Answers from ConnectivityManager whether the phone is online and whether downloads may run on
 * their own. Its callers have no Context at hand, so it uses the application's.
 */
public final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    /**
     * True while the active network is connected.
     */
    public static boolean isConnected() {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True while connected on a network that is not metered (for example Wi-Fi, not cellular), so
     * that queued downloads may be started again without the user asking.
     */
    public static boolean isDownloadAllowed() {
        return isConnected() && !ConnectivityManagerCompat.isActiveNetworkMetered(getConnectivityManager());
    }

    private static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * The running application, as the framework's ActivityThread knows it, or null before there is
     * one.
     */
    static Context getApplicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
