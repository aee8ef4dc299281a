/*
 * Stand-in for the Google Mobile Ads SDK's interstitial ad. There is no ad network here: a load
 * succeeds at once, and a shown ad opens and closes by itself shortly after, on the main thread,
 * so the app's listener runs as it would with a real ad. Nothing is fetched or drawn.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    static final long SHOW_MILLIS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener = new AdListener() {
    };
    private boolean loading;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loading = true;
        handler.post(() -> {
            loading = false;
            // With an unset or empty ad unit id, this stub reports load failure code 1. The real
            // SDK instead throws IllegalStateException when loadAd runs without one.
            if (adUnitId == null || adUnitId.isEmpty()) {
                listener.onAdFailedToLoad(1);
            } else {
                loaded = true;
                listener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isLoading() {
        return loading;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        listener.onAdOpened();
        handler.postDelayed(listener::onAdClosed, SHOW_MILLIS);
    }
}
