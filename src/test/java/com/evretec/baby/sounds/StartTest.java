/*
 * Launches the soundboard activity under Robolectric and checks what its screen shows, comparing
 * Host.screenText with the toolbar title followed by one line per sound. writePlaylist puts a
 * saved playlist file where the activity looks for it and sets the file's age. A file one minute
 * old is shown as saved, while one two days old or unreadable is replaced by sounds expanded from
 * the track arrays. Further tests drive the refresh entry, a tap and a long press on a row, and a
 * rotation that must keep the scroll position and the refresh animation.
 */
package com.evretec.baby.sounds;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Starting the soundboard: its list comes from the saved playlist file, or is expanded from the
 * track arrays by the playlist manager.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The toolbar title followed by the four sounds of the track arrays, one per line.
     */
    private static final String ARRAY_LIST = "Baby Sounds\nWhite noise\nPink noise\nBrown noise\nTone (440 Hz)";
    /**
     * A new Host for each test, since JUnit makes a new instance for each test method.
     */
    private final Host host = new Host();

    @Test
    public void opensOnTheListOfSoundsAndSavesIt() throws IOException {
        Audio367379 activity = host.launch().get();
        String screen = Host.screenText(activity);
        // Printed only to help reading a failure; the assertion does not depend on it.
        System.out.println(screen);
        assertEquals(ARRAY_LIST, screen);
        assertNotNull(refreshItem(activity));
        // The expanded list was saved, and a load of that file gives the same sounds.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        // The file name the activity saves its expanded list under.
        file.load(host.app, "Audio367379_playlist.json");
        assertEquals(4, new Playlist(file, host.app).size());
        // Once the expanded list is written, the persisted status is SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio367379_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void aFreshSavedListLoadsWithItsOwnItems() {
        // 60000 ms makes the file one minute old, fresh enough to be loaded as it is.
        writePlaylist(3, System.currentTimeMillis() - 60000L);
        assertEquals("Baby Sounds\nSaved 0\nSaved 1\nSaved 2", Host.screenText(host.launch().get()));
    }

    @Test
    public void aStaleOrUnreadableListIsExpandedAgain() throws IOException {
        // 2 * 86400000 ms is two days, old enough for the list to be expanded again.
        writePlaylist(3, System.currentTimeMillis() - 2 * 86400000L);
        assertEquals(ARRAY_LIST, Host.screenText(host.launch().get()));

        // Mode 0 replaces the file's content with text that does not parse as a playlist.
        try (FileOutputStream out = host.app.openFileOutput("Audio367379_playlist.json", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        assertEquals(ARRAY_LIST, Host.screenText(host.launch().get()));
    }

    @Test
    public void refreshExpandsAgainAndAnimatesUntilExpanded() {
        // The file is fresh, so only the refresh can bring back the array list.
        writePlaylist(3, System.currentTimeMillis());
        Audio367379 activity = host.launch().get();
        MenuItem refresh = refreshItem(activity);
        activity.onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded while the manager works, and collapses
        // once host.run has let it finish.
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(ARRAY_LIST, Host.screenText(activity));
    }

    @Test
    public void aTapReachesTheRowsPositionAndALongPressOffersItsMenu() {
        Audio367379 activity = host.launch().get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // A tap on row 1 makes it the current sound once the work it starts has run.
        recycler.getChildAt(1).performClick();
        host.run();
        assertTrue(Audio367379_PlaylistManager.getCurrentPlaylist().isCurrentIndex(1));

        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        recycler.getChildAt(1).createContextMenu(menu);
        assertEquals("Pink noise", menu.getHeaderTitle());
        // Three entries with groups 1 to 3, all carrying item id 1, the row's position.
        assertEquals(3, menu.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(i + 1, menu.getItem(i).getGroupId());
            assertEquals(1, menu.getItem(i).getItemId());
        }
        assertEquals("Set as ringtone", menu.getItem(0).getTitle().toString());
    }

    @Test
    public void aRotationKeepsTheListPositionAndRefreshState() {
        // Forty rows, so that row 12 can be the first fully visible one.
        writePlaylist(40, System.currentTimeMillis());
        ActivityController<Audio367379> controller = host.launch();
        Audio367379 activity = controller.get();
        layoutManager(activity).scrollToPositionWithOffset(12, 0);
        // Lets layout happen, so the scroll position is in place before the screen is rebuilt.
        host.idleFrames();
        controller.recreate();
        host.run();
        host.idleFrames();
        activity = controller.get();
        assertEquals(12, layoutManager(activity).findFirstCompletelyVisibleItemPosition());

        activity.onOptionsItemSelected(refreshItem(activity));
        // The manager has begun expanding when the screen turns.
        host.app.getSharedPreferences("com.evretec.baby.sounds.Audio367379.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        controller.recreate();
        activity = controller.get();
        // The new activity reads that status and shows the animation again.
        assertTrue(refreshItem(activity).isActionViewExpanded());
        host.run();
        // After the manager has run, the status is no longer EXPANDING and the animation stops.
        assertFalse(refreshItem(activity).isActionViewExpanded());
    }

    private static LinearLayoutManager layoutManager(Audio367379 activity) {
        return (LinearLayoutManager) ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager();
    }

    private static MenuItem refreshItem(Audio367379 activity) {
        // The toolbar is found by the appcompat action_bar id, and its menu holds the refresh
        // item.
        Toolbar toolbar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        return toolbar.getMenu().findItem(R.id.refresh);
    }

    /** Writes a saved playlist of count sounds, last modified at the given time. */
    private void writePlaylist(int count, long modified) {
        // The same folder the activity uses, with no name.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio367379/playlist_0", null);
        for (int i = 0; i < count; i++) {
            // One track per call, titled "Saved 0", "Saved 1" and so on.
            expander.addTracks(new String[]{"saved" + i + ".ogg"}, new String[]{"Saved " + i}, null, null);
        }
        try {
            new Playlist.PlaylistFile(expander.build()).save(host.app, "Audio367379_playlist.json");
        } catch (IOException e) {
            // Rethrown as an AssertionError, so callers need not declare IOException.
            throw new AssertionError(e);
        }
        // setLastModified returns false when it fails, and then the age the test depends on would
        // not be set.
        assertTrue(new File(host.app.getFilesDir(), "Audio367379_playlist.json").setLastModified(modified));
    }
}
