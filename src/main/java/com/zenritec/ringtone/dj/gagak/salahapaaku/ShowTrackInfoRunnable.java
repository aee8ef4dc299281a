/*
 * Shows the track info dialog using only the item's own title and description, with artist, album,
 * year and shoutcast cleared. It first removes dialog 3 and ends the pending request.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

/**
 * Displays track info.
 *
 */
final class ShowTrackInfoRunnable implements Runnable
	{
	private Audio591483 owner;
	private AudioItem item;

	ShowTrackInfoRunnable(Audio591483 owner, AudioItem item)
		{
		this.owner=owner;
		this.item=item;
		}

	@Override
	public void run()
		{
		this.owner.removeDialog(3);
		this.owner.endTrackInfoRequest();
		this.owner.resetTrackInfoScroll();
		this.owner.trackInfoTitle=this.item.title;
		this.owner.trackInfoArtist="";
		this.owner.trackInfoAlbum="";
		this.owner.trackInfoYear="";
		this.owner.trackInfoShoutcast="";
		this.owner.trackInfoDescription=this.item.description;
		this.owner.updateTrackInfoViews();
		// The flag is set before showDialog(2), so the owner counts the info as showing when the
		// dialog opens.
		this.owner.showingTrackInfo=true;
		this.owner.showDialog(2);}
	}
