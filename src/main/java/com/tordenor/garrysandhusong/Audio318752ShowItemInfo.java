package com.tordenor.garrysandhusong;

// Shows the track info dialog with only the item's own title and description.
final class Audio318752ShowItemInfo implements Runnable {
    final Audio318752 activity;
    final AudioItem item;

    /**
     * Used when no track info is available, so the dialog falls back to the item's own fields.
     */
    Audio318752ShowItemInfo(Audio318752 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3); // close the progress dialog
        activity.trackInfoTask = null;
        // The dialog text comes from the fields below, which onPrepareDialog(2) reads when
        // showDialog(2) opens it.
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
