package com.evretec.baby.sounds;

/**
 * Called on the main thread when an AssetInfoLoader or FileInfoLoader has read a sound's tags.
 */
public interface AssetInfoTaskCallbacks {
    /**
     * @param item the very item the loader was handed
     * @param metadata the tags read; a tag the sound lacks is null
     */
    void onPostExecute(AudioItem item, AudioMetadata metadata);
}
