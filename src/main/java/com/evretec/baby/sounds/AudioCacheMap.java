package com.evretec.baby.sounds;

// COMPILE STUB: issue 4 writes this class for real.
public class AudioCacheMap {
    public interface EvictionListener {
        void onEvicted(String key, String path, boolean success);
    }
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    public EvictionListener evictionListener;
    public StatusListener statusListener;
    public AudioCacheMap(int size, EvictionListener evictionListener) { this.evictionListener = evictionListener; }
    public void mergeFrom(AudioCacheMap other) { }
    public boolean hasItem(String key) { return false; }
    public CacheItem getItem(String key) { return CacheItem.empty(); }
    public CacheItem.CacheStatus getStatus(String key) { return CacheItem.CacheStatus.NONE; }
    public void setStatus(String key, CacheItem.CacheStatus status) { }
    public void setStatusAt(String key, int level, CacheItem.CacheStatus status) { }
    public boolean isDownloaded(String key) { return false; }
    public void setDownloaded(String key, boolean downloaded) { }
    public String getPath(String key) { return ""; }
    public String getDirectory() { return ""; }
    public String createFileName(String key) { return ""; }
    public String getFileName(String key) { return ""; }
    public void setFileName(String key, String fileName) { }
    public void setSize(String key, int size) { }
}
