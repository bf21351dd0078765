package com.evretec.baby.sounds;

/**
 * The type of the screen's trackInfoTask field, which the screen only clears when the cache
 * service disconnects. The track info itself is read by the InfoLoader subclasses.
 */
public class TrackInfoTask {
}
