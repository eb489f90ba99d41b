package com.tordenor.garrysandhusong;

// Listener that gets called with the track info of an item.
final class Audio318752TrackMetadataListener implements TrackInfoListener {
    final Audio318752 activity;
    final AudioItem item;

    /**
     * Binds the item whose title and description fill the dialog alongside the fetched track info.
     */
    Audio318752TrackMetadataListener(Audio318752 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata info) {
        activity.removeDialog(3); // close the progress dialog
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // A null info still opens the dialog, with artist, album and year set to empty strings so
        // no stale values from an earlier track remain.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The dialog is shown after every field is assigned, so the texts it shows are the ones
        // for this item; it opens scrolled to the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackInfoItem = null;
        activity.showDialog(2);
    }
}
