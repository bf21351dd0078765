/*
 * Exercises the sound screen and its playback services from the outside, through a Host that plays
 * the phone's part. Each test launches the screen, then acts through row taps, header clicks, menu
 * items or elapsed main-looper time. After every action it calls host.run, so that started
 * services, worker queues and the main looper have settled before it asserts. It then checks the
 * row text from Host.screenText or the state of the service. The host, controller and activity
 * fields are per test, and activity must be fetched again after every recreate.
 */
package com.evretec.baby.sounds;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The playback jobs, driven through the screen as a user drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class PlaybackTest {

    /**
     * Prefix of the extra keys that the play intent carries; TRACK_INDEX, PLAYLIST_ID and
     * PLAYLIST_LOAD_INTENT are appended to it below.
     */
    private static final String EXTRA = "com.evretec.baby.sounds.extra.";
    private Host host;
    private ActivityController<Audio367379> controller;
    /**
     * A recreate makes a new instance, so this field is stale until it is reassigned from
     * controller.get().
     */
    private Audio367379 activity;

    @Before
    public void setUp() {
        // A new Host per test also clears the broadcast manager and cache statics, so no test sees
        // another's services or caches.
        host = new Host();
    }

    private void launch() {
        // Host.launch has already run the pending work and idled frames, so the rows are laid out
        // when the tests look for their view holders.
        controller = host.launch();
        activity = controller.get();
    }

    private SoundboardService service() {
        return host.service(SoundboardService.class);
    }

    /** The screen's rows, with "White noise  [Playing]" on the current one. */
    private String rows() {
        // Drops the title and its newline; a title of length 5 means the rows start at index 6.
        return Host.screenText(activity).substring(activity.getTitle().length() + 1);
    }

    private void tap(int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // The row must already be laid out, or findViewHolderForAdapterPosition returns null and
        // the click throws.
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void context(int group, int position) {
        // The menu item's id carries the row position and its group id picks the action, as
        // onContextItemSelected reads them.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.run();
    }

    private void select(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        host.run();
    }

    private void elapse(int millis) {
        // Moving the main looper clock forward is what lets the shadow player reach the end of a
        // Host.SOUND_MILLIS sound or fire a scheduled error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
    }

    @Test
    public void aTappedSoundPlaysAndItsRowShowsIt() {
        launch();
        tap(1);
        assertEquals("White noise\nPink noise  [Playing]\nBrown noise\nTone (440 Hz)", rows());
        assertEquals("Pink noise", service().getCurrentItem().title);
        // STATE_CHANGED has redrawn the row on the screen.
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        TextView state = recycler.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_state);
        assertEquals("Playing", state.getText().toString());
        tap(3);
        assertEquals("White noise\nPink noise\nBrown noise\nTone (440 Hz)  [Playing]", rows());
        assertEquals("Tone (440 Hz)", service().getCurrentItem().title);
    }

    @Test
    public void playsFilesAndUrlsAndTellsWhatCannotPlay() throws Exception {
        // The file only has to exist, since the host's media provider accepts any path for which
        // isFile is true.
        File file = new File(host.app.getFilesDir(), "rain.ogg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        // Port 0 lets the system choose a free port; the handler answers 200, so the host sees the
        // URL as one that answers.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 64);
            exchange.getResponseBody().write(new byte[64]);
            exchange.close();
        });
        server.start();
        String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":";
        String gone;
        // The socket is closed as soon as its port is read, so the URL names a port that nothing
        // listens on and its play fails once started.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            gone = base + closed.getLocalPort() + "/gone.ogg";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio367379/playlist_0", null);
        expander.addTracks(new String[]{file.getPath(), base + server.getAddress().getPort() + "/waves.ogg", "missing.ogg", gone},
                new String[]{"Rain", "Waves", "Missing", "Gone"}, null, null);
        // A saved playlist under this name takes the place of the list expanded from the
        // resources.
        new Playlist.PlaylistFile(expander.build()).save(host.app, "Audio367379_playlist.json");
        try {
            launch();
            tap(0);
            assertEquals("Rain  [Playing]", rows().split("\n")[0]);
            tap(1);
            assertTrue(service().isPlaying() && service().isStreaming());
            // A relative path that is not a file makes the provider return null, so the failure
            // shows at once in the track title.
            tap(2);
            assertEquals("Unable to play Missing.", title());
            tap(3);
            // The error for an unanswered URL is scheduled 1 ms into playback, so 100 ms is enough
            // for it to fire.
            elapse(100);
            assertEquals("Unable to play Gone.", title());
            assertTrue(service().isStopped());
            // The failure message must survive a recreation of the screen.
            controller.recreate();
            host.run();
            activity = controller.get();
            assertEquals("Unable to play Gone.", title());
        } finally {
            // Stopping the server in finally frees its port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void headerControlsActOnTheService() {
        launch();
        // With nothing selected, play starts the first row.
        click(R.id.play);
        assertEquals("White noise  [Playing]", rows().split("\n")[0]);
        elapse(1000);
        click(R.id.pause);
        assertEquals("White noise  [Paused]", rows().split("\n")[0]);
        // The second play must resume from the pause rather than from zero, hence the >=
        // comparison.
        int pausedAt = service().getCurrentPosition();
        click(R.id.play);
        assertTrue(service().isPlaying());
        assertTrue(service().getCurrentPosition() >= pausedAt);
        click(R.id.stop);
        assertTrue(service().isStopped());
        // Stopped, next only marks the next row.
        click(R.id.next);
        assertEquals("White noise\nPink noise  [Selected]\nBrown noise\nTone (440 Hz)", rows());
        // Play starts the marked Pink noise (1); next, next and prev move it to 2, 3 and back to
        // 2.
        click(R.id.play);
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        assertEquals("White noise\nPink noise\nBrown noise  [Playing]\nTone (440 Hz)", rows());
        // Another screen's list in the service: next moves only the marked row.
        Playlist other = new Playlist.PlaylistExpander("Other/playlist_0", null).build();
        // An empty playlist under a different id stands for the other screen's list.
        service().setPlaylist(other);
        click(R.id.next);
        assertEquals("White noise\nPink noise\nBrown noise\nTone (440 Hz)  [Selected]", rows());
        assertEquals("Brown noise", service().getCurrentItem().title);
        // A screen whose list has not loaded yet has no playlist.
        activity = Robolectric.buildActivity(Audio367379.class).setup().get();
        activity.findViewById(R.id.prev).performClick();
        assertEquals("There is no list of sounds.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatModeDecidesWhatFollowsTheEndOfASound() {
        launch();
        // Each click on the indicator moves repeat on a cycle, as the toasts show: single sound,
        // all sounds, off.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current sound", ShadowToast.getTextOfLatestToast());
        tap(3);
        // 3100 ms runs past the end of the 3000 ms sound; with single repeat it restarts, so its
        // position is back under 3000.
        elapse(Host.SOUND_MILLIS + 100);
        assertEquals("Tone (440 Hz)  [Playing]", rows().split("\n")[3]);
        assertTrue(service().getCurrentPosition() < Host.SOUND_MILLIS);
        click(R.id.indicator_repeat);
        assertEquals("Repeating all sounds", ShadowToast.getTextOfLatestToast());
        // With repeat all, the end of the last row wraps round to the first.
        elapse(Host.SOUND_MILLIS);
        assertEquals("White noise  [Playing]", rows().split("\n")[0]);
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // With repeat off, Brown noise ends into Tone, and the end of Tone, the last row, stops
        // playback and leaves it only selected.
        tap(2);
        elapse(Host.SOUND_MILLIS);
        assertEquals("Tone (440 Hz)  [Playing]", rows().split("\n")[3]);
        elapse(Host.SOUND_MILLIS);
        assertEquals("White noise\nPink noise\nBrown noise\nTone (440 Hz)  [Selected]", rows());
        assertTrue(service().isStopped());
    }

    @Test
    public void optionsMenuSetsRepeatStopsAndTellsOfTheCurrentTrack() {
        launch();
        click(R.id.indicator_repeat);
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The menu's checked states are set only in onPrepareOptionsMenu, so it is called by hand
        // after each change of mode.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        select(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_single).isChecked());
        tap(1);
        select(R.id.stop);
        assertTrue(service().isStopped());
        select(R.id.goto_current_track);
        // After a stop there is no current sound for the menu to go to.
        assertEquals("No sound is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuActsOnTheCurrentRowOnly() {
        launch();
        tap(0);
        // Row 1 is not the current row, so this leaves row 0 playing.
        context(16, 1);
        assertEquals(Playlist.PlaybackState.PLAYING, service().getPlaybackState());
        context(16, 0);
        assertEquals("White noise  [Paused]", rows().split("\n")[0]);
        context(14, 0);
        assertEquals("White noise  [Playing]", rows().split("\n")[0]);
        context(17, 1);
        assertTrue(service().isPlaying());
        context(17, 0);
        assertTrue(service().isStopped());
        context(15, 2);
        assertEquals("Brown noise  [Playing]", rows().split("\n")[2]);
    }

    @Test
    public void leavingTheScreenStopsPlaybackButARotationDoesNot() {
        launch();
        tap(0);
        // A pause with no change of configuration stops playback.
        controller.pause();
        host.run();
        assertTrue(service().isStopped());
        controller.resume();
        tap(0);
        controller.userLeaving();
        host.run();
        assertTrue(service().isStopped());
        tap(0);
        WindowManager windows = activity.getSystemService(WindowManager.class);
        // The rotation makes the recreate a configuration change, after which the same sound keeps
        // playing.
        shadowOf(windows.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        controller.recreate();
        host.run();
        activity = controller.get();
        assertEquals("White noise  [Playing]", rows().split("\n")[0]);
        // Back at the first rotation the pause lets it play; the end of the screen stops it.
        shadowOf(windows.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        controller.pause().stop();
        host.run();
        assertTrue(service().isPlaying());
        controller.destroy();
        host.run();
        assertTrue(service().isStopped());
    }

    @Test
    public void aTrackOfAPlaylistTheServiceDoesNotHoldPlaysOnceItsManagerHasLoadedIt() {
        launch();
        // Brown noise is not in the service's own playlist, so it plays only after the pending
        // load intent has loaded it.
        AudioService audio = play(2);
        assertEquals("Brown noise", audio.getCurrentItem().title);
        assertTrue(audio.isPlaying());
        // Stops the audio service, so that the second play starts from a stopped service.
        host.app.startService(new Intent(audio.getStopAction(), null, host.app, AudioService.class));
        host.run();
        // With no saved file the screen has the list expanded from the resources.
        host.app.deleteFile("Audio367379_playlist.json");
        audio = play(1);
        assertEquals("Pink noise", audio.getCurrentItem().title);
    }

    /** Sends the play intent that the screen builds for a download that is to play when done. */
    private AudioService play(int index) {
        // Each call uses its index as the request code, which keeps the two pending intents apart
        // rather than reusing the first one's extras.
        Intent load = Audio367379_PlaylistManager.newLoadIntent(host.app, "Audio367379_playlist.json");
        Intent play = new Intent("com.evretec.baby.sounds.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", index)
                .putExtra(EXTRA + "PLAYLIST_ID", "Audio367379/playlist_0")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, index, load, 0));
        host.app.startService(play);
        host.run();
        // Returns the running AudioService, which the host creates if the play intent did not.
        return host.service(AudioService.class);
    }
}
