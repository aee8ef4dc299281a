/*
 * Stands in for the system's service handling so the screen tests run in one thread. install must
 * run before a screen binds: it fixes every track's length, creates one AudioService and one
 * AudioCacheService, and registers their binders, so what a bound client does lands on the
 * instances the tests read through the static fields. runServices then delivers any started
 * services, letting the main looper run after each delivery so results are posted before the next
 * start is read.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does under Robolectric what the system does for the app's services: binds AudioService and
 * AudioCacheService each to one running instance, gives the media player a 3-second track for
 * every data source, and runs the services the app starts.
 */
final class AppHost {
    /**
     * Every data source reports this length; the tests use it for the seek bar maximum, the 0:03
     * total and how long to wait for a track to end.
     */
    static final int TRACK_MILLIS = 3000;
    /**
     * Static, so the tests can reach the instance the app is bound to; it is replaced on each
     * install.
     */
    static AudioService audioService;
    static AudioCacheService cacheService;

    private AppHost() {
    }

    static void install() {
        Application app = RuntimeEnvironment.getApplication();
        // Duration 3000 ms and a preparation delay of 0 for any source, so a prepare finishes as
        // soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // bindService for this component now hands out this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        if (cacheService != null) {
            cacheService.onDestroy(); // a test that left it running: it must stop hearing the downloads
        }
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // The cache service is matched by the intent the app binds with, as well as by its
        // component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /** Runs each service start the app asked for, and the main looper after it, until none is left. */
    @SuppressWarnings("unchecked")
    static void runServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // Idled first so service starts posted by pending main-looper work are recorded before the
        // queue is read.
        ShadowLooper.idleMainLooper();
        // Reads until the queue is empty, so a service that starts another during its own start
        // has that one run too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Resolved from the component's class name to choose how the start is delivered.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                // The bound services get the start on their existing instance, keeping the player
                // state shared with bound clients; startId is always 1.
                audioService.onStartCommand(intent, 0, 1);
            } else if (type == AudioCacheService.class) {
                cacheService.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                // An IntentService gets a fresh instance that handles the intent at once and is
                // then destroyed.
                Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().destroy();
            } else {
                // Any other service gets a fresh instance for each start, which is not destroyed
                // here.
                Robolectric.buildService((Class<Service>) type, intent).create().startCommand(0, 1);
            }
            // Lets whatever the start posted to the main thread run before the next start is read.
            ShadowLooper.idleMainLooper();
        }
    }
}
