/*
 * A Runnable that removes the getting-track-info dialog and shows a long toast saying the track
 * info could not be obtained.
 */
package com.tordenor.garrysandhusong;

import android.widget.Toast;

final class Audio318630ShowTrackInfoError implements Runnable
{
    @Override
    public final void run()
    {
        activity.removeDialog(Audio318630.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio318630ShowTrackInfoError(Audio318630 audio318630)
    {
        activity = audio318630;
    }

    final Audio318630 activity;
}
