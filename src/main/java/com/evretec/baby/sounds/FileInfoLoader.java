package com.evretec.baby.sounds;

// COMPILE STUB: issue 6 writes this class for real.
public class FileInfoLoader extends InfoLoader<String> {
    public FileInfoLoader(AssetInfoTaskCallbacks callbacks) { }
    @Override
    protected Void doInBackground(String... params) { return null; }
}
