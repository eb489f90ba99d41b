/*
 * When run, swaps the progress dialog for the track info dialog, filling the activity's fields
 * from the item and leaving artist, album, year and shoutcast text empty.
 */
package com.tordenor.garrysandhusong;

// Shows the track info dialog with only the item's own title and description.
final class Audio319216ShowItemInfo implements Runnable {
    final Audio319216 activity;
    final AudioItem item;

    Audio319216ShowItemInfo(Audio319216 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio319216.TRACK_INFO_PROGRESS_DIALOG); // close the progress dialog
        activity.currentTask = null;
        activity.pendingTrackInfo = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Starts the dialog scrolled to the top and flags it as showing before opening it.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio319216.SHOW_TRACK_INFO_DIALOG);
    }
}
