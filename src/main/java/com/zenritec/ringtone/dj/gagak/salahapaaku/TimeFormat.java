/*
 * Turns a millisecond count into minutes and zero-padded seconds for display.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import java.util.Locale;

/**
 * Formats a play time.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /** "m:ss" for ms, e.g. 0:00, 3:07, 75:00; negative times give 0:00. */
    public static String format(int millis) {
        // Integer division drops the part second: 187999 ms gives 187 s, then 3:07; minutes have
        // no cap, so 4500000 ms gives 75:00. Locale.US keeps the digits ASCII.
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
