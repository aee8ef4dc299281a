/*
 * Gives every interstitial network helper a common contract and static state shared across all of
 * them: the broadcast manager and ad context, a showing flag, and the audio item last reported
 * paused. registerPauseReceiver listens for the audio service's state broadcasts and records the
 * item from each Paused one. unregisterPauseReceiver removes that listener. Subclasses supply
 * enabling, loading, showing and releasing.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * An interstitial ad helper. While an ad shows, the audio that was playing is paused; the pause
 * receiver keeps the paused item so that closing the ad resumes it.
 */
public abstract class InterstitialHelperBase {
    /**
     * Static, so every network's helper sees the same values; registerPauseReceiver does nothing
     * until broadcastManager is set.
     */
    static LocalBroadcastManager broadcastManager;
    static Context adContext;
    static boolean interstitialShowing;
    static boolean audioServiceExists;
    static AudioItem pausedAudioItem;

    private static BroadcastReceiver pauseReceiver;

    /** Keeps the item of the audio service's PAUSED state broadcast. */
    static void registerPauseReceiver() {
        // Running it twice adds no second receiver.
        if (pauseReceiver != null || broadcastManager == null) {
            return;
        }
        pauseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only Paused broadcasts overwrite pausedAudioItem; other states leave the last
                // paused item in place.
                if (AudioService.PlaybackState.Paused.name().equals(intent.getStringExtra(AudioService.EXTRA_STATE))) {
                    pausedAudioItem = intent.getParcelableExtra(AudioService.EXTRA_AUDIO_ITEM);
                }
            }
        };
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        // An intent matches only if every category it carries is in the filter, so this lets
        // through broadcasts sent with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(pauseReceiver, filter);
    }

    static void unregisterPauseReceiver() {
        if (pauseReceiver != null && broadcastManager != null) {
            broadcastManager.unregisterReceiver(pauseReceiver);
        }
        // Cleared even when no manager is set, so a later register starts fresh.
        pauseReceiver = null;
    }

    protected void handleAdLoadFailed() {
        Log.w("InterstitialHelperBase", getNetworkName() + " interstitial failed to load");
    }

    protected void handleAdClosed() {
        // Only clears the shared flag; pausedAudioItem is left as it is.
        interstitialShowing = false;
    }

    public String getNetworkName() {
        // A subclass that does not override this logs failures with an empty network name.
        return "";
    }

    protected abstract boolean isEnabled();

    protected abstract boolean show(Activity activity);

    protected abstract boolean loadAd(Activity activity);

    protected abstract boolean isLoaded();

    protected abstract int getType();

    protected abstract void release();
}
