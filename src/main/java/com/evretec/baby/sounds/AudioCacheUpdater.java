package com.evretec.baby.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Worker service that records a download in a cache file other than the cache service's current
 * one. SET_DOWNLOADED marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME: in the
 * map registered under that name if there is one, else in the file as read (or a new one), and
 * writes the file. It is started in the foreground and answers with the local broadcast
 * AudioCacheUpdater.broadcast.SAVED, CANCELLED (the service was stopped before writing) or ERROR,
 * each carrying the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean destroyed = false;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: the platform wants startForeground at once.
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.getForegroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.evretec.baby.sounds.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.evretec.baby.sounds.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.evretec.baby.sounds.extra.KEY");
        String path = intent.getStringExtra("com.evretec.baby.sounds.extra.PATH");
        String result = "com.evretec.baby.sounds.AudioCacheUpdater.broadcast.ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(AudioCacheService.DEFAULT_SIZE, null);
            }
            if (destroyed) {
                result = "com.evretec.baby.sounds.AudioCacheUpdater.broadcast.CANCELLED";
            } else {
                map.setFileName(key, new File(path).getName());
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                map.write(file);
                result = "com.evretec.baby.sounds.AudioCacheUpdater.broadcast.SAVED";
            }
        } catch (IOException | JSONException | RuntimeException e) {
            // ERROR.
        }
        Intent answer = new Intent(result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        // The last request is done: the foreground notification goes.
        stopForeground(true);
        super.onDestroy();
    }
}
