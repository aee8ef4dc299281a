/*
 * Drives the Audio591478 screen under Robolectric through its track list, player controls, shuffle
 * and repeat modes, sharing, track info, setting sounds, playlist saving and refresh, and
 * auto-play. Each test opens the screen through ScreenDriver and calls AppHost.runServices after
 * any action that starts a service, since the service work and the main looper run only then.
 * Results are read from the AudioService AppHost bound, the shown views, toasts, started intents,
 * the system sound settings and files in app storage. The constants RINGTONE, NOTIFICATION, ALARM,
 * SHARE and TRACK_INFO serve as both context-menu choices and permission request codes.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio591478 section's jobs, each done as a user does it after opening it from the start screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio591478Test extends ScreenDriver<Audio591478> {
    public Audio591478Test() {
        super(Audio591478.class, 0);
    }


    @Test
    public void listShowsTheTracksAndTheControlsDriveThePlayer() throws Exception {
        // Opened with null, so no track starts playing, unlike open(2) in
        // autoPlayTrackExtraStartsThatTrack.
        open(null);
        assertEquals("Morning Chime", rowTitle(0));
        assertEquals("Soft Bell", rowTitle(1));
        assertEquals("Rising Tone", rowTitle(2));
        // Only the three bundled tracks are listed while the storage folders hold nothing.
        assertEquals(3, recycler().getAdapter().getItemCount());

        row(1).performClick();
        // The row click only asks for the service; isPlaying turns true once runServices delivers
        // the start.
        AppHost.runServices();
        AudioService service = AppHost.audioService;
        assertTrue(service.isPlaying());
        assertEquals("Soft Bell", text(R.id.track_title));
        // While playing the pause button shows; after a pause the play button takes its place.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Sequential order: next from row 1 goes to row 2, prev comes back.
        click(R.id.next);
        assertEquals("Rising Tone", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Soft Bell", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The seek bar's maximum is the 3000 ms length AppHost gives every source.
        assertEquals(AppHost.TRACK_MILLIS, seekBar.getMax());
        seekBar.setProgress(2000);
        // setProgress reports fromUser false, so the listener is called again with true, as a
        // user's drag would; runServices then delivers the seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        AppHost.runServices();
        // At least 2000, since playback may have moved on after the seek.
        assertTrue(service.getPosition() >= 2000);
        // 2000 ms shows as 0:02 and the 3000 ms length as 0:03, the m:ss form of
        // TimeFormat.format.
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("0:03", text(R.id.time_total));
        // Another track chosen while paused starts from its beginning.
        click(R.id.pause);
        click(R.id.next);
        assertTrue(service.isPlaying());
        // Below 2000 proves the new track did not keep the sought position.
        assertTrue(service.getPosition() < 2000);

        shadowOf(activity).clickMenuItem(R.id.stop);
        AppHost.runServices();
        assertTrue(service.isIdle());
        // Stopping returns the seek bar to 0 as well as the service to idle.
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void shuffleAndRepeatChangeTheModesAndAreKeptAcrossARestart() throws Exception {
        open(null);
        // One shuffle click turns shuffle on and one repeat click gives ONE_TRACK; the toasts
        // confirm each.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, AppHost.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, AppHost.audioService.getRepeatMode());
        // The menu sets a repeat mode directly, without stepping through the indicator's order.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, AppHost.audioService.getRepeatMode());

        // The activity is destroyed, so the checked items after reopening must come from state
        // that outlives it.
        controller.pause().stop().destroy();
        open(null);
        // preparedMenu gives the options menu after preparation, when the checked items reflect
        // the current modes.
        Menu menu = preparedMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        // A fresh preparation shows the change just made from the menu.
        assertTrue(preparedMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareSendsTheTrackPlayingOrTheTrackChosen() throws Exception {
        open(null);
        row(1).performClick();
        AppHost.runServices();
        // With a track playing, the options-menu share names that track.
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Soft Bell", sent.getStringExtra(Intent.EXTRA_TEXT));

        // The context menu on row 2 shares that row's track, not the one playing.
        chooseFromContextMenu(2, SHARE);
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Rising Tone", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTagsOrTellsOfTheFailure() throws Exception {
        // AsyncTask work runs at once on the calling thread, so the tags are read without a
        // background wait.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Robolectric keys a descriptor source by this string, so any asset opened by descriptor
        // is keyed by its offset alone, matching the sources made through assetSource below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource soft = assetSource("Audio591478/soft_bell.flac");
        ShadowMediaMetadataRetriever.addMetadata(soft, MediaMetadataRetriever.METADATA_KEY_TITLE, "Soft Bell");
        ShadowMediaMetadataRetriever.addMetadata(soft, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ringtone DJ Gagak");
        ShadowMediaMetadataRetriever.addMetadata(soft, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Ringtones");
        ShadowMediaMetadataRetriever.addMetadata(soft, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // Reading the rising tone's tags throws, which drives the failure path checked last.
        ShadowMediaMetadataRetriever.addException(assetSource("Audio591478/rising_tone.flac"),
                new IllegalArgumentException("no tags"));
        open(null);

        chooseFromContextMenu(1, TRACK_INFO);
        // The tag results reach the dialog through the main looper, which runServices idles.
        AppHost.runServices();
        View info = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.scrollview);
        assertEquals("Soft Bell", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Ringtone DJ Gagak", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Ringtones", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2024", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        // The description is not among the registered tags, so it comes from the screen's own
        // track data.
        assertEquals("Two soft bell tones.",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // An asset track shows no stream section.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());

        // The first dialog is dismissed before the second request, which must end in a toast and
        // no dialog.
        ShadowDialog.getLatestDialog().dismiss();
        chooseFromContextMenu(2, TRACK_INFO);
        AppHost.runServices();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsRingtoneGoesThroughBothPermissionsAndSetsTheSound() throws Exception {
        // Without the write-settings grant, choosing a sound first shows an explanation dialog.
        setCanWriteSettings(false);
        open(null);
        chooseFromContextMenu(0, RINGTONE);
        press(AlertDialog.BUTTON_POSITIVE);
        // Its positive button opens the system's write-settings screen for a result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        setCanWriteSettings(true);
        // Back from settings with the grant, the activity asks for storage permission using the
        // menu choice as request code.
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        assertEquals(RINGTONE, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric shows no permission dialog, so the grant and its result are given by hand.
        activity.onRequestPermissionsResult(RINGTONE, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Running the started services writes the sound.
        AppHost.runServices();
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.Media.IS_RINGTONE, "morning_chime.flac");

        // Both permissions are now held, so later choices set their sound without any dialog.
        chooseFromContextMenu(1, NOTIFICATION);
        AppHost.runServices();
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.Media.IS_NOTIFICATION, "soft_bell.flac");
        chooseFromContextMenu(2, ALARM);
        AppHost.runServices();
        assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM, "rising_tone.flac");
    }

    @Test
    public void refusedPermissionsSetNothing() throws Exception {
        setCanWriteSettings(false);
        open(null);
        chooseFromContextMenu(0, NOTIFICATION);
        // Declining the explanation opens no settings screen.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Back from the settings screen without the grant.
        chooseFromContextMenu(0, NOTIFICATION);
        press(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_CANCELED, null);
        // Coming back without the grant asks for no storage permission.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Storage refused, once asked directly and once after the explanation.
        setCanWriteSettings(true);
        chooseFromContextMenu(0, NOTIFICATION);
        // A denied storage result is delivered for the notification choice.
        activity.onRequestPermissionsResult(NOTIFICATION, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // With the rationale flag set, choosing a sound shows an explanation before asking again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        chooseFromContextMenu(0, ALARM);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        press(AlertDialog.BUTTON_NEGATIVE);
        // The storage grant is never given to the app, so a granted result delivered after the
        // negative press still sets no alarm.
        activity.onRequestPermissionsResult(ALARM, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppHost.runServices();
        // Neither refused path wrote a sound setting.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    @Test
    public void expandedPlaylistIsSavedReloadedAndRefreshed() throws Exception {
        open(null);
        // Opening writes the expanded list to app storage and reports it SAVED.
        assertTrue(new File(app.getFilesDir(), "Audio591478_playlist.json").exists());
        assertEquals(PlaylistManagerStatus.SAVED, Audio591478_PlaylistManager.readStatus(app));
        Playlist expanded = Audio591478_PlaylistManager.getCurrentPlaylist();

        controller.pause().stop();
        AppHost.runServices();
        // Stopped and restarted, the screen reads the list back from storage.
        controller.restart().start().resume();
        AppHost.runServices();
        Playlist reloaded = Audio591478_PlaylistManager.getCurrentPlaylist();
        // A different object with equal contents shows it was reloaded, not kept in memory.
        assertTrue(reloaded != expanded && reloaded.isEqualTo(expanded));

        File ringtones = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
        ringtones.mkdirs();
        // An empty file in the public ringtones folder is enough for refresh to list it.
        new FileOutputStream(new File(ringtones, "Mine.flac")).close();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The progress indicator shows while the refresh runs and is gone once the services
        // finish.
        assertNotNull(refreshProgress());
        AppHost.runServices();
        assertNull(refreshProgress());
        assertEquals(4, recycler().getAdapter().getItemCount());
        // The new row comes last and its title is the file name without extension: "Mine.flac"
        // becomes "Mine".
        assertEquals("Mine", rowTitle(3));
    }

    @Test
    public void refreshWithATrackAheadOfThePlayingOneKeepsThePlayingOneCurrent() throws Exception {
        File ringtones = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
        ringtones.mkdirs();
        // A track added before opening becomes row 3, after the three bundled ones.
        new FileOutputStream(new File(ringtones, "Doorbell Ding.flac")).close();
        open(null);
        row(3).performClick();
        AppHost.runServices();

        // "Bicycle Bell" sorts ahead of "Doorbell Ding", so refresh puts it at row 3 and moves the
        // playing track to row 4.
        new FileOutputStream(new File(ringtones, "Bicycle Bell.flac")).close();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        AppHost.runServices();
        assertEquals("Bicycle Bell", rowTitle(3));
        assertEquals("Doorbell Ding", AppHost.audioService.getCurrentItem().title);
        // The current-row mark follows the playing track to its new index instead of staying on
        // row 3.
        assertTrue(isCurrentRow(4));
        assertFalse(isCurrentRow(3));
        assertEquals("Doorbell Ding", text(R.id.track_title));
    }

    @Test
    public void autoPlayTrackExtraStartsThatTrack() throws Exception {
        // The third row, "Rising Tone", is already playing once the screen is open.
        open(2);
        assertTrue(AppHost.audioService.isPlaying());
        assertEquals("Rising Tone", AppHost.audioService.getCurrentItem().title);
        assertEquals("Rising Tone", text(R.id.track_title));
    }

    /** The setting names a media store entry in the folder, holding the track's bytes. */
    private void assertSoundSet(int type, String directory, String flag, String fileName) throws Exception {
        // The sound setting must name a media store entry to query.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // Projection order gives column 0 the display name, 1 the relative path and 2 the use
        // flag.
        try (Cursor entry = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.RELATIVE_PATH, flag}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            assertEquals(fileName, entry.getString(0));
            assertTrue(entry.getString(1).startsWith(directory));
            assertEquals(1, entry.getInt(2));
        }
        try (AssetFileDescriptor fd = app.getAssets().openFd("Audio591478/" + fileName);
             InputStream copy = app.getContentResolver().openInputStream(uri)) {
            // Equal lengths show the whole asset was copied into the entry.
            assertEquals(fd.getLength(), copy.readAllBytes().length);
        }
    }
}
