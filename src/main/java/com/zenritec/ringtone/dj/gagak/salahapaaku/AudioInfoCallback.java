/*
 * Receives loaded track info for one AudioItem and pushes it into its Audio591479 owner: it closes
 * dialog 3, stops the loader, fills the track info fields from the item and the result, then shows
 * the player and dialog 2.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

final class AudioInfoCallback implements TrackInfoListener {
	private final AudioItem item;
	private final Audio591479 owner;
	
	AudioInfoCallback(Audio591479 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {		
		// Dismiss the track info loading dialog.
		owner.removeDialog(3);
		owner.stopTrackInfoLoader();

		// Fill the dialog fields.
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank while the
        // title and description come from the item.
        if (trackInfo != null) {
        	owner.trackInfoArtist = trackInfo.artist;
        	owner.trackInfoAlbum = trackInfo.album;
        	owner.trackInfoYear = trackInfo.year;
        } else {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setTrackInfo();
        
        // Show the track info dialog.
		owner.showingTrackInfo = true;
		owner.showPlayer();
		owner.showDialog(2);
	}

}
