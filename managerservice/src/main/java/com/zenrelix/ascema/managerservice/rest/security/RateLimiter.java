package com.zenrelix.ascema.managerservice.rest.security;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Hands out at most a fixed number of permits per period: {@code create(5, TimeUnit.MINUTES)}
 * allows 5 calls a minute. The permits are topped up to the maximum at the start of each period,
 * so unused permits do not build up. {@link #stop()} ends the refills once the limiter is no
 * longer used.
 */
public final class RateLimiter {

    /**
     * One daemon thread refills every limiter, so many callers do not mean many threads.
     */
    private static final ScheduledExecutorService REFILLER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "rate-limiter");
        // Daemon, so scheduled refills never keep the JVM from exiting.
        t.setDaemon(true);
        return t;
    });

    private final int maxPermits;
    private final Semaphore permits;
    private final ScheduledFuture<?> refill;

    private RateLimiter(int maxPermits, TimeUnit period) {
        this.maxPermits = maxPermits;
        this.permits = new Semaphore(maxPermits);
        // The semaphore starts full, and the first refill comes one period later.
        this.refill = REFILLER.scheduleAtFixedRate(this::topUp, 1, 1, period);
    }

    /**
     * @param maxPermits the permits allowed in each period
     * @param period the period is one of this unit
     */
    public static RateLimiter create(int maxPermits, TimeUnit period) {
        return new RateLimiter(maxPermits, period);
    }

    /**
     * @return true if a permit was free, false if this period's permits are used up
     */
    public boolean tryAcquire() {
        return permits.tryAcquire();
    }

    public void stop() {
        // A refill already running may finish, but none come afterwards. Until this is called, the
        // scheduled task keeps a reference to the limiter.
        refill.cancel(false);
    }

    private void topUp() {
        // Only the shortfall is released, so the count never passes maxPermits. With 5 allowed and
        // 2 left, 3 are released. A permit taken between the two calls only leaves the count
        // lower.
        int missing = maxPermits - permits.availablePermits();
        if (missing > 0) {
            permits.release(missing);
        }
    }
}
