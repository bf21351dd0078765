package com.evretec.baby.sounds;

/**
 * The ICY metadata a stream sends between its audio, such as its StreamTitle. The callbacks take
 * it as a type only: StreamInfoLoader reads the server's status page rather than the stream, and
 * hands on null.
 */
public class IcyStreamMeta {
}
