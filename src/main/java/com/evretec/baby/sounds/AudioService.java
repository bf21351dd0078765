package com.evretec.baby.sounds;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// COMPILE STUB: issue 3 writes this class for real.
public class AudioService extends Service {
    public int playerType;
    private Playlist playlist;
    public static void onPlaylistLoaded(Playlist playlist) { }
    public static void onPlaylistExpanded(Playlist playlist) { }
    public Playlist getPlaylist() { return playlist; }
    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    public void setPaused(boolean paused) { }
    public String getPlayAction() { return "com.evretec.baby.sounds.audio.action.PLAY"; }
    public String getPauseAction() { return "com.evretec.baby.sounds.audio.action.PAUSE"; }
    public String getStopAction() { return "com.evretec.baby.sounds.audio.action.STOP"; }
    public String getPreviousAction() { return "com.evretec.baby.sounds.audio.action.PREVIOUS"; }
    public String getNextAction() { return "com.evretec.baby.sounds.audio.action.NEXT"; }
    public boolean hasCurrentTrack() { return false; }
    public String getNowPlayingText() { return ""; }
    public AudioItem getCurrentItem() { return null; }
    public void stopPlayback() { }
    public Playlist.PlaybackState getPlaybackState() { return Playlist.PlaybackState.STOPPED; }
    public int getCurrentPosition() { return -1; }
    public boolean isPlaying() { return false; }
    public boolean isStreaming() { return false; }
    public boolean isPaused() { return false; }
    public boolean isStopped() { return true; }
    public void setRepeatMode(Playlist.RepeatMode repeatMode) { }
    public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }
}
