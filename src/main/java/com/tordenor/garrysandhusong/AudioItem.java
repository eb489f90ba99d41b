/*
 * Holds one playlist track's url, text fields and TrackType, and carries them across a Parcel. The
 * type decides how a track is reached: REMOTE items are downloadable and shareable, LIVE items are
 * only shareable, and ASSET items are opened from the app's assets. Two items count as the same
 * track when their urls are equal and non-empty.
 */
package com.tordenor.garrysandhusong;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is an asset file name (relative to the playlist's folder) or
 * an http(s) url; artist, album and year are empty unless a podcast feed gives them.
 */
public class AudioItem implements Parcelable {

    /**
     * Shared instance returned by empty(). Its url is empty, so matches() never pairs it with any
     * item, not even itself.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

    public String title;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description;
    public String url;
    public TrackType streamInfo;

    AudioItem(String url, String title, String description, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.streamInfo = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** A downloadable file. */
    public boolean isCacheable() {
        return streamInfo == TrackType.REMOTE;
    }

    /** Has a url that can be shared. */
    public boolean isRemote() {
        return streamInfo == TrackType.REMOTE || streamInfo == TrackType.LIVE;
    }

    public boolean isAsset() {
        return streamInfo == TrackType.ASSET;
    }

    public boolean matches(AudioItem other) {
        // The url alone decides identity. A null or empty url never matches, so two placeholder
        // items are unequal even when all their text agrees.
        return other != null && url != null && url.length() > 0 && url.equals(other.url);
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Null-safe on both sides: a null first argument is checked here and a null second one in
        // matches(), so either case gives false.
        return a != null && a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the reads in createFromParcel. The type is written by
        // its enum name, so streamInfo must not be null or name() throws.
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(streamInfo.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads the three constructor strings in written order, then the type by name. valueOf
            // throws on a name the enum lacks.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
