/*
 * Passes the outcome of a download for one AudioItem to the Audio318630 activity. A ShoutcastInfo
 * goes to showTrackInfo with that item; format and I/O failures store their message in
 * lastBadHtml.
 */
package com.tordenor.garrysandhusong;

final class Audio318630LiveInfoListener implements DownloadHandler.DownloadListener
{
    @Override
    public final void onDownloaded(ShoutcastInfo info)
    {
        activity.showTrackInfo(audioItem, info);
    }

    @Override
    public final void onDownloadFailed(String errorMessage, int errorType)
    {
        switch (errorType)
        {
            case DownloadHandler.ERROR_FORMAT:
            case DownloadHandler.ERROR_IO:
                activity.lastBadHtml = errorMessage;
                return;
            // Other error types are dropped with no effect.
            default:
                return;
        }
    }

    Audio318630LiveInfoListener(Audio318630 audio318630, AudioItem audioitem)
    {
        activity = audio318630;
        audioItem = audioitem;
    }

    final AudioItem audioItem;

    final Audio318630 activity;
}
