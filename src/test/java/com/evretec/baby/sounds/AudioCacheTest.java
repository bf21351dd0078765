/*
 * Runs the cache service, its downloader and the Audio367379 screen under Robolectric against a
 * local HTTP server that serves one fixed 40000-byte sound. Most tests save a playlist file with
 * launch, start the screen through Host, then trigger work through long-press menu items, service
 * intents or direct calls, and call host.run before checking statuses, files on disk and
 * broadcasts. The server records every request path, so tests can also assert how many downloads
 * reached the network.
 */
package com.evretec.baby.sounds;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import static com.evretec.baby.sounds.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio cache's jobs, with the sounds served over HTTP from this machine. A path holding
 * "missing" answers 404, one ending in ".html" is an HTML page, one holding "slow" trickles.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every extra key; send and the assertions append the extra's name to it.
     */
    private static final String EXTRA = "com.evretec.baby.sounds.extra.";
    private HttpServer server;
    /**
     * A cached pool lets the server answer several requests at once, so a slow transfer does not
     * hold up a second request; tearDown shuts it down.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private String base;
    private Host host;
    private Audio367379 activity;
    private AudioCacheService service;
    /**
     * Synchronized because server threads add to it while the test thread reads it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * The body of every served sound; setUp sets byte i to (byte) i, so the content cycles through
     * all 256 byte values and a shifted or truncated copy fails assertArrayEquals.
     */
    private final byte[] sound = new byte[40000];

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < sound.length; i++) {
            sound[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            boolean missing = path.contains("missing");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/ogg");
            // A length of -1 sends no body with the 404; otherwise the exact sound length is
            // announced up front.
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : sound.length);
            // Slow paths send 1000-byte chunks with 250 ms pauses, about ten seconds for the whole
            // sound, which leaves time to cancel mid-transfer; both chunk sizes divide 40000, so
            // the last write ends exactly at the array's end.
            int chunk = path.contains("slow") ? 1000 : 4000;
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < sound.length && !missing; i += chunk) {
                    out.write(sound, i, chunk);
                    out.flush();
                    Thread.sleep(chunk == 1000 ? 250 : 0);
                }
            } catch (Exception e) {
                // The client went away.
            }
        });
        server.setExecutor(executor);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new Host();
    }

    @After
    public void tearDown() {
        // stop(0) closes without waiting for open exchanges, and shutdownNow then interrupts
        // handlers still sleeping in slow transfers.
        server.stop(0);
        executor.shutdownNow();
    }


    /** Saves a playlist of the named sounds on the server, then starts the app. */
    private ActivityController<Audio367379> launch(String... names) throws Exception {
        JSONArray items = new JSONArray();
        for (String name : names) {
            items.put(new JSONObject().put("title", name).put("uri", base + name).put("type", "AUDIO"));
        }
        // Writes the playlist into the app's files before the screen starts; each item's uri is
        // base plus the name, the same key that status and assertDownloaded use.
        try (OutputStream out = new FileOutputStream(host.app.getFileStreamPath("Audio367379_playlist.json"))) {
            out.write(new JSONObject().put("id", "Audio367379/playlist_0").put("items", items).toString().getBytes("UTF-8"));
        }
        ActivityController<Audio367379> controller = host.launch();
        activity = controller.get();
        service = host.service(AudioCacheService.class);
        return controller;
    }

    /** Chooses the long-press menu entry of the group on each row. */
    private void select(int group, int... positions) {
        for (int position : positions) {
            // The row position goes in as the item id and the action as the group id.
            RoboMenuItem item = new RoboMenuItem(position);
            item.setGroupId(group);
            activity.onContextItemSelected(item);
        }
    }

    private CacheItem.CacheStatus status(String name) {
        // Cache keys are full URLs, so the name is prefixed with base.
        return service.getItem(base + name).status;
    }

    private void listen(Consumer<Intent> consumer, String... actions) {
        IntentFilter filter = new IntentFilter();
        // A filter matches only intents whose categories it all lists, so broadcasts carrying
        // CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                consumer.accept(intent);
            }
        }, filter);
    }

    private void send(String action, String... extras) {
        // Builds an explicit intent for the cache service from the action name; extras must come
        // as name, value pairs, and host.run is called before returning.
        Intent intent = new Intent("com.evretec.baby.sounds.AudioCache.action." + action, null, host.app, AudioCacheService.class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        }
        host.app.startService(intent);
        host.run();
    }

    private void setNetwork(NetworkInfo network) {
        // Passing null leaves no active network.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    private void assertDownloaded(String name) throws Exception {
        // Checks the status, the service's own downloaded flag, and that the file at its path
        // holds exactly the served bytes.
        assertEquals(DOWNLOADED, status(name));
        assertTrue(service.isDownloaded(base + name));
        assertArrayEquals(sound, Files.readAllBytes(new File(service.getPath(base + name)).toPath()));
    }

    @Test
    public void downloadAndDownloadAndPlayWithTheBoundService() throws Exception {
        launch("rain.ogg", "wind.ogg");
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Integer> progress = new ArrayList<>();
        List<Intent> started = new ArrayList<>();
        // On each PROGRESS broadcast records the progress value of the download notification at
        // that moment; the full 40000 must have been seen at least once.
        listen(intent -> progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS)), "com.evretec.baby.sounds.FileDownloader.broadcast.PROGRESS");
        // Snapshots every service started so far whenever a download finishes, so the PLAY request
        // sent after a download can be found later.
        listen(intent -> started.addAll(shadowOf(host.app).getAllStartedServices()), "com.evretec.baby.sounds.AudioCache.broadcast.DOWNLOADED");
        // Group 12 on row 0 and group 11 on row 1; the checks below expect both sounds downloaded
        // and a PLAY for index 1.
        select(12, 0);
        select(11, 1);
        host.run();

        assertDownloaded("rain.ogg");
        assertDownloaded("wind.ogg");
        assertTrue(progress.contains(sound.length));
        // No notification remains once all downloads have ended.
        assertEquals(0, shadowOf(notifications).size());
        // Takes the first started AudioService intent; get() fails the test if none was started.
        Intent play = started.stream().filter(intent -> AudioService.class.getName().equals(intent.getComponent().getClassName()))
                .findFirst().get();
        assertEquals("com.evretec.baby.sounds.audio.action.PLAY", play.getAction());
        assertEquals(1, play.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        // Reads the saved file back, so both downloads are shown to be on disk and not only in
        // memory.
        AudioCacheMap saved = AudioCacheMap.read(host.app.getFileStreamPath("audio_cache.dat"));
        assertTrue(saved.isDownloaded(base + "rain.ogg") && saved.isDownloaded(base + "wind.ogg"));
    }

    @Test
    public void downloadWithoutTheBoundService() throws Exception {
        // Makes any bind to the cache service fail; the download must still finish while
        // currentFile stays empty.
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, AudioCacheService.class));
        launch("rain.ogg");
        select(12, 0);
        host.run();
        assertEquals("", service.currentFile);
        assertDownloaded("rain.ogg");
    }

    @Test
    public void cancelStopsTheRunningAndTheQueuedDownload() throws Exception {
        launch("slow.ogg", "rain.ogg");
        // Requests both rows; slow.ogg takes about ten seconds, so rain.ogg has to wait behind it.
        select(12, 0, 1);
        // As the phone does, both requests reach the downloader while the first runs on its worker.
        FileDownloader downloader = host.service(FileDownloader.class);
        // Start ids rise with each call, 1 to 4 over the test, as the system hands them out.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        // Polls for up to ten seconds in 10 ms steps until the server has seen the first request,
        // so the slow download is known to be running.
        for (int i = 0; requests.isEmpty() && i < 1000; i++) {
            Thread.sleep(10);
        }
        // Runs the work posted to the main looper before the statuses are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DOWNLOADING, status("slow.ogg"));
        assertEquals(QUEUED, status("rain.ogg"));

        // Group 13 on both rows; the two resulting intents again reach the downloader by hand.
        select(13, 0, 1);
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 3);
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 4);
        host.run();

        assertEquals(CANCELLED, status("slow.ogg"));
        assertEquals(CANCELLED, status("rain.ogg"));
        // The partly written file of the cancelled download is removed.
        assertFalse(new File(service.getPath(base + "slow.ogg")).exists());
        // Only slow.ogg ever reached the server; the queued rain.ogg was cancelled before it
        // started.
        assertEquals(Collections.singletonList("/slow.ogg"), requests);
    }

    @Test
    public void uncacheAndStopAndUncacheDeleteTheFile() throws Exception {
        launch("rain.ogg", "wind.ogg");
        select(12, 0, 1);
        host.run();
        File rain = new File(service.getPath(base + "rain.ogg"));
        File wind = new File(service.getPath(base + "wind.ogg"));
        assertTrue(rain.exists() && wind.exists());

        // Group 19 on rain and group 18 on wind; afterwards both files are gone, rain is READY and
        // wind has no file name.
        select(19, 0);
        select(18, 1);
        host.run();

        assertFalse(rain.exists() || wind.exists());
        assertFalse(service.isDownloaded(base + "rain.ogg") || service.isDownloaded(base + "wind.ogg"));
        assertEquals(READY, status("rain.ogg"));
        assertEquals("", service.getFileName(base + "wind.ogg"));
    }

    @Test
    public void errorsNoConnectionAndAlreadyInCache() throws Exception {
        // page.html is served as text/html and missing.ogg answers 404; rain.ogg is the one good
        // sound.
        launch("page.html", "missing.ogg", "rain.ogg");
        List<String> heard = new ArrayList<>();
        listen(intent -> heard.add(intent.getAction().replaceAll(".*\\.", "") + " " + intent.getStringExtra(EXTRA + "FILE")),
                "com.evretec.baby.sounds.AudioCache.broadcast.ERROR", "com.evretec.baby.sounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        select(12, 0, 1, 2);
        host.run();
        assertEquals(ERROR, status("page.html"));
        assertEquals(ERROR, status("missing.ogg"));
        assertFalse(new File(service.getPath(base + "page.html")).exists());
        // Only the two failures broadcast ERROR, in row order, and the FILE extra carries the
        // message.
        assertEquals("[ERROR The server sent text/html instead of a sound, ERROR The server answered 404 Not Found]", heard.toString());

        heard.clear();
        // Asking again for the downloaded rain.ogg broadcasts ALREADY_IN_CACHE with no FILE extra,
        // makes no new request (still three in all) and leaves the row READY.
        select(12, 2);
        host.run();
        assertEquals("[ALREADY_IN_CACHE null]", heard.toString());
        assertEquals(READY, status("rain.ogg"));
        assertEquals(3, requests.size());
        assertTrue(shadowOf(service).isForegroundStopped());

        // With no active network the request starts no service at all, and missing.ogg keeps its
        // ERROR status.
        setNetwork(null);
        select(12, 1);
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertEquals(ERROR, status("missing.ogg"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void connectSwitchesToTheSharedFileAndMergesTheScreensFileOnce() throws Exception {
        // Three sources for one merged cache: the shared audio_cache.dat, the screen's own
        // Audio367379_cache.dat, and a key pinned in the running service before launch.
        AudioCacheMap shared = new AudioCacheMap(10, null);
        shared.setDownloaded("http://x/shared", true);
        shared.write(host.app.getFileStreamPath("audio_cache.dat"));
        AudioCacheMap own = new AudioCacheMap(10, null);
        own.setDownloaded("http://x/own", true);
        File ownFile = host.app.getFileStreamPath("Audio367379_cache.dat");
        own.write(ownFile);
        host.service(AudioCacheService.class).setPinned("http://x/nameless", true);

        ActivityController<Audio367379> controller = launch("rain.ogg");

        assertEquals("audio_cache.dat", service.currentFile);
        for (String key : new String[] {"http://x/shared", "http://x/own", "http://x/nameless"}) {
            assertTrue(key, service.isDownloaded(key));
        }
        // After merging, the screen's own file is deleted and remembered as not found.
        assertFalse(ownFile.exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio367379_cache.dat"));

        // Writing the own file again and restarting the screen does not merge it a second time:
        // the file stays, and the unpinned key is not downloaded.
        own.write(ownFile);
        service.setPinned("http://x/own", false);
        controller.stop().start();
        host.run();
        assertTrue(ownFile.exists());
        assertFalse(service.isDownloaded("http://x/own"));
    }

    @Test
    public void serviceIntentsSaveLoadDeleteAndUpdateAnotherFile() throws Exception {
        service = host.service(AudioCacheService.class);
        service.switchCache("test.dat", false);
        File file = host.app.getFileStreamPath("test.dat");
        send("DOWNLOAD", "FROM_URI", base + "rain.ogg");
        assertDownloaded("rain.ogg");
        assertTrue(AudioCacheMap.read(file).isDownloaded(base + "rain.ogg"));

        // Saved only if changed since the last save.
        file.delete();
        // Without the flag, SAVE_CACHE writes the file even though nothing changed since the
        // DOWNLOAD saved it.
        send("SAVE_CACHE", "FILENAME", "test.dat");
        assertTrue(file.delete());
        Intent onlyIfChanged = new Intent("com.evretec.baby.sounds.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class);
        // Nothing changed since the last save, so with ONLY_IF_CHANGED no file appears.
        host.app.startService(onlyIfChanged.putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.run();
        assertFalse(file.exists());
        // Lets a second of main-looper time pass before the DELETE, whose change the next
        // ONLY_IF_CHANGED save must then write.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        send("DELETE", "FROM_URI", base + "rain.ogg");
        assertFalse(new File(service.getPath(base + "rain.ogg")).exists());
        host.app.startService(onlyIfChanged);
        host.run();
        AudioCacheMap saved = AudioCacheMap.read(file);
        assertFalse(saved.isDownloaded(base + "rain.ogg"));
        // The deleted item keeps its file name in the saved map; only its downloaded flag is
        // cleared.
        assertEquals(service.getFileName(base + "rain.ogg"), saved.getFileName(base + "rain.ogg"));

        saved.setDownloaded("http://x/more", true);
        saved.write(file);
        send("LOAD_CACHE");
        assertTrue(service.isDownloaded("http://x/more") && service.isLoaded(base + "rain.ogg"));

        // A download that ends after the service moved on to another file is recorded in its own.
        service.download(base + "wind.ogg", false, false, null);
        service.switchCache("other.dat", false);
        // host.run comes after the switch, so the download ends only once other.dat is current.
        host.run();
        assertFalse(service.isLoaded(base + "wind.ogg"));
        assertTrue(AudioCacheMap.read(file).isDownloaded(base + "wind.ogg"));
    }

    @Test
    public void theMapDropsTheLeastRecentlyUsedAndMergesNewerItems() throws Exception {
        List<String> evicted = new ArrayList<>();
        // A map of at most two items whose listener logs the evicted key, the success flag and
        // whether its file still exists at that moment.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> evicted.add(key + " " + success + " " + new File(path).exists()));
        new File(map.getDirectory()).mkdirs();
        for (String key : new String[] {"a", "b"}) {
            map.setFileName(key, key + ".ogg");
            new File(map.getPath(key)).createNewFile();
        }
        File b = new File(map.getPath("b"));
        // Reading a makes b the least recently used, so adding c evicts b and deletes its file
        // before the listener is told.
        map.getItem("a");
        map.setStatus("c", QUEUED);
        assertEquals(Collections.singletonList("b true false"), evicted);
        assertFalse(b.exists() || map.hasItem("b"));

        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setStatus("a", DOWNLOADED);
        // The merged DOWNLOADED status for a replaces this map's, file name included, while c,
        // absent from other, is kept.
        map.mergeFrom(other);
        assertEquals(DOWNLOADED, map.getStatus("a"));
        assertEquals("", map.getFileName("a"));
        assertTrue(map.hasItem("c"));
    }

    @Test
    public void cacheSyncFixesTheItemsOnConnect() throws Exception {
        ActivityController<Audio367379> controller = launch("gone.ogg", "kept.ogg", "lost.ogg", "queued.ogg");
        // Sets up four cases: gone pinned without a file, kept downloaded with a file, lost marked
        // downloaded without a file, and queued waiting.
        new File(service.getCacheDirectory()).mkdirs();
        for (String name : new String[] {"gone.ogg", "kept.ogg", "lost.ogg"}) {
            service.cache.setFileName(base + name, name);
        }
        new File(service.getPath(base + "kept.ogg")).createNewFile();
        service.setPinned(base + "gone.ogg", true);
        service.setItemStatus(base + "kept.ogg", DOWNLOADED);
        service.setItemStatus(base + "lost.ogg", DOWNLOADED);
        service.setItemStatus(base + "queued.ogg", QUEUED);

        // On a metered (mobile) network the queued sound waits.
        controller.stop().start();
        host.run();
        // After the restart the pinned key without a file is no longer downloaded, kept stays
        // downloaded, lost falls to NONE, and no request is made.
        assertFalse(service.isDownloaded(base + "gone.ogg"));
        assertTrue(service.isDownloaded(base + "kept.ogg"));
        assertEquals(NONE, status("lost.ogg"));
        assertEquals(QUEUED, status("queued.ogg"));
        assertTrue(requests.isEmpty());

        // A connected Wi-Fi network lets the queued sound download on the next restart.
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        controller.stop().start();
        host.run();
        assertDownloaded("queued.ogg");

        // The row the audio service plays is marked with its state.
        activity.onTrackClick(1);
        host.run();
        controller.stop().start();
        host.run();
        // After onTrackClick(1) and a restart, kept.ogg in row 1 shows STREAMING; after the pause
        // button and another restart it shows PAUSED.
        assertEquals(STREAMING, status("kept.ogg"));
        activity.onClick(activity.findViewById(R.id.pause));
        host.run();
        controller.stop().start();
        host.run();
        assertEquals(PAUSED, status("kept.ogg"));
    }
}
