package com.tordenor.garrysandhusong;

// Listener that gets called with the result of downloading the track info.
final class Audio319216LiveInfoListener implements DownloadHandler.DownloadListener {
    final Audio319216 activity;
    final AudioItem item;

    /**
     * Holds the activity and item the download was started for, so the result is shown against
     * that same item.
     */
    Audio319216LiveInfoListener(Audio319216 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloaded(ShoutcastInfo info) {
        activity.showTrackInfo(item, info); // Call method in enclosing class to make the Alert Dialog box
    }

    @Override
    public final void onDownloadFailed(String input, int result) {
        // Only results -3 and -1 keep the failing input in lastBadHtml; any other code leaves the
        // previously saved value in place.
        switch (result) {
            case DownloadHandler.ERROR_FORMAT:
            case DownloadHandler.ERROR_IO:
                activity.lastBadHtml = input; // save input string as last bad HTML
                break;
            default: // Other reasons: Don't save input string.
                break;
        }
    }
}
