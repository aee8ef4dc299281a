/*
 * Drives the Audio591479 screen under Robolectric the way Audio591478Test drives its sibling: list
 * and controls, modes, sharing, track info, setting sounds, playlist saving and refresh, return
 * from the player notification and auto-play. Results are read from AppHost's bound AudioService,
 * the views, toasts, started intents and system sound settings. Some tests first write a playlist
 * file under the name the screen reads at open, to show what it does with assets it lacks or with
 * remote tracks. This screen lists the bundled tracks in its own order: Soft Bell, Rising Tone,
 * Morning Chime.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio591479 section's jobs, done as a user does them after opening it from the start screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio591479Test extends ScreenDriver<Audio591479> {
    public Audio591479Test() {
        super(Audio591479.class, 1);
    }

    @Test
    public void listShowsTheTracksAndTheControlsDriveThePlayer() throws Exception {
        open(null);
        assertEquals(3, recycler().getAdapter().getItemCount());
        assertEquals("Soft Bell", rowTitle(0));
        // Row 1 is therefore "Rising Tone", the track the click below plays.
        assertEquals("Morning Chime", rowTitle(2));

        row(1).performClick();
        AppHost.runServices();
        AudioService service = AppHost.audioService;
        assertTrue(service.isPlaying());
        assertEquals("Rising Tone", text(R.id.track_title));
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        // Next from row 1 moves to row 2, the last track; prev returns to row 1.
        assertEquals("Morning Chime", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Rising Tone", service.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Only the listener is called, with fromUser true, so the seek comes from the listener
        // alone.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        AppHost.runServices();
        assertTrue(service.getPosition() >= 2000);
        // 2000 ms is shown as 0:02.
        assertEquals("0:02", text(R.id.time_current));

        shadowOf(activity).clickMenuItem(R.id.stop);
        AppHost.runServices();
        assertTrue(service.isIdle());
        // Stopping leaves the service idle and the seek bar at 0.
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void shuffleAndRepeatSetTheServiceModes() throws Exception {
        open(null);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, AppHost.audioService.getShuffleMode());
        click(R.id.indicator_repeat);
        // A second repeat click moves past ONE_TRACK to ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, AppHost.audioService.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        // The menu turns both modes off directly.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, AppHost.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, AppHost.audioService.getShuffleMode());
    }

    @Test
    public void shareSendsTheTrackPlayingOrTheTrackChosen() throws Exception {
        open(null);
        shadowOf(activity).clickMenuItem(R.id.share);
        // No row was clicked, yet the share names "Soft Bell", the first row.
        assertEquals("Listening to Soft Bell",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        chooseFromContextMenu(2, SHARE);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Morning Chime", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Asset sources are keyed by offset alone, matching those registered through assetSource.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // This screen's tracks are read from the Audio591478 asset folder.
        DataSource rising = assetSource("Audio591478/rising_tone.flac");
        // No title or album is registered: the title shown comes from the list, and the album line
        // is hidden.
        ShadowMediaMetadataRetriever.addMetadata(rising, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ringtone DJ Gagak");
        ShadowMediaMetadataRetriever.addMetadata(rising, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        open(null);

        chooseFromContextMenu(1, TRACK_INFO);
        // The task result is posted to the main looper, so idling it is enough here.
        shadowOf(Looper.getMainLooper()).idle();
        View info = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.scrollview);
        assertEquals("Rising Tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Ringtone DJ Gagak", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2024", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A tone that rises.",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    /** A saved list can name an asset the app no longer has: its info fails with a toast. */
    @Test
    public void trackInfoOfAMissingAssetTellsOfTheFailure() throws Exception {
        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(Audio591479.class.getName(), "Audio591479/playlist_1");
        builder.folderMode = Playlist.FolderMode.AUTOMATIC;
        Playlist saved = builder.expand(new String[]{"Audio591478/soft_bell.flac", "Audio591478/gone.flac"},
                new String[]{"Soft Bell", "Gone"}, new String[]{"", ""}, new String[]{"asset", "asset"}).build();
        // Written under the file name the screen reads at open, so this list replaces the bundled
        // one.
        new Playlist.PlaylistLoader(saved).write(app, "Audio591479_playlist.json");
        open(null);
        // Row 1 shows the saved entry, confirming the file was read.
        assertEquals("Gone", rowTitle(1));

        chooseFromContextMenu(1, TRACK_INFO);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        // No info dialog follows the progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    /** The screen has no offline cache: a remote track's menu holds only the entries it handles. */
    @Test
    public void remoteTrackMenuOffersOnlyTheScreensEntries() throws Exception {
        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(Audio591479.class.getName(), "Audio591479/playlist_1");
        builder.folderMode = Playlist.FolderMode.AUTOMATIC;
        // The second entry's type is a URL rather than an asset.
        Playlist saved = builder.expand(new String[]{"Audio591478/soft_bell.flac", "http://127.0.0.1:9/tone.flac"},
                new String[]{"Soft Bell", "Remote Tone"}, new String[]{"", ""}, new String[]{"asset", "url"}).build();
        new Playlist.PlaylistLoader(saved).write(app, "Audio591479_playlist.json");
        open(null);

        // Built directly so the row's context menu can be read without showing it.
        ContextMenu menu = new ContextMenuBuilder(activity);
        row(1).createContextMenu(menu);
        Set<Integer> groups = new HashSet<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        // Exactly these five groups, the same codes used for the permission requests; no other
        // entry appears for the remote track.
        assertEquals(Set.of(RINGTONE, NOTIFICATION, ALARM, SHARE, TRACK_INFO), groups);
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmSound() throws Exception {
        setCanWriteSettings(false);
        open(null);
        chooseFromContextMenu(0, RINGTONE);
        press(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        setCanWriteSettings(true);
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        assertEquals(RINGTONE, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(RINGTONE, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppHost.runServices();
        // In this screen row 0 is the soft bell.
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, "soft_bell.flac");

        chooseFromContextMenu(1, NOTIFICATION);
        AppHost.runServices();
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION, "rising_tone.flac");
        chooseFromContextMenu(2, ALARM);
        AppHost.runServices();
        assertSoundSet(RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, "morning_chime.flac");
    }

    @Test
    public void managerExpandsSavesReloadsAndRefreshesTheList() throws Exception {
        open(null);
        assertTrue(new File(app.getFilesDir(), "Audio591479_playlist.json").exists());
        // The saved status after the list is expanded and written at open.
        assertEquals(PlaylistManagerStatus.SAVED, Audio591479_PlaylistManager.getStatus(app));
        Playlist expanded = Audio591479_PlaylistManager.getCurrentPlaylist();

        controller.pause().stop();
        AppHost.runServices();
        controller.restart().start().resume();
        AppHost.runServices();
        Playlist reloaded = Audio591479_PlaylistManager.getCurrentPlaylist();
        assertTrue(reloaded != expanded && reloaded.isEqualTo(expanded));

        // This screen's refresh picks up files from the public notifications folder.
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
        folder.mkdirs();
        new FileOutputStream(new File(folder, "Ping.flac")).close();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        AppHost.runServices();
        assertEquals(4, recycler().getAdapter().getItemCount());
        // The added file becomes the fourth row, titled without its extension.
        assertEquals("Ping", rowTitle(3));
    }

    @Test
    public void returnFromTheNotificationShowsTheTrackTheServiceMovedOnTo() throws Exception {
        open(null);
        row(0).performClick();
        AppHost.runServices();
        controller.pause().stop().destroy();
        AppHost.runServices(); // the list is saved as the screen stops
        // The main looper runs 500 ms past the 3000 ms track length, so the service reaches the
        // track's end with no screen open and moves from row 0 to row 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.TRACK_MILLIS + 500));
        assertEquals("Rising Tone", AppHost.audioService.getCurrentItem().title);

        PendingIntent tap = shadowOf(AppHost.audioService).getLastForegroundNotification().contentIntent;
        // The screen is rebuilt from the intent the foreground notification's tap would send.
        controller = Robolectric.buildActivity(Audio591479.class, shadowOf(tap).getSavedIntent()).setup().visible();
        activity = controller.get();
        AppHost.runServices();
        assertEquals("Rising Tone", AppHost.audioService.getCurrentItem().title);
        // The reopened list marks the track the service moved to, not the one last clicked.
        assertTrue(isCurrentRow(1));
        assertFalse(isCurrentRow(0));
        assertEquals("Rising Tone", text(R.id.track_title));
    }

    @Test
    public void autoPlayTrackExtraStartsThatTrack() throws Exception {
        // Row 2, "Morning Chime", is playing as soon as the screen opens.
        open(2);
        assertTrue(AppHost.audioService.isPlaying());
        assertEquals("Morning Chime", AppHost.audioService.getCurrentItem().title);
        assertEquals("Morning Chime", text(R.id.track_title));
    }

    /** The setting names a media store entry of the track, flagged for its use. */
    private void assertSoundSet(int type, String flag, String fileName) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // A null setting means no sound of that type was written.
        assertNotNull(uri);
        // Projection order gives column 0 the display name and column 1 the use flag.
        try (Cursor entry = app.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DISPLAY_NAME, flag}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            assertEquals(fileName, entry.getString(0));
            assertEquals(1, entry.getInt(1));
        }
    }
}
