package com.evretec.baby.sounds;

import android.app.PendingIntent;

/**
 * What a holder of the audio cache offers its clients: downloads, deletion, and the state of each
 * cached sound, keyed by its URL.
 */
public interface CacheHost {
    boolean enqueueDownload(String key);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCached(String key);

    void setItemSize(String key, int size);

    void setItemStatusAt(String key, int level, CacheItem.CacheStatus status);

    void setItemStatus(String key, CacheItem.CacheStatus status);

    void setPinned(String key, boolean pinned);

    String getPath(String key);

    boolean isDownloaded(String key);

    boolean isLoaded(String key);

    CacheItem getItem(String key);

    String getCacheDirectory();

    String getFileName(String uri);
}
