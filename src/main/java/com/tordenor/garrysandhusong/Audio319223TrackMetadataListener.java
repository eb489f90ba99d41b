/*
 * Receives fetched track metadata for one audio item and fills the Audio319223 track-info fields,
 * then closes dialog 3 and shows dialog 2. A null result leaves artist, album and year empty; the
 * title and description always come from the item.
 */
package com.tordenor.garrysandhusong;

final class Audio319223TrackMetadataListener implements TrackInfoListener {

	final Audio319223 audio;
	final AudioItem item;

	Audio319223TrackMetadataListener(Audio319223 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata info) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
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
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrackInfoItem = null;
		audio.showDialog(2);
	}
}
