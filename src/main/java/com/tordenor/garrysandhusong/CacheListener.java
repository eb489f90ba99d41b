package com.tordenor.garrysandhusong;

/**
 * Told of each status change of a cache entry; from is the track's uri.
 */
public interface CacheListener {

    void onStatusChanged(String from, CacheItem.CacheState status);
}
