/*
 * Reads an asset track's tags off the main thread. doInBackground opens the first descriptor's
 * byte range with MediaMetadataRetriever and builds a TrackInfo through readTags. onPostExecute
 * then gives the result, which is null on any failure, to the listener on the main thread.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track through its file descriptor.
 */
public class AssetInfoTask extends ItemInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is used. Try-with-resources closes it when the block ends, on
        // success or failure.
        try (AssetFileDescriptor fd = descriptors[0]) {
            // The offset and length mark the asset's slice inside the file the descriptor points
            // into. Reading the descriptor from its start would not give this asset's data.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            // I/O and runtime failures, such as an unreadable format, return null instead of
            // throwing, so the listener must accept a null TrackInfo.
            return null;
        } finally {
            // Because it sits in finally, release runs on the success path and on both failure
            // paths.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoLoaded(info);
    }
}
