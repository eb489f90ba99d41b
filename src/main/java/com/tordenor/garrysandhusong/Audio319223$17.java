package com.tordenor.garrysandhusong;

/**
 * Fills the track info fields from the lookup result and shows dialog 2 after closing dialog 3.
 */
final class Audio319223$17 implements TrackInfoListener {

	final Audio319223 audio;
	final AudioItem item;

	Audio319223$17(Audio319223 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		Audio319223.clearTrackInfo(audio);
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio319223.refreshTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		Audio319223.prepareTrackInfo(audio);
		audio.showDialog(2);
	}
}
