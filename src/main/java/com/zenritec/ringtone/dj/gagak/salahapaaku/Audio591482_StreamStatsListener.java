/*
 * Handles the result of one stream status download for item. A finished download passes its
 * listener stats to outerInstance.showTrackInfo. A failure can leave the stream's uri in
 * outerInstance.lastBadHtml.
 */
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
		// The item fixed at construction is passed along, so the dialog shows the track this
		// request was made for, even if another track has started since.
		outerInstance.showTrackInfo(item, stats);
	}

	@Override
	public final void onDownloadError(String streamUri, int errorCode) {
		// Only a refused or missing status page keeps the stream's uri in lastBadHtml, so it is
		// not fetched again. Any other error is ignored.
		if (errorCode == RemoteInfoTask.ERROR_REFUSED || errorCode == RemoteInfoTask.ERROR_BAD_PAGE) {
			outerInstance.lastBadHtml = streamUri;
		}
	}
}
