/*
 * Pins the playlist rules the audio screens rely on. These cover how advance and previous move the
 * current index under each repeat and shuffle mode, and how the Audio591478 playlist manager
 * saves, loads, expands and reports. They also cover how the audio service waits for a list it
 * must load first. Every test registers a local broadcast receiver that turns each manager
 * broadcast into a short report string. Manager intents run one at a time on the test thread, and
 * the main looper is idled afterwards so the reports have arrived before they are read.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The rules the audio jobs rest on: play order and repeat, the playlist file, the manager's reports. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    /**
     * Prefix of the manager's actions and broadcasts. Extras use the separate EXTRA prefix, which
     * has no screen name in it.
     */
    private static final String PM = "com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591478.PlaylistManager.";
    private static final String EXTRA = "com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.";
    private static final String FILE = "Audio591478_playlist.json";
    private static final String P = "com.zenritec.ringtone.dj.gagak.salahapaaku.";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long DAY = 86400000L;

    private Application app;
    /**
     * Reports in arrival order. For example, action PM + "broadcast.PLAYLIST_NOT_LOADED" with
     * STATUS "STALE" becomes "PLAYLIST_NOT_LOADED:STALE", while a broadcast with no status keeps
     * only its name.
     */
    private final List<String> reports = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + name);
        }
        // Added so broadcasts carrying the default category still match, because a filter rejects
        // intents whose categories it lacks.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                reports.add(intent.getAction().substring(PM.length() + "broadcast.".length())
                        + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    @Test
    public void nextAndPreviousFollowThePlayOrderAndStopOrWrapAtTheEnds() {
        Playlist playlist = threeTracks();
        // The test expects a new playlist to sit before its first track, so a manual advance lands
        // on index 0, and previous on the first track stays there.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // Without repeat, completing the last track (index 2) ends the list at -1.
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // With ALL_TRACKS, index 2 wraps to 0, and previous from 0 wraps back to 2.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 2 when the track completes, but a manual skip from the last track
        // still ends at -1.
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledPlaylistPlaysEachTrackOnceThenEnds() {
        Playlist playlist = threeTracks();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        List<Integer> order = new ArrayList<>();
        // Three completed advances from the start must cover three distinct indices; the set shows
        // that none repeats.
        for (int i = 0; i < 3; i++) {
            playlist.advance(Playlist.AdvanceReason.COMPLETED);
            played.add(playlist.getCurrentIndex());
            order.add(playlist.getCurrentIndex());
        }
        assertEquals(3, played.size());
        // Previous walks back along the shuffled order, to the second track played, not to the
        // neighbouring index in the list.
        playlist.previous();
        assertEquals(order.get(1).intValue(), playlist.getCurrentIndex());
        playlist.setCurrentIndex(order.get(2));
        // Completing the last track of the shuffled order ends the list, just as in list order
        // without repeat.
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, playlist.getCurrentIndex());
        assertTrue(playlist.sharesShuffleOrder(playlist));
    }

    @Test
    public void turningShuffleOffPlaysTheTracksInListOrderAgain() {
        Playlist playlist = threeTracks();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        do {
            playlist.shuffle();
        } while (playOrder(playlist).equals(Arrays.asList(0, 1, 2)));
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertEquals(Arrays.asList(0, 1, 2), playOrder(playlist));
    }

    private static List<Integer> playOrder(Playlist playlist) {
        List<Integer> order = new ArrayList<>();
        // Resets to -1 and walks the list with manual advances, so calling it also moves the
        // current index.
        playlist.setCurrentIndex(-1);
        for (int i = 0; i < playlist.size(); i++) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            order.add(playlist.getCurrentIndex());
        }
        return order;
    }

    @Test
    public void managerLoadsOnlyAFreshFileAndReadsBackWhatItSaved() throws Exception {
        Playlist saved = threeTracks();
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.setCurrentIndex(1);
        Audio591478_PlaylistManager.setCurrentPlaylist(saved);
        run(new Intent(PM + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("PLAYLIST_SAVED", last());

        // The max age is one day and the file was just written, so it loads.
        load(DAY);
        assertEquals("PLAYLIST_LOADED", last());
        Playlist loaded = Audio591478_PlaylistManager.getCurrentPlaylist();
        // A different object with equal content, which shows the list really came from the file.
        assertTrue(loaded != saved && loaded.isEqualTo(saved));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // Index 1 was saved as current, and track 1 is soft_bell.flac, titled Soft Bell.
        assertEquals("Soft Bell", loaded.getCurrentItem().title);

        File file = new File(app.getFilesDir(), FILE);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        long now = System.currentTimeMillis();
        // A timestamp two days old and one a day ahead both fall outside a one-day window, so both
        // report STALE. A max age of 0 loads the same file in both cases.
        for (long savedAt : new long[]{now - 2 * DAY, now + DAY}) {
            // Rewrites only the first "saved" number in the JSON text and leaves the rest as
            // written.
            Files.write(file.toPath(), text.replaceFirst("\"saved\":\\d+", "\"saved\":" + savedAt)
                    .getBytes(StandardCharsets.UTF_8));
            load(DAY);
            assertEquals("PLAYLIST_NOT_LOADED:STALE", last());
            load(0L);
            assertEquals("PLAYLIST_LOADED", last());
        }
        // Unparseable content reports ERROR_LOADING. Once the file is deleted, the report is
        // NOT_FOUND.
        Files.write(file.toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        load(DAY);
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", last());
        assertTrue(file.delete());
        load(DAY);
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", last());
    }

    @Test
    public void managerReportsEachExpansionOutcome() throws Exception {
        // With no current playlist there is nothing to expand, so the manager reports
        // ERROR_EXPANDING.
        Audio591478_PlaylistManager.setCurrentPlaylist(null);
        run(expandIntent());
        assertEquals("ERROR:ERROR_EXPANDING", last());

        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
        template.name = "Audio591478/playlist_1";
        Audio591478_PlaylistManager.setCurrentPlaylist(template.build());
        run(expandIntent());
        // Report 0 is that earlier error. The expansion then reports EXPANDED, and, because
        // SAVE_AFTER_EXPANDING is set, SAVED.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", reports.subList(1, 3).toString());
        assertEquals(PlaylistManagerStatus.SAVED, Audio591478_PlaylistManager.readStatus(app));
        assertEquals(3, Audio591478_PlaylistManager.getCurrentPlaylist().size());

        // Only built and created, so the test decides the order in which this instance sees the
        // two intents.
        Audio591478_PlaylistManager manager = Robolectric.buildIntentService(Audio591478_PlaylistManager.class,
                expandIntent()).create().get();
        // The cancel arrives through onStartCommand first. The expand is then handled directly on
        // the test thread, with the cancel already received.
        manager.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(expandIntent());
        ShadowLooper.idleMainLooper();
        // Only reports after the first three come from this instance.
        List<String> afterCancel = reports.subList(3, reports.size());
        assertTrue(afterCancel.contains("ERROR:CANCELLED_EXPANDING") && !afterCancel.contains("PLAYLIST_EXPANDED"));

        Audio591478_PlaylistManager.setCurrentPlaylist(null);
        run(new Intent(PM + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("ERROR:ERROR_SAVING", last());
    }

    @Test
    public void playRequestForAPlaylistNotLoadedLoadsItThenPlaysTheTrack() throws Exception {
        Audio591478_PlaylistManager.setCurrentPlaylist(threeTracks());
        run(new Intent(PM + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
        AppHost.install();
        // Wrapped in a PendingIntent for the play request. The test expects the audio service to
        // use it to load the list before playing.
        Intent load = Audio591478_PlaylistManager.createLoadIntent(app, FILE);
        app.startService(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 0)
                .putExtra(AudioService.EXTRA_TITLE, "Rising Tone")
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, Audio591478.class.getName())
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        AppHost.runServices();
        assertTrue(AppHost.audioService.isPlaying());
        // The current title is the one given in EXTRA_TITLE, although track 0 of the saved file is
        // morning_chime.flac.
        assertEquals("Rising Tone", AppHost.audioService.getCurrentItem().title);
        AppHost.audioService.onDestroy();
    }

    /** A play request whose list could not be loaded waits for it, and takes it as the manager expands it. */
    @Test
    public void playRequestWaitingForItsListTakesTheListTheManagerExpands() throws Exception {
        // A LinkedHashMap keeps the five screens in insertion order. Some managers take the list
        // through setLoadedPlaylist and the others through setCurrentPlaylist.
        Map<Class<? extends IntentService>, Consumer<Playlist>> managers = new LinkedHashMap<>();
        managers.put(Audio591478_PlaylistManager.class, Audio591478_PlaylistManager::setCurrentPlaylist);
        managers.put(Audio591479_PlaylistManager.class, Audio591479_PlaylistManager::setCurrentPlaylist);
        managers.put(Audio591482_PlaylistManager.class, Audio591482_PlaylistManager::setLoadedPlaylist);
        managers.put(Audio591483_PlaylistManager.class, Audio591483_PlaylistManager::setCurrentPlaylist);
        managers.put(Audio591484_PlaylistManager.class, Audio591484_PlaylistManager::setLoadedPlaylist);
        for (Map.Entry<Class<? extends IntentService>, Consumer<Playlist>> manager : managers.entrySet()) {
            // For example, Audio591482_PlaylistManager gives Audio591482, which is used for the
            // action prefix, the file name and the array names.
            String screen = manager.getKey().getSimpleName().replace("_PlaylistManager", "");
            String prefix = P + screen + ".PlaylistManager.action.";
            AppHost.install();
            // Names a file this test never writes, so loading fails and the play request has
            // nothing to play yet.
            Intent load = new Intent(prefix + "LOAD", null, app, manager.getKey())
                    .putExtra(EXTRA + "FILENAME", screen + "_missing.json");
            app.startService(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                    .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                    .putExtra(AudioService.EXTRA_PLAYLIST_ID, P + screen)
                    .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                            PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
            AppHost.runServices();
            // Idle, not playing: the request is waiting for its list.
            assertTrue(AppHost.audioService.isIdle());

            // As the screen does once the list is not loaded: the template is expanded from the arrays.
            Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
            template.id = P + screen;
            template.name = screen + "/playlist_1";
            // Hands the template to the manager's static setter, so EXPAND has a playlist to fill.
            manager.getValue().accept(template.build());
            app.startService(new Intent(prefix + "EXPAND", null, app, manager.getKey())
                    .putExtra(EXTRA + "FILES_RES_ID", array(screen, "files"))
                    .putExtra(EXTRA + "TITLES_RES_ID", array(screen, "titles"))
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(screen, "descriptions"))
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(screen, "types")));
            AppHost.runServices();
            assertTrue(screen, AppHost.audioService.isPlaying());
            // Track 1 of the screen's title array, the index the waiting request asked for.
            assertEquals(app.getResources().getStringArray(array(screen, "titles"))[1],
                    AppHost.audioService.getCurrentItem().title);
            AppHost.audioService.onDestroy();
        }
    }

    private int array(String screen, String name) {
        // Looks up an array by name, such as Audio591479_track_titles; getIdentifier returns 0
        // when no such array exists.
        return app.getResources().getIdentifier(screen + "_track_" + name, "array", app.getPackageName());
    }

    private Playlist threeTracks() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio591478.class.getName(), "playlist_1");
        builder.folderMode = Playlist.FolderMode.AUTOMATIC;
        String[] files = app.getResources().getStringArray(R.array.Audio591478_track_files);
        String[] titles = app.getResources().getStringArray(R.array.Audio591478_track_titles);
        // Uses only the first three files, with the full title array, no descriptions and every
        // track typed as an asset.
        builder.expand(new String[]{files[0], files[1], files[2]}, titles, new String[0],
                new String[]{"asset", "asset", "asset"});
        Playlist playlist = builder.build();
        // AUTOMATIC folder mode is expected to give folder Audio591478 and bare file names as the
        // URIs.
        assertEquals("Audio591478", playlist.folder);
        assertArrayEquals(new String[]{"morning_chime.flac", "soft_bell.flac", "rising_tone.flac"},
                new String[]{playlist.getUri(0), playlist.getUri(1), playlist.getUri(2)});
        return playlist;
    }

    private Intent expandIntent() {
        return new Intent(PM + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio591478_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio591478_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio591478_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio591478_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void load(long maxAge) {
        // maxAge goes in MAX_AGE_MILLISECS; the tests pass DAY or 0.
        run(new Intent(PM + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    private void run(Intent intent) {
        // Each intent gets its own service instance, which is created, handles the intent once and
        // is destroyed, all on the test thread.
        Robolectric.buildIntentService(Audio591478_PlaylistManager.class, intent).create().handleIntent().destroy();
        // LocalBroadcastManager delivers through the main looper, so idling it puts the reports in
        // place before last() reads them.
        ShadowLooper.idleMainLooper();
    }

    private String last() {
        // Throws if nothing has been reported, which fails the test.
        return reports.get(reports.size() - 1);
    }
}
