/*
 * Shows a list of sound tracks and plays them through a bound audio service, while a second bound
 * cache service tracks downloaded copies of remote tracks. The playlist is built directly from
 * resource string arrays when it is not expandable. Otherwise a playlist manager service loads,
 * expands or saves it, and reports back through local broadcasts that PlaylistManagerReceiver
 * handles. onStart binds both services and registers three local receivers, and onStop saves the
 * playlist, cancels the cache sync task, unbinds and unregisters, so the two methods must stay
 * paired. Track context menus set a track as ringtone, notification or alarm sound, share a
 * description, or start, cancel or undo downloads.
 */
package com.evretec.baby.sounds;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * An activity representing a collection of audio files.
 */
public class Audio367379 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener
                    {

    // Log state.
    private static boolean logEnabled = true;

    /** The playlist. */
    private Playlist playlist;
    /** The song title, status message or error message text. */
    private String statusText;

    // Helper.
    private static AndromoActivity.ParentHelper activityHelper = new AndromoActivity.ParentHelper();

    // Constants.
    /** The auto play track extra. */
    private static final String AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";

    // Requested types to be set as default ringtone, notification sound or alarm.
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, this holds the request that is waiting on a permission
     * screen or dialog; -1 in either field means nothing is pending. setAsSoundWithPermission and
     * requestWriteSettings fill both fields, and the permission result handlers read them. Every
     * deny, cancel or completed path resets them to -1, so a late result cannot act on an old list
     * position.
     */
    private int pendingItemIndex = -1;

    /** The audio service. */
    private AudioService audioService;
    /** The toolbar color. */
    private int toolbarColor;
    /** The audio cache service. */
    private AudioCacheService cacheService;

    /** Whether the audio service is bound. */
    private boolean serviceBound = false;
    /** Whether binding to the audio service has been started. */
    private boolean serviceStarted = false;
    /** Whether the audio cache service is bound. */
    private boolean cacheBound;
    /** The cache sync task. */
    private CacheSyncTask cacheTask;

    /** The local broadcast manager. */
    private LocalBroadcastManager localBroadcastManager;
    /** The audio service receiver. */
    private AudioServiceReceiver audioServiceReceiver;
    /** The set ringtone receiver. */
    private SetRingtoneReceiver setRingtoneReceiver;
    /** The playlist manager receiver. */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Whether the playlist is expandable. */
    private boolean playlistExpandable;
    /** Whether to auto play the first track. */
    private boolean autoPlayFirst;
    /** The auto play track. */
    private int autoPlayTrack = -1;

    /**
     * The handler is created while the activity's fields are initialised on the main thread, so
     * runnables posted to it run on that thread. Dialog removal and the track info display are
     * posted through it so they run after the current callback returns.
     */
    private final Handler handler = new Handler();

    // Helps display the current track position by blinking the text.
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Each run applies the current flag and then flips it, so successive runs
                // alternate. trackInfoVisible starts false, so the first run hides the time, the
                // second shows it, and so on. The runnable does nothing until currentTimeView has
                // been looked up.
                currentTimeView.setVisibility(trackInfoVisible ? View.VISIBLE : View.INVISIBLE);
                trackInfoVisible = !trackInfoVisible;
            }
        }
    });

    /** The recycler view. */
    protected RecyclerView recyclerView;
    /** The layout manager. */
    protected LinearLayoutManager layoutManager;

    /** The refresh menu item. */
    private MenuItem refreshMenuItem;
    /** Whether the refresh animation should start once the refresh action is ready. */
    private boolean refreshAnimating;
    /** Whether the refresh action is needed. */
    private boolean needRefresh;

    /** The activity index. */
    int activityIndex = -1;

    // Services connections.
    /** The audio service connection. */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Audio service.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The service may outlive this activity and hold another playlist, so it is only
            // adjusted when this activity has a playlist to compare against.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // There are three outcomes. If the service has no tracks, it takes this activity's
                // playlist. If it already plays an equivalent playlist, this activity adopts the
                // service's own instance so that the list shows its current index and state. If it
                // plays a different playlist, the service is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // No playlist set.
                    audioService.setPlaylist(playlist);
                    // Player type 1 is the same value that the play intents in this class send as
                    // PLAYER_TYPE. Clearing the paused flag keeps the service from resuming a
                    // paused state when it is given this playlist.
                    audioService.playerType = 1;
                    audioService.setPaused(false);
                }
                else if (playlist.isSame(servicePlaylist)) {
                    // Playlist set.
                    playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setPaused(false);
                    // The adapter is pointed at the service's instance, so the rows reflect the
                    // index the service is really playing rather than the discarded local copy.
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto play waits until the service is connected, because playTrack returns early
                // without a service. A requested track index wins over autoPlayFirst. Both are
                // cleared afterwards so that refreshList, which runs the same check, does not
                // start playback a second time. For example, an intent extra of 3 plays track 3
                // here and leaves autoPlayTrack at -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }

            }
        }

        // Only serviceBound is cleared; audioService keeps its last reference. Because
        // serviceStarted stays true, onStart does not bind again until onStop has unbound.
        // playTrack binds when serviceBound is false.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /** The cache service connection. */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Cache service.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // cacheBound is set true here and cleared by onServiceDisconnected and onStop.
            cacheBound = true;

            // Switch the service to the shared cache file.
            // An empty CACHE_FILENAME leaves the service's cache as it is.
            if (CACHE_FILENAME.length() > 0) {
                // A cache object with a different filename is only replaced after its state is
                // handled. If the service holds a cache but no filename, it switches with the flag
                // set to true. If it holds a different named file, that file is written first.
                // With no cache object at all, the shared file is switched in with the flag set to
                // false.
                if (cacheService.cache != null) {
                    if (!CACHE_FILENAME.equals(cacheService.currentFile)) {
                        // The second argument of switchCache is true only when a cache object exists
                        // without a filename.
                        if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
                            cacheService.switchCache(CACHE_FILENAME, true);
                        }
                        else {
                            // The old file is saved and deregistered while it is still the
                            // service's current file, before switchCache changes currentFile to
                            // the shared name.
                            cacheService.save(cacheService.currentFile);
                            AudioCacheService.registerCache(cacheService.currentFile, null);
                            cacheService.switchCache(CACHE_FILENAME, false);
                        }
                    }
                }
                else {
                    cacheService.switchCache(CACHE_FILENAME, false);
                }
            }

            // Merge this activity's own cache file into the shared one.
            // The activity cache is merged at most once (isNotFound) and never when it is itself
            // the loaded file. The loader runs on the service's context with MERGE_AND_DELETE set.
            if (ACTIVITY_CACHE_FILENAME.length() > 0
                    && !AudioCacheService.isNotFound(cacheService, ACTIVITY_CACHE_FILENAME)
                    && !ACTIVITY_CACHE_FILENAME.equals(cacheService.currentFile)) {
                // The loader is started on the service's context rather than the activity's, so
                // the merge does not depend on this activity staying alive.
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.evretec.baby.sounds.extra.FILENAME", ACTIVITY_CACHE_FILENAME);
                intent.putExtra("com.evretec.baby.sounds.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }

            // Sync the cache item states with the stored files and the audio service state.
            cacheTask = new CacheSyncTask();
            // doInBackground reads playlist, cacheService and audioService through this reference,
            // so it has to be set before execute. A new task is started on every connection, and
            // onStop cancels whichever task is current.
            cacheTask.activity = Audio367379.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            trackInfoTask = null;
        }
    };

    // Track title.
    /** The text view that contains the current track time. */
    private TextView currentTimeView;
    /**
     * Found lazily by setTrackTitle. onStop and playTrack set it back to null so that the next
     * title update looks the view up again in the current layout.
     */
    private TextView trackTitleView;
    /** Whether the current time text is being "blinked". */
    private boolean trackInfoVisible = false;

    /** The seek bar. */
    private SeekBar seekBar;
    /** The seek progress updater. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // With no service or no seek bar (onStop clears seekBar), the runnable stops without
            // rescheduling itself, which ends the update loop.
            if (audioService == null || seekBar == null) {
                return;
            }
            int seekPosition = audioService.getCurrentPosition();
            // A position of -1 is still written to the seek bar, but the time label shows 0:00
            // instead of a formatted negative time. Any other position, for example 65000, goes
            // through TimeFormatter for both the bar and the label.
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                if (currentTimeView == null) {
                    currentTimeView = findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.format(seekPosition));
                }
            }
            else {
                seekBar.setProgress(seekPosition);
                if (currentTimeView == null) {
                    currentTimeView = findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText("0:00");
                }
            }
            // The runnable reposts itself every 1000 ms only while the service reports it is
            // playing. After a pause or stop it stops, and another post is needed to restart it.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };


    // Public methods.

    /**
     * Handles a click on a track of the list.
     *
     * @param position The position of the item.
     */
    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as the -1 a list row reports once it no longer has a position,
        // are ignored before they can reach playlist.setCurrentIndex.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles a view holder long click, initializing a context menu.
     *
     * @param menu The context menu.
     * @param position The position of the view.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's item id carries the list position and its group id selects the action (1
        // ringtone, 2 notification, 3 alarm, 4 share). onContextItemSelected reads both back. If
        // the position is not valid, no entries and no header are added.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is also hidden on devices whose telephony manager reports no
            // phone type, matching the check setAsSound makes before it sends anything.
            if (ringtoneAllowed && !isPhoneUnavailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            // shareAllowed starts as SHARE_ALLOWED_BY_DEFAULT (false), and nothing in this class
            // assigns it again, so the share entry only appears if that default is changed.
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }



    // Consumable events.

    /**
     * Gets the analytics activity title.
     *
     * @return The analytics activity title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        // The same string resource is used for the toolbar title in onCreate.
        return getString(R.string.Audio367379_activity_title);
    }

    /**
     * Returns the analytics activity type.
     *
     * @return The analytics activity type.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        // Returns the "Soundboard" constant. getEventName also builds its event name from this
        // constant.
        return EVENT_TYPE_SOUNDBOARD;
    }

    /**
     * Gets whether toolbar color should be handled.
     *
     * @return False; the window color is not handled.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return HANDLE_CUSTOM_WINDOW_COLOR_FALSE;
    }

    /**
     * Gets the array of parent class names.
     *
     * @return The array of parent class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // onCreate searches this same array to compute activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Whether this activity is a detail activity.
     *
     * @return True if a detail activity.
     */
    @Override
    protected boolean isDetailActivity() {
        // Returns IS_PARENT_ACTIVITY, which is false.
        return IS_PARENT_ACTIVITY;
    }

    // Overridable getters.

    /**
     * Gets whether the parent is reachable with the "material" theme.
     *
     * @return True if the parent is reachable.
     */
    @Override
    protected boolean isParentReachable() {
        // The check is delegated to the static helper shared by every instance of this class.
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Whether the toolbar is enabled.
     *
     * @return The toolbar enabled state.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return IS_TOOLBAR_ENABLED;
    }


    // Overridden methods.

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Only REQUEST_WRITE_SETTINGS (50) is handled here. The system settings screen's result
        // code is not used; the permission is checked again with canWriteSettings instead, because
        // that reflects what the user actually changed.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            // Set ringtone, notification or alarm returns from granting WRITE_SETTINGS permission.
            if (canWriteSettings())
            {
                // The storage step only continues if both pending values survived; either one
                // still at -1 means the request was cleared.
                if (pendingRequestCode != -1  && pendingItemIndex != -1)
                {
                    setAsSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else
            {
                // If the settings permission was not granted, the pending request is dropped, so a
                // later storage result cannot act on it.
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        // Every request code, including 50, is still passed on to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles click of the control buttons in the header.
     *
     * @param view The view that has been clicked.
     */
    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id. Each branch returns, so at most one action runs per
        // click.
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play gives the service this playlist and then sends the play action as a start command.
        // Play, pause and stop need a connected service and do nothing until onServiceConnected
        // has run.
        if (id == R.id.play) {
            // Play button.
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The track index comes from the playlist's current index, or 0 when there is no
            // playlist.
            intent.putExtra("com.evretec.baby.sounds.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.evretec.baby.sounds.extra.PLAYER_TYPE", 1);
            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();
            return;
        }
        if (id == R.id.pause) {
            // Pause button.
            if (audioService == null) {
                return;
            }
            // Pause and stop are sent as service start commands built from the service's own
            // action strings and class.
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            return;
        }
        if (id == R.id.stop) {
            // Stop button.
            if (audioService == null) {
                return;
            }
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            return;
        }
        // Previous and next only go to the service when it is playing this playlist. Otherwise
        // they just move the local current index and redraw the list, so the highlighted row
        // changes without starting playback.
        if (id == R.id.prev)
        {
            // Previous button.
            if (isPlaylistCurrent())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                // Moving the index without a service command means the new track starts only when
                // the user presses play.
                playlist.movePrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (id == R.id.next)
        {
            // Next button.
            if (isPlaylistCurrent())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (id == R.id.indicator_shuffle)
        {
            // Shuffle mode icon; the new mode is not applied.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String shuffleWarning = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String shuffleWarning = getString(R.string.audio_shuffle_is_off);
            }
            return;
        }
        if (id == R.id.indicator_repeat)
        {
            // Repeat mode icon.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            String repeatWarning = null;
            // Each click moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF.
            // setRepeatMode applies the new mode to the service and playlist, stores it, and shows
            // the message. For example, a stored ALL_TRACKS becomes OFF and the toast says repeat
            // is off.
            switch (repeatMode)
            {
                case OFF:
                    // Repeat mode is off; set to repeat one.
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    repeatWarning = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, repeatWarning);
                    return;
                case ONE_TRACK:
                    // Repeat mode is repeat one; set to repeat all.
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    repeatWarning = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, repeatWarning);
                    return;
                case ALL_TRACKS:
                    // Repeat mode is repeat all; turn off.
                    repeatMode = Playlist.RepeatMode.OFF;
                    repeatWarning = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, repeatWarning);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Handles a context menu item click on a track.
     *
     * @param item The selected menu item.
     * @return True if the click is handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set by onCreateTrackContextMenu. An id of -1 means the
        // item was not created for a track, so it goes straight to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 4 match the entries onCreateTrackContextMenu adds. The later groups carry
        // the same position in the item id and act on playlist.getItem(position).
        switch (item.getGroupId()) {
            case 1:
                // Set as ringtone.
                if (ringtoneAllowed) {
                    // Setting a sound needs two permissions, in order: permission to write system
                    // settings, then permission to write external storage. If settings cannot be
                    // written yet, requestWriteSettings asks for it, and onActivityResult
                    // continues with setAsSoundWithPermission when the user returns.
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_WRITE_SDCARD_SET_RINGTONE, position);
                    }
                    else {
                        // The event is consumed (true) even when the action is not allowed, so the
                        // base class never sees these groups.
                        requestWriteSettings(REQUEST_WRITE_SDCARD_SET_RINGTONE, position);
                    }
                }
                return true;
            case 2:
                // Set as notification sound.
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_WRITE_SDCARD_SET_NOTIFICATION, position);
                    }
                    else {
                        requestWriteSettings(REQUEST_WRITE_SDCARD_SET_NOTIFICATION, position);
                    }
                }
                return true;
            case 3:
                // Set as alarm.
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_WRITE_SDCARD_SET_ALARM, position);
                    }
                    else {
                        requestWriteSettings(REQUEST_WRITE_SDCARD_SET_ALARM, position);
                    }
                }
                return true;
            case 4:
                // Share text.
                if (shareAllowed) {
                    // sendIntent stays null when there is no playlist or no item at the position.
                    // In that case a toast is shown instead and no chooser is started.
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem nowPlayingAudioItem = playlist.getItem(position);
                        if (nowPlayingAudioItem != null) {
                            // describeItem returns text in the "listening to" format built from
                            // the title, artist, album, year and, for URL items, the URI.
                            String text = describeItem(nowPlayingAudioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;
            case 6:
                // Get the track info.
                if (playlist != null) {
                    // Only the item is stored here. showDialog triggers onPrepareDialog, which
                    // reads pendingTrackItem and starts the loader that suits the item's kind.
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case 11:
                // Download the track and play it when the download is done.
                if (playlist == null) {
                    return true;
                }
                AudioItem autoPlayItem = playlist.getItem(position);
                if (autoPlayItem == null) {
                    return true;
                }
                // Download-and-play applies only to remote tracks that are not streams. Local
                // files and streams are ignored without any message.
                if (!autoPlayItem.isRemote() || autoPlayItem.type.isStream()) {
                    return true;
                }
                // A pending intent is matched by its request code and its intent without extras,
                // so each one gets a fresh code from RequestCodes.next(). Otherwise a later
                // download could reuse an earlier pending intent that carries another track index.
                final int key = RequestCodes.next();
                // Run when the track is loaded.
                Intent trackReadyIntent = new Intent("com.evretec.baby.sounds.audio.action.PLAY", null, this, AudioService.class);
                // The pending intent runs once the download finishes. It sends the service's play
                // action with the track index, player type 1, the playlist id, the manager's
                // preference prefix, the title if there is one, and a nested pending intent that
                // reloads the playlist file.
                trackReadyIntent.putExtra("com.evretec.baby.sounds.extra.TRACK_INDEX", position);
                trackReadyIntent.putExtra("com.evretec.baby.sounds.extra.PLAYER_TYPE", 1);
                if (playlist != null) {
                    trackReadyIntent.putExtra("com.evretec.baby.sounds.extra.PLAYLIST_ID", playlist.id);
                }
                trackReadyIntent.putExtra("com.evretec.baby.sounds.extra.PLAYLIST_MANAGER_PREFIX", Audio367379_PlaylistManager.getPrefsKeyPrefix());
                String title = autoPlayItem.title;
                if (title != null && !title.isEmpty()) {
                    trackReadyIntent.putExtra("com.evretec.baby.sounds.extra.TITLE", title);
                }
                Intent loadPlaylistIntent = Audio367379_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME);
                // The nested load intent gets its own request code, for the same matching reason
                // as the outer one.
                trackReadyIntent.putExtra("com.evretec.baby.sounds.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                // AutoPlay the track.
                PendingIntent trackReadyPIntent = PendingIntent.getService(this, key, trackReadyIntent, 0);
                // If no pending intent could be created, the user sees a toast and no download is
                // started.
                if (trackReadyPIntent != null) {
                    // When the cache service is bound it is called directly. Otherwise a DOWNLOAD
                    // start command with the URI, the autoplay flag and the pending intent is sent
                    // on the application context, so the download does not depend on this
                    // activity.
                    if (cacheService != null) {
                        cacheService.download(autoPlayItem.uri, false, true, trackReadyPIntent);
                    }
                    else {
                        // Cache service is not running.
                        Intent downloadIntent = new Intent("com.evretec.baby.sounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        // The extras carry the same URI and pending intent that the direct
                        // download call receives.
                        downloadIntent.putExtra("com.evretec.baby.sounds.extra.FROM_URI", autoPlayItem.uri);
                        downloadIntent.putExtra("com.evretec.baby.sounds.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.evretec.baby.sounds.extra.AUTOPLAY_INTENT", trackReadyPIntent);
                        startService(downloadIntent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                return true;
            case 12:
                // Download track.
                if (playlist == null) {
                    return true;
                }
                AudioItem downloadItem = playlist.getItem(position);
                if (downloadItem == null) {
                    return true;
                }
                // As with download-and-play, only remote, non-stream items are queued.
                if (!downloadItem.isRemote() || downloadItem.type.isStream()) {
                    return true;
                }
                // With the service bound the download is queued directly. Otherwise the DOWNLOAD
                // command is sent with AUTOPLAY false, so nothing plays when it finishes.
                if (cacheService != null) {
                    cacheService.enqueueDownload(downloadItem.uri);
                }
                else {
                    // Cache service is not running.
                    Intent downloadIntent = new Intent("com.evretec.baby.sounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.evretec.baby.sounds.extra.FROM_URI", downloadItem.uri);
                    downloadIntent.putExtra("com.evretec.baby.sounds.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case 13:
                // Cancel download.
                if (playlist == null || cacheService == null) {
                    return true;
                }
                // Cancelling needs the bound cache service, because the item's status is read from
                // its cache.
                AudioItem cancelItem = playlist.getItem(position);
                if (cancelItem == null) {
                    return true;
                }
                String downloadUri = cancelItem.uri;
                // An item with a null or empty URI has no cache entry to look up, so it is
                // skipped.
                if (cacheService.cache != null && downloadUri != null && downloadUri.length() > 0) {
                    CacheItem.CacheStatus downloadStatus = cacheService.cache.getStatus(downloadUri);
                    // Only a queued or running download is cancelled. For any other status, such
                    // as DOWNLOADED, nothing is sent.
                    if (downloadStatus == CacheItem.CacheStatus.QUEUED || downloadStatus == CacheItem.CacheStatus.DOWNLOADING) {
                        // The cancel command goes to the downloader on the cache service's
                        // application context. It carries the URI, the current time in
                        // milliseconds and the service's current cache filename.
                        Intent cancelIntent = new Intent("com.evretec.baby.sounds.FileDownloader.action.CANCEL", null,
                                cacheService.getApplicationContext(), FileDownloader.class);
                        cancelIntent.putExtra("com.evretec.baby.sounds.extra.FROM_URI", downloadUri);
                        cancelIntent.putExtra("com.evretec.baby.sounds.extra.TIMESTAMP", System.currentTimeMillis());
                        cancelIntent.putExtra("com.evretec.baby.sounds.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                        cacheService.startService(cancelIntent);
                    }
                }
                return true;
            // Both groups lead to the same playback path as a plain row tap.
            case 14:
            case 15:
                // Play.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause.
                if (audioService != null && playlist != null) {
                    // Pause and stop only act when the service is playing this playlist and the
                    // chosen row is its current track. For any other row they do nothing.
                    if (playlist.isSame(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.playerType = 1;
                            audioService.setPaused(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                return true;
            case 17:
                // Stop.
                if (audioService != null && playlist != null) {
                    // Same guard as pause: the stop command is only sent for the current track of
                    // this playlist.
                    if (playlist.isSame(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.playerType = 1;
                            audioService.setPaused(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                return true;
            case 18:
                // Stop and uncache.
                if (audioService != null && playlist != null) {
                    // A redraw happens only if a stop or an uncache took place.
                    boolean refreshNeeded = false;
                    // For the current track of this playlist, playback is stopped directly on the
                    // service (not through a start command) before the cached size is set to 0.
                    // For other rows only the size is reset, and only when the cache service is
                    // bound.
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setPaused(false);
                        // The current track is stopped before its cache size is reset.
                        audioService.stopPlayback();
                        // Uncache.
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(position), 0);
                        }
                        refreshNeeded = true;
                    }
                    else if (cacheService != null) {
                        // Uncache.
                        cacheService.setItemSize(playlist.getItemUri(position), 0);
                        refreshNeeded = true;
                    }
                    // The redraw shows the stopped state and the reset cache size.
                    if (refreshNeeded) {
                        // Refresh the list.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Uncache.
                if (playlist == null) {
                    return true;
                }
                AudioItem uncacheItem = playlist.getItem(position);
                if (uncacheItem == null) {
                    return true;
                }
                // With the service bound the cached copy is deleted directly. Otherwise a DELETE
                // start command with the URI is sent on the application context.
                if (cacheService != null) {
                    cacheService.deleteCached(uncacheItem.uri);
                }
                else {
                    // Cache service is not running.
                    Intent uncacheIntent = new Intent("com.evretec.baby.sounds.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    uncacheIntent.putExtra("com.evretec.baby.sounds.extra.FROM_URI", uncacheItem.uri);
                    startService(uncacheIntent);
                }
                return true;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Handles activity creation.
     *
     * @param savedInstanceState The saved instance state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // onStart runs after onCreate and uses this manager to register the three receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio367379_activity_title);

        // The recycler view is looked up after super.onCreate; the layout must be in place by
        // then, or setHasFixedSize below would fail on a null view.
        recyclerView = findViewById(R.id.recycler);
        // The list's own size does not change with its contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The activity index is the position of this class in activity_000_classes, or -1 if it is
        // not listed. An entry "Audio367379" matches "com.evretec.baby.sounds.Audio367379" when
        // that is the package name.
        if (activityIndex == -1) {
            // Retrieve the activity index.
            String[] classNamesArray = getResources().getStringArray(R.array.activity_000_classes);
            String className = this.getClass().getName();

            // The first matching entry wins. If no entry matches, the index stays -1, and that
            // value is later passed to ActivityTitles.getTitle when share text falls back to the
            // activity title.
            int matchingClassIndex = -1;
            for (int i = 0, length = classNamesArray.length; i < length; i++) {
                if (className.equals(this.getPackageName() + "." + classNamesArray[i])) {
                    matchingClassIndex = i;
                    break;
                }
            }
            activityIndex =  matchingClassIndex;
        }

        // Whether track info was showing or being fetched before the restart.
        boolean fromScreenRotation = false;

        // Retrieve any saved state.
        if (savedInstanceState != null) {
            // Restores the track info dialog state written by onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            // A dialog that was showing, or a fetch still in progress (checked just below), marks
            // this start as a restart. A restart loads the playlist with a maximum age of 0
            // instead of one day.
            fromScreenRotation = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackItem != null) {
                fromScreenRotation = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            // The scroll offset defaults to 0 when the key was not written, which happens whenever
            // the dialog was not showing at save time.
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            // The status or error text is shown again after the restart.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Start or stop the refresh progress wheel.
            refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            // refreshAnimating may be true while the menu does not exist yet. onCreateOptionsMenu
            // picks it up and starts the animation once the refresh item is available.
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_EXTRA_KEY);
        }

        Intent intent = getIntent();
        // An AutoPlayTrack extra of -1 (the default) means no auto play. Otherwise the index is
        // used by onServiceConnected or refreshList, whichever first has both a playlist and a
        // connected service.
        if (intent != null) {
            // Checks for external intents.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_EXTRA, -1);
        }

        // autoPlayFirst starts false here, so the first track is not played automatically.
        autoPlayFirst = false;

        // Initiate populating the playlist.
        if (!Audio367379_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist is not in the process of being loaded or expanded.
            playlistExpandable = Playlist.isExpandable(this);
            // For an expandable playlist the manager is asked to load the saved file. The refresh
            // action is kept, and the receiver puts the result in place later.
            if (playlistExpandable) {
                // Playlist can be expanded.
                needRefresh = true;
                // A normal start passes DateUtils.DAY_IN_MILLIS (86,400,000 ms) as the maximum
                // age. A restart with the track info dialog showing or a fetch pending passes 0.
                loadPlaylist(!showingTrackInfo && !fromScreenRotation ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // Playlist cannot be expanded; use the tracks from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The id, order type, owner class and modes are the same ones expandPlaylist uses,
                // so a playlist built here and one built by the manager carry the same identifying
                // fields.
                expander.id = "Audio367379/playlist_0";
                expander.state = Playlist.PlaylistExpander.ExpanderState.RESOURCES;
                Resources res = getResources();
                String[] fileList = res.getStringArray(R.array.Audio367379_track_files);
                String[] titleList = res.getStringArray(R.array.Audio367379_track_titles);
                String[] descriptionList = res.getStringArray(R.array.Audio367379_track_descriptions);
                String[] typeList = res.getStringArray(R.array.Audio367379_track_types);
                // The four arrays hold the files, titles, descriptions and types of the tracks.
                expander.addTracks(fileList, titleList, descriptionList, typeList);
                expander.orderType = Playlist.OrderType.MANUAL;
                // The stored repeat mode and the shuffle mode are copied into the playlist before
                // it is built.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                // The playlist is built synchronously and shown right away; no broadcast is
                // involved on this path.
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // Playlist is in the process of being loaded or expanded.
            if (savedInstanceState == null) {
                // The manager is already loading or expanding. On a fresh start the flags are
                // recomputed. After a restart the restored values are kept.
                playlistExpandable = Playlist.isExpandable(this);
                needRefresh = playlistExpandable;
            }
            // The animation only starts while an expansion is running. The EXPANDED broadcast or
            // an ERROR_EXPANDING status stops it.
            if (Audio367379_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front, even when nothing
        // is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Configure the content ad layout.
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // Identify the display rotation at start up.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Recorded so that onPause can tell a rotation (the rotation now differs) from leaving
            // the screen. If there is no display it stays -1, which never equals a real rotation,
            // so onPause then does not stop playback.
            rotationAtCreate = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView. onPrepareDialog fills it each time
                // the dialog is shown, and onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Both OK and cancel clear showingTrackInfo, so the dialog is not
                                // shown again after a restart.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Show a dialog until the track info is ready.
                ProgressDialog progressDialog = new ProgressDialog(this);
                // The progress dialog stays open until showTrackInfo removes it, or until the user
                // cancels it.
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling stops the loader and drops the pending item. Any callback
                        // that still arrives then fails its identity check and shows nothing.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Creates the options menu, initializing the share menu item.
     * Stores a reference to the refresh menu item for animation use.
     *
     * @param menu The options menu.
     * @return The menu visibility; if False, will not be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // Share menu item.
        if (shareVisible) {
            // The share item is always shown as an action with its icon when shareVisible is set;
            // otherwise it is removed.
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Refresh menu item.
        if (needRefresh) {
            // The refresh item is kept for the animation helpers. A start that was deferred
            // because the menu did not exist yet is applied here; startRefreshAnimation then
            // clears the deferral flag.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            // Without a refresh item, startRefreshAnimation falls back to just setting the flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the delayed loading of ads.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is reloaded into the same layout that onCreate uses.
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        if (audioService != null) {
            // On a configuration change, onRetainCustomNonConfigurationInstance runs after onPause
            // and sets retainingInstance, so playback continues across the recreation. Any other
            // destroy stops the playing service.
            if (!retainingInstance && audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        // The loader is cancelled, and the service reference is dropped so that later callbacks
        // find no service to act on.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Attempts to handle the options menu selection.
     *
     * @param item The selected menu item.
     * @return Whether the item was handled.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.share:
                // Share action.
                String text = "";
                Intent sendIntent = null;
                // The share text comes from the service's now-playing text when the service has a
                // current track. The placeholder "no track" string and empty text are skipped. For
                // a URL item the item's URI is appended after a space.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String metadata = audioService.getNowPlayingText();
                    if (metadata != null && metadata.length() > 0 && !metadata.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, metadata);
                    }
                    AudioItem nowPlayingAudioItem = audioService.getCurrentItem();
                    if (nowPlayingAudioItem != null && nowPlayingAudioItem.isUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += nowPlayingAudioItem.uri;
                    }
                }
                else if (playlist != null) {
                    // Share the current track.
                    if (playlist.getCurrentIndex() != -1) {
                        // Without a current service track, the text describes the playlist's
                        // current item, if the playlist has one.
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = describeItem(currentItem);
                    }
                }
                // With no text from either source, the activity title is shared, looked up through
                // activityIndex.
                if (text.length() == 0) {
                        text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                // Jump to current play position.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                // This item only shows a toast; the list is not scrolled.
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Without a playlist the repeat items are not handled here and go to the base
                // class. A null message means setRepeatMode shows no toast.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                // Shuffle mode is not changed by this activity.
                handled = false;
                break;
            // The scroll position is saved first, so refreshList can restore it when the EXPANDED
            // broadcast delivers the new list. expandPlaylist starts the refresh animation.
            case R.id.refresh:
                // Refresh option.
                saveScrollPosition();
                // Re-expand the playlist.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                // Without a connected service, stop still counts as handled and does nothing.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // The base class sees only items that no case above handled.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Handles pause of the activity.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Stop playback while the activity is paused, unless the screen was rotated.
        if (audioService != null && audioService.isPlaying()) {
            // If there is no display, no stop is sent.
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                // For example, created at ROTATION_0 and still at ROTATION_0 when paused means the
                // user left, so playback stops. At ROTATION_90 the pause is treated as a rotation
                // and the music continues.
                boolean isSameRotation = rotationAtCreate == rotation;
                if (isSameRotation) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }
        // The list position is saved on every pause, and refreshList restores it later.
        saveScrollPosition();
        // The flag is reset here because onRetainCustomNonConfigurationInstance, which sets it,
        // runs after onPause during a configuration change.
        retainingInstance = false;
    }

    /**
     * Prepares the dialog prior to showing.
     *
     * @param id The id of the dialog.
     * @param dialog The dialog to be shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                // Uses the snapshot so the value can also be used inside the posted runnables.
                final AudioItem itemCopy = pendingTrackItem;
                if (itemCopy == null) {
                    // Without an item there is nothing to fetch. The dialog is removed in a posted
                    // runnable, which runs after this prepare call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                else if (itemCopy.type.isStream()) {
                    // A stream URI equal to lastBadHtml is not fetched again; the dialog just
                    // shows the title and description. A null URI also takes that path, since
                    // isNewHtml returns false for null.
                    boolean isNewText = isNewHtml(itemCopy.uri);
                    if (isNewText) {
                        pendingTrackItem = itemCopy;
                        AsyncStreamInfoTaskCallbacks callbacks = new AsyncStreamInfoTaskCallbacks() {
                            @Override
                            public void onPostExecute(AudioItem item, ShoutcastStatus status, IcyStreamMeta metadata) {
                                metadataTask = null;
                                // The result is shown only if the same item object is still
                                // pending. A cancelled or replaced request has cleared or changed
                                // pendingTrackItem, so its late result is dropped.
                                if (pendingTrackItem != null && pendingTrackItem == item) {
                                    showTrackInfo(item, status);
                                }
                            }
                        };
                        // Use stream task loader to get the station info.
                        StreamInfoLoader task = new StreamInfoLoader(callbacks, itemCopy);
                        metadataTask = task;
                        // metadataTask is set before execute, so the cancel listener on the
                        // progress dialog can reach the running task.
                        task.execute(new String[]{itemCopy.uri});
                    }
                    else {
                        // The empty status makes showTrackInfo skip the stream status lines.
                        showTrackInfo(itemCopy, ShoutcastStatus.empty());
                    }
                }
                else {
                    pendingTrackItem = itemCopy;
                    AssetInfoTaskCallbacks callbacks = new AssetInfoTaskCallbacks() {
                        @Override
                        public void onPostExecute(AudioItem item, AudioMetadata metadata) {
                            metadataTask = null;
                            // The same identity check as the stream callback applies. Asset and
                            // file metadata add no stream status.
                            if (pendingTrackItem != null && pendingTrackItem == item) {
                                showTrackInfo(item, ShoutcastStatus.empty());
                            }
                        }

                    };
                    // Tracks stored as assets need a file descriptor opened on this thread; other
                    // tracks pass their URI to the file loader as a path.
                    if (itemCopy.isAsset()) {
                        // Use asset task loader to get the track metadata.
                        AssetInfoLoader task = new AssetInfoLoader(callbacks, itemCopy);
                        metadataTask = task;
                        try {
                            String mediaFileName = itemCopy.uri;
                            String mediaDirectory = playlist != null ? playlist.folder : null;
                            String mediaFilePath;
                            // The playlist folder is added in front of the URI when it is set. For
                            // example, folder "sounds" and URI "rain.mp3" open "sounds/rain.mp3";
                            // with an empty folder, just "rain.mp3" is opened.
                            if (mediaDirectory != null && !"".equals(mediaDirectory)) {
                                mediaFilePath = mediaDirectory + "/" + mediaFileName;
                            }
                            else {
                                mediaFilePath = mediaFileName;
                            }
                            // openFd throws IOException when the asset cannot be opened. The catch
                            // block below then shows the basic info instead.
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(mediaFilePath);
                            task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            // On a failed open the task and the pending item are cleared. The
                            // progress dialog is removed in a posted runnable and the track info
                            // is shown without metadata.
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(itemCopy, ShoutcastStatus.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Use file task loader to get the track metadata.
                        FileInfoLoader task = new FileInfoLoader(callbacks, itemCopy);
                        // The URI is passed as the file path without joining it to the playlist
                        // folder.
                        metadataTask = task;
                        String mediaFilePath = itemCopy.uri;
                        task.execute(new String[]{mediaFilePath});
                    }
                }
                break;
            case DIALOG_TRACK_INFO:
                // Fields are filled only while showingTrackInfo is set and the view exists.
                // Artist, album, year, stream status and description each show their heading,
                // divider and value only when non-empty, and are hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text;
                    View heading, line;
                    TextView value;

                    // Title.
                    text = trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty or null title falls back to the "track has no title" string.
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // showTrackInfo sets artist, album and year to empty strings, so these three
                    // sections stay hidden for info it shows. Only values restored from saved
                    // state could show them.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    value = trackInfoView.findViewById(R.id.artist_text);
                    // Artist.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(trackInfoArtist);
                            value.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    value = trackInfoView.findViewById(R.id.album_text);
                    // Album.
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(trackInfoAlbum);
                            value.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    value = trackInfoView.findViewById(R.id.year_text);
                    // Year.
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(trackInfoYear);
                            value.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    value = trackInfoView.findViewById(R.id.shoutcast_text);
                    // Shoutcast.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(trackInfoShoutcast);
                            value.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    value = trackInfoView.findViewById(R.id.description_text);
                    // Description.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(trackInfoDescription);
                            value.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied only when the description section
                            // is shown.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so that it runs after the scroll view has
                                // laid out the new text; before layout there would be nothing to
                                // scroll to.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Prepares the options menu for display. Initializes the repeat mode menu item.
     *
     * @param menu The options menu.
     * @return The menu visibility; if False, will not be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The checked entry in the repeat submenu follows the stored repeat mode.
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null)
        {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any mode other than the three known ones checks the off entry.
                int checkedItemId = 0;
                switch (repeatMode)
                {
                    case OFF:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = repeatModeSubMenu.findItem(checkedItemId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the permissions status.
     *
     * @param requestCode The request code of the permissions.
     * @param permissions The permissions requested.
     * @param grantResults The granted permission results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 come from setAsSoundWithPermission and map to the three RingtoneManager
        // types. The list position comes from pendingItemIndex, because the permission result does
        // not carry it. For example, code 2 granted calls setAsSound(pendingItemIndex,
        // TYPE_NOTIFICATION).
        switch (requestCode)
        {
            case REQUEST_WRITE_SDCARD_SET_RINGTONE:
                // An empty result array, for example from an interrupted request, counts as a
                // denial, and nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted; set ringtone.
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_SDCARD_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted; set notification sound.
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_SDCARD_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted; set alarm.
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared after every result, granted or not and for any request
        // code.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist may have changed while the activity was stopped.
        if (playlistExpandable) {
            AdLoader.refresh();
            // The manager's last status decides what to do. EXPANDED starts a new expansion, and
            // SAVED reloads the file with a one-day maximum age. Any other status leaves the list
            // as it is.
            PlaylistStatus status = Audio367379_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Handles activity state restoration.
     *
     * @param inState The saved state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Handles activity resume.
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Handles activity state retain: The activity is being destroyed but is immediately being re-created.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // onDestroy and onUserLeaveHint read this flag to keep playback running through a
        // configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Handles activity state save. Saves the track info and the refresh and status state.
     *
     * @param outState The state to be saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The pending item is stored only while a fetch is pending, so onCreate can treat the
        // restart as a rotation and the progress dialog can restart the fetch.
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        // Track info and its scroll position.
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // the key is not written, and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        // Null values are stored as they are and come back null in onCreate.
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        // Progress wheel start or stop.
        outState.putBoolean(START_PROGRESS_KEY, refreshAnimating);
        // Together these three flags let onCreate restore the refresh action and its animation
        // without asking the manager again.
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_EXTRA_KEY, playlistExpandable);
        // Playing status text.
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Handles activity start: Registers receivers and binds to the audio service.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Reads the player type preference each time the activity starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarted is set before binding, so another onStart before onStop cannot bind a
        // second time. It is also what makes onStop unbind even when the connection never
        // completed.
        if (!serviceBound && !serviceStarted) {
            // Bind to the audio service.
            serviceStarted = true;
            // The bind intent asks for the soundboard service with player type 1. BIND_AUTO_CREATE
            // creates the service if it is not already running.
            Intent intent = new Intent("com.evretec.baby.sounds.soundboard.action.START", null, Audio367379.this, SoundboardService.class);
            intent.putExtra("com.evretec.baby.sounds.extra.PLAYER_TYPE", 1);
            // The audioService reference only becomes usable in onServiceConnected, which runs
            // asynchronously after this call.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the audio cache service; onStop unbinds it.
        bindService(new Intent("com.evretec.baby.sounds.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Audio receiver.
        if (audioServiceReceiver == null) {
            // Initialize the audio service receiver.
            IntentFilter filter;
            // The receiver listens for state, now-playing text, position, track change and error
            // broadcasts. onStop unregisters it and sets the field to null, so each start
            // registers a fresh receiver once.
            filter = new IntentFilter("com.evretec.baby.sounds.broadcast.STATE_CHANGED");
            filter.addAction("com.evretec.baby.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evretec.baby.sounds.broadcast.POSITION_CHANGED");
            filter.addAction("com.evretec.baby.sounds.broadcast.TRACK_CHANGED");
            filter.addAction("com.evretec.baby.sounds.broadcast.ERROR");
            // Adds the default category to the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            // Initialize the set ringtone service receiver.
            IntentFilter filter = new IntentFilter("com.evretec.baby.sounds.SetRingtoneService.RINGTONE_SET");
            // Ringtone-set and error results from the ringtone service come back through this
            // local receiver.
            filter.addAction("com.evretec.baby.sounds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Initialize the playlist manager receiver.
            IntentFilter filter = new IntentFilter("com.evretec.baby.sounds.Audio367379.PlaylistManager.broadcast.PLAYLIST_LOADED");
            // Load, not-loaded, saved, expanded and error broadcasts from the playlist manager all
            // reach PlaylistManagerReceiver.
            filter.addAction("com.evretec.baby.sounds.Audio367379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.baby.sounds.Audio367379.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.baby.sounds.Audio367379.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.baby.sounds.Audio367379.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Handles activity stop: Unbinds the audio service and unregisters the receivers.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on every stop. The save is skipped while the manager is
        // already saving or expanding; expandPlaylist asks the manager to save after expanding
        // anyway.
        if (playlistExpandable) {
            // A save while the manager is busy could write the playlist while the manager is still
            // producing its own.
            if (!Audio367379_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The sync task is cancelled before the services are unbound, because its loops check
        // isCancelled and read the service references.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbind whenever a bind was asked for, connected or not, since unbinding a connection
        // that is not bound throws.
        if (serviceStarted) {
            // Unbind from the service.
            unbindService(audioServiceConnection);
            // Both flags are cleared, so the next onStart binds again.
            serviceBound = false;
            serviceStarted = false;
        }
        // onStart binds the cache service every time, so it is unbound every time.
        unbindService(cacheServiceConnection);
        // Only the flag is cleared; cacheService keeps its last reference.
        cacheBound = false;
        // Unregistering and setting the fields to null lets onStart register the receivers again.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing the cached views makes the next updates look them up again. A null seek bar
        // also stops progressUpdater at its next run.
        trackTitleView = null;
        seekBar = null;
        // Clears refreshAnimating as well, so a stale animation flag is not saved after the stop.
        stopRefreshAnimation();
    }

    /**
     * Stores the toolbar color once the swatch is ready.
     *
     * @param color The new color.
     * @param priority The color priority.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int priority) {
        // A color of -1 is ignored, and the previous toolbar color is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    /**
     * Stops play when the user leaves the activity and the current track is playing.
     */
    @Override
    protected void onUserLeaveHint ()
    {
        if (audioService != null) {
            // When the user leaves on their own, for example with the Home button, playback stops
            // unless the activity is being kept for a configuration change.
            if (!retainingInstance && audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
    }

    @Override
    protected void setContentView() {
        // Supplies this activity's layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the messages sent from the set ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Handles the ringtone set and error messages; neither needs any action.
         *
         * @param context The context.
         * @param intent The intent.
         */
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            // Neither result needs any action here; the receiver only consumes them.
            if ("com.evretec.baby.sounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            }
            else if ("com.evretec.baby.sounds.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Handles cache service feedback.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles cache service feedback.
         *
         * @param context The context.
         * @param intent The intent.
         */
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    /**
     * Handles status messages emitted by the audio service about changes to the currently playing track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles status messages emitted by the audio service: refreshes the list, updates the position
         * and shows error messages.
         *
         * @param context The context.
         * @param intent The intent.
         */
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored while the service plays another playlist, or while there is
            // no service or no playlist.
            if (!isPlaylistCurrent()) {
                // Ignore broadcast from old playlist
                return;
            }

            if ("com.evretec.baby.sounds.broadcast.STATE_CHANGED".equals(action))
            {
                // Playback state (e.g. Playing).
                String stateName = intent.getStringExtra("com.evretec.baby.sounds.extra.STATE");
                int statePlayerType = intent.getIntExtra("com.evretec.baby.sounds.extra.PLAYER_TYPE", 0);
                // A state change only redraws the rows; the rows take their state from the shared
                // playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            else if ("com.evretec.baby.sounds.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing extra gives position 0. The label uses the same formatting as
                    // progressUpdater.
                    int seekPosition = intent.getIntExtra("com.evretec.baby.sounds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
                return;
            }
            else if ("com.evretec.baby.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                return;
            }
            else if ("com.evretec.baby.sounds.broadcast.TRACK_CHANGED".equals(action))
            {
                return;
            }
            else if ("com.evretec.baby.sounds.broadcast.ERROR".equals(action))
            {
                // Audio playback error.
                String message = intent.getStringExtra("com.evretec.baby.sounds.extra.ERROR_MESSAGE");
                // setTrackTitle also stores the message in statusText, so onSaveInstanceState
                // keeps it across a restart.
                if (message != null) {
                    setTrackTitle(message);
                }
                return;
            }
        }
    }

    /**
     * Handles the messages sent by the playlist manager about loading, expanding and saving the playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the playlist manager messages.
         *
         * @param context The context.
         * @param intent The intent.
         */
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if ("com.evretec.baby.sounds.Audio367379.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, because it compares the service's
                // playlist with the old one. The service counts as following this activity if it
                // has no playlist or plays the old one.
                boolean wasCurrent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatModePref =  getRepeatMode();
                Playlist.ShuffleMode shuffleModePref =  getShuffleMode();
                Playlist incomingPlaylist = Audio367379_PlaylistManager.getCurrentPlaylist();
                if (incomingPlaylist != null) {
                    // Playlist loaded.
                    playlist = incomingPlaylist;
                    // The loaded playlist takes the stored repeat mode and the shuffle mode,
                    // overriding whatever the saved file held.
                    playlist.repeatMode = repeatModePref;
                    playlist.shuffleMode = shuffleModePref;
                    // match lines the new playlist's current index up with the track the service
                    // is playing.
                    match(playlist);
                    refreshList();
                    // The loaded playlist is saved back straight away through the manager.
                    savePlaylist();
                    // Only a service that was following this activity gets the new instance, so
                    // playback of another playlist is not replaced.
                    if (wasCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.evretec.baby.sounds.Audio367379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved file cannot be used, the playlist is built again from the track
                // resources.
                expandPlaylist();
            }
            else if ("com.evretec.baby.sounds.Audio367379.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a loaded playlist, except that no save is started here; the
                // expand request already asked for one.
                boolean wasCurrent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatModePref =  getRepeatMode();
                Playlist.ShuffleMode shuffleModePref =  getShuffleMode();
                Playlist incomingPlaylist = Audio367379_PlaylistManager.getCurrentPlaylist();
                if (incomingPlaylist != null) {
                    // Playlist expanded.
                    playlist = incomingPlaylist;
                    playlist.repeatMode = repeatModePref;
                    playlist.shuffleMode = shuffleModePref;
                    match(playlist);
                    refreshList();
                    if (wasCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // The animation stops even if the manager had no playlist to hand over.
                stopRefreshAnimation();
            }
            else if (!"com.evretec.baby.sounds.Audio367379.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evretec.baby.sounds.Audio367379.PlaylistManager.broadcast.ERROR".equals(action)) {
                // SAVED broadcasts are ignored. For ERROR broadcasts only an ERROR_EXPANDING
                // status stops the animation, and other statuses leave it running.
                String statusString = intent.getStringExtra("com.evretec.baby.sounds.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Matches the playing track with the corresponding one in the playlist and hands the playlist
         * to the audio service.
         *
         * @param playlist The playlist.
         */
        private void match(Playlist playlist) {
            // Callers assign the activity field before calling, so ownPlaylist and the argument
            // are the same object here. When the service has a playlist that is not equal to it,
            // the service's current track is looked up in the new list. The service then receives
            // the new list in every case except the early return below.
            if (audioService != null && playlist != null) {
                Playlist current = audioService.getPlaylist();
                if (current != null) {
                    Playlist.checkInitialized();
                    Playlist ownPlaylist = Audio367379.this.playlist;
                    boolean same;
                    // Identity is checked first. Otherwise ten fields are compared with
                    // ObjectUtils.equal, including the item lists, so a separately loaded copy
                    // with identical contents counts as the same.
                    if (ownPlaylist == current) {
                        same = true;
                    }
                    else if (ownPlaylist != null) {
                        same = ObjectUtils.equal(current.orderType, ownPlaylist.orderType)
                                && ObjectUtils.equal(current.id, ownPlaylist.id)
                                && ObjectUtils.equal(current.ownerClassName, ownPlaylist.ownerClassName)
                                && ObjectUtils.equal(current.folder, ownPlaylist.folder)
                                && ObjectUtils.equal(current.shuffleMode, ownPlaylist.shuffleMode)
                                && ObjectUtils.equal(current.description, ownPlaylist.description)
                                && ObjectUtils.equal(current.repeatMode, ownPlaylist.repeatMode)
                                && ObjectUtils.equal(current.source, ownPlaylist.source)
                                && ObjectUtils.equal(current.items, ownPlaylist.items)
                                && ObjectUtils.equal(current.name, ownPlaylist.name);
                    }
                    else {
                        same = false;
                    }
                    if (!same) {
                        // A different playlist in the service is left untouched, and the method
                        // returns before setPlaylist.
                        if (!current.isSame(playlist)) {
                            return;
                        }
                        int position = current.getCurrentIndex();
                        // The service's index is trusted only if the new list holds the same item
                        // at that position. Otherwise the item is searched for, first by equality
                        // and then by URI ignoring case. For example, an index of 2 whose track
                        // now sits at 4 becomes 4.
                        if (position == -1 || !AudioItem.isSame(current.getItem(position), audioService.getCurrentItem())) {
                            // Item not in same position; find it by item, then by file name.
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                position = findItem(item, playlist);
                                if (position == -1) {
                                    position = findFilename(item, playlist);
                                }
                            }
                            else {
                                position = -1;
                            }
                        }
                        // If no search found the track, position stays -1, isValidIndex rejects
                        // it, and the new list keeps its own index.
                        if (playlist.isValidIndex(position)) {
                            playlist.setCurrentIndex(position);
                        }
                    }
                    // The new playlist copies the service's playback state so the rows show the
                    // same state.
                    playlist.playbackState = audioService.getPlaybackState();
                }
                // Runs whenever the service has no playlist, or holds one equivalent to this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
            }
        }

        /**
         * Returns the index of the first item equal to the given one, or -1 for a null item, a
         * list without items, or no match.
         */
        private int findItem(AudioItem item, Playlist playlist) {
            if (playlist.items != null && item != null) {
                int size = playlist.items.size();
                for (int i = 0; i < size; i++) {
                    if (item.equals(playlist.items.get(i))) {
                        return i;
                    }
                }
            }
            return -1;
        }

        private int findFilename(AudioItem item, Playlist playlist) {
            int matchingPosition = -1;
            String itemFilename = item.uri;
            if (playlist.items != null && itemFilename != null) {
                int size = playlist.items.size();
                for (int i = 0; i < size; i++) {
                    AudioItem itemPlaylist = playlist.items.get(i);
                    String playlistFilename = itemPlaylist.uri;
                    // The comparison ignores case: "Rain.MP3" matches "rain.mp3". A playlist item
                    // with a null URI never matches, because equalsIgnoreCase returns false for
                    // null. The first match wins.
                    if (itemFilename.equalsIgnoreCase(playlistFilename)) {
                        matchingPosition = i;
                        break;
                    }
                }
            }
            return matchingPosition;
        }
    }

    /**
     * Synchronizes the cache item states with the stored files and the audio service state.
     */
    final class CacheSyncTask extends AsyncTask {
        /** The activity. */
        Audio367379 activity;

        /**
         * Updates the cache items of the playlist.
         *
         * @param params Not used.
         * @return True if a cache item was changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // The task runs off the main thread and returns a boxed Boolean. onPostExecute redraws
            // the list only when at least one cache item changed.
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to sync, and the result
            // is false.
            if (activity.playlist == null || activity.cacheService == null) {
                // The cache service is not bound.
                return changed;
            }

            // A read-only mount also counts, because the checks below only test whether files
            // exist.
            String storageState = Environment.getExternalStorageState();
            boolean mounted = Environment.MEDIA_MOUNTED.equals(storageState)
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
            // The result is used only to restart queued downloads, and only while the media player
            // is bound.
            boolean allowCelular = ConnectivityChecker.isDownloadAllowed();
            // With no player bound, only stored-file states are checked. A pinned entry whose file
            // is gone is unpinned. A downloaded entry whose file exists is pinned, and one whose
            // file is gone is reset to NONE. Entries in any other state are left alone.
            if (activity.audioService == null) {
                // No media player is bound.
                int size = activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String key = item.uri;
                    // URIs without a cache entry are skipped in this branch.
                    if (activity.cacheService.isLoaded(key)) {
                        // There is a CacheItem for this AudioItem.
                        CacheItem cacheItem = activity.cacheService.getItem(key);
                        // Pinned entries stay pinned only while the file exists at the service's
                        // path for the key.
                        if (cacheItem.permanent) {
                            // The file is permanently stored.
                            boolean exists = false;
                            // An unmounted drive or an empty filename counts as a file that no
                            // longer exists.
                            if (mounted && activity.cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                String fullpath = activity.cacheService.getPath(key);
                                File file = new File(fullpath);
                                exists = file.exists();
                            }
                            if (exists) {
                                continue;
                            }
                            // The file does not exist, or the drive is not mounted.
                            activity.cacheService.setPinned(key, false);
                        }
                        else {
                            // Only downloaded, unpinned entries are checked; queued, downloading
                            // or playing entries stay as they are.
                            if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                continue;
                            }
                            // The file is still temporarily stored.
                            boolean exists = false;
                            if (mounted && activity.cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                String fullpath = activity.cacheService.getPath(key);
                                File file = new File(fullpath);
                                exists = file.exists();
                            }
                            if (exists) {
                                // Set permanent flag on the cache item.
                                activity.cacheService.setPinned(key, true);
                            }
                            else {
                                // The file does not exist, or the drive is not mounted.
                                activity.cacheService.setItemStatus(key, CacheItem.CacheStatus.NONE);
                            }
                        }
                        // Reached only after an unpin, a pin or a reset to NONE; a pinned entry
                        // whose file still exists continues before this line.
                        changed = true;
                    }
                }
            }
            else {
                // Media player is bound.
                boolean isCurrent = activity.playlist.isSame(activity.audioService.getPlaylist());
                // Get the current track.
                AudioItem nowPlayingAudioItem;
                // If the service plays another playlist, an empty item stands in for the current
                // track. It is compared the same way, so an entry in this list is matched to it
                // only if their URIs are equal.
                if (isCurrent) {
                    nowPlayingAudioItem = activity.audioService.getCurrentItem();
                }
                else {
                    nowPlayingAudioItem = AudioItem.empty();
                }
                int size = activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String key = item.uri;
                    // URIs are normalised by AudioItem.normalizeUri and compared ignoring case. A
                    // null URI on either side means the item is not the current track.
                    boolean isCurrentTrack = nowPlayingAudioItem != null && item.uri != null && nowPlayingAudioItem.uri != null
                            && AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(nowPlayingAudioItem.uri));
                    // The stored-file checks match the unbound branch. After them, queued
                    // downloads are restarted and playing or streaming marks on tracks that are
                    // not current are corrected.
                    if (activity.cacheService.isLoaded(key)) {
                        // There is a CacheItem for this AudioItem.
                        CacheItem cacheItem = activity.cacheService.getItem(key);
                        if (cacheItem.permanent) {
                            // The file is permanently stored.
                            boolean exists = false;
                            if (mounted && activity.cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                String fullpath = activity.cacheService.getPath(key);
                                File file = new File(fullpath);
                                exists = file.exists();
                            }
                            // A pinned entry whose file no longer exists is unpinned and counted
                            // as a change.
                            if (!exists) {
                                // The file does not exist, or the drive is not mounted.
                                activity.cacheService.setPinned(key, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                            // The file is still temporarily stored.
                            boolean exists = false;
                            if (mounted && activity.cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                String fullpath = activity.cacheService.getPath(key);
                                File file = new File(fullpath);
                                exists = file.exists();
                            }
                            if (exists) {
                                // Set permanent flag on the cache item.
                                activity.cacheService.setPinned(key, true);
                            }
                            else {
                                // The file does not exist, or the drive is not mounted.
                                activity.cacheService.setItemStatus(key, CacheItem.CacheStatus.NONE);
                            }
                            // Pinning or resetting a downloaded entry always counts as a change.
                            changed = true;
                        }

                        CacheItem.CacheStatus status = cacheItem.status;
                        // A queued remote, non-stream download is queued again only when
                        // ConnectivityChecker allows downloads.
                        if (allowCelular && status == CacheItem.CacheStatus.QUEUED) {
                            // Restart a queued download of a remote, non-stream file.
                            if (item.isRemote() && !item.type.isStream()) {
                                activity.cacheService.enqueueDownload(item.uri);
                            }
                        }
                        else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                && (!isCurrent || !isCurrentTrack)) {
                            // Marked as playing, but the media player is not playing this item.
                            activity.cacheService.setItemStatus(key, CacheItem.CacheStatus.STOPPED);
                            // A PLAYING or STREAMING status left on a track the service is not
                            // playing becomes STOPPED.
                            changed = true;
                        }
                    }
                    // The service's current track gets its status even if it has no cache entry
                    // yet. Streaming gives STREAMING, other playback gives PLAYING, and paused
                    // gives PAUSED; a stopped player changes nothing.
                    if (isCurrent && isCurrentTrack) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                // The media player is playing a stream.
                                activity.cacheService.setItemStatus(key, CacheItem.CacheStatus.STREAMING);
                            }
                            else {
                                // The media player is playing the track.
                                activity.cacheService.setItemStatus(key, CacheItem.CacheStatus.PLAYING);
                            }
                            changed = true;
                        }
                        else if (activity.audioService.isPaused()) {
                            // The media player is paused.
                            activity.cacheService.setItemStatus(key, CacheItem.CacheStatus.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
            // True when any status, pin or queue correction counted as a change.
            return changed;
        }

        /**
         * Handles cancelling the task.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Refreshes the list when the cache was changed.
         *
         * @param result The result of the cache sync task. True if a change in the cache was made.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task never redraws, because onCancelled does nothing and this check also
            // requires the task not to be cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Instance fields.

    /** The audio track whose info is being fetched, or null. */
    AudioItem pendingTrackItem;
    /** The metadata task. */
    InfoLoader metadataTask;

    /**
     * Set when the info dialog is created, and read by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /** The title of the track. */
    String trackInfoTitle;
    /** The artist. */
    String trackInfoArtist;
    /** The album title. */
    String trackInfoAlbum;
    /** The year the track is from. */
    String trackInfoYear;
    /** The text from the shoutcast information. */
    String trackInfoShoutcast;
    /** The description of the track. */
    String trackInfoDescription;
    /** The vertical scroll position of the track info dialog. */
    int trackInfoScrollY;
    /** Whether the track info is showing. */
    boolean showingTrackInfo;
    /** The last bad HTML. */
    volatile String lastBadHtml;
    /** Cleared when the cache service disconnects. */
    private TrackInfoTask trackInfoTask;

    /**
     * One toast is created and reused, so repeated repeat-mode clicks update its text and show it
     * again instead of creating a new toast each time.
     */
    private Toast toast = null;

    /** Whether this activity is retaining its instance when being destroyed and recreated. */
    private boolean retainingInstance;

    /**
     * Controls whether onCreateOptionsMenu keeps the share item.
     */
    private boolean shareVisible = false;

    /** The type of player. */
    private PlayerType playerType = PlayerType.STREAM;

    /** The rotation at create. Identifies if a pause is due to screen rotation. */
    private int rotationAtCreate = -1;

    private int sentinelX = -536870913;
    private int sentinelY = -536870913;

    // Constants.
    private static final boolean RINGTONE_ALLOWED_BY_DEFAULT = true;
    private static final boolean NOTIFICATION_ALLOWED_BY_DEFAULT = true;
    private static final boolean ALARM_ALLOWED_BY_DEFAULT = true;
    private static final boolean SHARE_ALLOWED_BY_DEFAULT = false;

    /**
     * These flags decide which entries onCreateTrackContextMenu adds and which actions
     * onContextItemSelected carries out.
     */
    private boolean ringtoneAllowed = RINGTONE_ALLOWED_BY_DEFAULT;
    private boolean notificationAllowed = NOTIFICATION_ALLOWED_BY_DEFAULT;
    private boolean alarmAllowed = ALARM_ALLOWED_BY_DEFAULT;
    private boolean shareAllowed = SHARE_ALLOWED_BY_DEFAULT;

    private static final String EVENT_TYPE_SOUNDBOARD = "Soundboard";

    private static final boolean IS_TOOLBAR_ENABLED = true;
    private static final boolean IS_PARENT_ACTIVITY = false;
    private static final boolean HANDLE_CUSTOM_WINDOW_COLOR_FALSE = false;

    /**
     * Codes 1 to 3 are used both as runtime permission request codes and as pendingRequestCode
     * values. The code then tells onRequestPermissionsResult and setAsSoundWithPermission which
     * sound type to set.
     */
    private static final int REQUEST_WRITE_SDCARD_SET_RINGTONE = 1;
    private static final int REQUEST_WRITE_SDCARD_SET_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_SDCARD_SET_ALARM = 3;
    /**
     * The result code for the system settings screen, which onActivityResult checks for.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /** The extra for whether the playlist is expandable. */
    private static final String PLAYLIST_IS_EXPANDABLE_EXTRA_KEY = "PlaylistIsExpandable";

    /**
     * The same filename is used for loading, saving and expanding, and for the playlist load
     * intent attached to a download.
     */
    private static final String PLAYLIST_FILENAME = "Audio367379_playlist.json";
    /**
     * The shared cache file that the cache service switches to on connect.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * This activity's own cache file, merged into the shared file once and then deleted by the
     * loader.
     */
    private static final String ACTIVITY_CACHE_FILENAME = "Audio367379_cache.dat";

    /**
     * Bundle keys read in onCreate and written in onSaveInstanceState; the two sides must use the
     * same strings.
     */
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Ids of the two managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Custom getters.

    /**
     * Gets the event name based on this activity type.
     *
     * @return The event name.
     */
    private static String getEventName() {
        // Lower-cases the type constant: "Soundboard" gives "soundboard_event".
        return EVENT_TYPE_SOUNDBOARD.toLowerCase() + "_event";
    }

    // Custom methods.

    private void setAsSoundWithPermission(int type, int position) {
        // The pending fields are stored first, because the rationale dialog's callbacks and
        // onRequestPermissionsResult read them later instead of getting these arguments.
        pendingRequestCode = type;
        pendingItemIndex = position;
        // Without storage permission the sound is not set here. Either the rationale dialog or a
        // direct request leads to onRequestPermissionsResult, which finishes the job.
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The rationale is shown only when the platform says so, usually after an earlier
            // denial. OK asks for the permission; cancel, the back key or any other button clears
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingRequestCode when OK is
                                // pressed, not captured when the dialog was built.
                                ActivityCompat.requestPermissions(Audio367379.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(message, onClickListener, onCancelListener);
            }
            else {
                // Without a rationale the permission is requested straight away with the given
                // type as the request code.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // With permission granted, request codes 1 to 3 map directly to the RingtoneManager
            // types. Any other code does nothing.
            switch (type) {
                case REQUEST_WRITE_SDCARD_SET_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_SDCARD_SET_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_SDCARD_SET_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The pending request is finished here, so the fields go back to -1.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Starts the manager's LOAD action with the playlist file and the maximum age. The result
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        // Load the playlist.
        Intent intent = new Intent("com.evretec.baby.sounds.Audio367379.PlaylistManager.action.LOAD", null, this,
                Audio367379_PlaylistManager.class);
        // The manager reads both the filename and the maximum age in milliseconds.
        intent.putExtra("com.evretec.baby.sounds.PlaylistManager.extra.FILENAME", Audio367379.PLAYLIST_FILENAME);
        intent.putExtra("com.evretec.baby.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // Sent as a start command, so loading continues after the activity stops.
        startService(intent);
    }

    /**
     * Finishes a metadata fetch: the progress dialog is removed and the info dialog is shown with
     * the title, the description and any stream status.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastStatus shoutcastStatus) {
        // Cleared at once, before the posted work runs, so a late callback from another loader
        // fails its pendingTrackItem check.
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // Callers include loader callbacks and onPrepareDialog, so the dialog changes are
            // posted and run later on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // The empty status is compared by identity with ShoutcastStatus.empty(), so
                    // only that instance (or null) skips the status lines.
                    if (shoutcastStatus == null || shoutcastStatus == ShoutcastStatus.empty()) {
                        shoutcast = "";
                        trackInfoTitle = item.title;
                    }
                    else {
                        String lineBreak = System.getProperty("line.separator");
                        // A non-empty song title is added after two line breaks. For example,
                        // title "Radio" and song "Tune" give "Radio", a blank line, then "Tune".
                        trackInfoTitle = shoutcastStatus.getSongTitle().length() > 0 ? item.title + lineBreak + lineBreak + shoutcastStatus.getSongTitle() : item.title;
                        // Builds five lines: online or offline (any non-zero streamStatus counts
                        // as online), current and unique listeners, peak, maximum and bitrate.
                        shoutcast = getString(shoutcastStatus.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak
                                + getString(R.string.metadata_current_listeners, shoutcastStatus.currentListeners, shoutcastStatus.uniqueListeners) + lineBreak
                                + getString(R.string.metadata_peak_listeners, shoutcastStatus.peakListeners) + lineBreak
                                + getString(R.string.metadata_max_listeners, shoutcastStatus.maxListeners) + lineBreak
                                + getString(R.string.metadata_bitrate, shoutcastStatus.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied, so those sections stay hidden in the
                    // dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the playlist, stores it, and shows the message if there
     * is one. getRepeatMode reads the stored value first, so it takes priority over the playlist
     * later.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // Without a connected service only the playlist and the stored setting change.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Store the repeat mode.
        SharedPreferences settings = getSharedPreferences("com.evretec.baby.sounds.SoundBoardActivity", Context.MODE_PRIVATE);
        // The mode is stored by its enum name under REPEAT_MODE in the same preference file that
        // loadRepeatMode reads.
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the value is stored before getRepeatMode can
                // read it again.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // A null or empty message, as the options menu passes, shows no toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons use the same listener, which tells them apart by the which argument. Back or
     * touching outside runs the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * A null value is never new. Any other value is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Builds the "listening to" text for one item. The title comes first, followed by whichever of
     * artist, album and year exist, in brackets and separated by commas. A URL item gets its URI
     * added after a space. Without a title, the URI alone is used.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String itemName = item.title;
            if (itemName != null && itemName.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // For example, title "Rain", artist "A" and year "2001" with no album give "Rain
                // (A, 2001)". With only an album "B" the result is "Rain (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    itemName += " (";
                    if (hasArtist) {
                        itemName += artist;
                        if (hasAlbum) {
                            itemName += ", " + album;
                            if (hasYear) {
                                itemName += ", " + year;
                            }
                        } else if (hasYear) {
                            itemName += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            itemName += album;
                            if (hasYear) {
                                itemName += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                itemName += year;
                            }
                        }
                    }
                    itemName +=  ")";
                }
                // The URI follows the title part after a single space.
                if (item.isUrl()) {
                    if (itemName.length() > 0) {
                        itemName += " ";
                    }
                    itemName += item.uri;
                }
                description = itemName;
            }
            else {
                // An untitled item with an empty or null URI leaves the description empty.
                String urlOrFile = item.uri;
                if (urlOrFile != null && urlOrFile.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to string, even when the description is
        // empty.
        return this.getString(R.string.listening_to, description);
    }

    /**
     * Stores the pending request, then explains why the settings permission is needed. OK opens
     * the system screen, and the result comes back to onActivityResult under
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int type, int position) {
        pendingRequestCode = type;
        pendingItemIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user allows this app to change system
                        // settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI sends the user straight to this app's entry on that
                        // screen.
                        intent.setData(Uri.parse("package:com.evretec.baby.sounds"));
                        // onActivityResult checks canWriteSettings again when the screen returns.
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    /**
     * The text is also stored in statusText, so it is saved and shown again after a restart.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        // The title view is looked up on first use, or again after onStop or playTrack has cleared
        // it.
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Moves the playlist's current index, then asks the service to play that position. If the
     * service is not bound yet, a bind is also started.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The index moves even if playback is not started below, so the list highlight follows
            // the tap.
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item comes from the adapter. Without an adapter, an item at the position or a
        // connected service, nothing is sent.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item == null || audioService == null) {
            return;
        }
        // The service is given this playlist and the paused flag is cleared before the play
        // command.
        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
        audioService.setPaused(false);
        // Start the audio service.
        Intent trackReadyIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // Only the track index is sent; the player type is set on the service instance above.
        trackReadyIntent.putExtra("com.evretec.baby.sounds.extra.TRACK_INDEX", position);
        startService(trackReadyIntent);
        // The title view is looked up again at the next title update.
        trackTitleView = null;
        // If the connection was lost, the same play intent is used to bind again. serviceStarted
        // is set so that onStop unbinds.
        if (!serviceBound) {
            serviceStarted = true;
            bindService(trackReadyIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Checks, in order, that storage is writable, that there is a playlist and an item at the
     * position, that the item is not a stream, and, for ringtones, that the device has a phone.
     * Each failed check shows its own toast. If all pass, the ringtone service saves the sound.
     */
    private void setAsSound(int position, int type) {
        // A read-only mount is refused here, because the sound must be written to storage.
        if (!isStorageMounted()) {
            String typeName = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                // Streams cannot be set as any of the three sound types.
                if (item.type.isStream()) {
                    // Unable to set live broadcast as a ringtone.
                    String typeName = getSoundTypeName(type);
                    String message = getString(R.string.unable_to_set_live_stream, typeName);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                else if (isPhoneUnavailable() && type == RingtoneManager.TYPE_RINGTONE) {
                    // No phone to set the ringtone on.
                    String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                else {
                    // Save the sound and set it in the service.
                    Intent saveIntent = new Intent(this, SetRingtoneService.class);
                    // The item, the playlist folder and the RingtoneManager type are sent. The
                    // outcome comes back through SetRingtoneReceiver.
                    saveIntent.putExtra("com.evretec.baby.sounds.SetRingtoneService.AUDIO_ITEM", item);
                    saveIntent.putExtra("com.evretec.baby.sounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    saveIntent.putExtra("com.evretec.baby.sounds.SetRingtoneService.RINGTONE_TYPE", type);
                    // Sent as a start command, so the save does not depend on this activity.
                    startService(saveIntent);
                    return;
                }
            }
            else {
                String message = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names for the error toasts.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                // Any other type throws. setAsSound only receives the three types mapped in
                // setAsSoundWithPermission and onRequestPermissionsResult.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Starts expanding the playlist from the track resources.
     */
    private void expandPlaylist() {
        // Uses the application context, so the expand request does not hold on to the activity.
        Intent intent = new Intent("com.evretec.baby.sounds.Audio367379.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio367379_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio367379/playlist_0";
        expander.orderType = Playlist.OrderType.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        // The expander adds no tracks here. Its empty playlist is handed to the manager through
        // the static setter before the start command, and the manager then adds the tracks from
        // the resource ids below.
        Audio367379_PlaylistManager.setCurrentPlaylist(expander.build());
        // The manager gets resource ids rather than the arrays themselves.
        intent.putExtra("com.evretec.baby.sounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio367379_track_files);
        intent.putExtra("com.evretec.baby.sounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio367379_track_titles);
        intent.putExtra("com.evretec.baby.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio367379_track_descriptions);
        intent.putExtra("com.evretec.baby.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio367379_track_types);
        intent.putExtra("com.evretec.baby.sounds.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // SAVE_AFTER_EXPANDING is why the EXPANDED broadcast handler does not start its own save.
        intent.putExtra("com.evretec.baby.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The animation runs until the EXPANDED broadcast or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter with this activity as click and context-menu listener.
     * Later calls only hand the adapter the new playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // A view without an adapter means this is the first time the list is shown.
        if (recyclerView.getAdapter() == null) {
            // Add the adapter to the list.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved scroll position is applied after every refresh, so a reload or expansion keeps
        // the user's place.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // Auto play starts only when the service is stopped, or paused on another playlist, so
            // playback of this playlist is never interrupted. The requested index is cleared
            // whether or not it played.
            if (autoPlayTrack >= 0) {
                boolean isPlaylistCurrent = playlist.isSame(audioService.getPlaylist());
                // For example, a service paused on this same playlist keeps its paused track, and
                // the requested track is dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistCurrent)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared here so that onServiceConnected does not play the track again.
                autoPlayTrack = -1;
            }
            else {
                // Without a requested track, the first track plays only if autoPlayFirst is set.
                if (!autoPlayFirst) {
                    return;
                }
                boolean isPlaylistCurrent = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistCurrent)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * The stored setting comes first. The playlist, the service or OFF are used only if nothing
     * could be read.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        // A null result is only possible when no preference object was available.
        if (repeatMode == null) {
            // Repeat mode is not stored in settings yet.
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * Returns SEQUENTIAL; the shuffle mode is not read from settings.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads REPEAT_MODE from the preference file that setRepeatMode writes.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.evretec.baby.sounds.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (settings != null) {
            // Without a stored value the default is OFF, so the result is not null whenever the
            // preferences could be read.
            String mode = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        return repeatMode;
    }

    /**
     * Scrolls the list to the index stored by saveScrollPosition, or to the top (0) if none was
     * stored.
     */
    private void restoreScrollPosition()
    {
        // Restore the list position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // getPreferences uses a file private to this activity, so other screens do not share
            // the index.
            int listIndex = prefs.getInt(Audio367379.LIST_INDEX_KEY, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // Key for storing the list position.
    private static final String LIST_INDEX_KEY = "listIndex";

    /**
     * Stores the first completely visible row so that refreshList can scroll back to it.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // The first fully visible row is used, so a half-shown top row is not restored as the
            // anchor.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 (no row fully visible, for example an empty list) is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            // Save the list position in the activity preferences.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);
                    // commit writes synchronously, so the index is stored before an expansion can
                    // refresh the list.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both a service and a playlist exist and the service's playlist is the same as
     * this one.
     */
    private boolean isPlaylistCurrent() {
        if (audioService == null || playlist == null) {
            return false;
        } else if (playlist.isSame(audioService.getPlaylist())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reports whether this app may change system settings, which a ringtone needs before it can be
     * set.
     */
    private boolean canWriteSettings() {
        // From Android 6.0 (API 23) the user must allow this separately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            // Before API 23 the permission is granted at install, so true is returned.
            return true;
        }
    }

    /**
     * Used to hide and refuse the ringtone action on devices without a phone.
     */
    private boolean isPhoneUnavailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null) {
            // No telephony manager: assume a phone.
            return false;
        }
        // A device reporting PHONE_TYPE_NONE, such as a tablet without a phone, cannot take a
        // ringtone. A missing telephony manager counts as a phone.
        return tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only a writable mount counts; a read-only mount returns false.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item available, its action view is expanded and the flag is cleared. Otherwise
     * the flag records the request so that onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else {
            // Also saved in onSaveInstanceState, so a start requested before a restart is applied
            // afterwards.
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the refresh item's action view if it exists.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The flag is cleared even without a menu item, so a deferred start is also cancelled.
        refreshAnimating = false;
    }

    /**
     * Hands the current playlist to the manager and starts its SAVE action on the shared playlist
     * file.
     */
    private void savePlaylist() {
        // Save the playlist.
        Intent intent = new Intent("com.evretec.baby.sounds.Audio367379.PlaylistManager.action.SAVE", null, this,
                Audio367379_PlaylistManager.class);
        intent.putExtra("com.evretec.baby.sounds.PlaylistManager.extra.FILENAME", Audio367379.PLAYLIST_FILENAME);
        // The playlist goes to the manager through a static setter, not the intent, so it must be
        // set before startService. PlaylistManagerReceiver ignores the resulting SAVED broadcast.
        Audio367379_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
}
