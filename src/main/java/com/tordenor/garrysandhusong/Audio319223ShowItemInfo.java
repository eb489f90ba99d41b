package com.tordenor.garrysandhusong;

/**
 * Shows dialog 2 with only the item's title and description, after closing dialog 3.
 */
final class Audio319223ShowItemInfo implements Runnable {

	final Audio319223 audio;
	final AudioItem item;

	Audio319223ShowItemInfo(Audio319223 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		// The pending item is cleared before the fields here and last in the listener; the order
		// makes no difference.
		audio.pendingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
