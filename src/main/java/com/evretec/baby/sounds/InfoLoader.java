package com.evretec.baby.sounds;

import android.os.AsyncTask;

/**
 * Reads the info of one sound off the main thread for the track info dialog. The loader is
 * handed the item it reads for and gives that very object back to its callbacks, which compare
 * it by identity with the item still awaited. A cancelled loader calls nothing back.
 *
 * @param <P> what the sound is read from
 * @param <R> what is read
 */
public abstract class InfoLoader<P, R> extends AsyncTask<P, Void, R> {

    /** The item whose info is read; handed back as it is. */
    protected final AudioItem item;

    protected InfoLoader(AudioItem item) {
        this.item = item;
    }
}
