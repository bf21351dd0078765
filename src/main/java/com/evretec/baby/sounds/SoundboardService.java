package com.evretec.baby.sounds;

// COMPILE STUB: issue 3 writes this class for real.
public class SoundboardService extends AudioService {
}
