/*
 * Fills the track-info fields from a loaded TrackInfo and the item's own title and description,
 * then shows dialog 2 after removing dialog 3. Here prepareTrackInfoDialog runs after the views
 * are updated.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

final class PlaylistLoadedCallback implements TrackInfoListener {
    final Audio591484 audio;
    final AudioItem item;

    PlaylistLoadedCallback(Audio591484 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        audio.removeDialog(3);
        Audio591484.resetTrackInfoState(audio);
        audio.trackInfoTitle = item.title;
        // A null info gives empty artist, album and year, the same as the fallback runnable, so
        // the views never get null from this path.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio591484.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        Audio591484.prepareTrackInfoDialog(audio);
        audio.showDialog(2);
    }
}
