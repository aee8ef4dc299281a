/*
 * Drives the Audio591484 screen, which has a fixed list, through ScreenDriver as a user would,
 * checking the AudioService in AppHost and the views after each action. It also checks that the
 * current time blinks only while paused, by advancing the main looper's clock with idle. The tests
 * check that shuffle and repeat modes survive the screen being destroyed and opened again. Sounds
 * are set through the write-settings and storage permission steps, answered by hand.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio591484 section's jobs, done as a user does them after opening it from the start screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio591484Test extends ScreenDriver<Audio591484> {
    public Audio591484Test() {
        super(Audio591484.class, 4);
    }

    @Test
    public void fixedListPlaysAndTheTimeBlinksOnlyWhilePaused() throws Exception {
        open(null);
        assertEquals(3, recycler().getAdapter().getItemCount());
        assertEquals("Rising Tone", rowTitle(0));
        assertEquals("Soft Bell", rowTitle(2));
        assertNull(preparedMenu().findItem(R.id.refresh));
        // A fixed list is never saved, so no playlist file exists after opening.
        assertFalse(new File(app.getFilesDir(), "Audio591484_playlist.json").exists());

        row(1).performClick();
        AppHost.runServices();
        AudioService service = AppHost.audioService;
        assertTrue(service.isPlaying());
        assertEquals("Morning Chime", text(R.id.track_title));
        // 600 ms of looper time pass while playing, and the current time is still shown.
        idle(600);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.pause);
        assertTrue(service.isPaused());
        // After 600 ms of pause, the blink has hidden the time.
        idle(600);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Resuming shows the time again at once, with no idling.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.next);
        assertEquals("Soft Bell", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Morning Chime", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        AppHost.runServices();
        assertTrue(service.getPosition() >= 2000);
        assertEquals("0:02", text(R.id.time_current));

        shadowOf(activity).clickMenuItem(R.id.stop);
        AppHost.runServices();
        assertTrue(service.isIdle());
        // Stopping also puts the seek bar back to 0.
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void shuffleAndRepeatChangeTheModesAndAreKept() throws Exception {
        open(null);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, AppHost.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, AppHost.audioService.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, AppHost.audioService.getRepeatMode());

        // The screen is destroyed and a new one opened. The modes chosen before must come back
        // checked in its menu.
        controller.pause().stop().destroy();
        open(null);
        Menu menu = preparedMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareSendsTheTrackPlayingOrTheRowChosen() throws Exception {
        open(null);
        row(2).performClick();
        AppHost.runServices();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Soft Bell",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // The context menu on row 1 shares Morning Chime while Soft Bell plays.
        chooseFromContextMenu(1, SHARE);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Morning Chime", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Tags that cannot be read leave the dialog with the title and description alone. */
    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Here soft_bell has readable tags and rising_tone throws, so the two cases run the other
        // way round from the other screens' tests.
        DataSource bell = assetSource("Audio591478/soft_bell.flac");
        ShadowMediaMetadataRetriever.addMetadata(bell, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ringtone DJ Gagak");
        ShadowMediaMetadataRetriever.addMetadata(bell, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        ShadowMediaMetadataRetriever.addException(assetSource("Audio591478/rising_tone.flac"),
                new IllegalArgumentException("no tags"));
        open(null);

        chooseFromContextMenu(2, TRACK_INFO);
        AppHost.runServices();
        View info = infoDialogView();
        assertEquals("Soft Bell", infoText(info, R.id.title_text));
        assertEquals("Ringtone DJ Gagak", infoText(info, R.id.artist_text));
        assertEquals("2024", infoText(info, R.id.year_text));
        // No album is registered, so the whole album heading is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        assertEquals("Two soft bell tones.", infoText(info, R.id.description_text));

        // Pressing the positive button closes the first dialog before the next lookup.
        press(AlertDialog.BUTTON_POSITIVE);
        chooseFromContextMenu(0, TRACK_INFO);
        AppHost.runServices();
        info = infoDialogView();
        assertEquals("Rising Tone", infoText(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        // For a track without tags, the whole year line is hidden, not only its text.
        assertEquals(View.GONE, info.findViewById(R.id.year_line).getVisibility());
        // The list's description is still shown for the track whose tags failed.
        assertEquals("A tone that rises, like a call.", infoText(info, R.id.description_text));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarm() throws Exception {
        setCanWriteSettings(false);
        open(null);
        // Choosing the ringtone goes through the explanation dialog, the write-settings screen and
        // the storage request, in that order.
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
        assertSoundNamed(RingtoneManager.TYPE_RINGTONE, "rising_tone.flac");

        chooseFromContextMenu(1, NOTIFICATION);
        AppHost.runServices();
        assertSoundNamed(RingtoneManager.TYPE_NOTIFICATION, "morning_chime.flac");
        chooseFromContextMenu(2, ALARM);
        AppHost.runServices();
        assertSoundNamed(RingtoneManager.TYPE_ALARM, "soft_bell.flac");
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
        // recreate gives a new activity instance, which the field is then pointed at.
        controller.recreate();
        activity = controller.get();
        AppHost.runServices();
        assertTrue(AppHost.audioService.isIdle());
    }

    private void idle(long millis) {
        // idleFor moves the main looper's clock forward and runs every message due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static View infoDialogView() {
        // Reads the scroll view inside the latest AlertDialog, so a dialog must already have been
        // shown.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.scrollview);
    }
}
