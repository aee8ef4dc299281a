package com.zenritec.ringtone.dj.gagak.salahapaaku;

/**
 * Passes download callbacks to audio. Only error codes -3 and -1 record the url; every other code
 * is ignored.
 */
final class PlaylistListenerAdapter implements Downloader.DownloadListener {
    final Audio591484 audio;
    final AudioItem item;

    PlaylistListenerAdapter(Audio591484 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(ListenerStats stats) {
        audio.showTrackInfo(item, stats);
    }

    @Override
    public final void onDownloadError(String url, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            audio.lastFailedUrl = url;
        }
    }
}
