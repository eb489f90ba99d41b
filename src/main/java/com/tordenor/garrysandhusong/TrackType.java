package com.tordenor.garrysandhusong;

/**
 * The type of a track, as named by the tokens of a track-types array: a bundled asset, a remote
 * file, a live stream, or a podcast feed that expands into its episodes.
 */
public enum TrackType {
    ASSET("asset"),
    REMOTE("remote"),
    LIVE("live"),
    PODCAST("podcast");

    private final String token;

    TrackType(String token) {
        this.token = token;
    }

    public boolean isLive() {
        return this == LIVE;
    }

    boolean isExpandable() {
        return this == PODCAST;
    }

    /** Case-insensitive; an unknown or empty token is REMOTE. */
    static TrackType fromToken(String token) {
        if (token != null) {
            for (TrackType type : values()) {
                if (type.token.equalsIgnoreCase(token.trim())) {
                    return type;
                }
            }
        }
        return REMOTE;
    }
}
