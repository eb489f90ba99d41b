package com.tordenor.garrysandhusong;

final class Audio318630$18 implements Runnable
{
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio318630.access$5100(activity);
        Audio318630.access$5300(activity);
        activity.infoTitle = this.audioItem.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = this.audioItem.description;
        Audio318630.access$4900(activity);
        activity.trackInfoLoaded = true;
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
