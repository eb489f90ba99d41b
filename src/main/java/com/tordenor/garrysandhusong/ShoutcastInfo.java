package com.tordenor.garrysandhusong;

/**
 * The status of a live stream as its station's /7.html page gives it.
 */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** The status field: not 0 while the station is on air. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** kbps */
    public int bitrate;

    String streamTitle = "";

    /**
     * The one "no info" value; callers compare against it by identity.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
