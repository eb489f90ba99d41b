/*
 * Reads the artist, album and year tags of a track packed in the app's assets. onPostExecute
 * passes the result, or null when the tags cannot be read, to the listener given at construction.
 * Only the first descriptor passed in is used, and it is closed whether reading worked or not.
 */
package com.tordenor.garrysandhusong;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the tags of a bundled (asset) track; closes the descriptor.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {

    private final TrackInfoListener listener;

    public AssetTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The start offset and length limit reading to this track's slice of the asset file
            // rather than the whole packed file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            Log.w("AssetTrackInfoTask", "no track info", e);
            // A failed read yields null instead of an exception.
            return null;
        } finally {
            try {
                afd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onTrackInfo(metadata);
    }
}
