/*
 * Stand-in for the ad network's content ads: this build has no ad network, so the ad slot stays
 * empty and nothing is fetched.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {
    /**
     * Both static methods have empty bodies, so a call has no effect and a null adLayout causes no
     * error. The private constructor leaves the static calls as the only way to use the class.
     */
    private AdLoader() {
    }

    /**
     * Fills the content-ad slot; the slot may be null when a layout has none.
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Fetches fresh ads for the slots when a screen comes back.
     */
    public static void refresh() {
    }
}
