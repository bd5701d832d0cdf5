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
        // 6000 per minute is 100 tokens a second, so 50 ms refills the burst of 2.
        RateLimiter limiter = new RateLimiter(6000, 2);
        assertEquals(0L, limiter.check("a"));
        assertEquals(0L, limiter.tryAcquire("a"));
        assertEquals(0L, limiter.tryAcquire("a"));
        assertTrue(limiter.check("a") > 0L);
        assertTrue(limiter.tryAcquire("a") > 0L);
        assertEquals(0L, limiter.tryAcquire("b"));
        Thread.sleep(50L);
        assertEquals(0L, limiter.tryAcquire("a"));
    }
}
