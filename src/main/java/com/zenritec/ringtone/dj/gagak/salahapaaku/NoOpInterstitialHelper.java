/*
 * Interstitial helper that does nothing: it reports disabled and not loaded, loadAd and show both
 * return false without making any request, getType gives AdType.NONE, and release has no effect.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.app.Activity;

public final class NoOpInterstitialHelper extends InterstitialHelperBase {

    @Override
    protected boolean isEnabled() {
        return false;
    }

    @Override
    protected boolean show(Activity activity) {
        return false;
    }

    @Override
    protected boolean loadAd(Activity activity) {
        return false;
    }

    @Override
    protected boolean isLoaded() {
        return false;
    }

    @Override
    protected int getType() {
        return AdType.NONE;
    }

    @Override
    protected void release() {
        // No op
    }
}
