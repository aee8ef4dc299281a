/*
 * Int constants for ad networks, with NONE as zero; the private constructor stops anyone making an
 * instance.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

/**
 * The ad networks a helper can serve.
 */
public final class AdType {
    public static final int NONE = 0;
    public static final int ADMOB = 1;

    private AdType() {
    }
}
