package com.zenritec.ringtone.dj.gagak.salahapaaku;

/**
 * Download callback for one track info request on item.
 */
final class Audio591482_StreamStatsListener implements Downloader.DownloadListener {
	final Audio591482 outerInstance;
	final AudioItem item;
	
	Audio591482_StreamStatsListener(Audio591482 outerInstance,
			AudioItem item) {
		this.outerInstance = outerInstance;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(ListenerStats stats) {
		outerInstance.showTrackInfo(item, stats);
	}

	@Override
	public final void onDownloadError(String text, int status) {
		// Only statuses -3 and -1 (no status page) keep the stream's uri in lastBadHtml, so it is
		// not fetched again. Any other error is ignored.
		if (status == -3 || status == -1) {
			outerInstance.lastBadHtml = text;
		}
	}
}
