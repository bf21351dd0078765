/*
 * Takes the first descriptor passed in, reads its tags through AudioMetadata.read, and hands them
 * with the loader's item to the callbacks.
 */
package com.evretec.baby.sounds;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of an asset sound from the descriptor the screen opened, and closes it.
 */
public class AssetInfoLoader extends InfoLoader<AssetFileDescriptor, AudioMetadata> {

    private final AssetInfoTaskCallbacks callbacks;

    public AssetInfoLoader(AssetInfoTaskCallbacks callbacks, AudioItem item) {
        super(item);
        this.callbacks = callbacks;
    }

    @Override
    protected AudioMetadata doInBackground(AssetFileDescriptor... descriptors) {
        try {
            // A null path tells AudioMetadata.read to use the descriptor.
            return AudioMetadata.read(null, descriptors[0]);
        }
        finally {
            try {
                // Closed in finally, so the descriptor is released even if reading throws.
                descriptors[0].close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(AudioMetadata metadata) {
        callbacks.onPostExecute(item, metadata);
    }
}
