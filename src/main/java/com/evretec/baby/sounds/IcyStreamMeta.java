package com.evretec.baby.sounds;

// COMPILE STUB: issue 6 writes this class for real.
public class IcyStreamMeta {
}
