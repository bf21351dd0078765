/*
 * Keeps the active audio cache map for the app, starts downloads, saves and loads of it through
 * other services, and reacts to their local broadcasts. A download request marks the item QUEUED,
 * starts FileDownloader, shows a foreground notification and records the URL as pending.
 * Downloader and updater replies then set item status, forward AudioCache broadcasts and count
 * activeDownloads down. When that count reaches zero, the map is saved if changed and the service
 * leaves the foreground. Saves and loads are keyed by file name through savingFile and
 * loadingFile, and a static name-to-map registry lets other code reach a map by its file name.
 */
package com.evretec.baby.sounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheHost {
    /**
     * Name of the cache file whose map is in use. It is sent with each download as
     * AUDIO_CACHE_FILENAME, so a reply naming it is taken as belonging to this map. It stays empty
     * until switchCache sets it.
     */
    String currentFile = "";
    /**
     * Size argument given to every AudioCacheMap constructed in this class; getDefaultCacheSize
     * also returns it.
     */
    public static final int DEFAULT_SIZE = 1024;

    /**
     * Static, so it outlives any one service instance. Keys are cache file names. It is created
     * lazily by registerCache and stays null until the first registration, so getCache checks for
     * null. registerCache removes an entry rather than storing a null value.
     */
    private static Map<String, AudioCacheMap> caches = null;

    /**
     * Name of the file whose load is in progress, or empty when idle. A load request for the same
     * name is ignored, and loader replies for other names are ignored. It starts as null and
     * onCreate sets it to "".
     */
    private String loadingFile = null;
    /**
     * Name of the file whose save is in progress, or "" when idle. A saver reply is only acted on
     * when its FILENAME equals this value.
     */
    private String savingFile = null;
    private String pendingFile = "";

    LocalBroadcastManager broadcaster;
    private StatusListener listener = null;
    private FileDownloaderReceiver downloaderReceiver = null;
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;
    /**
     * URLs whose download this service tracks. It is null rather than empty when there are none:
     * each removal sets it back to null once it is empty, and isPending checks for null first.
     */
    private Set<String> pendingUrls = null;
    /**
     * Both times are System.currentTimeMillis values. For example, a change at 1000 after a save
     * at 900 makes isChangedSinceSave true.
     */
    private long lastChangedTime = 0;
    private long lastSavedTime = 0;
    /**
     * Downloads holding the foreground notification. showForegroundNotification raises it, and
     * each finished, cancelled or failed reply for a counted URL lowers it. It is clamped at zero,
     * and reaching zero stops the foreground state.
     */
    private int activeDownloads = 0;
    private NotificationManager notificationManager = null;
    private NotificationCompat.Builder notificationBuilder = null;

    /**
     * Every call counts one more download. Because the same notification id is reused, repeated
     * calls replace one notification instead of adding more.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save counts as saved.
     */
    private boolean isChangedSinceSave() { return lastChangedTime > lastSavedTime; }

    /**
     * Saves the live map under currentFile. startSaving ignores the call while currentFile is
     * empty or already being saved.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaving(currentFile, cache);
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which the DOWNLOADED handler below starts for
     * downloads that belong to another cache file. SAVED may fire autoplay and forwards a
     * DOWNLOADED broadcast. CANCELLED and ERROR only release a tracked URL and count down, with no
     * broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.baby.sounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.evretec.baby.sounds.extra.KEY");
                if (url != null && url.length() > 0) {
                    final String path = intent.getStringExtra("com.evretec.baby.sounds.extra.PATH");

                    // Autoplay fires before the pending bookkeeping. A cancelled PendingIntent is
                    // swallowed so the bookkeeping still runs.
                    if (intent.getBooleanExtra("com.evretec.baby.sounds.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.evretec.baby.sounds.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try { autoplayIntent.send(); }
                            catch ( PendingIntent.CanceledException e ) { }
                        }
                    }

                    // Only a URL this service tracks lowers the counter, so a reply for an
                    // untracked download cannot pull activeDownloads below the downloads it
                    // counted.
                    if (isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        // Pre-decrement, then clamp. For example, with 1 active the count becomes
                        // 0, the map is saved if changed and the notification is removed; with 2
                        // active it becomes 1 and nothing else happens.
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {   // forward the saved notification even if the download is not pending in this service
                        broadcastDownloaded(url, path);
                    }
                }
            } else if ("com.evretec.baby.sounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.evretec.baby.sounds.extra.KEY");
                if (url != null && url.length() > 0) {
                    if (isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.evretec.baby.sounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.evretec.baby.sounds.extra.KEY");
                if (url != null && url.length() > 0) {
                    if (isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies. isCurrentCache is true when the reply names currentFile.
     * Otherwise a reply is only applied to the live map if that map already has the URL.
     * DOWNLOADED replies for other files are also passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isCurrentCache = false;
            String filename = intent.getStringExtra("com.evretec.baby.sounds.extra.AUDIO_CACHE_FILENAME");
            if (filename != null && filename.equals(currentFile)) {
                isCurrentCache = true;
            }

            if ("com.evretec.baby.sounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.evretec.baby.sounds.extra.FROM_URI");
                // Marks the item DOWNLOADING and tracks the URL. addPending ignores a URL that
                // download() already added. activeDownloads is not changed here.
                if (url != null && url.length() > 0 && (isCurrentCache || cache.hasItem(url))) {
                    String path = intent.getStringExtra("com.evretec.baby.sounds.extra.TO_PATH");
                    cache.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);
                    addPending(url);
                    broadcastDownloading(url, path);
                }
            }

            if ("com.evretec.baby.sounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.evretec.baby.sounds.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // The live map records the file as downloaded before DOWNLOADED is broadcast,
                    // so listeners reacting to the broadcast see the new state.
                    if (isCurrentCache || cache.hasItem(url)) {
                        final String path = intent.getStringExtra("com.evretec.baby.sounds.extra.TO_PATH");
                        cache.setDownloaded(url, true);
                        cache.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);

                        if (intent.getBooleanExtra("com.evretec.baby.sounds.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.evretec.baby.sounds.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try { autoplayIntent.send(); }
                                catch ( PendingIntent.CanceledException e ) { }
                            }
                        }

                        // A reply for currentFile always counts down, because download() counted
                        // it. A reply for another file counts down only if its URL is tracked. For
                        // example, a reply for another file with an untracked URL is still
                        // broadcast, but the counter stays unchanged.
                        boolean reallyPending = true;
                        if (!isCurrentCache && !isPending(url)) {
                            reallyPending = false;
                        }

                        // The URL is dropped from pendingUrls whether or not it counted toward
                        // activeDownloads.
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        if (reallyPending && --activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    // A reply for another cache file is handed to AudioCacheUpdater so that file's
                    // map can record the download. This runs even when the live map lacks the URL.
                    // All original extras, including the autoplay ones, are copied first, and then
                    // the filename, key and path extras are set; all three must be non-empty.
                    if (!isCurrentCache) {
                        String path = intent.getStringExtra("com.evretec.baby.sounds.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && url != null && !url.isEmpty() && path != null && !path.isEmpty()) {
                            Intent i = new Intent("com.evretec.baby.sounds.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.evretec.baby.sounds.extra.AUDIO_CACHE_FILENAME", filename);
                            i.putExtra("com.evretec.baby.sounds.extra.KEY", url);
                            i.putExtra("com.evretec.baby.sounds.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            } else if ("com.evretec.baby.sounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Updates the shared notification in place. The text is the last path segment,
                // split on '/' or else on '\\'. For example, "/data/x/a.mp3" gives "a.mp3", and a
                // path with neither separator is shown whole. Missing byte counts default to 0,
                // and both longs are narrowed to int for setProgress.
                String url = intent.getStringExtra("com.evretec.baby.sounds.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentCache || cache.hasItem(url))) {
                    long progress = intent.getLongExtra("com.evretec.baby.sounds.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.evretec.baby.sounds.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.evretec.baby.sounds.extra.TO_PATH");
                    String filePart = "";
                    if (path != null) {
                        filePart = path;
                        int slashPos = filePart.lastIndexOf('/');
                        if (slashPos < 0) {
                            slashPos = filePart.lastIndexOf('\\');
                        }
                        if (slashPos >= 0) {
                            filePart = filePart.substring(slashPos + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(filePart)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification rather than posting a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.evretec.baby.sounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.evretec.baby.sounds.extra.FROM_URI");
                // The item is marked CANCELLED only when the live map owns the reply. Counting
                // down follows the same currentFile-or-tracked rule as DOWNLOADED.
                if (url != null && url.length() > 0 && (isCurrentCache || cache.hasItem(url))) {
                    cache.setStatus(url, CacheItem.CacheStatus.CANCELLED);
                    if (isCurrentCache || isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.evretec.baby.sounds.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.evretec.baby.sounds.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentCache || cache.hasItem(url))) {
                    cache.setStatus(url, CacheItem.CacheStatus.ERROR);
                    // A downloader message is sent in the FILE extra of an AudioCache ERROR
                    // broadcast. Without one, broadcastError sends an empty FILE.
                    String msg = intent.getStringExtra("com.evretec.baby.sounds.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.evretec.baby.sounds.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.evretec.baby.sounds.extra.FILE", msg);
                        broadcaster.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentCache || isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies for the file in savingFile only; replies for other names are
     * ignored. All three outcomes clear savingFile and then start the load held in pendingFile, if
     * any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.baby.sounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.baby.sounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Stamped when the reply arrives, so any change stamped before this moment now
                    // reads as saved.
                    lastSavedTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.evretec.baby.sounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.baby.sounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.evretec.baby.sounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.baby.sounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. A LOADED reply either merges another file's map into this
     * service (MERGE_AND_DELETE) or, for currentFile, adopts the map registered under that name.
     * Other outcomes are matched against loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.baby.sounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.baby.sounds.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    // Merge path. The map registered under the other name gets this service's
                    // listeners and the live entries. It becomes the live map and is registered
                    // under currentFile. The other file is then deleted in the background, marked
                    // not found and dropped from the registry. It returns early, so loadingFile is
                    // left as it was.
                    if (intent.getBooleanExtra("com.evretec.baby.sounds.extra.MERGE_AND_DELETE", false)) {
                        boolean madeLastChange = false;
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap cacheDoomed = getCache(filename);
                            if (cacheDoomed != null) {
                                cacheDoomed.evictionListener = evictionListener;
                                cacheDoomed.statusListener = statusListener;
                                // Merging is skipped when both references are the same map, or
                                // when there is no live map.
                                if (cacheDoomed != cache && cache != null) {
                                    cacheDoomed.mergeFrom(cache);
                                }
                                cache = cacheDoomed;
                                registerCache(currentFile, cache);

                                File doomedFile = getFileStreamPath(filename);
                                String path = doomedFile.getAbsolutePath();
                                if (doomedFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                            // nothing to report for the merged cache file
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // Recorded in preferences so that isNotFound reports this name as
                                // missing from now on.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }
                                madeLastChange = true;
                            }
                        }
                        // LOADED is broadcast, carrying the merged file's name, only when a
                        // registered map was actually merged.
                        if (madeLastChange) {
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        return;
                    }

                    // Replies for any name other than currentFile are ignored here. While
                    // loadingFile still holds this name, the startLoading inside switchCache does
                    // nothing, which is why loadingFile is cleared only at the end.
                    if (filename.equals(currentFile)) {
                        switchCache(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.evretec.baby.sounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.baby.sounds.extra.FILENAME");

                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.evretec.baby.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.baby.sounds.extra.FILENAME");

                if (intent.getBooleanExtra("com.evretec.baby.sounds.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.evretec.baby.sounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.baby.sounds.extra.FILENAME");

                if (!intent.getBooleanExtra("com.evretec.baby.sounds.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
             }
        }
    }

    /**
     * An empty or null name is ignored, and a null map removes the name's registration. The
     * registry is created on first use.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty or null name, for an unknown name, or before any map has been
     * registered.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap retVal = null;
        if (filename != null && filename.length() > 0 && caches != null) {
            retVal = caches.get(filename);
        }
        return retVal;
    }

    static int getDefaultCacheSize() { return DEFAULT_SIZE; }

    /**
     * Reads the flag that markNotFound writes under "notfound_" plus the name in the private
     * "AudioCacheService" preferences. The name must not be null; an empty name returns false.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean retVal = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                retVal = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return retVal;
    }

    /**
     * apply() writes asynchronously. This class only ever sets the flag to true and never clears
     * it.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Called by the map with the result of deleting an evicted item's file. Success broadcasts
     * DELETED; failure broadcasts ERROR with a formatted message naming the path.
     */
    private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
        @Override
        public void onEvicted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // initialized after evictionListener so the listener is already set
    AudioCacheMap cache = new AudioCacheMap(DEFAULT_SIZE, evictionListener);

    /**
     * Every status change in the live map stamps lastChangedTime, which marks the map for saving.
     * It then broadcasts STATUS_CHANGE and forwards the change to listener when one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus newStatus) {
            lastChangedTime = System.currentTimeMillis();

            broadcastStatusChange(key, newStatus);
            if (listener != null) {
                listener.onStatusChanged(key, newStatus);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // broadcaster is set first because the receiver registrations and every broadcast method
        // use it.
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id "audio_cache" must match the one in getNotificationBuilder. Channels only
        // exist from Android 8.0 on; this one is low importance, hidden on the lock screen, and
        // has no badge, lights or vibration.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            // --- Android 8.0+ setup of User visible alert notification channel
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false); // Whether to show badge
            channel.enableLights(false); // Whether to flash the notification light
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null map, or one identical to AudioCacheMap.EMPTY, is replaced with a fresh map before
        // the status listener is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(DEFAULT_SIZE, evictionListener);
        }
        cache.statusListener = statusListener;

        // Each receiver is created and registered once. Its filter carries CATEGORY_DEFAULT, which
        // matches the category the senders here add to their intents. Setting savingFile and
        // loadingFile to "" gives later equality checks a non-null value.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.baby.sounds.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.evretec.baby.sounds.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.evretec.baby.sounds.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.evretec.baby.sounds.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.evretec.baby.sounds.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.baby.sounds.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.evretec.baby.sounds.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.evretec.baby.sounds.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.baby.sounds.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.evretec.baby.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.evretec.baby.sounds.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.evretec.baby.sounds.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.baby.sounds.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.evretec.baby.sounds.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.evretec.baby.sounds.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering all receivers first means saver replies to the save started just below no
        // longer reach this instance.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaving registers the map under currentFile before starting the saver, so the map
        // stays reachable through getCache after this instance lets go of it.
        saveIfChanged();

        // Detaching the listeners stops a map still held in the static registry from calling back
        // into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.evictionListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Dispatches on the action and expects an intent that carries one. START_NOT_STICKY asks
        // the system not to restart the service on its own after it is killed.
        String action = intent.getAction();
        if (action.equals("com.evretec.baby.sounds.AudioCache.action.START")) {
            // Nothing for now
        } else if (action.equals("com.evretec.baby.sounds.AudioCache.action.SAVE_CACHE")) {
            // The file name defaults to currentFile. With ONLY_IF_CHANGED the save is skipped when
            // nothing changed; for example, a last change at 500 and a last save at 800 skips it.
            String filename = intent.getStringExtra("com.evretec.baby.sounds.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            if (!intent.getBooleanExtra("com.evretec.baby.sounds.extra.ONLY_IF_CHANGED", false) || isChangedSinceSave()) {
                save(filename);
            }
        } else if (action.equals("com.evretec.baby.sounds.AudioCache.action.LOAD_CACHE")) {
            // Only the load is started here. The LOADED reply is adopted only if this name equals
            // currentFile by then.
            String filename = intent.getStringExtra("com.evretec.baby.sounds.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            startLoading(filename);
        } else if (action.equals("com.evretec.baby.sounds.AudioCache.action.SET_ITEM")) {
            // Nothing for now
        } else if (action.equals("com.evretec.baby.sounds.AudioCache.action.DOWNLOAD")) {
            // Passes the request's URI, overwrite flag, autoplay flag and autoplay PendingIntent
            // straight to download().
            download(intent.getStringExtra("com.evretec.baby.sounds.extra.FROM_URI"), intent.getBooleanExtra("com.evretec.baby.sounds.extra.OVERWRITE", false), intent.getBooleanExtra("com.evretec.baby.sounds.extra.AUTOPLAY", false), intent.getParcelableExtra("com.evretec.baby.sounds.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.evretec.baby.sounds.AudioCache.action.DELETE")) {
            deleteCached(intent.getStringExtra("com.evretec.baby.sounds.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind (Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Always saves the live map, whatever map is registered under filename, which startSaving then
     * replaces.
     */
    final void save(String filename) {
        startSaving(filename, cache);
    }

    /**
     * The status travels as its enum name and the key in the FILE extra, so receivers match it by
     * string.
     */
    void broadcastStatusChange(String key, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.baby.sounds.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.baby.sounds.extra.STATUS", status.name());
        intent.putExtra("com.evretec.baby.sounds.extra.FILE", key);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.baby.sounds.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.baby.sounds.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.baby.sounds.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.baby.sounds.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.baby.sounds.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.baby.sounds.extra.FROM_URI", uri);
        intent.putExtra("com.evretec.baby.sounds.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.baby.sounds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.baby.sounds.extra.FROM_URI", uri);
        intent.putExtra("com.evretec.baby.sounds.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent by download() when an existing file makes a new download unnecessary.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.baby.sounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.baby.sounds.extra.FROM_URI", uri);
        intent.putExtra("com.evretec.baby.sounds.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.baby.sounds.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.baby.sounds.extra.FROM_URI", uri);
        intent.putExtra("com.evretec.baby.sounds.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.baby.sounds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.baby.sounds.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Shares its action with broadcastErrorMessage; receivers tell them apart by the empty FILE
     * and the absent ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.evretec.baby.sounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.baby.sounds.extra.FILE", "");    // no file
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.baby.sounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.baby.sounds.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.evretec.baby.sounds.extra.FILE", key);
        broadcaster.sendBroadcast(intent);
    }

    private void startSaving(String filename, AudioCacheMap cache) {
        // A request for the name already being saved is ignored. A different name replaces
        // savingFile, after which replies for the earlier save are ignored.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
            // The intent carries only the file name, and registerCache first puts the map under
            // that name. The saver runs as a foreground service.
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra("com.evretec.baby.sounds.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    final void startLoading(String filename) {
        // A repeat request for the name already loading is ignored. The loader runs as a plain
        // started service.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.evretec.baby.sounds.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * With no registered map, a fresh map (holding, optionally, the old entries) is registered and
     * filled later through a LOADED reply. Otherwise the registered map is reused with this
     * service's listeners and, optionally, the old entries. currentFile changes last in both cases.
     */
    final void switchCache(String filename, boolean mergeFromOldCache) {
        AudioCacheMap cacheNew = getCache(filename);
        if (cacheNew == null) {
            AudioCacheMap cacheOld = cache;
            cache = new AudioCacheMap(DEFAULT_SIZE, evictionListener);
            if (mergeFromOldCache && cacheOld != null) {
                cache.mergeFrom(cacheOld);
            }
            cache.statusListener = statusListener;

            registerCache(filename, cache);
            // The new map is registered before the load starts.
            startLoading(filename);
        } else {
            cacheNew.evictionListener = evictionListener;
            cacheNew.statusListener = statusListener;
            if (mergeFromOldCache && cache != null && cacheNew != cache) {
                cacheNew.mergeFrom(cache);
            }
            cache = cacheNew;
        }
        // currentFile changes last, after the map switch and any load start.
        currentFile = filename;
    }

    /**
     * ArraySet ignores duplicates, so adding the same URL twice still leaves one entry.
     */
    private void addPending(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    final boolean isPending(String uri) {
        return pendingUrls != null && uri != null && pendingUrls.contains(uri);
    }

    /**
     * Built once and reused. Content text and progress set by one caller stay on the builder until
     * the next caller sets them.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // -------------------------------------------------------------------------------------------
    //   CacheHost interface methods:
    // -------------------------------------------------------------------------------------------
    @Override
    public boolean enqueueDownload(String key) {
        // A plain download, with no overwrite and no autoplay.
        return download(key, false, false, null);
    }

    @Override
    public boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // An already-tracked URL returns true without starting or counting a second download.
        if (isPending(key)) {
            return true;
        }

        boolean retVal = false;
        if (cache != null && key != null && key.length() > 0) {
            // Without overwrite, an item marked downloaded whose file still exists is set READY
            // and reported ALREADY_IN_CACHE. If the file is gone, the code falls through to
            // download it again.
            if (!overwrite && cache.isDownloaded(key)) {
                String path = cache.getPath(key);
                if ((new File(path)).exists()) {
                    cache.setStatus(key, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }

            // Offline, the method returns false and leaves the item's status unchanged.
            if (ConnectivityChecker.isConnected()) {
                cache.setStatus(key, CacheItem.CacheStatus.QUEUED);

                // The cache directory is created if needed; the mkdirs result is not checked.
                new File(cache.getDirectory()).mkdirs();
                String fileName = cache.createFileName(key);
                cache.setFileName(key, fileName);

                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.evretec.baby.sounds.extra.FROM_URI", key);
                intent.putExtra("com.evretec.baby.sounds.extra.TO_PATH", cache.getPath(key));
                intent.putExtra("com.evretec.baby.sounds.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.evretec.baby.sounds.extra.AUTOPLAY", autoplay);
                // Stamps the file in use now. If currentFile changes before the reply arrives, the
                // reply takes the other-file path and is forwarded to AudioCacheUpdater.
                intent.putExtra("com.evretec.baby.sounds.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.evretec.baby.sounds.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    intent.putExtra("com.evretec.baby.sounds.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.evretec.baby.sounds.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.evretec.baby.sounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Shown and counted only for a download that starts, as each of its replies
                // counts it down.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);
                addPending(key);
                retVal = true;
            }
        }
        return retVal;
    }

    @Override
    public boolean deleteCached(final String key) {
        boolean retVal = false;
        // Returns true as soon as these conditions hold, before the background deletion finishes.
        // A false result means nothing was attempted.
        if (cache != null && key != null && key.length() > 0 && ConnectivityChecker.isConnected() && cache.isDownloaded(key)) {
            final String path = cache.getPath(key);
            if (path != null && path.length() > 0) {
                if ((new File(path)).exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                // Runs when the deletion finishes and uses whatever map the cache
                                // field holds at that moment.
                                cache.setDownloaded(key, false);
                                cache.setStatus(key, CacheItem.CacheStatus.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                } else {
                    // A missing file needs no deletion; the item is reset to not downloaded and
                    // READY without any broadcast.
                    cache.setDownloaded(key, false);
                    cache.setStatus(key, CacheItem.CacheStatus.READY);
                }
            }
            retVal = true;
        }
        return retVal;
    }

    @Override
    public void setItemSize(String key, int size) {
        // Each CacheHost setter here forwards to the live map and does nothing when there is none,
        // as after onDestroy.
        if (cache != null) {
            cache.setSize(key, size);
        }
    }

    @Override
    public void setItemStatusAt(String key, int level, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatusAt(key, level, status);
        }
    }

    @Override
    public void setItemStatus(String key, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    @Override
    public void setPinned(String key, boolean pinned) {
        if (cache != null) {
            // Pinning is stored as the map's downloaded flag.
            cache.setDownloaded(key, pinned);
        }
    }

    @Override
    public String getPath(String key) {
        // Each CacheHost getter here returns "", false or CacheItem.empty() when no map is held.
        String retVal = "";
        if (cache != null) {
            retVal = cache.getPath(key);
        }
        return retVal;
    }

    @Override
    public boolean isDownloaded(String key) {
        boolean retVal = false;
        if (cache != null) {
            retVal = cache.isDownloaded(key);
        }
        return retVal;
    }

    @Override
    public boolean isLoaded(String key) {
        boolean retVal = false;
        if (cache != null) {
            // Loaded means the key has an entry in the live map, whether or not its file is
            // downloaded.
            retVal = cache.hasItem(key);
        }
        return retVal;
    }

    @Override
    public CacheItem getItem(String key) {
        CacheItem retVal;
        if (cache != null) {
            retVal = cache.getItem(key);
        } else {
            retVal = CacheItem.empty();
        }
        return retVal;
    }

    @Override
    public String getCacheDirectory() {
        String retVal = "";
        if (cache != null) {
            retVal = cache.getDirectory();
        }
        return retVal;
    }

    @Override
    public String getFileName(String uri) {
        String retVal = "";
        if (cache != null) {
            retVal = cache.getFileName(uri);
        }
        return retVal;
    }
}
