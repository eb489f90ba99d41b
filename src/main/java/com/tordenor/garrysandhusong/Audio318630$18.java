package com.tordenor.garrysandhusong;

final class Audio318630$18 implements Runnable
{
    @Override
    public final void run()
    {
        activity.removeDialog(3);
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
        activity.showDialog(2);
    }

    Audio318630$18(Audio318630 audio318630, AudioItem audioitem)
    {
        activity = audio318630;
        audioItem = audioitem;
    }

    final AudioItem audioItem;

    final Audio318630 activity;
}
