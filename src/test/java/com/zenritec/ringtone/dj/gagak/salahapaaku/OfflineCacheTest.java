/*
 * Exercises the offline cache through the Audio591478 screen's row context menu, against a local
 * HTTP server and a real file cache under the app's cache directory. Setup writes the saved
 * playlist and starts the server. It also records every source handed to the shadow media player
 * and makes AsyncTasks run inline. The tests then download, play, cancel and delete, and check
 * three things: the cache service, the file on disk and the cached mark on the row title. The long
 * track is held back by the release latch, so the cancel test can catch a download while it is
 * still running.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The offline cache jobs, done from the Audio591478 screen's row menu as a user does them. The
 * section's saved playlist holds, after one of its tones, two tracks served from 127.0.0.1: a short
 * one, and a long one that stalls until the test lets it go on.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest extends ScreenDriver<Audio591478> {
    /**
     * Item ids passed to chooseFromContextMenu. The tests expect them to match the ids of the
     * screen's row context menu.
     */
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int DELETE_CACHED = 19;
    /**
     * Body of the short track: 5000 bytes, compared byte for byte against the cached file.
     */
    private static final byte[] TONE = new byte[5000];

    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Every data source given to the shadow media player, in order, so the last entry is the one
     * the latest play used.
     */
    private final List<DataSource> played = new ArrayList<>();
    private HttpServer server;
    private String tmpdir;

    public OfflineCacheTest() {
        super(Audio591478.class, 0);
    }

    @Before
    @Override
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Android's ActivityThread points java.io.tmpdir at the app's cache directory; Robolectric does not.
        tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
        // Port 0 binds any free port, and url() reads back the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.flac", x -> {
            x.getResponseHeaders().set("Content-Type", "audio/flac");
            x.sendResponseHeaders(200, TONE.length);
            try (OutputStream out = x.getResponseBody()) { out.write(TONE); }
        });
        server.createContext("/long.flac", x -> { // 8 MB, stalled after 1 KB
            x.getResponseHeaders().set("Content-Type", "audio/flac");
            x.sendResponseHeaders(200, 8 << 20);
            try (OutputStream out = x.getResponseBody()) {
                out.write(new byte[1024]);
                out.flush();
                release.await(20, TimeUnit.SECONDS);
                // The first 1 KB plus chunks 1 to 8191 make 8192 KB, exactly the 8 << 20 bytes
                // declared in the headers.
                for (int i = 1; i < 8 << 10; i++) out.write(new byte[1024]);
            } catch (Exception stopped) {
                x.close();
            }
        });
        // A thread pool rather than a single thread, so a stalled long-track handler cannot hold
        // up the short track's request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        AppHost.install();
        // Records each source and reports it as a TRACK_MILLIS track with no preparation delay, so
        // playback can start on any source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 0);
        });
        AudioCacheService.registerCache("audio_cache.dat", null);
        // AsyncTasks run synchronously on the thread that executes them, so their results are in
        // place when that call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio591478.class.getName(), "Audio591478/playlist_1");
        builder.folderMode = Playlist.FolderMode.AUTOMATIC;
        // The tracks are a bundled asset followed by the two server URLs, so row 1 is the short
        // tone and row 2 the long one.
        builder.expand(new String[]{"Audio591478/morning_chime.flac", url("/tone.flac"), url("/long.flac")},
                new String[]{"Morning Chime", "Remote Tone", "Long Tone"}, new String[0], new String[]{"asset", "url", "url"});
        new Playlist.PlaylistLoader(builder.build()).write(app, "Audio591478_playlist.json");
        open(null);
    }

    @After
    @Override
    public void tearDown() {
        super.tearDown();
        AppHost.cacheService.onDestroy();
        // Releases a long-track handler that is still stalled, so its thread finishes instead of
        // waiting out the 20 second limit.
        release.countDown();
        server.stop(0);
        AudioCacheService.registerCache("audio_cache.dat", null);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    @Test
    public void downloadedTrackStaysCachedAndPlaysFromTheCache() throws Exception {
        assertEquals("Remote Tone", rowTitle(1));
        assertFalse(showsCached(1));
        chooseFromContextMenu(1, DOWNLOAD);
        AppHost.runServices();
        // After the download, the cache service maps the URL to the local file it wrote.
        String path = AppHost.cacheService.getCachedPath(url("/tone.flac"));
        assertArrayEquals(TONE, Files.readAllBytes(new File(path).toPath()));
        assertTrue(showsCached(1));

        // Back on the screen, the list is checked against the cache: the file is still there.
        controller.pause().stop();
        AppHost.runServices();
        // The same screen instance goes back through restart, start and resume; no new activity is
        // built.
        controller.restart().start().resume();
        AppHost.runServices();
        assertTrue(AppHost.cacheService.isInCache(url("/tone.flac")));
        row(1).performClick();
        AppHost.runServices();
        assertTrue(AppHost.audioService.isPlaying());
        // The last source is the cached file's path, not the URL, which shows that playback read
        // from the cache.
        assertEquals(DataSource.toDataSource(path), played.get(played.size() - 1));
        assertTrue(showsCached(1));
    }

    @Test
    public void cachedMarkShowsOnceTheSavedCacheIsLoadedAfterARestart() throws Exception {
        chooseFromContextMenu(1, DOWNLOAD);
        AppHost.runServices();
        Bundle state = new Bundle();
        // State is saved before destroy so the rebuilt screen can be set up from it, as it would
        // be after the process ends.
        controller.pause().stop().saveInstanceState(state).destroy();
        AppHost.audioService.onDestroy();
        AppHost.install(); // the cache service is destroyed and saves its map; new services start
        AppHost.runServices();
        AudioCacheService.registerCache("audio_cache.dat", null); // the system ended the app's process
        controller = Robolectric.buildActivity(Audio591478.class, controller.getIntent()).setup(state).visible();
        // Reassigned so the driver's fields refer to the new screen rather than the destroyed one.
        activity = controller.get();
        AppHost.runServices();
        assertTrue(showsCached(1));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackFromTheCacheOnceDownloaded() throws Exception {
        assertEquals("Morning Chime", AppHost.audioService.getCurrentItem().title); // the screen's auto-start
        chooseFromContextMenu(1, DOWNLOAD_AND_PLAY);
        AppHost.runServices();
        assertTrue(AppHost.audioService.isPlaying());
        assertEquals("Remote Tone", AppHost.audioService.getCurrentItem().title);
        assertEquals(DataSource.toDataSource(AppHost.cacheService.getCachedPath(url("/tone.flac"))), played.get(played.size() - 1));
        assertTrue(showsCached(1));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        chooseFromContextMenu(2, DOWNLOAD);
        // The downloader runs on its own thread, as on a device, so the cancel reaches it meanwhile.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        String key = url("/long.flac");
        // Cancelling only once the item is DOWNLOADING makes the cancel meet a running download
        // rather than a queued one. The partial file's path is read next, before the cancel.
        waitFor(() -> AppHost.cacheService.getCacheItem(key).state == CacheItem.CacheState.DOWNLOADING);
        String path = AppHost.cacheService.getCachedPath(key);
        chooseFromContextMenu(2, CANCEL_DOWNLOAD);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Unblocks the server thread, so the download is no longer stalled waiting for bytes once
        // the cancel is in.
        release.countDown();
        waitFor(() -> !new File(path).exists());
        AppHost.runServices();
        assertEquals(CacheItem.CacheState.CANCELLED, AppHost.cacheService.getCacheItem(key).state);
        assertFalse(AppHost.cacheService.isInCache(key));
        assertFalse(showsCached(2));
        downloader.destroy();
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        chooseFromContextMenu(1, DOWNLOAD);
        AppHost.runServices();
        String path = AppHost.cacheService.getCachedPath(url("/tone.flac"));
        assertTrue(showsCached(1));
        chooseFromContextMenu(1, DELETE_CACHED);
        AppHost.runServices();
        assertFalse(new File(path).exists());
        assertFalse(AppHost.cacheService.isInCache(url("/tone.flac")));
        assertFalse(showsCached(1));
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The row's title carries the cached mark after it. */
    private boolean showsCached(int index) {
        // Index 2 of the compound drawables is the right-hand one, and any drawable there counts
        // as the cached mark.
        return ((TextView) row(index).findViewById(R.id.row_title)).getCompoundDrawables()[2] != null;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 20 seconds, idling the main looper on each pass so that
        // posted callbacks run. The assert fails the test once the deadline has passed.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
