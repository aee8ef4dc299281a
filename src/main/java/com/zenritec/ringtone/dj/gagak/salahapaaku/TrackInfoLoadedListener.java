/*
 * When a lookup ends, fills the owner's track info fields: title and description come from the
 * item, artist, album and year from the result, and shoutcast is cleared. It then refreshes the
 * views, resets the scroll and shows dialog 2 after removing dialog 3.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

final class TrackInfoLoadedListener implements TrackInfoListener
	{
	private Audio591483 owner;
	private AudioItem item;

	TrackInfoLoadedListener(Audio591483 owner,AudioItem item)
		{
		this.owner=owner;
		this.item=item;
		}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
		{
		this.owner.removeDialog(3);
		this.owner.endTrackInfoRequest();
		this.owner.trackInfoTitle=this.item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// rather than null.
		if (null!=trackInfo)
			{
			this.owner.trackInfoArtist=trackInfo.artist;
			this.owner.trackInfoAlbum=trackInfo.album;
			this.owner.trackInfoYear=trackInfo.year;}
		else
			{
			this.owner.trackInfoArtist="";
			this.owner.trackInfoAlbum="";
			this.owner.trackInfoYear="";}
		this.owner.trackInfoShoutcast="";
		this.owner.trackInfoDescription=this.item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo=true;
		this.owner.resetTrackInfoScroll();
		this.owner.showDialog(2);
		}
	}
