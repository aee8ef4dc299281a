/*
 * Drives the Audio591482 screen through ScreenDriver the way a user would, by opening it, then
 * clicking rows, buttons, menu items and context menu entries. After each action, the tests check
 * the AudioService held in AppHost and the views on screen. Each action that reaches the service
 * is followed by AppHost.runServices before any result is read, so the service's work is done when
 * the assertions run. The track info test registers tag data with ShadowMediaMetadataRetriever and
 * runs the lookup tasks inline, so one context menu choice gives a finished dialog.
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
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio591482 section's jobs, done as a user does them after opening it from the start screen.
 * Its list is fixed: built from its arrays when the screen is created, without its manager.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio591482Test extends ScreenDriver<Audio591482> {
    public Audio591482Test() {
        super(Audio591482.class, 2);
    }

    @Test
    public void fixedListPlaysAndTheControlsDriveThePlayer() throws Exception {
        open(null);
        assertEquals(3, recycler().getAdapter().getItemCount());
        assertEquals("Rising Tone", rowTitle(0));
        assertEquals("Soft Bell", rowTitle(2));
        // The refresh item is absent from the prepared menu, because a fixed list has no manager
        // to rebuild it.
        assertNull(preparedMenu().findItem(R.id.refresh));
        AudioService service = AppHost.audioService;
        // A fresh launch plays the first track.
        assertEquals("Rising Tone", service.getCurrentItem().title);

        // Row 1 is Morning Chime, and clicking it asks the service to play that track. runServices
        // lets the service act before isPlaying is read.
        row(1).performClick();
        AppHost.runServices();
        assertTrue(service.isPlaying());
        assertEquals("Morning Chime", text(R.id.track_title));
        // Pausing swaps the transport buttons, so play must be visible for the user to resume.
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        // With no shuffle on, next and prev follow list order: from row 1 next gives row 2 (Soft
        // Bell) and prev returns to row 1.
        click(R.id.next);
        assertEquals("Soft Bell", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Morning Chime", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // setProgress alone does not seek. The listener is then called by hand with fromUser true,
        // as a drag by the user would report it.
        seekBar.setProgress(2000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        AppHost.runServices();
        // The check uses >= rather than ==, because playback may run past the seek point before
        // the check. 2000 ms shows as 0:02.
        assertTrue(service.getPosition() >= 2000);
        assertEquals("0:02", text(R.id.time_current));

        shadowOf(activity).clickMenuItem(R.id.stop);
        AppHost.runServices();
        assertTrue(service.isIdle());

        // Leaving and coming back keeps the same list; the manager is never asked for one.
        controller.pause().stop();
        AppHost.runServices();
        controller.restart().start().resume();
        AppHost.runServices();
        assertEquals("Morning Chime", rowTitle(1));
        // No saved playlist file exists and the manager's status stays UNKNOWN, which shows the
        // manager did no work for this screen.
        assertFalse(new File(app.getFilesDir(), "Audio591482_playlist.json").exists());
        assertEquals(PlaylistManagerStatus.UNKNOWN, Audio591482_PlaylistManager.readStatus(app));
    }

    @Test
    public void shuffleAndRepeatChangeTheModes() throws Exception {
        open(null);
        // The shuffle indicator turns shuffle on in the service and says so in a toast.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, AppHost.audioService.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, AppHost.audioService.getRepeatMode());
        // The menu item overrides the one-track repeat set by the indicator, so the indicator and
        // the menu change the same service mode.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, AppHost.audioService.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        // preparedMenu prepares the menu again, so the checked item reflects the mode just chosen.
        assertTrue(preparedMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareSendsTheTrackPlayingOrTheTrackChosen() throws Exception {
        open(null);
        // Share from the options menu sends the playing track, which after a fresh launch is
        // Rising Tone.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Rising Tone", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // The context menu on row 2 shares that row, even though Rising Tone is still the current
        // track.
        chooseFromContextMenu(2, SHARE);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Soft Bell", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The screen's own callbacks take the tasks' results; tags that cannot be read leave the title and description. */
    @Test
    public void trackInfoShowsTheTagsOrWhatTheListKnows() throws Exception {
        // Running AsyncTasks on the calling thread lets the tag lookup finish within the context
        // menu choice and runServices.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Data sources opened from a file descriptor are keyed by their offset, so tags can be
        // registered for an asset before the screen opens it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource chime = assetSource("Audio591478/morning_chime.flac");
        // Only artist and year are registered, so the album line stays hidden (checked below).
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ringtone DJ Gagak");
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // Reading soft_bell throws, so its dialog must fall back on what the list knows.
        ShadowMediaMetadataRetriever.addException(assetSource("Audio591478/soft_bell.flac"),
                new IllegalArgumentException("no tags"));
        open(null);

        chooseFromContextMenu(1, TRACK_INFO);
        AppHost.runServices();
        View info = infoDialog();
        assertEquals("Morning Chime", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Ringtone DJ Gagak", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2024", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        // The description comes from the list entry, not from the tags.
        assertEquals("A bright morning chime.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());

        // The first dialog is dismissed, so the next infoDialog call reads the dialog for row 2.
        ShadowDialog.getLatestDialog().dismiss();
        chooseFromContextMenu(2, TRACK_INFO);
        AppHost.runServices();
        info = infoDialog();
        assertEquals("Soft Bell", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
    }

    /** The progress dialog shown with no track to look up, as when it is restored after the lookup ended. */
    @Test
    public void trackInfoWithNothingToLookUpIsReportedAsFailed() throws Exception {
        open(null);
        // The dialog is shown directly, with no lookup started. Idling the main looper runs what
        // the screen posts, which reports the failure and removes dialog 3.
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarm() throws Exception {
        // Only the storage permission is granted, and no dialog is answered, so each choice below
        // is expected to set its sound without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(null);
        chooseFromContextMenu(0, RINGTONE);
        chooseFromContextMenu(1, NOTIFICATION);
        chooseFromContextMenu(2, ALARM);
        // A single runServices runs the three pending sets together.
        AppHost.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void autoPlayTrackExtraStartsThatTrack() throws Exception {
        // The extra names row 2, so Soft Bell plays at once instead of the first track.
        open(2);
        assertTrue(AppHost.audioService.isPlaying());
        assertEquals("Soft Bell", AppHost.audioService.getCurrentItem().title);
        assertEquals("Soft Bell", text(R.id.track_title));

        // Opened again while that track plays (the start screen's ad pauses it): the autostart of the
        // first track does not replace it.
        controller.pause().stop().destroy();
        open(null);
        // The service is paused, not playing, and still on Soft Bell. The new screen's first-track
        // autostart left it as it was.
        assertTrue(AppHost.audioService.isPaused());
        assertEquals("Soft Bell", AppHost.audioService.getCurrentItem().title);
    }

}
