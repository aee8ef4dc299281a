/*
 * Declares what each ad network's banner helper must supply: whether its banner is ready and
 * attached, its height, and attaching it to a holder.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A banner ad helper: attaches a banner of its network to a screen's ad holder.
 */
public abstract class BannerHelperBase {
    protected abstract boolean isAttached(Activity activity, View adView);

    protected abstract boolean isReady();

    protected abstract int getHeight();

    public abstract boolean attach(Activity activity, ViewGroup adHolder, int adHolderHeight);
}
