/*
 * Shows the track-info dialog for an item using only its title and description, with artist,
 * album, year and shoutcast left empty. It removes dialog 3, resets and prepares the track-info
 * state, fills the fields, updates the views and shows dialog 2.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

final class PlaylistFallbackRunnable implements Runnable {
    final Audio591484 audio;
    final AudioItem item;

    PlaylistFallbackRunnable(Audio591484 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio591484.resetTrackInfoState(audio);
        Audio591484.prepareTrackInfoDialog(audio);
        // The fields are filled only after prepareTrackInfoDialog has run, which is the reverse of
        // the order in PlaylistLoadedCallback.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio591484.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
