package com.tordenor.garrysandhusong;

/**
 * Download callback that shows Shoutcast info for one item, or keeps the failed url for codes
 * -3 and -1.
 */
final class Audio319223LiveInfoListener implements DownloadHandler.DownloadListener {

	final Audio319223 audio;
	final AudioItem item;

	Audio319223LiveInfoListener(Audio319223 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onDownloadFailed(String message, int responseCode) {
		switch (responseCode) {
		case DownloadHandler.ERROR_FORMAT:
		// Other codes are ignored, leaving lastTrackInfoHtml unchanged.
		case DownloadHandler.ERROR_IO:
			audio.lastTrackInfoHtml = message;
			break;
		}
	}
}
