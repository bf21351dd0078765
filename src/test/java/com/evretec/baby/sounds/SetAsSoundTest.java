/*
 * Checks that a sound can be set as ringtone, notification sound or alarm, from the soundboard's
 * long-press menu through to SetRingtoneService, and checks the share entries. setUp registers a
 * local receiver that records each service answer as an "ACTION message" string in answers, so
 * tests compare the whole list as text. Permission paths are steered by setting the write-settings
 * app op and granting storage before launch, then by clicking dialogs and passing results back
 * with receiveResult. Service tests start SetRingtoneService directly through setSound.
 * defaultSound turns a settings entry into folder/file, title and three kind flags of the latest
 * MediaStore insert.
 */
package com.evretec.baby.sounds;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetAsSoundTest {

    /**
     * Needed to write into the public sound folders; launch grants it, and
     * storagePermissionIsAskedFor has it requested.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private Host host;
    /**
     * Set by launch(); serviceCopiesAssetsFilesAndDownloadedSounds never launches, so there it
     * stays null.
     */
    private Audio367379 activity;
    /** RINGTONE_SET and ERROR answers of SetRingtoneService, as "ACTION message". */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        // Mounted storage is the default state for every test; refusalsShowToasts switches it to
        // read-only for one step and back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric's fake media provider is the scoped MediaStore that apps targeting 29 or
        // later see; for this app (target 28) the phone takes file paths, so inserts are recorded.
        ShadowContentResolver.registerProviderInternal("media", null);
        host = new Host();
        IntentFilter filter = new IntentFilter("com.evretec.baby.sounds.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.evretec.baby.sounds.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Keeps only the text after the last dot, so ".SetRingtoneService.RINGTONE_SET"
                // becomes "RINGTONE_SET"; an answer with no message appends "null", as in
                // "RINGTONE_SET null".
                answers.add(action.substring(action.lastIndexOf('.') + 1) + " "
                        + intent.getStringExtra("com.evretec.baby.sounds.SetRingtoneService.ERROR_MESSAGE"));
            }
        }, filter);
    }

    @Test
    public void writeSettingsScreenComesFirst() {
        // Write settings refused, storage granted: the write-settings dialog is the first thing a
        // choice meets.
        launch(false, true);
        // Row 1 is Pink noise; the entries' group ids 1 to 3 stand for ringtone, notification
        // sound and alarm.
        List<MenuItem> menu = longPress(1);
        assertEquals("[1 Set as ringtone, 2 Set as notification sound, 3 Set as alarm]", describe(menu));

        // Cancel on the permission dialog drops the request.
        activity.onContextItemSelected(menu.get(1));
        clickLatestDialog(AlertDialog.BUTTON_NEGATIVE);
        // No activity is started for a result, so no system screen opened.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertDropped();

        // OK opens the system screen; coming back without access drops the request too.
        activity.onContextItemSelected(menu.get(1));
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
        // The system screen is opened for this package only, through a package: uri.
        assertEquals("package:com.evretec.baby.sounds", screen.intent.getDataString());
        // Comes back cancelled while the app op is still errored, so the request has to be
        // dropped.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        assertDropped();

        // Back from the screen with access, the request goes on.
        activity.onContextItemSelected(menu.get(1));
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        screen = shadowOf(activity).getNextStartedActivityForResult();
        // Access is granted before the result arrives, so the activity finds it can write settings
        // and goes on.
        canWrite(true);
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
        host.run();
        assertEquals("[RINGTONE_SET null]", answers.toString());
        // The flags 010 read as notification only: the copy in Notifications is marked neither as
        // ringtone nor as alarm.
        assertEquals("Notifications/pink_noise.ogg Pink noise 010", defaultSound(Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void storagePermissionIsAskedFor() {
        // Write settings allowed and storage not granted, so only the storage request stands in
        // the way.
        launch(true, false);
        List<MenuItem> menu = longPress(0);

        // The system asks for a rationale: the dialog comes first, then the request; refused, nothing.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        // menu.get(2) is the alarm entry; the asserted code 3 equals its group id, just as the
        // ringtone entry below gives 1.
        activity.onContextItemSelected(menu.get(2));
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, answerStorageRequest(false));
        host.run();
        // A refused storage request starts no service, so no answer arrives at all.
        assertEquals("[]", answers.toString());

        // Without a rationale the request comes at once; granted, the sound is set.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        activity.onContextItemSelected(menu.get(0));
        // Granted before answering, so the activity's own check of the permission agrees with the
        // result it receives.
        shadowOf(host.app).grantPermissions(STORAGE);
        assertEquals(1, answerStorageRequest(true));
        host.run();
        assertEquals("[RINGTONE_SET null]", answers.toString());
        assertEquals("Ringtones/white_noise.ogg White noise 100", defaultSound(Settings.System.RINGTONE));
        // Only the chosen kind is set; the alarm setting is left unwritten.
        assertNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    @Test
    public void serviceCopiesAssetsFilesAndDownloadedSounds() throws IOException {
        // An asset of the playlist's root folder, as a ringtone.
        setSound(item("White noise", "white_noise.ogg"), null, RingtoneManager.TYPE_RINGTONE);
        File ringtone = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "white_noise.ogg");
        try (InputStream asset = host.app.getAssets().open("white_noise.ogg")) {
            // The copy in Ringtones must match the asset byte for byte.
            assertArrayEquals(readAll(asset), Files.readAllBytes(ringtone.toPath()));
        }
        assertEquals("Ringtones/white_noise.ogg White noise 100", defaultSound(Settings.System.RINGTONE));

        // A file, as the notification sound.
        File file = new File(host.app.getFilesDir(), "hum.ogg");
        write(file, "hum");
        // An absolute file path with an empty folder is copied from that file rather than from
        // assets.
        setSound(item("Hum", file.getAbsolutePath()), "", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("hum", read(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "hum.ogg")));
        assertEquals("Notifications/hum.ogg Hum 010", defaultSound(Settings.System.NOTIFICATION_SOUND));

        // A remote sound is copied from the cache once downloaded, as the alarm.
        final File cached = new File(host.app.getCacheDir(), "0001.dat");
        write(cached, "rain");
        // A fake cache registered under "audio_cache.dat" reports only the rain uri as downloaded,
        // and gives the same cached file for any key.
        AudioCacheService.registerCache("audio_cache.dat", new AudioCacheMap(8, null) {
            @Override
            public boolean isDownloaded(String key) {
                return key.equals("https://sounds.example/rain.ogg");
            }

            @Override
            public String getPath(String key) {
                return cached.getAbsolutePath();
            }
        });
        try {
            setSound(item("Rain", "https://sounds.example/rain.ogg"), null, RingtoneManager.TYPE_ALARM);
            assertEquals("rain", read(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "rain.ogg")));
            assertEquals("Alarms/rain.ogg Rain 001", defaultSound(Settings.System.ALARM_ALERT));

            // Not downloaded yet, or an asset missing from the playlist folder: an error.
            setSound(item("Wind", "https://sounds.example/wind.ogg"), null, RingtoneManager.TYPE_ALARM);
            setSound(item("White noise", "white_noise.ogg"), "sounds", RingtoneManager.TYPE_NOTIFICATION);
        } finally {
            // Unregistering in finally keeps the fake cache from reaching later tests, even when
            // an assertion fails.
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
        // Five answers in the order of the five setSound calls: three successes, then the two
        // errors with their messages.
        assertEquals("[RINGTONE_SET null, RINGTONE_SET null, RINGTONE_SET null, "
                + "ERROR Download the sound first to set it as the alarm., "
                + "ERROR Unable to save the sound as the notification sound.]", answers.toString());
    }

    @Test
    public void refusalsShowToasts() {
        launch(true, true);
        List<MenuItem> menu = longPress(1);

        // Read-only storage is refused by the activity with a toast, before any service is
        // started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        activity.onContextItemSelected(menu.get(0));
        assertEquals("Unable to set the ringtone: no storage is available.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        // Makes row 1 a live stream through the private playlist field; such an item cannot be set
        // as any sound.
        playlist.getItem(1).type = AudioItem.Type.STREAM;
        activity.onContextItemSelected(menu.get(1));
        assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());

        // With no phone radio the ringtone entry is not offered, and a ringtone request is refused.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without a phone radio, the ringtone entry with group 1 is left out of the menu.
        assertEquals("[2 Set as notification sound, 3 Set as alarm]", describe(longPress(0)));
        // A hand-built group-1 item is still refused, so the refusal does not rest on the menu
        // alone.
        activity.onContextItemSelected(new ContextMenuBuilder(activity).add(1, 0, 0, "ringtone"));
        assertEquals("This device has no phone, so it has no ringtone to set.", ShadowToast.getTextOfLatestToast());
        host.run();
        // None of the refusals above reached the service.
        assertEquals("[]", answers.toString());
    }

    @Test
    public void sharesWhatIsListenedTo() {
        launch(true, true);
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        AudioItem item = playlist.getItem(1);
        item.artist = "Sox";
        // The share text includes artist and year, as in "Pink noise (Sox, 2024)".
        item.year = "2024";

        // The share entry of the long-press menu, where the setting allows it.
        ReflectionHelpers.setField(activity, "shareAllowed", true);
        List<MenuItem> menu = longPress(1);
        // The share entry is the fourth one, with group 4, after the three sound kinds.
        assertEquals(4, menu.get(3).getGroupId());
        activity.onContextItemSelected(menu.get(3));
        assertEquals("Listening to Pink noise (Sox, 2024)", sharedText());

        // The options menu shares the current sound, or the screen's title with none.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // With no current sound, the screen's title "Baby Sounds" is shared instead.
        assertEquals("Listening to Baby Sounds", sharedText());
        playlist.setCurrentIndex(1);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Pink noise (Sox, 2024)", sharedText());
    }

    // Helpers.

    private void launch(boolean writeSettings, boolean storage) {
        // Both permissions are set before launch, so the activity sees them from its first start.
        canWrite(writeSettings);
        if (storage) {
            shadowOf(host.app).grantPermissions(STORAGE);
        }
        activity = host.launch().get();
    }

    /** Whether the user has let the app modify system settings. */
    private void canWrite(boolean allowed) {
        // Sets the write-settings app op for this app's uid and package: MODE_ALLOWED grants
        // access, MODE_ERRORED refuses it.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** A later return from the write-settings screen with access finds no request to resume. */
    private void assertDropped() {
        canWrite(true);
        // Delivers an OK result for the private REQUEST_WRITE_SETTINGS code with access granted; a
        // request still pending would go on and send an answer.
        activity.onActivityResult((Integer) ReflectionHelpers.getStaticField(Audio367379.class, "REQUEST_WRITE_SETTINGS"), Activity.RESULT_OK, null);
        host.run();
        // Access is taken away again, so later steps of the test start from a refusal.
        canWrite(false);
        assertEquals("[]", answers.toString());
    }

    /** The context menu a long press on a row builds. */
    private List<MenuItem> longPress(int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row's own view builds the menu, just as a long press would.
        recycler.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Every entry's item id is the row position; the kind is carried in the group id.
            assertEquals(position, menu.getItem(i).getItemId());
            items.add(menu.getItem(i));
        }
        return items;
    }

    private static String describe(List<MenuItem> menu) {
        List<String> entries = new ArrayList<>();
        for (MenuItem item : menu) {
            entries.add(item.getGroupId() + " " + item.getTitle());
        }
        return entries.toString();
    }

    private void clickLatestDialog(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog must still be showing, so the button click is the one that closes it.
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        // Runs the work the click posts on the main looper before the test checks what happened.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The system's permission screen answers the storage request; gives its request code. */
    private int answerStorageRequest(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        // Builds the result the system permission screen would send: the requested names, and
        // granted or denied for each.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // The result goes to the intent the activity started for a result, which is how the
        // activity receives the permission answer.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
        return request.requestCode;
    }

    private String sharedText() {
        // The share goes out as a plain ACTION_SEND intent, not through a chooser.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static AudioItem item(String title, String uri) {
        // An item with an empty description, of type AUDIO.
        return new AudioItem(title, "", uri, AudioItem.Type.AUDIO);
    }

    /**
     * Starts the service directly, with no activity involved, and waits with host.run for its
     * answer.
     */
    private void setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra("com.evretec.baby.sounds.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.evretec.baby.sounds.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.evretec.baby.sounds.SetRingtoneService.RINGTONE_TYPE", type);
        host.app.startService(intent);
        host.run();
    }

    /**
     * The sound a default setting names: a MediaStore uri, with the folder/file, title and kinds
     * of the latest insert.
     */
    private String defaultSound(String setting) {
        String uri = Settings.System.getString(host.app.getContentResolver(), setting);
        if (uri == null) {
            return null;
        }
        // The setting must hold a uri under the external audio table; its row is taken from the
        // latest recorded insert rather than looked up.
        assertTrue(uri.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(host.app.getContentResolver()).getInsertStatements();
        // Relies on the setting having been written from the most recent insert.
        ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
        File file = new File(values.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(file.isFile());
        StringBuilder sound = new StringBuilder(file.getParentFile().getName() + "/" + file.getName() + " "
                + values.getAsString(MediaStore.MediaColumns.TITLE) + " ");
        for (String kind : new String[]{MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM}) {
            // Appends one digit per kind, in the order ringtone, notification, alarm;
            // "Ringtones/white_noise.ogg White noise 100" means ringtone only.
            sound.append(values.getAsBoolean(kind) ? 1 : 0);
        }
        return sound.toString();
    }

    private static void write(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // read returns -1 at the end of the stream; each chunk of up to 4096 bytes is kept in
        // order.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
