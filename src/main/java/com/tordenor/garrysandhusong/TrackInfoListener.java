package com.tordenor.garrysandhusong;

/**
 * Receives the tags of an asset or remote track; null when none could be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackMetadata metadata);
}
