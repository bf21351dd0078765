/*
 * Reads a file's tags with AudioMetadata on an InfoLoader worker, then hands the result with the
 * loader's item to the callbacks on the main thread.
 */
package com.evretec.baby.sounds;

/**
 * Reads the tags of a sound file from its path.
 */
public class FileInfoLoader extends InfoLoader<String, AudioMetadata> {

    private final AssetInfoTaskCallbacks callbacks;

    public FileInfoLoader(AssetInfoTaskCallbacks callbacks, AudioItem item) {
        super(item);
        this.callbacks = callbacks;
    }

    @Override
    protected AudioMetadata doInBackground(String... paths) {
        // Only the first path is read, so at least one path must be given.
        return AudioMetadata.read(paths[0], null);
    }

    @Override
    protected void onPostExecute(AudioMetadata metadata) {
        callbacks.onPostExecute(item, metadata);
    }
}
