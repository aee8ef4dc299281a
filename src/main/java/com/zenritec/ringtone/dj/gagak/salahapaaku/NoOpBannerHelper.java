/*
 * Banner helper that never shows anything: it reports itself not attached and not ready, gives a
 * height of zero, and attach returns false without touching the ad holder.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpBannerHelper extends BannerHelperBase {

    @Override
    protected boolean isAttached(Activity activity, View adView) {
        return false;
    }

    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    protected int getHeight() {
        return 0;
    }

    @Override
    public boolean attach(Activity activity, ViewGroup adHolder, int adHolderHeight) {
        return false;
    }
}
