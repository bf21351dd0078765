package com.evretec.baby.sounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of sounds with the position of the current one and the modes that decide what plays
 * next. Playlists are built from the track resource arrays by a {@link PlaylistExpander}, and
 * saved to and loaded from files through a {@link PlaylistFile}.
 */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    /** Why the current index moves on: a user's request, or the end of the current sound. */
    public enum AdvanceReason {MANUAL, TRACK_ENDED}

    public enum OrderType {MANUAL}

    public enum PlaybackState {STOPPED, PREPARING, PLAYING, PAUSED}

    /** Two playlists with the same id are the same list (see isSame). */
    public String id;
    public String name;
    public String description;
    /** The asset folder of the sounds; null or empty means the root of the assets. */
    public String folder;
    public String source;
    public String ownerClassName;
    public List<AudioItem> items = new ArrayList<>();
    public OrderType orderType = OrderType.MANUAL;
    public int sortOrder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public int playbackMode;
    public PlaybackState playbackState = PlaybackState.STOPPED;

    /** -1 means no current track. */
    private int currentIndex = -1;

    public Playlist() {
    }

    /**
     * Builds the playlist a file holds.
     */
    public Playlist(PlaylistFile file, Context context) {
        JSONObject json = file.json;
        id = json.optString("id", null);
        name = json.optString("name", null);
        description = json.optString("description", null);
        folder = json.optString("folder", null);
        source = json.optString("source", null);
        ownerClassName = json.optString("ownerClassName", null);
        orderType = OrderType.valueOf(json.optString("orderType", OrderType.MANUAL.name()));
        sortOrder = json.optInt("sortOrder");
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        playbackMode = json.optInt("playbackMode");
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject entry = array.optJSONObject(i);
            AudioItem item = new AudioItem(entry.optString("title", null), entry.optString("description", null),
                    entry.optString("uri", null), AudioItem.Type.valueOf(entry.optString("type", AudioItem.Type.AUDIO.name())));
            item.artist = entry.optString("artist", null);
            item.album = entry.optString("album", null);
            item.year = entry.optString("year", null);
            items.add(item);
        }
    }

    /**
     * Reads the app's setting that tells whether its playlist is loaded from a file and expanded
     * in the background, rather than built from the resources on the spot.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Playlists need no static set-up; this is where it would be made before lists are compared.
     */
    public static void checkInitialized() {
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /** Returns the item at index, or null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** Returns the uri of the item at index, or null for an index out of range. */
    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index out of range leaves no current track (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the previous sound. From the first one it wraps to the last under ALL_TRACKS and
     * stays otherwise; with no current track it goes to the first.
     *
     * @return false if the list is empty
     */
    public boolean movePrevious() {
        if (size() == 0) {
            return false;
        }
        if (currentIndex > 0) {
            currentIndex--;
        } else if (currentIndex == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = size() - 1;
        } else {
            currentIndex = 0;
        }
        return true;
    }

    /**
     * Moves to the next sound. At the end of a sound, ONE_TRACK stays on it; past the last sound
     * ALL_TRACKS wraps to the first, and otherwise there is no next one.
     *
     * @return false if there is no next sound; the index is then left as it was
     */
    public boolean moveNext(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int next = currentIndex + 1;
        if (next >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /**
     * Two playlists are the same list when they have the same id, whatever their items.
     */
    public boolean isSame(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * Builds a playlist from the track resource arrays.
     */
    public static class PlaylistExpander {

        public enum ExpanderState {RESOURCES, PENDING, RUNNING, DONE, CANCELLED}

        public String id;
        public String name;
        public volatile ExpanderState state = ExpanderState.PENDING;
        public OrderType orderType = OrderType.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public int sortOrder;
        public int playbackMode;
        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one sound for each file. A title, description or type that the shorter arrays lack
         * is left empty, or AUDIO; a null array adds nothing.
         *
         * @return this expander
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            for (int i = 0; files != null && i < files.length && !isCancelled(); i++) {
                String type = types != null && i < types.length ? types[i] : AudioItem.Type.AUDIO.name();
                tracks.add(new AudioItem(titles != null && i < titles.length ? titles[i] : "",
                        descriptions != null && i < descriptions.length ? descriptions[i] : "",
                        files[i], AudioItem.Type.valueOf(type)));
            }
            return this;
        }

        /**
         * Returns a new playlist with the sounds added so far and this expander's settings.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.items = new ArrayList<>(tracks);
            playlist.orderType = orderType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.sortOrder = sortOrder;
            playlist.playbackMode = playbackMode;
            if (state == ExpanderState.RUNNING) {
                state = ExpanderState.DONE;
            }
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /**
     * A playlist as a JSON file in the app's private files.
     */
    public static class PlaylistFile {

        public enum FileState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        public volatile FileState state = FileState.PENDING;
        /** When the loaded file was last written, in System.currentTimeMillis terms. */
        public long lastModifiedMillis;
        JSONObject json = new JSONObject();

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            try {
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("folder", playlist.folder);
                json.put("source", playlist.source);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("orderType", playlist.orderType.name());
                json.put("sortOrder", playlist.sortOrder);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("playbackMode", playlist.playbackMode);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("uri", item.uri);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    entry.put("type", item.type.name());
                    array.put(entry);
                }
                json.put("items", array);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the file. A cancel that arrives while reading leaves the state CANCELLED.
         *
         * @throws FileNotFoundException if there is no such file
         * @throws IOException if the file cannot be read or is not a playlist
         */
        public void load(Context context, String name) throws IOException {
            File file = context.getFileStreamPath(name);
            if (!file.exists()) {
                state = FileState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            start();
            lastModifiedMillis = file.lastModified();
            try (InputStream in = new FileInputStream(file)) {
                // The bytes are decoded once at the end, so a character split between two reads
                // stays whole.
                byte[] buffer = new byte[8192];
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                int count;
                while ((count = in.read(buffer)) > 0 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                if (!isCancelled()) {
                    json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                    finish();
                }
            } catch (JSONException | IOException e) {
                state = FileState.FAILED;
                throw new IOException("Not a playlist file: " + name, e);
            }
        }

        /**
         * Writes the file, replacing any earlier one.
         */
        public void save(Context context, String name) throws IOException {
            start();
            try (OutputStream out = new FileOutputStream(context.getFileStreamPath(name))) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                finish();
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
        }

        private void start() {
            if (state == FileState.PENDING) {
                state = FileState.RUNNING;
            }
        }

        private void finish() {
            if (state == FileState.RUNNING) {
                state = FileState.DONE;
            }
        }
    }
}
