package com.evretec.baby.sounds;

// COMPILE STUB: issue 6 writes this for real.
public interface AsyncStreamInfoTaskCallbacks {
    void onPostExecute(AudioItem item, ShoutcastStatus status, IcyStreamMeta metadata);
}
