package com.evretec.baby.sounds;

/**
 * The kind of player a screen drives.
 */
public enum PlayerType {
    STREAM
}
