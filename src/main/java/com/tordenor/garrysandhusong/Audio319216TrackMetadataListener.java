package com.tordenor.garrysandhusong;

// Listener that gets called with the track info of an item.
final class Audio319216TrackMetadataListener implements TrackInfoListener {
    final Audio319216 activity;
    final AudioItem item;

    /**
     * Binds the item whose title and description fill the dialog alongside the fetched track info.
     */
    Audio319216TrackMetadataListener(Audio319216 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata info) {
        activity.removeDialog(Audio319216.TRACK_INFO_PROGRESS_DIALOG); // close the progress dialog
        activity.currentTask = null;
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
        // New info opens at the top of the dialog.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackInfo = null;
        activity.showDialog(Audio319216.SHOW_TRACK_INFO_DIALOG);
    }
}
