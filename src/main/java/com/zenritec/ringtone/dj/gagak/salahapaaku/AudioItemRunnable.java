/*
 * Shows the track info dialog for one AudioItem without any loaded metadata: when run, it closes
 * dialog 3, stops the loader, shows the player and opens dialog 2 with only the item's title and
 * description.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

final class AudioItemRunnable implements Runnable {

	private final Audio591479 owner;
	final AudioItem item;

	AudioItemRunnable(Audio591479 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dismiss the track info loading dialog.
		owner.removeDialog(3);
		owner.stopTrackInfoLoader();
		owner.showPlayer();

		// Fill the dialog fields.
        owner.trackInfoTitle = item.title;
        // These fields live on the owner, so they are blanked here to keep values from an earlier
        // track out of the dialog.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setTrackInfo();
        
        // Show the track info dialog.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
