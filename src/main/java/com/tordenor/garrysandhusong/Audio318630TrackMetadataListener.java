/*
 * Fills the activity's track-info fields when TrackMetadata arrives for one AudioItem, then shows
 * TRACK_INFO_DIALOG. Title and description come from the item; artist, album and year come from
 * the metadata, or become empty strings when it is null.
 */
package com.tordenor.garrysandhusong;

final class Audio318630TrackMetadataListener implements TrackInfoListener
{
    @Override
    public final void onTrackInfo(TrackMetadata trackInfo)
    {
        // The progress dialog and task are cleared and the scroll reset to 0 before the new dialog
        // is shown, so it opens at the top.
        activity.removeDialog(Audio318630.GETTING_TRACK_INFO_DIALOG);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = this.audioItem.title;
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.audioItem.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackInfoItem = null;
        activity.showDialog(Audio318630.TRACK_INFO_DIALOG);
    }

    Audio318630TrackMetadataListener(Audio318630 audio318630, AudioItem audioitem)
    {
        activity = audio318630;
        audioItem = audioitem;
    }

    final AudioItem audioItem;

    final Audio318630 activity;
}
