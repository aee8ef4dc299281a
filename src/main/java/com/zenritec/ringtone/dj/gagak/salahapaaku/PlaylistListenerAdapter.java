package com.zenritec.ringtone.dj.gagak.salahapaaku;

/**
 * Passes download callbacks to audio. Only a refused or missing status page records the url;
 * every other error is ignored.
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
        if (errorCode == RemoteInfoTask.ERROR_REFUSED || errorCode == RemoteInfoTask.ERROR_BAD_PAGE) {
            audio.lastFailedUrl = url;
        }
    }
}
