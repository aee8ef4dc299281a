/*
 * Hands out request codes 1, 2, 3 and so on from one atomic counter, so concurrent callers each
 * get their own code.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one each call, so no two PendingIntents are taken for
 * the same one.
 */
public final class PendingIdGenerator {
    private static final AtomicInteger LAST = new AtomicInteger();

    private PendingIdGenerator() {
    }

    public static int next() {
        return LAST.incrementAndGet();
    }
}
