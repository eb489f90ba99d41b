/*
 * Declares the audio cache's operations, keyed by a track's uri. It has queries for presence,
 * status, item and paths, and setters for progress, status, target path and the saved flag, plus a
 * change listener.
 */
package com.tordenor.garrysandhusong;

/**
 * The audio cache as its users see it: entries keyed by the track's uri.
 */
public interface CacheServiceHandle {

    boolean contains(String from);

    boolean isCached(String from);

    CacheItem.CacheState getStatus(String from);

    CacheItem getItem(String from);

    String getCachePath();

    String getTargetPath(String from);

    String getTempPath(String from);

    String createTargetPath(String from);

    void setListener(CacheListener listener);

    void setProgress(String from, int progress);

    void setProgressStatus(String from, int progress, CacheItem.CacheState status);

    void setStatus(String from, CacheItem.CacheState status);

    void setTargetPath(String from, String to);

    void setSaved(String from, boolean saved);
}
