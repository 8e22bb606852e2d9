/*
 * Hands out codes counting up from 1000; the atomic increment gives concurrent callers distinct
 * values.
 */
package quavonix.folk.radio.ws;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that keep PendingIntents apart.
 */
public final class RequestCodes {
    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int nextCode() {
        return NEXT.getAndIncrement();
    }
}
