package com.evretec.baby.sounds;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An {@link IntentService} subclass that sets a sound as the default ringtone, notification sound
 * or alarm in a background thread.
 * - Copies the sound (an asset of the playlist folder, a file, or a downloaded remote sound) to
 *   the shared Ringtones, Notifications or Alarms folder.
 * - Registers the copy with MediaStore as that kind of sound.
 * - Makes it the RingtoneManager default of that type.
 * The result is sent as the local broadcast RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The shared cache file the screen switches the cache service to; a remote sound is set only
     * once it is downloaded into it.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    private LocalBroadcastManager broadcastManager;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra("com.evretec.baby.sounds.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.evretec.baby.sounds.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.evretec.baby.sounds.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(getSoundTypeNameId(type));
        if (item == null || item.uri == null || item.uri.length() == 0) {
            broadcastError(type, getString(R.string.unable_to_set_sound, typeName));
            return;
        }

        // A remote sound is copied from its cached file, keyed by its uri as in the cache service.
        String sourcePath = null;
        if (item.isRemote()) {
            AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
            if (cache == null || !cache.isDownloaded(item.uri)) {
                broadcastError(type, getString(R.string.unable_to_set_not_downloaded, typeName));
                return;
            }
            sourcePath = cache.getPath(item.uri);
        }
        else if (!item.isAsset()) {
            // A file path, or a file:// URL.
            sourcePath = item.isUrl() ? Uri.parse(item.uri).getPath() : item.uri;
        }

        // The copy keeps the sound's own file name, for example "white_noise.ogg".
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        if (fileName == null || fileName.length() == 0) {
            fileName = new File(sourcePath != null ? sourcePath : item.uri).getName();
        }
        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
        File target = new File(directory, fileName);

        InputStream in = null;
        OutputStream out = null;
        try {
            if (sourcePath == null) {
                // An asset path is folder + "/" + uri; a null or empty folder uses the uri alone.
                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                in = getAssets().open(assetPath);
            }
            else {
                in = new FileInputStream(sourcePath);
            }
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Unable to create " + directory);
            }
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            broadcastError(type, getString(R.string.unable_to_set_sound, typeName));
            return;
        }
        finally {
            close(in);
            close(out);
        }

        // Register the copy as this kind of sound only.
        String path = target.getAbsolutePath();
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.MediaColumns.SIZE, target.length());
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // The shared folders lie on external storage.
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri soundUri;
        try {
            soundUri = getContentResolver().insert(contentUri, values);
        }
        catch (RuntimeException e) {
            e.printStackTrace();
            soundUri = null;
        }
        if (soundUri == null) {
            broadcastError(type, getString(R.string.unable_to_register_sound, typeName));
            return;
        }

        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        broadcastRingtoneSet(type);
    }

    /**
     * Maps a RingtoneManager type to its shared folder; any other type uses the Ringtones folder.
     */
    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name, as the screen does.
     */
    private static int getSoundTypeNameId(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return R.string.notification_sound;
            case RingtoneManager.TYPE_ALARM:
                return R.string.alarm_sound;
            default:
                return R.string.ringtone;
        }
    }

    private static void close(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Broadcasts RINGTONE_SET with the RingtoneManager type.
     */
    private void broadcastRingtoneSet(int type) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.evretec.baby.sounds.SetRingtoneService.RINGTONE_SET");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evretec.baby.sounds.SetRingtoneService.RINGTONE_TYPE", type);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Broadcasts ERROR with the RingtoneManager type and a message for the user.
     */
    private void broadcastError(int type, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.evretec.baby.sounds.SetRingtoneService.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evretec.baby.sounds.SetRingtoneService.RINGTONE_TYPE", type);
        broadcast.putExtra("com.evretec.baby.sounds.SetRingtoneService.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcast);
    }
}
