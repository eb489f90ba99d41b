/*
 * Closes dialog 3 and shows a long toast saying the track information could not be fetched.
 */
package com.tordenor.garrysandhusong;

import android.widget.Toast;

final class Audio319223ShowTrackInfoError implements Runnable {

	final Audio319223 audio;

	Audio319223ShowTrackInfoError(Audio319223 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
