package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.widget.Toast;

/** Displays track info UI error.
 */
final class TrackInfoErrorRunnable implements Runnable
	{
	Audio591483 owner;

	TrackInfoErrorRunnable(Audio591483 owner)
		{
		this.owner=owner;}

	@Override
	public void run()
		{
		// Only dialog 3 is removed and a long toast shown; no track info field changes.
		this.owner.removeDialog(3);
		Toast.makeText(this.owner,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
		}
	}
