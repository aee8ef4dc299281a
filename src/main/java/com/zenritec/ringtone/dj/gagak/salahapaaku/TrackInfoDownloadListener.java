/*
 * Passes a finished download to the owner's handleDownloadResult for the item it was made for. On
 * error, it only keeps the stream uri in lastBadHtml for the refused and bad-page codes and
 * ignores the others.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

final class TrackInfoDownloadListener implements Downloader.DownloadListener
	{
	Audio591483 owner;
	private AudioItem item;

	TrackInfoDownloadListener(Audio591483 owner,AudioItem item)
		{
		this.owner=owner;
		this.item=item;
		}

	@Override
	public final void onDownloadComplete(ListenerStats result)
		{
		this.owner.handleDownloadResult(this.item,result);
		}

	@Override
	public final void onDownloadError(String streamUri,int errorCode)
		{
		/* Only a refused or missing status page keeps the uri. */
		if ((errorCode==RemoteInfoTask.ERROR_REFUSED)||(errorCode==RemoteInfoTask.ERROR_BAD_PAGE))
			{
			this.owner.lastBadHtml=streamUri;
			}
		}
	}
