package com.evretec.baby.sounds;

import android.text.Html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The figures of a stream server's status page, "7.html". Its body is one comma-separated line:
 * current listeners, stream status (1 online, 0 offline), peak listeners, max listeners, unique
 * listeners, bitrate and the song title, which may itself hold commas.
 */
public class ShoutcastStatus {

    private static final ShoutcastStatus EMPTY = new ShoutcastStatus();
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public int streamStatus, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    private String songTitle = "";

    /**
     * The one status that stands for no figures; the screen compares with it by identity.
     */
    public static ShoutcastStatus empty() {
        return EMPTY;
    }

    /** The song title, or "" for none. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the figures of a status page. A page with no body or fewer than six figures gives
     * empty().
     */
    static ShoutcastStatus parse(String html) {
        Matcher body = BODY.matcher(html);
        if (!body.find()) {
            return EMPTY;
        }
        // The song title is the rest of the line after the sixth comma.
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 6) {
            return EMPTY;
        }
        ShoutcastStatus status = new ShoutcastStatus();
        try {
            status.currentListeners = Integer.parseInt(fields[0].trim());
            status.streamStatus = Integer.parseInt(fields[1].trim());
            status.peakListeners = Integer.parseInt(fields[2].trim());
            status.maxListeners = Integer.parseInt(fields[3].trim());
            status.uniqueListeners = Integer.parseInt(fields[4].trim());
            status.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e) {
            return EMPTY;
        }
        if (fields.length > 6) {
            // The page escapes the title as HTML text, e.g. "&amp;" for "&".
            status.songTitle = Html.fromHtml(fields[6]).toString().trim();
        }
        return status;
    }
}
