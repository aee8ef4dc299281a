/*
 * TrackInfoListener for one item. It merges the loaded tags with the item's own title and
 * description into outerInstance's track info fields. It closes the pending dialog 3 and ends the
 * lookup before dialog 2 is rebuilt.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

/**
 * Fills the track info fields for item and shows dialog 2 in place of dialog 3.
 */
final class Audio591482_TrackTagsListener implements TrackInfoListener {
	final Audio591482 outerInstance;
	final AudioItem item;
	
	Audio591482_TrackTagsListener(Audio591482 outerInstance,
			AudioItem item) {
		this.outerInstance = outerInstance;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Dialog 3 is removed before anything else, so it never stays open under dialog 2.
		outerInstance.removeDialog(3);
		outerInstance.endInfoLookup();
		// Title and description always come from item, never from trackInfo. Only artist, album
		// and year come from the tags.
		outerInstance.trackInfoTitle = item.title;
		// A null trackInfo clears artist, album and year, so values from an earlier track do not
		// carry over.
		if (trackInfo != null) {
			outerInstance.trackInfoArtist = trackInfo.artist;
			outerInstance.trackInfoAlbum = trackInfo.album;
			outerInstance.trackInfoYear = trackInfo.year;
		}
		else {
			outerInstance.trackInfoArtist = "";
			outerInstance.trackInfoAlbum = "";
			outerInstance.trackInfoYear = "";
		}
		// The shoutcast field is always cleared on this path, whether tags were found or not.
		outerInstance.trackInfoShoutcast = "";
		outerInstance.trackInfoDescription = item.description;
		// Fields are set before resetTrackInfoScroll and removeTrackInfoDialog, so the dialog is built
		// from this track's values.
		outerInstance.resetTrackInfoScroll();
		outerInstance.showingTrackInfo = true;
		outerInstance.removeTrackInfoDialog();
		outerInstance.showDialog(2);
	}
}
