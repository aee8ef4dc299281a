/*
 * Drives the Audio591483 screen, whose list includes a folder entry, through ScreenDriver as a
 * user would. Its playlist manager expands that list, saves it to Audio591483_playlist.json,
 * reloads it and refreshes it. Each action that reaches the service is followed by
 * AppHost.runServices before the AudioService in AppHost or the views are checked. The permission
 * tests answer the system write-settings screen and the storage permission request by hand. The
 * remote track test writes a saved list naming a URL on a local HttpServer, so setting a sound has
 * to download the file.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio591483 section's jobs, each done as a user does it after opening it from the start
 * screen. Its list holds a folder entry, so it always comes through its playlist manager.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio591483Test extends ScreenDriver<Audio591483> {
    public Audio591483Test() {
        super(Audio591483.class, 3);
    }

    @Test
    public void listShowsTheTracksAndTheControlsDriveThePlayer() throws Exception {
        open(null);
        // The folder entry has been expanded by the time open returns, giving three rows.
        assertEquals(3, recycler().getAdapter().getItemCount());
        assertEquals("Rising Tone", rowTitle(0));
        assertEquals("Soft Bell", rowTitle(2));

        row(1).performClick();
        AppHost.runServices();
        AudioService service = AppHost.audioService;
        assertTrue(service.isPlaying());
        assertEquals("Morning Chime", text(R.id.track_title));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        click(R.id.next);
        assertEquals("Soft Bell", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Morning Chime", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The seek bar's maximum equals the track length AppHost reports, so a progress of 2000
        // stands for 2000 ms.
        assertEquals(AppHost.TRACK_MILLIS, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        AppHost.runServices();
        assertTrue(service.getPosition() >= 2000);
        assertEquals("0:02", text(R.id.time_current));

        shadowOf(activity).clickMenuItem(R.id.stop);
        AppHost.runServices();
        assertTrue(service.isIdle());
        // Stopping also resets the shown time to 0:00, not only the service.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeTheModesOfTheListAndThePlayer() throws Exception {
        open(null);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The repeat indicator cycles. The first tap gives current-track repeat and the second
        // gives all tracks, which is what the toast reports.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, AppHost.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, AppHost.audioService.getRepeatMode());

        // The menu reaches the same modes as the indicators: shuffle off and single repeat,
        // checked in the prepared menu and in the service.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        Menu menu = preparedMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, AppHost.audioService.getRepeatMode());
    }

    @Test
    public void shareSendsTheTrackPlayingOrTheTrackChosen() throws Exception {
        open(null);
        // Row 2 is played first, so the options menu share must name Soft Bell.
        row(2).performClick();
        AppHost.runServices();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Soft Bell",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // The context menu on row 0 shares Rising Tone while Soft Bell plays.
        chooseFromContextMenu(0, SHARE);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Rising Tone", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The tags read go through the screen's own listener; a track without readable tags shows without them. */
    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() throws Exception {
        // AsyncTasks run inline and data sources are keyed by offset, so the tags registered here
        // are what the lookup reads.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource chime = assetSource("Audio591478/morning_chime.flac");
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ringtone DJ Gagak");
        // An album is registered here, so the album line is filled rather than hidden.
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remixes");
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        ShadowMediaMetadataRetriever.addException(assetSource("Audio591478/soft_bell.flac"),
                new IllegalArgumentException("no tags"));
        open(null);

        chooseFromContextMenu(1, TRACK_INFO);
        AppHost.runServices();
        View info = infoDialog();
        assertEquals("Morning Chime", infoText(info, R.id.title_text));
        assertEquals("Ringtone DJ Gagak", infoText(info, R.id.artist_text));
        assertEquals("Remixes", infoText(info, R.id.album_text));
        assertEquals("2024", infoText(info, R.id.year_text));
        // The same asset has another description on the other screen, because the description
        // comes from this screen's list and not from the tags.
        assertEquals("A bright chime that fades out.", infoText(info, R.id.description_text));
        // An asset track has no stream details, so the shoutcast heading stays hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());

        ShadowDialog.getLatestDialog().dismiss();
        chooseFromContextMenu(2, TRACK_INFO);
        AppHost.runServices();
        info = infoDialog();
        assertEquals("Soft Bell", infoText(info, R.id.title_text));
        // The retriever throws for soft_bell, so even the artist heading is hidden, not only its
        // text.
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
    }

    /** The progress dialog brought back with no lookup left to wait for tells of the failure. */
    @Test
    public void trackInfoWithNothingToLookUpShowsTheErrorToast() throws Exception {
        open(null);
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmGoThroughThePermissions() throws Exception {
        // The write-settings check is made to fail, so choosing a ringtone first shows an
        // explanation dialog.
        setCanWriteSettings(false);
        open(null);
        chooseFromContextMenu(0, RINGTONE);
        // The positive button opens the system write-settings screen for a result.
        press(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The right is granted while the settings screen is open, and the result is then
        // delivered. The screen goes on to request storage, using the ringtone code.
        setCanWriteSettings(true);
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        assertEquals(RINGTONE, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission answer is delivered by hand with the same request code, which carries on
        // the pending ringtone choice for row 0.
        activity.onRequestPermissionsResult(RINGTONE, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppHost.runServices();
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, "rising_tone.flac");

        // Both rights are now held, so the notification and alarm choices set their sounds with no
        // prompt.
        chooseFromContextMenu(1, NOTIFICATION);
        AppHost.runServices();
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, "morning_chime.flac");
        chooseFromContextMenu(2, ALARM);
        AppHost.runServices();
        assertSoundSet(RingtoneManager.TYPE_ALARM, "soft_bell.flac");
    }

    /** A remote track in the saved list is copied from its URL when the offline cache does not hold it. */
    @Test
    public void setAsAlarmCopiesARemoteTrackFromItsUrl() throws Exception {
        byte[] tone = {1, 2, 3, 4, 5, 6, 7, 8};
        // Port 0 lets the system pick a free port, which the URL then reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", x -> {
            x.sendResponseHeaders(200, tone.length);
            try (OutputStream out = x.getResponseBody()) { out.write(tone); }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.mp3";
            // The list is built under this screen's id with one URL entry titled Remote Tone and
            // no descriptions.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio591483.class.getName(), "Audio591483/playlist_4");
            builder.expand(new String[]{url}, new String[]{"Remote Tone"}, new String[0], new String[]{"url"});
            // The list is written under the file name the screen loads, so open shows this list
            // instead of expanding the assets.
            new Playlist.PlaylistLoader(builder.build()).write(app, "Audio591483_playlist.json");
            setCanWriteSettings(true);
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            open(null);
            assertEquals("Remote Tone", rowTitle(0));
            chooseFromContextMenu(0, ALARM);
            // The offline cache holds no copy of the URL, so the track is fetched from the server
            // to set the alarm.
            AppHost.runServices();
            assertSoundNamed(RingtoneManager.TYPE_ALARM, "tone.mp3");
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
            try (InputStream copy = app.getContentResolver().openInputStream(uri)) {
                // The copy the alarm points to must hold the server's eight bytes exactly.
                assertArrayEquals(tone, copy.readAllBytes());
            }
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void expandedPlaylistIsSavedReloadedAndRefreshed() throws Exception {
        open(null);
        // The first open expands the folder entry and saves it, and the manager records SAVED.
        assertTrue(new File(app.getFilesDir(), "Audio591483_playlist.json").exists());
        assertEquals(PlaylistManagerStatus.SAVED, Audio591483_PlaylistManager.readStatus(app));
        Playlist expanded = Audio591483_PlaylistManager.getCurrentPlaylist();
        assertEquals(Audio591483.class.getName(), expanded.id);

        controller.pause().stop();
        AppHost.runServices();
        controller.restart().start().resume();
        AppHost.runServices();
        Playlist reloaded = Audio591483_PlaylistManager.getCurrentPlaylist();
        // After coming back, the list is read from the file: a new object equal to the one saved.
        assertTrue(reloaded != expanded && reloaded.isEqualTo(expanded));

        // An empty file is added to the public notifications directory for refresh to find.
        File notifications = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
        notifications.mkdirs();
        new FileOutputStream(new File(notifications, "Ping.flac")).close();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // A progress indicator shows while refresh runs and is gone once the services have run.
        assertNotNull(refreshProgress());
        AppHost.runServices();
        assertNull(refreshProgress());
        assertEquals(4, recycler().getAdapter().getItemCount());
        // The new file appears as a fourth row, titled without its extension.
        assertEquals("Ping", rowTitle(3));
        row(3).performClick();
        AppHost.runServices();
        assertTrue(AppHost.audioService.isPlaying());
        assertEquals("Ping", text(R.id.track_title));
    }

    @Test
    public void autoPlayTrackExtraStartsThatTrack() throws Exception {
        open(2);
        assertTrue(AppHost.audioService.isPlaying());
        assertEquals("Soft Bell", AppHost.audioService.getCurrentItem().title);
        assertEquals("Soft Bell", text(R.id.track_title));

        // Stopped, then the screen recreated as on a rotation: the track is not started again.
        shadowOf(activity).clickMenuItem(R.id.stop);
        AppHost.runServices();
        controller.recreate();
        // recreate builds a new activity instance, so the field is pointed at it before anything
        // else reads it.
        activity = controller.get();
        AppHost.runServices();
        assertTrue(AppHost.audioService.isIdle());
    }

    /** The sound of the type is a copy of the track (the copy itself is tested with Audio591478). */
    private void assertSoundSet(int type, String fileName) {
        // A default URI must exist before its file name is compared.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        assertSoundNamed(type, fileName);
    }
}
