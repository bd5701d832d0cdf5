/*
 * Checks the token bucket: a key gets its burst, is then refused with a positive wait while other
 * keys are not, check() only looks, and the key is allowed again once the bucket refills.
 */
package com.jaldevik.upgrader.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RateLimiterTest {

    @Test
    void burstThenRefusalThenRefill() throws InterruptedException {
        // 120 per minute is a token every 500 ms: slow enough that none comes back between the
        // calls, and 600 ms later one has.
        RateLimiter limiter = new RateLimiter(120, 2);
        assertEquals(0L, limiter.check("a"));
        assertEquals(0L, limiter.tryAcquire("a"));
        assertEquals(0L, limiter.tryAcquire("a"));
        assertTrue(limiter.check("a") > 0L);
        assertTrue(limiter.tryAcquire("a") > 0L);
        assertEquals(0L, limiter.tryAcquire("b"));
        Thread.sleep(600L);
        assertEquals(0L, limiter.tryAcquire("a"));
    }
}
