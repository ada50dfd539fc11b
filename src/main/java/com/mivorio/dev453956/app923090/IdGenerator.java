/*
 * Hands out increasing int IDs from one shared atomic counter.
 */
package com.mivorio.dev453956.app923090;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-unique ints, used as PendingIntent request codes so that pending intents built for
 * different tracks or lists do not replace each other.
 */
public class IdGenerator {

    /** Starts above the small fixed request codes the screens use directly. */
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    public static int nextId() {
        // The atomic increment gives concurrent callers distinct values; the first call returns
        // 1001.
        return lastId.incrementAndGet();
    }
}
