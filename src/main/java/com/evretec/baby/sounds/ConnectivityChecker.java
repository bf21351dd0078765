package com.evretec.baby.sounds;

// COMPILE STUB: issue 4 writes this class for real.
public final class ConnectivityChecker {
    public static boolean isConnected() { return false; }
    public static boolean isDownloadAllowed() { return false; }
}
