/*
 * Drives the "Sound info" context action of the Audio367379 screen under Robolectric and checks
 * the dialog it ends in. Each test asks for a row's info with ask(), calls host.run() before
 * reading, then reads the latest dialog through text(). It checks which loader serves asset, file
 * and stream rows, and how stream status figures from a loopback StreamStatusServer are laid out.
 * It also checks that cancelling drops the result, that recreation restores the dialog and its
 * scroll, and how ShoutcastStatus parses pages. The server fields are shared with stopServers(),
 * so every server a test keeps in them is stopped afterwards.
 */
package com.evretec.baby.sounds;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final Host host = new Host();
    /**
     * Kept so tests can call recreate() and fetch the activity that replaces the first one.
     */
    private ActivityController<Audio367379> controller;
    /**
     * Fields rather than locals so stopServers() can reach them; tests that use no server leave
     * them null.
     */
    private StreamStatusServer server, silent;

    @After
    public void stopServers() {
        // Skips nulls because most tests set only one of the two fields, or neither.
        for (StreamStatusServer s : new StreamStatusServer[]{server, silent}) {
            if (s != null) {
                s.stop();
            }
        }
    }

    /** Launches the screen, on a playlist file of these items if any are given. */
    private Audio367379 launch(AudioItem... items) throws Exception {
        if (items.length > 0) {
            Playlist playlist = new Playlist();
            playlist.id = "Audio367379/playlist_0";
            playlist.items = Arrays.asList(items);
            // Written before host.launch() so the screen finds these items when it starts.
            new Playlist.PlaylistFile(playlist).save(host.app, "Audio367379_playlist.json");
        }
        controller = host.launch();
        return controller.get();
    }

    /** Long press, "Sound info" on the row at position; the info is not read yet. */
    private static void ask(Audio367379 activity, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    /** The text of a section of the showing info dialog, or null where the section is hidden. */
    private static String text(String section) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails while the progress dialog is still the latest one, so a caller that forgot
        // host.run() fails here rather than reading the wrong dialog.
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        TextView value = dialog.findViewById(id(section + "_text"));
        // The title has no heading or divider and is always read; other sections can be hidden.
        if (!section.equals("title")) {
            boolean shown = value.getVisibility() == View.VISIBLE;
            // Heading and divider must share the value's visibility, so a section that is only
            // partly hidden fails.
            assertEquals(shown, dialog.findViewById(id(section + "_heading")).getVisibility() == View.VISIBLE);
            assertEquals(shown, dialog.findViewById(id(section + "_line")).getVisibility() == View.VISIBLE);
            if (!shown) {
                return null;
            }
        }
        return value.getText().toString();
    }

    private static int id(String name) {
        // Looks the id up by name at run time, so tests can build ids from section names.
        return ShadowDialog.getLatestDialog().getContext().getResources().getIdentifier(name, "id", "com.evretec.baby.sounds");
    }

    @Test
    public void assetSoundShowsItsTitleAndDescription() throws Exception {
        Audio367379 activity = launch();
        ask(activity, 1);
        // Before host.run() only the progress dialog shows; the info is not loaded yet.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(activity.metadataTask instanceof AssetInfoLoader);
        host.run();
        assertEquals("Pink noise", text("title"));
        assertEquals("Three seconds of pink noise, made with sox.", text("description"));
        for (String section : new String[]{"artist", "album", "year", "shoutcast"}) {
            assertEquals(null, text(section));
        }
    }

    @Test
    public void fileSoundShowsItsTitleThroughTheFileLoader() throws Exception {
        File file = new File(host.app.getFilesDir(), "lullaby.ogg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes just the four-byte Ogg capture pattern, enough for a file that exists with an
            // Ogg signature.
            out.write(new byte[]{'O', 'g', 'g', 'S'});
        }
        Audio367379 activity = launch(new AudioItem("Lullaby", "", file.getAbsolutePath(), AudioItem.Type.AUDIO));
        ask(activity, 0);
        assertTrue(activity.metadataTask instanceof FileInfoLoader);
        host.run();
        assertEquals("Lullaby", text("title"));
        // The empty description given to the item leaves that section hidden.
        assertEquals(null, text("description"));
    }

    @Test
    public void streamShowsTheFiguresOfItsStatusPage() throws Exception {
        server = new StreamStatusServer();
        server.setStatus(12, 1, 30, 100, 9, 128, "Brahms, Lullaby & Goodnight");
        silent = new StreamStatusServer();
        StreamStatusServer gone = new StreamStatusServer();
        // Stopped at once, so its URL points at a port that no longer serves.
        gone.stop();
        Audio367379 activity = launch(new AudioItem("Radio", "Night songs", server.streamUrl(), AudioItem.Type.STREAM),
                new AudioItem("No page", "Quiet", silent.streamUrl(), AudioItem.Type.STREAM),
                new AudioItem("Gone", "Away", gone.streamUrl(), AudioItem.Type.STREAM));
        ask(activity, 0);
        host.run();
        String n = System.getProperty("line.separator");
        assertEquals("Radio" + n + n + "Brahms, Lullaby & Goodnight", text("title"));
        assertEquals("Online" + n + "Listeners: 12 (9 unique)" + n + "Peak listeners: 30" + n + "Maximum listeners: 100"
                + n + "Bitrate: 128 kbps", text("shoutcast"));
        assertEquals("Night songs", text("description"));
        close();

        // Status 0 reads as "Offline", and the empty song drops the song part from the title.
        server.setStatus(0, 0, 30, 100, 0, 128, "");
        ask(activity, 0);
        host.run();
        assertEquals("Radio", text("title"));
        assertTrue(text("shoutcast").startsWith("Offline" + n + "Listeners: 0 (0 unique)"));
        close();

        // Position 1 gets a 404 because silent is never given figures, and position 2 gets no
        // answer at all; both hide the status but keep the description.
        for (int position = 1; position <= 2; position++) {
            ask(activity, position);
            host.run();
            assertEquals(position == 1 ? "No page" : "Gone", text("title"));
            assertEquals(null, text("shoutcast"));
            assertEquals(position == 1 ? "Quiet" : "Away", text("description"));
            close();
        }
    }

    /** Presses OK on the info dialog. */
    private void close() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending work after the click so the dialog is gone before the next ask.
        host.run();
    }

    @Test
    public void cancellingStopsTheLoaderAndDropsItsResult() throws Exception {
        Audio367379 activity = launch();
        ask(activity, 0);
        // Taken before cancelling, while the activity still holds the loader.
        InfoLoader loader = activity.metadataTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.run();
        assertTrue(loader.isCancelled());
        assertFalse(progress.isShowing());
        // The progress dialog stays the latest, so no info dialog was opened after the cancel.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void rotationShowsTheInfoAgain() throws Exception {
        // Adds 80 lines of "\nMore." so the dialog has enough text to scroll to 200.
        String description = "Three seconds of white noise." + new String(new char[80]).replace("\0", "\nMore.");
        server = new StreamStatusServer();
        server.setStatus(3, 1, 5, 50, 2, 64, "Song");
        Audio367379 activity = launch(new AudioItem("Radio", description, server.streamUrl(), AudioItem.Type.STREAM),
                new AudioItem("Rain", "Soft rain", "white_noise.ogg", AudioItem.Type.AUDIO));
        ask(activity, 0);
        host.run();
        ScrollView scroll = ShadowDialog.getLatestDialog().findViewById(id("scrollview"));
        scroll.scrollTo(0, 200);
        String title = text("title"), shoutcast = text("shoutcast");
        controller.recreate();
        host.run();
        assertEquals(title, text("title"));
        assertEquals(shoutcast, text("shoutcast"));
        assertEquals(description, text("description"));
        assertEquals(200, ((ScrollView) ShadowDialog.getLatestDialog().findViewById(id("scrollview"))).getScrollY());
        close();

        // Asks on the recreated activity, then recreates again before the loader runs, so an info
        // request still in progress must also survive rotation.
        ask(controller.get(), 1);
        controller.recreate();
        host.run();
        assertEquals("Rain", text("title"));
        assertEquals("Soft rain", text("description"));
    }

    @Test
    public void aPageWithoutTheFiguresGivesNoStatus() {
        // Rejected in order: no body, no figures, too few figures, a figure that is not a number.
        for (String page : new String[]{"3,1,5,50,2,64,Song", "<html><body>Not here</body></html>", "<body>3,1,5</body>",
                "<body>3,1,five,50,2,64,Song</body>"}) {
            // The page is the failure message; an unparsable page must give the shared empty
            // status itself.
            assertSame(page, ShoutcastStatus.empty(), ShoutcastStatus.parse(page));
        }
        // Upper-case tags, an attribute and newlines are accepted, and six figures with no song
        // give bitrate 64 and an empty title.
        ShoutcastStatus status = ShoutcastStatus.parse("<HTML><BODY class=\"x\">\n3,1,5,50,2,64\n</BODY></HTML>");
        assertEquals(64, status.bitrate);
        assertEquals("", status.getSongTitle());
    }
}
