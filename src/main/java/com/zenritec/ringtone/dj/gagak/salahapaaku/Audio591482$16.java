package com.zenritec.ringtone.dj.gagak.salahapaaku;

/**
 * Download callback for one track info request on item.
 */
final class Audio591482$16 implements Downloader.DownloadListener {
	final Audio591482 outerInstance;
	final AudioItem item;
	
	Audio591482$16(Audio591482 outerInstance,
			AudioItem item) {
		this.outerInstance = outerInstance;
		this.item = item;
	}

	@Override
	public final void onComplete(ListenerStats stats) {
		outerInstance.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String text, int status) {
		// Only statuses -3 and -1 keep the text in lastBadHtml. Any other error is ignored.
		if (status == -3 || status == -1) {
			outerInstance.lastBadHtml = text;
		}
	}
}
