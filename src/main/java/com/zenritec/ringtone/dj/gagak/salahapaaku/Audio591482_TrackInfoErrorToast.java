/*
 * Runnable that drops dialog 3 and tells the user, with a long toast, that the track's info could
 * not be fetched.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.widget.Toast;

/**
 * Replaces dialog 3 with a long toast. outerInstance serves as the Context that Toast requires.
 */
final class Audio591482_TrackInfoErrorToast implements Runnable {
	final Audio591482 outerInstance;
	
	Audio591482_TrackInfoErrorToast(Audio591482 outerInstance) {
		this.outerInstance = outerInstance;
	}
	
	@Override
	public final void run() {
		outerInstance.removeDialog(3);
		// Toast.makeText needs a Context, and the activity is the one at hand.
		Toast.makeText(outerInstance, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
