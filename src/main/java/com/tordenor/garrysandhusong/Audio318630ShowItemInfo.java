/*
 * A Runnable that shows the track-info dialog using only the AudioItem's own title and
 * description. It removes the progress dialog, clears the pending task and item, blanks the
 * artist, album, year and shoutcast fields, and resets the scroll to 0 before showing
 * TRACK_INFO_DIALOG.
 */
package com.tordenor.garrysandhusong;

final class Audio318630ShowItemInfo implements Runnable
{
    @Override
    public final void run()
    {
        activity.removeDialog(Audio318630.GETTING_TRACK_INFO_DIALOG);
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = this.audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.audioItem.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio318630.TRACK_INFO_DIALOG);
    }

    Audio318630ShowItemInfo(Audio318630 audio318630, AudioItem audioitem)
    {
        activity = audio318630;
        audioItem = audioitem;
    }

    final AudioItem audioItem;

    final Audio318630 activity;
}
