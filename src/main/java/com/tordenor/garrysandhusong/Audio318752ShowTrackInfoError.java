/*
 * Runnable that closes the activity's progress dialog with id 3, then shows a long toast saying
 * the track info could not be fetched.
 */
package com.tordenor.garrysandhusong;

import android.widget.Toast;

final class Audio318752ShowTrackInfoError implements Runnable {
    final Audio318752 activity;

    Audio318752ShowTrackInfoError(Audio318752 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3); // close the progress dialog
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
