package com.evretec.baby.sounds;

import android.app.IntentService;
import android.content.Intent;

// COMPILE STUB: a later issue writes this class for real.
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() { super("AudioCacheUpdater"); }
    @Override
    protected void onHandleIntent(Intent intent) { }
}
