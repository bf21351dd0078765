package com.evretec.baby.sounds;

/**
 * The audio service of the soundboard screens. They bind it with the soundboard START action and
 * hand it their playlist; it plays as AudioService does.
 */
public class SoundboardService extends AudioService {
}
