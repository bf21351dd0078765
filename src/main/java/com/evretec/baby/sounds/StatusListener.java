package com.evretec.baby.sounds;

/**
 * Told of each change of a cached sound's status.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
