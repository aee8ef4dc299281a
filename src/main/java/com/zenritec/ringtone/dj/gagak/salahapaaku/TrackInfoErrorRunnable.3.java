package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio591484 audio;

    TrackInfoErrorRunnable(Audio591484 audio) {
        this.audio = audio;
    }

    /**
     * Removes dialog 3, then shows a toast with duration 1, which is Toast.LENGTH_LONG.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
