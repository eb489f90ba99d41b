/*
 * Reads a remote track's tags with MediaMetadataRetriever in doInBackground and passes the result
 * to the listener in onPostExecute.
 */
package com.tordenor.garrysandhusong;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.util.HashMap;

/**
 * Reads the tags of a track file at an http(s) url.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, TrackMetadata> {

    private final TrackInfoListener listener;

    public RemoteTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Only the first url is read, using the setDataSource form that takes request headers,
            // here an empty map. A bad url or unreadable file throws a RuntimeException and yields
            // null, which the listener still receives.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            Log.w("RemoteTrackInfoTask", "no track info for " + urls[0], e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onTrackInfo(metadata);
    }
}
