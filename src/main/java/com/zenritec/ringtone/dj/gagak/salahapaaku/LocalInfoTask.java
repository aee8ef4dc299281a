/*
 * Reads a track's tags on a background thread and hands them, or null when the source cannot be
 * read, to the listener on the main thread.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by path or URL.
 */
public class LocalInfoTask extends ItemInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public LocalInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // URLs take the overload with a header map, given empty here; anything else is treated
            // as a file path.
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoLoaded(info);
    }
}
