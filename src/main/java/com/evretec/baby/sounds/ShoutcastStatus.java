package com.evretec.baby.sounds;

// COMPILE STUB: issue 6 writes this class for real.
public class ShoutcastStatus {
    private static final ShoutcastStatus EMPTY = new ShoutcastStatus();
    public int streamStatus, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    public static ShoutcastStatus empty() { return EMPTY; }
    public String getSongTitle() { return ""; }
}
