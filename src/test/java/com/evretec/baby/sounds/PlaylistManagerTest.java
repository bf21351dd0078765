/*
 * Drives the playlist manager service with intents built the way the screen builds them, and
 * checks the status answers it broadcasts back. Before each test, listen() registers a local
 * receiver that collects every ERROR and PLAYLIST_SAVED broadcast into broadcasts, in arrival
 * order, and installs a two-track current playlist whose second title is long. The cancel test
 * pauses the manager's worker looper, so a queued job and a CANCEL both arrive before either one
 * runs. The other tests start the service through the application and call host.run before they
 * read broadcasts.
 */
package com.evretec.baby.sounds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist manager's CANCEL, SAVE and error answers, through intents as the screen sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the manager's actions; intent() appends the action name, as in ACTION + "SAVE".
     */
    private static final String ACTION = "com.evretec.baby.sounds.Audio367379.PlaylistManager.action.";
    /**
     * Prefix of the manager's answer actions; listen() filters on BROADCAST + "ERROR" and
     * BROADCAST + "PLAYLIST_SAVED".
     */
    private static final String BROADCAST = "com.evretec.baby.sounds.Audio367379.PlaylistManager.broadcast.";
    /**
     * Prefix of every extra key sent or read here, such as EXTRA + "STATUS" and EXTRA +
     * "FILENAME".
     */
    private static final String EXTRA = "com.evretec.baby.sounds.PlaylistManager.extra.";
    /** Over 8 KB of two-byte characters, so that reads of the file split one. */
    private static final String LONG_TITLE = new String(new char[5000]).replace('\0', '\u00fc');
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own Host and an
     * empty broadcasts list.
     */
    private final Host host = new Host();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(BROADCAST + "ERROR");
        filter.addAction(BROADCAST + "PLAYLIST_SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver only appends, so tests can pick answers by index: broadcasts.get(0) is the
        // first answer sent.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Folder "Audio367379/playlist_0" and name "Sounds", with null descriptions and types; the
        // SAVE test expects this name and these items back from the file.
        Playlist playlist = new Playlist.PlaylistExpander("Audio367379/playlist_0", "Sounds")
                .addTracks(new String[]{"a.ogg", "b.ogg"}, new String[]{"A", LONG_TITLE}, null, null).build();
        // setCurrentPlaylist is static, so this playlist is what a SAVE writes unless a test
        // installs another one.
        Audio367379_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Test
    public void cancelStopsAQueuedLoadOrExpand() {
        // An EXPAND job carries the resource ids of the four track arrays that it reads.
        Intent expand = intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio367379_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio367379_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio367379_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio367379_track_types);
        // The file "list.json" is never read here, because the job is cancelled while it is still
        // queued; only the cancel status comes back.
        assertEquals("CANCELLED_LOADING", cancelledWhileQueued(Audio367379_PlaylistManager.newLoadIntent(host.app, "list.json")));
        assertEquals("CANCELLED_EXPANDING", cancelledWhileQueued(expand));
        // The persisted status follows the later cancel, so after the second job it reads
        // CANCELLED_EXPANDING rather than CANCELLED_LOADING.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio367379_PlaylistManager.readStatus(host.app));
    }

    /** Queues the job on the manager's worker, cancels it, then lets the worker run; returns the last status. */
    private String cancelledWhileQueued(Intent job) {
        // Clearing first makes the single-answer check below count only this job's answers, even
        // on the second call.
        broadcasts.clear();
        Audio367379_PlaylistManager manager = host.service(Audio367379_PlaylistManager.class);
        // Reads the private field mServiceLooper by reflection, so renaming that field in the
        // manager breaks this test.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        // While the looper is paused, both commands below only queue messages on it instead of
        // running.
        shadowOf(worker).pause();
        manager.onStartCommand(job, 0, 1);
        // Start ids 1 and 2, so the CANCEL is delivered while the job is still waiting on the
        // paused worker.
        manager.onStartCommand(intent("CANCEL"), 0, 2);
        // Runs the queued messages in order: the job first, which by then finds itself cancelled.
        shadowOf(worker).idle();
        host.run();
        // A cancelled job sends exactly one answer, its cancel status, and no success or error
        // answer.
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        // The FILENAME extra names the file the current playlist is written to.
        host.app.startService(intent("SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
        host.run();
        assertEquals(BROADCAST + "PLAYLIST_SAVED", broadcasts.get(0).getAction());
        // Reads the file back through PlaylistFile and the Playlist constructor, so the round trip
        // includes the title longer than 8 KB.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(host.app, "list.json");
        Playlist saved = new Playlist(file, host.app);
        assertEquals("Sounds", saved.name);
        // Items are compared with equals, so every stored field of each track has to survive the
        // save and load.
        assertEquals(Audio367379_PlaylistManager.getCurrentPlaylist().items, saved.items);
    }

    @Test
    public void noFileNameEndsInAnErrorWithoutOne() {
        // Neither intent carries FILENAME, so each job ends in its error answer, sent in the order
        // the jobs were started.
        host.app.startService(intent("SAVE"));
        host.app.startService(intent("LOAD"));
        host.run();
        assertEquals(2, broadcasts.size());
        assertEquals("ERROR_SAVING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_LOADING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        for (Intent broadcast : broadcasts) {
            // The error answers carry no FILENAME extra at all, since none was given.
            assertFalse(broadcast.hasExtra(EXTRA + "FILENAME"));
        }
    }

    private Intent intent(String action) {
        // An explicit intent to the manager class, with no data uri; the action is ACTION plus the
        // given name.
        return new Intent(ACTION + action, null, host.app, Audio367379_PlaylistManager.class);
    }
}
