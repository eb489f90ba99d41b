/*
 * Runnable for a failed track info lookup: it removes the activity's progress dialog, then shows a
 * long toast with the unable-to-get-track-info message.
 */
package com.tordenor.garrysandhusong;

import android.widget.Toast;

final class Audio319216ShowTrackInfoError implements Runnable {
    final Audio319216 activity;

    Audio319216ShowTrackInfoError(Audio319216 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio319216.TRACK_INFO_PROGRESS_DIALOG); // close the progress dialog
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
