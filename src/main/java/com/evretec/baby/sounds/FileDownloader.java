package com.evretec.baby.sounds;

import android.app.IntentService;
import android.content.Intent;

// COMPILE STUB: a later issue writes this class for real.
public class FileDownloader extends IntentService {
    public FileDownloader() { super("FileDownloader"); }
    @Override
    protected void onHandleIntent(Intent intent) { }
}
