package com.evretec.baby.sounds;

import android.os.AsyncTask;

// COMPILE STUB: issue 6 writes this class for real.
public abstract class InfoLoader<P> extends AsyncTask<P, Void, Void> {
}
