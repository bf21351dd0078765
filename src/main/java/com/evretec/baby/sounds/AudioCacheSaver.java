package com.evretec.baby.sounds;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Worker service that writes the map registered under FILENAME (AudioCacheService.registerCache)
 * to that file in the app's private files. It is started in the foreground and answers with the
 * local broadcast AudioCacheSaver.broadcast.SAVED, CANCELLED (the service was stopped before
 * writing) or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean destroyed = false;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The small notification the cache workers show while in the foreground, on the cache
     * service's channel "audio_cache".
     */
    static Notification getForegroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: the platform wants startForeground at once.
        startForeground(R.id.audio_cache_save_notification, getForegroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.evretec.baby.sounds.extra.FILENAME");
        String result = "com.evretec.baby.sounds.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (destroyed) {
            result = "com.evretec.baby.sounds.AudioCacheSaver.broadcast.CANCELLED";
        } else if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                result = "com.evretec.baby.sounds.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                // ERROR.
            }
        }
        Intent answer = new Intent(result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.evretec.baby.sounds.extra.FILENAME", filename);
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
