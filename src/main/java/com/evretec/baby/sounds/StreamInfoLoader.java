package com.evretec.baby.sounds;

// COMPILE STUB: issue 6 writes this class for real.
public class StreamInfoLoader extends InfoLoader<String> {
    public StreamInfoLoader(AsyncStreamInfoTaskCallbacks callbacks) { }
    @Override
    protected Void doInBackground(String... params) { return null; }
}
