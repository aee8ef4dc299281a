package com.zenritec.ringtone.dj.gagak.salahapaaku;

/**
 * Gets the tags {@link AssetInfoTask} or {@link LocalInfoTask} read, on the main thread.
 */
public interface TrackInfoListener {
    /** info is null when the track's tags could not be read. */
    void onTrackInfoLoaded(TrackInfo info);
}
