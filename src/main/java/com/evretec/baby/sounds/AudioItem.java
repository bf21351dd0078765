package com.evretec.baby.sounds;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One sound of a playlist. The uri names an asset (relative to the playlist's folder), a file
 * path, or a URL.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of sound, as written in the track types array.
     */
    public enum Type {
        AUDIO,
        STREAM;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public Type type = Type.AUDIO;

    public AudioItem() {
    }

    public AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /**
     * An item with no uri, for "no track".
     */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /**
     * True when the uri has a scheme, such as "http://" or "file://".
     */
    public boolean isUrl() {
        return uri != null && uri.contains("://");
    }

    /**
     * True for http and https URLs, which can be downloaded or streamed.
     */
    public boolean isRemote() {
        String lower = uri != null ? uri.toLowerCase() : "";
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * True when the uri is neither a URL nor an absolute file path, so it names an asset.
     */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !isUrl() && !uri.startsWith("/");
    }

    /**
     * Two items are the same sound when both are null or both have an equal uri.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return ObjectUtils.equal(a.uri, b.uri);
    }

    /**
     * Trims the uri and decodes its escapes, so that "a%20b.ogg " and "a b.ogg" compare alike.
     * A null uri gives "".
     */
    public static String normalizeUri(String uri) {
        return uri != null ? Uri.decode(uri.trim()) : "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.uri = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
