/*
 * Wraps a Google Mobile Ads interstitial for one ad unit id behind the InterstitialHelperBase
 * contract. loadAd builds a request and attaches a listener, isLoaded and show check the current
 * ad, and release drops it. While an ad is on screen it works with AudioService through static
 * fields on the base class. show asks the service to pause playback and records the context, and
 * onAdClosed resumes the saved audio item and clears that state. The network is switched off only
 * by an explicit false under "admob" in AdConfig's enabledNetworks, and show can succeed only
 * after loadAd has finished loading.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitialHelper extends InterstitialHelperBase {

    /**
     * Ad unit set on each new InterstitialAd in loadAd; fixed at construction.
     */
    String adUnitId;

    /**
     * Current ad: null before the first load, after a load failure, after the ad closes and after
     * release, so each show needs a fresh loadAd.
     */
    InterstitialAd interstitialAd;

    public AdMobInterstitialHelper(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Adds each id in order; a null builder is returned unchanged and an empty list adds nothing,
     * but a null list would throw on isEmpty.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> testDeviceIds) {
        if (builder != null && !testDeviceIds.isEmpty()) {
            for (int i = 0; i < testDeviceIds.size(); ++i) {
                builder.addTestDevice(testDeviceIds.get(i));
            }
        }
        return builder;
    }

    @Override
    public String getNetworkName() {
        return "admob";
    }

    @Override
    protected boolean isEnabled() {
        Boolean val = AdConfig.getInstance().enabledNetworks.get("admob");
        // A missing key counts as enabled, so only an explicit false turns AdMob off.
        return val == null || val;
    }

    @Override
    protected boolean show(Activity activity) {
        if (!isEnabled()) return false;

        // Only a fully loaded ad is shown; otherwise false is returned and no shared state is
        // touched.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            // Shared state is set before the pause request so the pause receiver and onAdClosed
            // can reach the activity.
            InterstitialHelperBase.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(activity);
            InterstitialHelperBase.adContext = activity;
            InterstitialHelperBase.registerPauseReceiver();
            InterstitialHelperBase.interstitialShowing = true;
            // Ask the audio service to pause playback while the ad is shown
            InterstitialHelperBase.audioServiceExists = activity.startService(new Intent(
                    "com.zenritec.ringtone.dj.gagak.salahapaaku.audio.action.PAUSE_IF_PLAYING",
                    null, activity, AudioService.class)) != null;
            // startService returns null when the service is not found; the receiver and flags are
            // then rolled back, yet the ad is still shown.
            if (!InterstitialHelperBase.audioServiceExists) {
                Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
                InterstitialHelperBase.adContext = null;
                InterstitialHelperBase.interstitialShowing = false;
                InterstitialHelperBase.unregisterPauseReceiver();
            }
            interstitialAd.show();
            return true;
        }
        return false;
    }

    @Override
    protected boolean loadAd(Activity activity) {
        // Returns true without a new request when there is no activity, AdMob is off, or a load is
        // already running, so repeated calls do not stack requests.
        if (activity == null || !isEnabled() || (interstitialAd != null && interstitialAd.isLoading())) {
            return true;
        }

        // Assumes the application context is AndromoApplication; any other type makes this cast
        // throw.
        boolean personalizedAds = ((AndromoApplication) activity.getApplicationContext()).personalizedAdsConsent;

        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        builder = addTestDevices(builder, Arrays.asList("C3A07D917FB812C0D983BB0E8D5D9AF5", "54ECB63777CA3A9837821C6F65597541",
                "390628E1FDFD79E35567637E2603A8EB", "EED192D773A9B7436C3A9A743587FA4D",
                "622AA3C27ADCC76B9ABFE62D22F8D4EF", "2286CDC2A13EC017EDC99FCD411F0C92",
                "40B1500D2CDD19C0520EF1919AB29C70", "E43A84FAA5F4D1437B4F711DB66BCD5E",
                "C59B8D0CED3705D8942A7832FB2A3C28"));
        if (!"".isEmpty()) {
            builder = addTestDevices(builder, !"".isEmpty()
                    ? Arrays.asList("".split("\\s*,\\s*")) : new ArrayList<String>());
        }

        // Without consent, the "npa" extra set to "1" asks AdMob for non-personalized ads.
        if (!personalizedAds) { // request non-personalized ads
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        AdRequest adRequest = builder.build();
        // A fresh InterstitialAd is made for every load, bound to the application context rather
        // than the activity.
        interstitialAd = new InterstitialAd(activity.getApplicationContext());
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // pooled ad unit check; the result is not used
                "${andromo.ads.interstitial.andromo.admob.pool.id}".equals(adUnitId);

                // Clearing the reference lets the next loadAd start a new request instead of
                // returning early.
                interstitialAd = null;
                handleAdLoadFailed();
            }

            @Override
            public void onAdLoaded() {
                "${andromo.ads.interstitial.andromo.admob.pool.id}".equals(adUnitId);
            }

            @Override
            public void onAdOpened() {
                "${andromo.ads.interstitial.andromo.admob.pool.id}".equals(adUnitId);
            }

            @Override
            public void onAdClosed() {
                // A shown ad cannot be shown again, so it is dropped before the base class is told
                // it closed.
                interstitialAd = null;
                Context context = InterstitialHelperBase.adContext;
                // Audio work is needed only when show kept the context and found the service.
                if (context != null && InterstitialHelperBase.audioServiceExists) {
                    InterstitialHelperBase.unregisterPauseReceiver();
                    // Resume the audio that was paused for the ad
                    if (InterstitialHelperBase.pausedAudioItem != null) {
                        Intent intent = new Intent(
                                "com.zenritec.ringtone.dj.gagak.salahapaaku.audio.action.PLAY_IF_PAUSED",
                                null, context, AudioService.class);
                        intent.putExtra("com.zenritec.ringtone.dj.gagak.salahapaaku.extra.AUDIO_ITEM",
                                InterstitialHelperBase.pausedAudioItem);
                        context.startService(intent);
                        // Cleared so a later close does not resume the same item again.
                        InterstitialHelperBase.pausedAudioItem = null;
                    } else {
                        // With nothing paused, the showing flag is reset here; in the resume
                        // branch it is left set.
                        InterstitialHelperBase.interstitialShowing = false;
                    }
                }
                // Cleared on every close, whether or not audio was involved.
                InterstitialHelperBase.adContext = null;
                handleAdClosed();
            }
        });
        interstitialAd.loadAd(adRequest);

        return true;
    }

    @Override
    protected boolean isLoaded() {
        // False when no ad object exists, as after a failure, close or release.
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    @Override
    protected int getType() {
        return AdType.ADMOB;
    }

    @Override
    protected void release() {
        // Only drops the reference; nothing on the ad object itself is called.
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }
}
