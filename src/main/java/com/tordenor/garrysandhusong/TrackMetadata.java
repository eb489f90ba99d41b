package com.tordenor.garrysandhusong;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track file; a missing tag is "".
 */
public class TrackMetadata {

    public String artist = "";
    public String album = "";
    public String year = "";

    /**
     * Reads the tags from a retriever whose data source is set, then releases it.
     */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        try {
            metadata.artist = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
            metadata.album = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
            metadata.year = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing left to free
            }
        }
        return metadata;
    }

    private static String orEmpty(String s) {
        return s != null ? s : "";
    }
}
