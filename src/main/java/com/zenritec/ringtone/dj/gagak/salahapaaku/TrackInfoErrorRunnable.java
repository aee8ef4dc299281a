/*
 * Closes dialog 3 on the given Activity and shows a long toast with the unable_to_get_track_info
 * string; as a Runnable, it can be posted to run later.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable { 
	private final Activity owner;
	
	TrackInfoErrorRunnable(final Activity owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dismiss the track info loading dialog.
        this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
