package com.evretec.baby.sounds;

import android.content.res.AssetFileDescriptor;

// COMPILE STUB: issue 6 writes this class for real.
public class AssetInfoLoader extends InfoLoader<AssetFileDescriptor> {
    public AssetInfoLoader(AssetInfoTaskCallbacks callbacks) { }
    @Override
    protected Void doInBackground(AssetFileDescriptor... params) { return null; }
}
