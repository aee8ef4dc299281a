/*
 * Checks how the start screen's interstitial affects audio that is already playing. Setup starts a
 * track on the Audio591478 screen, backs out of it and opens StartActivity, so every test begins
 * with audio playing in the service. Clicking the list entry at position 5 shows the ad when its
 * network is enabled. Showing the ad must pause the audio, and closing it must resume the same
 * track. With the network switched off, or with a no-op helper, the audio simply keeps playing.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The interstitial the start screen shows when a section is opened, with audio playing. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {
    private ActivityController<Audio591478> section;
    private StartActivity start;

    @Before
    public void playAudioAndReturnToTheStartScreen() throws Exception {
        AppHost.install();
        InterstitialHelperBase.unregisterPauseReceiver();
        // AdConfig is one shared instance, so clearing the map here undoes any admob switch a
        // previous test left behind.
        AdConfig.getInstance().enabledNetworks.clear();
        section = Robolectric.buildActivity(Audio591478.class).setup().visible();
        AppHost.runServices();
        section.pause().stop();
        start = Robolectric.buildActivity(StartActivity.class).setup().visible().get();
        // Runs the work posted to the main looper during startup before the test asserts that
        // audio is still playing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppHost.audioService.isPlaying());
    }

    @After
    public void tearDown() {
        section.destroy();
        AppHost.audioService.onDestroy();
    }

    private void openContactSection() throws Exception {
        ListView sections = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        // Clicks position 5 with id 5. No view is passed, so only the list's item-click listener
        // sees the tap.
        sections.performItemClick(null, 5, 5);
        AppHost.runServices();
    }

    @Test
    public void showingTheAdPausesTheAudioAndClosingItResumesTheSameTrack() throws Exception {
        // The ad must already be loaded before the section is opened, or nothing would show to
        // pause the audio.
        assertTrue(start.interstitial instanceof AdMobInterstitialHelper);
        assertTrue(start.interstitial.isLoaded());
        AudioItem playing = AppHost.audioService.getCurrentItem();

        openContactSection();
        assertTrue(AppHost.audioService.isPaused());

        // Advances the looper clock by two seconds, so any delayed callbacks due within that
        // window run. By then the test expects the ad to have closed and playback to be back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppHost.runServices();
        assertTrue(AppHost.audioService.isPlaying());
        assertEquals(playing.title, AppHost.audioService.getCurrentItem().title);
    }

    @Test
    public void aNetworkTurnedOffOrTheDisabledHelperShowsNothing() throws Exception {
        AdConfig.getInstance().enabledNetworks.put("admob", false);
        openContactSection();
        assertTrue(AppHost.audioService.isPlaying());

        AdConfig.getInstance().enabledNetworks.clear();
        start.interstitial = new NoOpInterstitialHelper();
        openContactSection();
        assertTrue(AppHost.audioService.isPlaying());
    }
}
