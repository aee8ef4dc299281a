/*
 * Routes download events for one AudioItem back to its Audio591479 owner: completion forwards the
 * item with its stats, and some errors record the failing stream uri.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

final class AudioItemCallback implements Downloader.DownloadListener {
	final AudioItem item;
	final Audio591479 owner;
	AudioItemCallback(final Audio591479 owner, final AudioItem paudioItem) {
		this.owner = owner;
		this.item = paudioItem;
	}

	@Override
	public final void onDownloadComplete(final ListenerStats listenerStats) {
		// Passing the stored item lets the owner match these stats to the item this callback was
		// built for.
		this.owner.onItemDownloaded(this.item, listenerStats);
	}
	@Override
	public final void onDownloadError(final String streamUri, final int errorCode) {
		// Only these two codes keep the stream's uri in lastBadHtml. Other errors are
		// ignored.
		if (errorCode == RemoteInfoTask.ERROR_REFUSED || errorCode == RemoteInfoTask.ERROR_BAD_PAGE) {
			this.owner.lastBadHtml = streamUri;
		}
	}
}
