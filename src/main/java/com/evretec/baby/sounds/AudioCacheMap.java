package com.evretec.baby.sounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items keyed by URL, in least recently used order. It holds at most size items: when
 * one more is added, the least recently used item goes and its file is deleted. The files lie in
 * one directory on external storage, under the app's external files directory.
 */
public class AudioCacheMap {

    /**
     * Told of each item that left the map with its file, and whether deleting the file worked.
     */
    public interface EvictionListener {
        void onEvicted(String key, String path, boolean success);
    }

    /** A map that keeps nothing. It must never be given listeners. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public EvictionListener evictionListener;
    public StatusListener statusListener;

    private final int size;
    // Access order: every get or put makes the item the most recently used.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() > AudioCacheMap.this.size) {
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
            return false;
        }
    };

    public AudioCacheMap(int size, EvictionListener evictionListener) {
        this.size = size;
        this.evictionListener = evictionListener;
    }

    /**
     * Carries the other map's items into this one. Where both hold a key, the other map's item
     * wins, as it is the newer state.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                CacheItem item = entry.getValue();
                CacheItem copy = CacheItem.empty();
                copy.permanent = item.permanent;
                copy.filename = item.filename;
                copy.status = item.status;
                copy.size = item.size;
                items.put(entry.getKey(), copy);
            }
        }
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * Never returns null; a key with no item gives CacheItem.empty().
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Creates the item if needed and tells the status listener, if one is set.
     */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            if (key == null) {
                return;
            }
            itemFor(key).status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Sets the status together with its level, such as how far a download has come.
     */
    public void setStatusAt(String key, int level, CacheItem.CacheStatus status) {
        synchronized (this) {
            if (key != null) {
                itemFor(key).level = level;
            }
        }
        setStatus(key, status);
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.permanent;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        if (key != null) {
            itemFor(key).permanent = downloaded;
        }
    }

    /**
     * The full path of the item's file, or "" while the item has no file.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item == null || item.filename == null || item.filename.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.filename).getPath();
    }

    /**
     * The folder "audio_cache" in the app's external files directory, or "" when there is no
     * external storage. The map has no Context, so it uses the application's.
     */
    public String getDirectory() {
        Context context = ConnectivityChecker.getApplicationContext();
        File external = context != null ? context.getExternalFilesDir(null) : null;
        return external != null ? new File(external, "audio_cache").getPath() : "";
    }

    /**
     * A file name for the key: its hash, then the last part of the URL in safe characters, so that
     * "http://host/a b.ogg" gives for example "1b2e3f4a_a_b.ogg".
     */
    public String createFileName(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        return String.format("%08x_%s", key.hashCode(), name.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    public synchronized String getFileName(String key) {
        return getItem(key).filename;
    }

    public synchronized void setFileName(String key, String fileName) {
        if (key != null) {
            itemFor(key).filename = fileName;
        }
    }

    /**
     * Sets the size of an item the map holds. A size of 0 means the item holds no data: its file
     * is deleted (reported as an eviction), and the item is unpinned, forgets the file and goes
     * back to NONE.
     */
    public void setSize(String key, int size) {
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item == null) {
                return;
            }
            item.size = size;
            if (size != 0) {
                return;
            }
            deleteFile(key, item);
            item.permanent = false;
            item.filename = "";
        }
        setStatus(key, CacheItem.CacheStatus.NONE);
    }

    /**
     * Reads a map written by write; its items keep their order.
     */
    public static AudioCacheMap read(File file) throws IOException, JSONException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.DEFAULT_SIZE, null);
        // The bytes are decoded once at the end, so a character split between two reads stays
        // whole.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        }
        JSONArray array = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            CacheItem item = map.itemFor(entry.getString("key"));
            item.permanent = entry.getBoolean("permanent");
            item.filename = entry.getString("filename");
            item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
            item.size = entry.getInt("size");
        }
        return map;
    }

    /**
     * Writes the items, least recently used first, as JSON: {"items": [{"key", "filename",
     * "permanent", "status", "size"}, ...]}.
     */
    public void write(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("filename", item.filename)
                        .put("permanent", item.permanent).put("status", item.status.name()).put("size", item.size));
            }
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Deletes the item's file, if it has one, and tells the eviction listener.
     */
    private void deleteFile(String key, CacheItem item) {
        if (item.filename != null && item.filename.length() > 0) {
            File file = new File(getDirectory(), item.filename);
            boolean success = file.delete() || !file.exists();
            if (evictionListener != null) {
                evictionListener.onEvicted(key, file.getPath(), success);
            }
        }
    }
}
