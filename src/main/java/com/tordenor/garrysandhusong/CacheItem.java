package com.tordenor.garrysandhusong;

/**
 * One entry of the audio cache: the state of a track's download and where its file is kept.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean saved;
    public CacheState status = CacheState.NONE;
    public String targetPath = "";
    public int progress;

    /** The shared item returned for a track the cache does not hold. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
