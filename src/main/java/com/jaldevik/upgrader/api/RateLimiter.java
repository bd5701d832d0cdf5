/*
 * A token bucket per key (a client IP, or one constant key for the shared API-key budget). Each
 * bucket holds at most `burst` tokens, starts full and refills at the per-minute rate; a request
 * takes one token. `tryAcquire` takes a token when one is there, `check` only looks. Both answer 0
 * when a request may go ahead, otherwise the whole seconds until the next token, which the server
 * passes on as Retry-After. The methods are synchronized, since the HTTP worker threads share one
 * limiter.
 */
package com.jaldevik.upgrader.api;

import java.util.HashMap;
import java.util.Map;

public final class RateLimiter {

    /**
     * Once this many keys are held, a new key first drops the buckets that have refilled to full,
     * since a full bucket answers the same as no bucket at all.
     */
    private static final int PRUNE_AT = 1024;

    private static final class Bucket {
        private double tokens;
        private long updatedNanos;

        private Bucket(double tokens, long updatedNanos) {
            this.tokens = tokens;
            this.updatedNanos = updatedNanos;
        }
    }

    private final double perSecond;
    private final int burst;
    private final Map<String, Bucket> buckets = new HashMap<>();

    /**
     * The rate is not clamped by the config, so a rate of 0 or less is read as "no limit" rather
     * than as a bucket that never refills.
     */
    public RateLimiter(int perMinute, int burst) {
        this.perSecond = perMinute / 60.0D;
        this.burst = burst;
    }

    public synchronized long tryAcquire(String key) {
        if (perSecond <= 0.0D) return 0L;
        long now = System.nanoTime();
        Bucket bucket = buckets.get(key);
        if (bucket == null) {
            if (buckets.size() >= PRUNE_AT) {
                buckets.values().removeIf(old -> refill(old, now) >= burst);
            }
            bucket = new Bucket(burst, now);
            buckets.put(key, bucket);
        }
        long wait = waitSeconds(refill(bucket, now));
        if (wait == 0L) {
            bucket.tokens -= 1.0D;
        }
        return wait;
    }

    /** Same answer as `tryAcquire`, but no token is taken and no bucket is made. */
    public synchronized long check(String key) {
        Bucket bucket = buckets.get(key);
        if (perSecond <= 0.0D || bucket == null) return 0L;
        return waitSeconds(refill(bucket, System.nanoTime()));
    }

    private double refill(Bucket bucket, long now) {
        // Example: at 120 per minute, half a second away adds one token, never above the burst.
        bucket.tokens = Math.min(burst, bucket.tokens + (now - bucket.updatedNanos) / 1e9D * perSecond);
        bucket.updatedNanos = now;
        return bucket.tokens;
    }

    private long waitSeconds(double tokens) {
        // Rounded up, so the answer is at least 1 whenever no whole token is left.
        return tokens >= 1.0D ? 0L : (long) Math.ceil((1.0D - tokens) / perSecond);
    }
}
