package com.tordenor.garrysandhusong;

final class Audio318630$17 implements TrackInfoListener
{
    @Override
    public final void onTrackInfo(TrackMetadata trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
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
        // Set only after the info fields are filled.
        activity.showingTrackInfo = true;
        activity.pendingTrackInfoItem = null;
        activity.showDialog(2);
    }

    Audio318630$17(Audio318630 audio318630, AudioItem audioitem)
    {
        activity = audio318630;
        audioItem = audioitem;
    }

    final AudioItem audioItem;

    final Audio318630 activity;
}
