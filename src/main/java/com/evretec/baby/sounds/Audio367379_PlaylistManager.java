package com.evretec.baby.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlists in a background thread.
 * - Loads playlists from device files.
 * - Uses the data to create Playlist objects.
 * - Hands loaded playlists to the AudioService.
 * - Expands playlists from resource arrays.
 * - Saves playlist data to files so they can be recreated later.
 */
public class Audio367379_PlaylistManager extends IntentService {

    /**
     * This field is static, so it is shared by all instances of the service and keeps its value
     * after the service is destroyed.
     */
    private static Playlist currentPlaylist;

    // These two volatile fields can be accessed by both the work and main threads
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * A playlist that's to be saved or loaded from a physical file; it's a file-based version of
     * a {@link Playlist} object.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Audio367379_PlaylistManager() {
        super("Audio367379_PlaylistManager");
    }

    static Intent newLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent("com.evretec.baby.sounds.Audio367379.PlaylistManager.action.LOAD", null, context,
                Audio367379_PlaylistManager.class);
        intent.putExtra("com.evretec.baby.sounds.PlaylistManager.extra.FILENAME", playlistFilename);
        // Here 0 means no age limit, so a readable file always loads.
        intent.putExtra("com.evretec.baby.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads a playlist from a file.
     *
     * @param filename name of the playlist's file
     * @param maxAgeMillis returns null if the playlist file's timestamp is older than this;
     *                     0 means no limit, so you'll always get a non-null Playlist unless
     *                     there's a problem loading the file
     *
     * @return a Playlist object derived from the playlist file, or null if there's a problem
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // The field is replaced on each load so that onStartCommand and onDestroy cancel the file
        // currently in use.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // The time is taken before the file is read, so the age is measured from the start
                // of the load. For example, a file modified at 1000 and read at 1500 has an age of
                // 500 ms.
                long currentTime = System.currentTimeMillis();
                playlistFile.load(this, filename);

                if (playlistFile.isCancelled() ||
                    playlistFile.state == Playlist.PlaylistFile.FileState.FAILED) {
                    // A failed read ends in ERROR_LOADING, which broadcastPlaylistNotLoaded later
                    // sends. A cancel is reported by the caller as CANCELLED_LOADING.
                    if (playlistFile.state == Playlist.PlaylistFile.FileState.FAILED) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                long ageMillis = currentTime - playlistFile.lastModifiedMillis;

                // With a limit set, a negative age (a timestamp later than now) also counts as
                // stale. With maxAgeMillis of 0 or less, the age is never checked.
                if (maxAgeMillis > 0 &&
                        (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Now convert the playlist file into a regular playlist
                playlist = new Playlist(playlistFile, this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns this manager's most recent status, as saved in the shared preferences.
     *
     * @param preferenceSource access to the shared preferences
     * @return this manager's most recent status
     */

    static PlaylistStatus readStatus(ContextWrapper preferenceSource) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = preferenceSource.getSharedPreferences(
                "com.evretec.baby.sounds.Audio367379.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null &&
                sharedPreferences.contains("STATUS")) {
            // The stored string must be the name of a PlaylistStatus constant; valueOf throws
            // IllegalArgumentException otherwise. When the key is absent, the result is UNKNOWN.
            status = PlaylistStatus.valueOf(sharedPreferences.
                    getString("STATUS", status.name()));
        }

        return status;
    }

    /**
     * Indicates whether the saved status of this manager indicates that
     * a playlist is loading or expanding.
     *
     * @return true if a playlist is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper preferenceSource) {
        // This reads the persisted status rather than the instance field, so callers need only a
        // Context and no running service.
        PlaylistStatus status = readStatus(preferenceSource);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper preferenceSource) {
        PlaylistStatus status = readStatus(preferenceSource);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper preferenceSource) {
        PlaylistStatus status = readStatus(preferenceSource);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getPrefsKeyPrefix() {
        return "com.evretec.baby.sounds.Audio367379.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to a file and returns the result via the PLAYLIST_SAVED broadcast.
     * <p/>
     * If there's a problem, returns an error via the ERROR broadcast.
     *
     * @param playlist the playlist to be saved
     * @param filename name of the file
     *
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
                filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The field is replaced before saving so that onDestroy can see the state of this
            // save.
            playlistFile = new Playlist.PlaylistFile(playlist);

            if (playlistFile == null) {
                return;
            }

            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Every failure path ends here: a null playlist, a null or empty filename, or an
        // IOException. A null filename is left out of the broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets this manager's latest status and saves it to the shared preferences.
     *
     * @param status status enum
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously, so the static readStatus helpers see the new value as
        // soon as this returns.
        writeStatus("STATUS", status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't interrupt a file save operation

        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.state == Playlist.PlaylistFile.FileState.PENDING ||
                    playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING)) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        if (expander != null &&
                (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
                        expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String playlistId, filename;
            Playlist playlist, expandedPlaylist;
            String action = intent.getAction();

            if ("com.evretec.baby.sounds.Audio367379.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.evretec.baby.sounds.PlaylistManager.extra.FILENAME");
                // The default of one day applies only when the extra is absent. newLoadIntent always
                // puts 0, which means no age limit.
                long maxAgeMillis = intent.getLongExtra("com.evretec.baby.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMillis);

                // Any cancellation seen after the load is reported as CANCELLED_LOADING, even when
                // loadPlaylist returned a playlist.
                if (cancelled ||
                        (playlistFile != null && playlistFile.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                }
                else {
                    broadcastPlaylistNotLoaded(filename);
                }
            }
            else if ("com.evretec.baby.sounds.Audio367379.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = getCurrentPlaylist();

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                playlistId = playlist.id;
                // A missing resource-ID extra defaults to 0, and getStringArray(0) throws
                // Resources.NotFoundException. An EXPAND intent must carry all four array IDs.
                int filesResId = intent.getIntExtra("com.evretec.baby.sounds.PlaylistManager.extra.FILES_RES_ID",
                        0);
                int titlesResId = intent.getIntExtra("com.evretec.baby.sounds.PlaylistManager.extra.TITLES_RES_ID",
                        0);
                int descriptionsResId =
                        intent.getIntExtra("com.evretec.baby.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                0);
                int trackTypesResId =
                        intent.getIntExtra("com.evretec.baby.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                0);
                filename = intent.getStringExtra(
                        "com.evretec.baby.sounds.PlaylistManager.extra.FILENAME");
                // A null filename passes this test. savePlaylist then rejects it and reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(
                                "com.evretec.baby.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Resources resources = null;

                expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null && (resources = getResources()) != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id,
                            playlist.name);

                    if (expander != null) {
                        String[] mediaFiles = resources.getStringArray(filesResId);
                        String[] mediaTitles = resources.getStringArray(titlesResId);
                        String[] mediaDescriptions =
                                resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The expanded playlist takes its sort, repeat, shuffle and playback modes
                        // from the current playlist.
                        expander.sortOrder = playlist.sortOrder;
                        expander.repeatMode = playlist.repeatMode;
                        expander.shuffleMode = playlist.shuffleMode;
                        expander.playbackMode = playlist.playbackMode;

                        expandedPlaylist = expander.addTracks(mediaFiles, mediaTitles,
                                mediaDescriptions, trackTypes).build();
                    }
                }

                // This is checked after build(), so a cancel that arrives during expansion
                // overrides any result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);

                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ("com.evretec.baby.sounds.Audio367379.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If there is no current playlist, savePlaylist replaces this SAVING status with
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.
                        getStringExtra("com.evretec.baby.sounds.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.evretec.baby.sounds.Audio367379.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, while onHandleIntent runs queued intents one at
        // a time on the worker. Cancelling here lets CANCEL reach a job that is already running
        // instead of waiting behind it in the queue. The intent is still passed to super, so it is
        // queued too, and onHandleIntent ignores it.
        if (intent != null && "com.evretec.baby.sounds.Audio367379.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;

            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts PLAYLIST_LOADED with the playlist ID and the playlist file name, and makes
     * the playlist the current one.
     *
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.evretec.baby.sounds.Audio367379.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before the broadcast, so receivers calling
            // getCurrentPlaylist() see the new playlist.
            setCurrentPlaylist(playlist);
            broadcast.putExtra("com.evretec.baby.sounds.PlaylistManager.extra.FILENAME", filename);
            broadcast.putExtra("com.evretec.baby.sounds.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Broadcasts PLAYLIST_NOT_LOADED and indicates the reason
     * in the form of a {@link PlaylistStatus} value.
     *
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.evretec.baby.sounds.Audio367379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evretec.baby.sounds.PlaylistManager.extra.STATUS", status.name());
        broadcast.putExtra("com.evretec.baby.sounds.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Broadcasts PLAYLIST_EXPANDED with the playlist ID, and makes the expanded playlist
     * the current one.
     *
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.evretec.baby.sounds.Audio367379.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // As in broadcastPlaylistLoaded, the expanded playlist becomes current before
            // receivers are told.
            setCurrentPlaylist(playlist);
            broadcast.putExtra("com.evretec.baby.sounds.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Broadcasts PLAYLIST_SAVED with the playlist file name.
     *
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.evretec.baby.sounds.Audio367379.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evretec.baby.sounds.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Broadcasts ERROR with the current status and, where known, the file name and
     * the playlist ID.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.evretec.baby.sounds.Audio367379.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries the status field, so callers must call setStatus before
        // broadcastError for the reason to be reported.
        broadcast.putExtra("com.evretec.baby.sounds.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcast.putExtra("com.evretec.baby.sounds.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            broadcast.putExtra("com.evretec.baby.sounds.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.evretec.baby.sounds.Audio367379.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
}
