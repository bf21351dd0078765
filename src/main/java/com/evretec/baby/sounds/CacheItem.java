package com.evretec.baby.sounds;

/**
 * The cache's record of one sound: its file in the cache directory, whether it is downloaded for
 * good (pinned), and its status.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** Pinning is the downloaded flag: the file is kept. */
    public boolean permanent;
    /** The file's name in the cache directory; empty while there is none. */
    public String filename = "";
    public CacheStatus status = CacheStatus.NONE;
    public int size;
    /** How far the status has come, such as a download's progress; not saved. */
    public int level;

    /**
     * A new record with no file, not pinned, status NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
