/*
 * Gives the info tasks two shared helpers. readTags copies title, artist, album and year out of a
 * MediaMetadataRetriever that already has its data source. release frees a retriever and swallows
 * whatever it throws.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that fetch a track's info in the background for the track-info dialog:
 * {@link RemoteInfoTask} (a live stream's listener stats), {@link AssetInfoTask} and
 * {@link LocalInfoTask} (the tags of an asset, a file or a URL).
 */
public abstract class ItemInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** The tags the retriever finds once it has its data source. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata returns null for a tag the source lacks, so any field may be null.
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        // Errors are swallowed so that a call from a finally block never replaces the task's own
        // result.
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // nothing more to free
        }
    }
}
