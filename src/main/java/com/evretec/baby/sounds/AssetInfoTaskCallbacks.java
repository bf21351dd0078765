package com.evretec.baby.sounds;

// COMPILE STUB: issue 6 writes this for real.
public interface AssetInfoTaskCallbacks {
    void onPostExecute(AudioItem item, AudioMetadata metadata);
}
