/*
 * Tests AudioCacheService only through the intents it is started with and the local broadcasts it
 * sends, with tracks served by an HttpServer. runStarted imitates Android by giving each started
 * intent to the live instance of its service, or to a new one when none is running. await keeps
 * running started services and the main looper until the wanted broadcast arrives, because
 * downloads finish on other threads. setUp builds the server and the receiver, and tearDown
 * releases a stalled response, destroys the services and clears the cache registry, so no test
 * sees another's state.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The offline cache through AudioCacheService's intents. Services the app starts are run as
 * Android would run them (an intent goes to the live instance, else to a new one); tracks come
 * from an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefix of every action, extra and broadcast name used below.
     */
    private static final String P = "com.zenritec.ringtone.dj.gagak.salahapaaku.";
    /**
     * Every cache file name the tests use. tearDown registers null for each, so no test inherits
     * another's registry entry.
     */
    private static final String[] NAMES = {"t.dat", "a.dat", "b.dat", "audio_cache.dat", "Audio591478_cache.dat"};
    /**
     * Five thousand zero bytes, served as the song and compared byte for byte with the cached
     * file.
     */
    private static final byte[] SONG = new byte[5000];

    /**
     * One controller per service class name, standing for the instance Android keeps running.
     */
    private final Map<String, ServiceController<? extends Service>> live = new HashMap<>();
    /**
     * Broadcasts in arrival order. await removes each one it returns.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Holds the /long.mp3 response after its first kilobyte until a test or tearDown counts it
     * down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private String tmpdir;
    /**
     * Increases with every start, so each startCommand gets a new id as on a device.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        if (AppHost.cacheService != null) {
            AppHost.cacheService.onDestroy(); // a screen test's: only this test's services hear the downloads
        }
        // Android's ActivityThread points java.io.tmpdir at the app's cache directory; Robolectric does not.
        tmpdir = System.getProperty("java.io.tmpdir");
        // The original value is kept in tmpdir and put back in tearDown.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
        // Port 0 picks a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", x -> {
            x.getResponseHeaders().set("Content-Type", "audio/mpeg");
            x.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = x.getResponseBody()) { out.write(SONG); }
        });
        server.createContext("/page", x -> {
            x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // The length 6 is that of the six-byte "<html>" body, an HTML answer where audio is
            // expected.
            x.sendResponseHeaders(200, 6);
            try (OutputStream out = x.getResponseBody()) { out.write("<html>".getBytes()); }
        });
        // A length of -1 sends the 404 with no body.
        server.createContext("/missing", x -> { x.sendResponseHeaders(404, -1); x.close(); });
        server.createContext("/long.mp3", x -> { // 8 MB, stalled after 1 KB until the test goes on
            x.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // 8 << 20 is 8388608 bytes. One 1 KB chunk plus the loop's 8191 more (i from 1 to 8 <<
            // 10 minus 1) make 8192 KB, the length declared.
            x.sendResponseHeaders(200, 8 << 20);
            try (OutputStream out = x.getResponseBody()) {
                out.write(new byte[1024]);
                out.flush();
                // The wait gives up after 20 seconds, so the handler thread ends even if nothing
                // releases it.
                release.await(20, TimeUnit.SECONDS);
                for (int i = 1; i < 8 << 10; i++) out.write(new byte[1024]);
            } catch (IOException | InterruptedException stopped) {
                x.close();
            }
        });
        // A thread pool lets other requests be served while /long.mp3 is held. The default
        // executor uses the single thread created by start.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "ERROR", "SAVED", "LOADED", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        filter.addAction(P + "AudioCacheLoader.broadcast.LOADED");
        // An intent filter does not match an intent carrying a category it lacks, so the default
        // category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // The stalled handler is released first, so its thread can end before the server stops.
        release.countDown();
        server.stop(0);
        for (ServiceController<? extends Service> c : live.values()) c.destroy();
        for (String name : NAMES) AudioCacheService.registerCache(name, null);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void start(String action, String extra, String value) {
        // An explicit intent naming AudioCacheService, with the action under the shared prefix.
        Intent intent = new Intent(P + action, null, app, AudioCacheService.class);
        if (extra != null) intent.putExtra(P + "extra." + extra, value);
        app.startService(intent);
    }

    private void download(String uri, PendingIntent autoplay) {
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        // The autoplay flag is true exactly when a PendingIntent is passed.
        intent.putExtra(P + "extra.AUTOPLAY", autoplay != null);
        intent.putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        app.startService(intent);
    }

    /** Runs the services started so far, each intent on the live instance of its service. */
    private void runStarted() {
        // Each started intent is taken off the queue once. The loop ends when none is left.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            ServiceController<? extends Service> c = live.get(name);
            // A service that stopped itself is destroyed and replaced, as Android would create a
            // new instance for the next start.
            if (c == null || shadowOf(c.get()).isStoppedBySelf()) {
                if (c != null) c.destroy();
                try {
                    c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                live.put(name, c);
            }
            // Flags are 0, and the start id grows with every start.
            c.withIntent(i).startCommand(0, ++startId);
        }
    }

    private AudioCacheService service() {
        runStarted();
        // When no intent has started the service yet, a START intent creates it so the tests can
        // reach it.
        if (!live.containsKey(AudioCacheService.class.getName())) {
            app.startService(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
            runStarted();
        }
        Service svc = live.get(AudioCacheService.class.getName()).get();
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) svc.onBind(null);
        // The binder returned by onBind leads to the running instance, whose methods the tests
        // then call directly.
        return binder.service.get();
    }

    /** Waits for the next broadcast of the action, running services and the main looper meanwhile. */
    private Intent await(String action, String status) throws InterruptedException {
        // The loop gives up after 20 seconds, checking every 10 ms.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            runStarted();
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i : received) {
                // A null status accepts any broadcast of the action. Otherwise its STATUS extra
                // must be equal.
                if (i.getAction().equals(P + action)
                        && (status == null || status.equals(i.getStringExtra(P + "extra.STATUS")))) {
                    // The match is removed so it is not found twice. Returning at once avoids
                    // going on iterating the list just changed.
                    received.remove(i);
                    return i;
                }
            }
        }
        // The message names the action and status waited for.
        fail("no " + action + " " + status);
        return null;
    }

    private String downloaded(String uri) throws Exception {
        download(uri, null);
        Intent done = await("AudioCache.broadcast.DOWNLOADED", null);
        assertEquals(uri, done.getStringExtra(P + "extra.FROM_URI"));
        // Returns the path the track was cached at, for later checks.
        return done.getStringExtra(P + "extra.TO_PATH");
    }

    @Test
    public void downloadCachesTheTrackAndAutoplays() throws Exception {
        Intent play = new Intent("test.AUTOPLAY");
        // The PendingIntent sends a test.AUTOPLAY broadcast when the download asks for playback.
        download(url("/song.mp3"), PendingIntent.getBroadcast(app, 0, play, PendingIntent.FLAG_IMMUTABLE));
        String path = await("AudioCache.broadcast.DOWNLOADED", null).getStringExtra(P + "extra.TO_PATH");
        // The file lands under the cache directory, which setUp also made java.io.tmpdir.
        assertTrue(path.startsWith(app.getCacheDir().getAbsolutePath()));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        AudioCacheService svc = service();
        assertTrue(svc.isInCache(url("/song.mp3")));
        assertEquals(path, svc.getCachedPath(url("/song.mp3")));
        assertEquals(CacheItem.CacheState.DOWNLOADED, svc.getCacheItem(url("/song.mp3")).state);
        // The service fired the autoplay PendingIntent, so its broadcast is the first one the
        // application sent.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void htmlAnswerAndHttpErrorEndInError() throws Exception {
        // An HTML answer and a 404 must both end in ERROR, with the URI and a message.
        for (String uri : new String[] {url("/page"), url("/missing")}) {
            download(uri, null);
            Intent error = await("AudioCache.broadcast.ERROR", null);
            assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
            assertNotNull(error.getStringExtra(P + "extra.ERROR_MESSAGE"));
            AudioCacheService svc = service();
            assertFalse(svc.isInCache(uri));
            // An errored item still has a cached path, but no file exists there.
            assertFalse(new File(svc.getCachedPath(uri)).exists());
            assertEquals(CacheItem.CacheState.ERROR, svc.getCacheItem(uri).state);
        }
    }

    @Test
    public void secondDownloadIsAlreadyInCacheAndLeavesTheForeground() throws Exception {
        String path = downloaded(url("/song.mp3"));
        download(url("/song.mp3"), null);
        assertEquals(path, await("AudioCache.broadcast.ALREADY_IN_CACHE", null).getStringExtra(P + "extra.TO_PATH"));
        // Nothing is downloading, so the service is not kept in the foreground.
        assertTrue(shadowOf(service()).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String path = downloaded(url("/song.mp3"));
        start("AudioCache.action.DELETE", "FROM_URI", url("/song.mp3"));
        assertEquals(path, await("AudioCache.broadcast.DELETED", null).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service().isInCache(url("/song.mp3")));
    }

    @Test
    public void cacheMapSurvivesARestart() throws Exception {
        String path = downloaded(url("/song.mp3"));
        // The in-memory cache map is written to t.dat.
        start("AudioCache.action.SAVE_CACHE", "FILENAME", "t.dat");
        assertEquals("t.dat", await("AudioCache.broadcast.SAVED", null).getStringExtra(P + "extra.FILENAME"));
        // The service is destroyed as a stopped process would be, and the registry entry for t.dat
        // is cleared.
        live.remove(AudioCacheService.class.getName()).destroy();
        AudioCacheService.registerCache("t.dat", null); // a new process starts with an empty registry

        start("AudioCache.action.LOAD_CACHE", "FILENAME", "t.dat");
        // The loader reports loading the file, yet lookups still miss until it is made the current
        // file (below).
        await("AudioCacheLoader.broadcast.LOADED", null);
        AudioCacheService svc = service();
        assertFalse(svc.isInCache(url("/song.mp3")));
        svc.setCurrentFile("t.dat"); // what each audio screen does once bound
        assertTrue(svc.isInCache(url("/song.mp3")));
        assertEquals(path, svc.getCachedPath(url("/song.mp3")));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        download(url("/long.mp3"), null);
        // DOWNLOADING arrives once the first kilobyte is out and the server is holding the rest
        // back.
        await("AudioCache.broadcast.STATUS_CHANGE", "DOWNLOADING");
        AudioCacheService svc = service();
        // The path is read before cancelling, to check afterwards that its file is removed.
        String path = svc.getCachedPath(url("/long.mp3"));
        svc.cancelDownload(url("/long.mp3"));
        await("AudioCache.broadcast.STATUS_CHANGE", "CANCELLED");
        // Releasing the server lets the cancelled transfer end. The loop then waits up to 20
        // seconds for the partial file to go.
        release.countDown();
        for (long end = System.currentTimeMillis() + 20000; new File(path).exists() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        // Work posted to the main looper during the cancel runs before the state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertFalse(svc.isInCache(url("/long.mp3")));
        assertEquals(CacheItem.CacheState.CANCELLED, svc.getCacheItem(url("/long.mp3")).state);
    }

    @Test
    public void downloadEndingUnderAnotherFileIsRecordedInItsOwnFile() throws Exception {
        AudioCacheService svc = service();
        svc.setCurrentFile("a.dat");
        download(url("/long.mp3"), null);
        await("AudioCache.broadcast.STATUS_CHANGE", "DOWNLOADING");
        // The download was started while a.dat was current. The current file is switched before
        // the download completes.
        svc.setCurrentFile("b.dat"); // the download was asked for under a.dat
        release.countDown();
        String path = await("AudioCache.broadcast.DOWNLOADED", null).getStringExtra(P + "extra.TO_PATH");
        // The finished entry is not found under b.dat, because it went into a.dat.
        assertFalse(svc.isInCache(url("/long.mp3")));
        // Clearing the registry entry makes a.dat load again from disk when it is made current,
        // which sends LOADED.
        AudioCacheService.registerCache("a.dat", null);
        svc.setCurrentFile("a.dat");
        await("AudioCache.broadcast.LOADED", null);
        assertEquals(path, svc.getCachedPath(url("/long.mp3")));
        assertTrue(svc.isInCache(url("/long.mp3")));
    }

    @Test
    public void oldScreenCacheIsMergedAndDeleted() throws Exception {
        downloaded(url("/song.mp3"));
        start("AudioCache.action.SAVE_CACHE", "FILENAME", "Audio591478_cache.dat");
        await("AudioCache.broadcast.SAVED", null);
        // The old file's registry entry is cleared so the merge reads it from disk.
        AudioCacheService.registerCache("Audio591478_cache.dat", null);
        AudioCacheService svc = service();
        // With audio_cache.dat current, the song saved only in the old file is not found.
        svc.setCurrentFile("audio_cache.dat");
        assertFalse(svc.isInCache(url("/song.mp3")));
        // queueMerge loads the old file into the current cache and reports LOADED with the old
        // file's name.
        svc.queueMerge("Audio591478_cache.dat");
        assertEquals("Audio591478_cache.dat", await("AudioCache.broadcast.LOADED", null).getStringExtra(P + "extra.FILENAME"));
        assertTrue(svc.isInCache(url("/song.mp3")));
        File old = app.getFileStreamPath("Audio591478_cache.dat");
        // The old file is deleted after the merge. The loop waits up to 20 seconds, running the
        // main looper as it goes.
        for (long end = System.currentTimeMillis() + 20000; old.exists() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(old.exists());
    }
}
