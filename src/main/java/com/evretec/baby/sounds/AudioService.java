package com.evretec.baby.sounds;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the sounds of a playlist with a MediaPlayer: assets (relative to the playlist's folder),
 * file paths and URLs. The current index and the playback state are kept on the playlist object
 * the service holds, which is the screen's own, so the list shows them without copying. Changes
 * are told by local broadcasts: STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * TRACK_CHANGED and ERROR.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The player type of the screen that uses the service; sent back with STATE_CHANGED. */
    public int playerType;

    /**
     * The service that asked a playlist manager to load a playlist and waits for it. The manager
     * calls onPlaylistLoaded or onPlaylistExpanded on its worker thread, so this is volatile.
     */
    private static volatile WeakReference<AudioService> waitingService;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    private MediaPlayer mediaPlayer;
    /** The item handed to the player; null when nothing is loaded. */
    private AudioItem currentItem;
    private Playlist.PlaybackState playbackState = Playlist.PlaybackState.STOPPED;
    /** Used while there is no playlist to hold the mode. */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Whether a pause is held: a play request for the paused track then resumes it. Cleared by
     * setPaused(false), after which a play request starts the track over.
     */
    private boolean paused;
    private String nowPlayingText;
    /** The playlist and track to play once a playlist manager hands the playlist over. */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    // Sends the position every second while a sound plays.
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (playbackState == Playlist.PlaybackState.PLAYING) {
                Intent broadcast = newBroadcast("com.evretec.baby.sounds.broadcast.POSITION_CHANGED");
                broadcast.putExtra("com.evretec.baby.sounds.extra.SEEK_POSITION", getCurrentPosition());
                broadcaster.sendBroadcast(broadcast);
                handler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Called by the playlist manager, on its worker thread, when it has loaded a playlist file.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called by the playlist manager, on its worker thread, when it has expanded a playlist from
     * the resources.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Hands the playlist to the waiting service on the main thread; nothing waits, nothing is
     * done.
     */
    private static void handOver(final Playlist playlist) {
        WeakReference<AudioService> reference = waitingService;
        final AudioService service = reference != null ? reference.get() : null;
        if (service == null || playlist == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.onPlaylistReady(playlist);
            }
        });
    }

    /**
     * Plays the pending track once the playlist it belongs to arrives. A playlist with another id,
     * or without that track, leaves the request waiting.
     */
    private void onPlaylistReady(Playlist loadedPlaylist) {
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(loadedPlaylist.id)
                || !loadedPlaylist.isValidIndex(pendingTrackIndex)) {
            return;
        }
        int index = pendingTrackIndex;
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        waitingService = null;
        setPlaylist(loadedPlaylist);
        paused = false;
        play(index);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra("com.evretec.baby.sounds.extra.PLAYER_TYPE", playerType);
            String playlistId = intent.getStringExtra("com.evretec.baby.sounds.extra.PLAYLIST_ID");
            int index = intent.getIntExtra("com.evretec.baby.sounds.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : -1);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not the playlist held: ask its manager to load it, and play once it arrives.
                PendingIntent loadIntent = intent.getParcelableExtra("com.evretec.baby.sounds.extra.PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    waitingService = new WeakReference<>(this);
                    String title = intent.getStringExtra("com.evretec.baby.sounds.extra.TITLE");
                    if (title != null) {
                        setNowPlayingText(title);
                    }
                    try {
                        loadIntent.send();
                    }
                    catch (PendingIntent.CanceledException e) {
                        waitingService = null;
                        pendingPlaylistId = null;
                    }
                }
            }
            else if (playlist != null) {
                play(index);
            }
        }
        else if (getPauseAction().equals(action)) {
            if (mediaPlayer != null && playbackState == Playlist.PlaybackState.PLAYING) {
                mediaPlayer.pause();
                paused = true;
                setState(Playlist.PlaybackState.PAUSED);
            }
        }
        else if (getStopAction().equals(action)) {
            stopPlayback();
        }
        else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.movePrevious()) {
                moved();
            }
        }
        else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.moveNext(Playlist.AdvanceReason.MANUAL)) {
                moved();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        handler.removeCallbacksAndMessages(null);
        if (waitingService != null && waitingService.get() == this) {
            waitingService = null;
        }
        super.onDestroy();
    }

    /**
     * After previous or next: a stopped service only marks the new current track; otherwise the
     * new track plays.
     */
    private void moved() {
        if (playbackState == Playlist.PlaybackState.STOPPED) {
            broadcastTrackChanged();
            broadcastState();
        }
        else {
            paused = false;
            playCurrent();
        }
    }

    /**
     * Plays the track at index. The track already playing goes on, and the paused track resumes
     * while the pause is held. An index out of range plays the first track.
     */
    private void play(int index) {
        if (playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        if (mediaPlayer != null && playlist.isCurrentIndex(index)
                && AudioItem.isSame(currentItem, playlist.getItem(index))) {
            if (playbackState == Playlist.PlaybackState.PLAYING || playbackState == Playlist.PlaybackState.PREPARING) {
                return;
            }
            if (playbackState == Playlist.PlaybackState.PAUSED && paused) {
                paused = false;
                mediaPlayer.start();
                setState(Playlist.PlaybackState.PLAYING);
                return;
            }
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    /**
     * Starts the playlist's current track from its beginning. The player prepares it in the
     * background and starts it in onPrepared.
     */
    private void playCurrent() {
        releasePlayer();
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            setState(Playlist.PlaybackState.STOPPED);
            return;
        }
        currentItem = item;
        broadcastTrackChanged();
        setNowPlayingText(item.title);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // An asset path is folder + "/" + uri; a null or empty folder uses the uri alone.
                String folder = playlist.folder;
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
                finally {
                    descriptor.close();
                }
            }
            else {
                // A file path or a URL.
                mediaPlayer.setDataSource(item.uri);
            }
            setState(Playlist.PlaybackState.PREPARING);
            mediaPlayer.prepareAsync();
        }
        catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        if (player != mediaPlayer) {
            return;
        }
        player.start();
        setState(Playlist.PlaybackState.PLAYING);
    }

    /**
     * At the end of a sound the repeat mode decides: ONE_TRACK plays it again, ALL_TRACKS goes on
     * and wraps, OFF stops after the last.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        if (player != mediaPlayer) {
            return;
        }
        if (playlist != null && playlist.moveNext(Playlist.AdvanceReason.TRACK_ENDED)) {
            playCurrent();
        }
        else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        if (player == mediaPlayer) {
            fail();
        }
        return true;
    }

    /**
     * The current track cannot play: playback stops and ERROR tells why.
     */
    private void fail() {
        AudioItem item = currentItem;
        stopPlayback();
        String name = item != null && item.title != null && item.title.length() > 0 ? item.title
                : item != null ? item.uri : "";
        Intent broadcast = newBroadcast("com.evretec.baby.sounds.broadcast.ERROR");
        broadcast.putExtra("com.evretec.baby.sounds.extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play, name));
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Stops and releases the player. The current index stays, so the list still marks the track.
     */
    public void stopPlayback() {
        releasePlayer();
        paused = false;
        setNowPlayingText(getString(R.string.no_track));
        setState(Playlist.PlaybackState.STOPPED);
        stopSelf();
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        currentItem = null;
    }

    private void setState(Playlist.PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        broadcastState();
        if (state == Playlist.PlaybackState.PLAYING) {
            handler.removeCallbacks(positionUpdater);
            handler.post(positionUpdater);
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent broadcast = newBroadcast("com.evretec.baby.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
        broadcast.putExtra("com.evretec.baby.sounds.extra.TITLE", text);
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastState() {
        Intent broadcast = newBroadcast("com.evretec.baby.sounds.broadcast.STATE_CHANGED");
        broadcast.putExtra("com.evretec.baby.sounds.extra.STATE", playbackState.name());
        broadcast.putExtra("com.evretec.baby.sounds.extra.PLAYER_TYPE", playerType);
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastTrackChanged() {
        Intent broadcast = newBroadcast("com.evretec.baby.sounds.broadcast.TRACK_CHANGED");
        broadcast.putExtra("com.evretec.baby.sounds.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : -1);
        broadcaster.sendBroadcast(broadcast);
    }

    private static Intent newBroadcast(String action) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Holds the playlist and writes the playback state to it from now on; a playlist let go of no
     * longer plays. A new object of the same list with no current track takes over the current
     * index, so the playing row stays marked.
     */
    public void setPlaylist(Playlist playlist) {
        Playlist previous = this.playlist;
        if (playlist != previous && previous != null) {
            if (playlist != null && playlist.isSame(previous) && playlist.getCurrentIndex() == -1) {
                playlist.setCurrentIndex(previous.getCurrentIndex());
            }
            previous.playbackState = Playlist.PlaybackState.STOPPED;
        }
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = playbackState;
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public String getPlayAction() {
        return "com.evretec.baby.sounds.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.evretec.baby.sounds.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.evretec.baby.sounds.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.evretec.baby.sounds.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.evretec.baby.sounds.audio.action.NEXT";
    }

    /** Whether a track is loaded in the player: preparing, playing or paused. */
    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    /** The title of the track in the player, or the no_track text. */
    public String getNowPlayingText() {
        return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.PlaybackState getPlaybackState() {
        return playbackState;
    }

    /** The position in the current track in milliseconds, or -1 when the player has none. */
    public int getCurrentPosition() {
        if (mediaPlayer != null && (playbackState == Playlist.PlaybackState.PLAYING
                || playbackState == Playlist.PlaybackState.PAUSED)) {
            return mediaPlayer.getCurrentPosition();
        }
        return -1;
    }

    /** A track being prepared counts as playing: it starts by itself once ready. */
    public boolean isPlaying() {
        return playbackState == Playlist.PlaybackState.PLAYING || playbackState == Playlist.PlaybackState.PREPARING;
    }

    /** Whether the track playing comes over the network. */
    public boolean isStreaming() {
        return isPlaying() && currentItem != null && currentItem.isRemote();
    }

    public boolean isPaused() {
        return playbackState == Playlist.PlaybackState.PAUSED;
    }

    public boolean isStopped() {
        return playbackState == Playlist.PlaybackState.STOPPED;
    }

    /** The mode is kept on the playlist, where the end of a track reads it. */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
