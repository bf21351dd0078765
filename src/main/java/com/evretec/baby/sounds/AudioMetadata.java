package com.evretec.baby.sounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a sound file, as android.media.MediaMetadataRetriever reads them. A tag the file
 * lacks is null.
 */
public class AudioMetadata {

    public String artist;
    public String album;
    public String year;

    /**
     * Reads the tags of the sound in descriptor, or at path when descriptor is null. A sound the
     * retriever cannot read gives metadata with no tags, so its item's own info is still shown.
     */
    static AudioMetadata read(String path, AssetFileDescriptor descriptor) {
        AudioMetadata metadata = new AudioMetadata();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (descriptor != null) {
                retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            }
            else {
                retriever.setDataSource(path);
            }
            metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        }
        catch (RuntimeException e) {
            e.printStackTrace();
        }
        finally {
            try {
                retriever.release();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return metadata;
    }
}
