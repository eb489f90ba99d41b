package com.tordenor.garrysandhusong;

final class Audio318630$17 implements TrackInfoListener
{
    @Override
    public final void onTrackInfo(TrackMetadata trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        Audio318630.access$5100(activity);
        activity.infoTitle = this.audioItem.title;
        if (trackInfo != null)
        {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoDescription = this.audioItem.description;
        Audio318630.access$4900(activity);
        // Set only after the info fields are filled.
        activity.trackInfoLoaded = true;
        Audio318630.access$5300(activity);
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
