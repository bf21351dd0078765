package com.evretec.baby.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Worker service that downloads FROM_URI to TO_PATH, one request at a time, and answers with the
 * local broadcasts FileDownloader.broadcast.DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and
 * ERROR. Each answer carries the request's extras back (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
 * AUTOPLAY, AUTOPLAY_INTENT), so the cache service can route it.
 */
public class FileDownloader extends IntentService {
    /**
     * Cancel times by URI. A CANCEL is noted here as soon as it arrives, while a download may be
     * running on the worker; it stops every download of that URI requested at or before that time
     * (their TIMESTAMP extras), and is dropped when the worker reaches the CANCEL itself.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.evretec.baby.sounds.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.evretec.baby.sounds.extra.FROM_URI");
            if (uri != null) {
                // A cancel without a time stops every download of the URI until it is handled.
                cancels.put(uri, intent.getLongExtra("com.evretec.baby.sounds.extra.TIMESTAMP", Long.MAX_VALUE));
            }
        }
        // The CANCEL is queued as well, so the service stops only after its last request.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String uri = intent.getStringExtra("com.evretec.baby.sounds.extra.FROM_URI");
        if ("com.evretec.baby.sounds.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            if (uri != null) {
                cancels.remove(uri, intent.getLongExtra("com.evretec.baby.sounds.extra.TIMESTAMP", Long.MAX_VALUE));
            }
            return;
        }
        long requested = intent.getLongExtra("com.evretec.baby.sounds.extra.TIMESTAMP", 0);
        if (isCancelled(uri, requested)) {
            broadcast(intent, "com.evretec.baby.sounds.FileDownloader.broadcast.CANCELLED");
            return;
        }
        broadcast(intent, "com.evretec.baby.sounds.FileDownloader.broadcast.DOWNLOADING");

        File file = null;
        HttpURLConnection connection = null;
        boolean done = false;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.evretec.baby.sounds.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, getString(R.string.download_error_http, code, connection.getResponseMessage()));
                return;
            }
            // For example "text/html; charset=utf-8" is refused when "text/html" is unacceptable.
            String type = connection.getContentType();
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase() : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.evretec.baby.sounds.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcastError(intent, getString(R.string.download_error_mime_type, mimeType));
                return;
            }
            // An unknown length is sent as 0.
            long total = Math.max(connection.getContentLength(), 0);
            long progress = 0;
            int lastStep = -1;
            file = new File(intent.getStringExtra("com.evretec.baby.sounds.extra.TO_PATH"));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    if (isCancelled(uri, requested)) {
                        broadcast(intent, "com.evretec.baby.sounds.FileDownloader.broadcast.CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    // Progress is told at each whole percent, or each 64 KB for an unknown length.
                    int step = (int) (total > 0 ? progress * 100 / total : progress / 65536);
                    if (step != lastStep) {
                        lastStep = step;
                        Intent progressIntent = answer(intent, "com.evretec.baby.sounds.FileDownloader.broadcast.PROGRESS");
                        progressIntent.putExtra("com.evretec.baby.sounds.extra.PROGRESS_BYTES", progress);
                        progressIntent.putExtra("com.evretec.baby.sounds.extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
                    }
                }
            }
            done = true;
            broadcast(intent, "com.evretec.baby.sounds.FileDownloader.broadcast.DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // A cancelled or failed download leaves no part of a file behind.
            if (!done && file != null) {
                file.delete();
            }
        }
    }

    private boolean isCancelled(String uri, long requested) {
        Long cancelled = uri != null ? cancels.get(uri) : null;
        return cancelled != null && cancelled >= requested;
    }

    /**
     * An answer to the request: the request's extras under the given action.
     */
    private static Intent answer(Intent request, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent request, String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer(request, action));
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = answer(request, "com.evretec.baby.sounds.FileDownloader.broadcast.ERROR");
        intent.putExtra("com.evretec.baby.sounds.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
