/*
 * An Application subclass holding one mutable process-wide field, personalizedAdsConsent, which
 * starts as false.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.app.Application;

public class AndromoApplication extends Application {
    /**
     * Whether the user agreed to personalized ads; unset, ad requests ask for non-personalized ads.
     */
    public boolean personalizedAdsConsent = false;
}
