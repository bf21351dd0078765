package com.evretec.baby.sounds;

/**
 * Called on the main thread when a StreamInfoLoader has read a stream's status page.
 */
public interface AsyncStreamInfoTaskCallbacks {
    /**
     * @param item the very item the loader was handed
     * @param status the figures of the status page, or ShoutcastStatus.empty() for a bad or
     *               unreachable page
     * @param metadata the stream's ICY metadata, or null where it was not read
     */
    void onPostExecute(AudioItem item, ShoutcastStatus status, IcyStreamMeta metadata);
}
