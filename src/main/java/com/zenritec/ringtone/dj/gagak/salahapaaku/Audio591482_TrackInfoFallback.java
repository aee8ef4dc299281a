/*
 * Runnable that shows track info from item alone when no tags can be used. It clears every tag
 * field, sets the flags and then opens dialog 2, all on outerInstance.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

/**
 * Shows the track info dialog with only title and description. Artist, album, year and shoutcast
 * are cleared so no earlier track's values remain.
 */
final class Audio591482_TrackInfoFallback implements Runnable {
	final Audio591482 outerInstance;
	final AudioItem item;
	
	Audio591482_TrackInfoFallback(Audio591482 outerInstance,
			AudioItem item) {
		this.outerInstance = outerInstance;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outerInstance.removeDialog(3);
		// Dialog 3 is removed and the lookup ended first, so nothing from the lookup is left open
		// once dialog 2 appears.
		outerInstance.endInfoLookup();
		outerInstance.removeTrackInfoDialog();
		outerInstance.trackInfoTitle = item.title;
		outerInstance.trackInfoArtist = "";
		outerInstance.trackInfoAlbum = "";
		outerInstance.trackInfoYear = "";
		outerInstance.trackInfoShoutcast = "";
		outerInstance.trackInfoDescription = item.description;
		outerInstance.resetTrackInfoScroll();
		// Every field and showingTrackInfo is set before showDialog(2), so dialog 2 reads this
		// item's values when it is built.
		outerInstance.showingTrackInfo = true;
		outerInstance.showDialog(2);
	}
}
