package com.evretec.baby.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Worker service that reads the cache file FILENAME from the app's private files and registers
 * its map under that name with AudioCacheService.registerCache. It answers with the local
 * broadcast AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND, CANCELLED (the service was stopped
 * before the map was registered) or ERROR, each with FILENAME and MERGE_AND_DELETE as asked.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean destroyed = false;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.evretec.baby.sounds.extra.FILENAME");
        String result = "com.evretec.baby.sounds.AudioCacheLoader.broadcast.ERROR";
        File file = filename != null && filename.length() > 0 ? getFileStreamPath(filename) : null;
        if (file == null || !file.exists()) {
            result = "com.evretec.baby.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap map = AudioCacheMap.read(file);
                if (destroyed) {
                    result = "com.evretec.baby.sounds.AudioCacheLoader.broadcast.CANCELLED";
                } else {
                    AudioCacheService.registerCache(filename, map);
                    result = "com.evretec.baby.sounds.AudioCacheLoader.broadcast.LOADED";
                }
            } catch (IOException | JSONException | IllegalArgumentException e) {
                // Not a cache file: ERROR.
            }
        }
        Intent answer = new Intent(result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.evretec.baby.sounds.extra.FILENAME", filename);
        answer.putExtra("com.evretec.baby.sounds.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.evretec.baby.sounds.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
