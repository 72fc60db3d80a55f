package com.zenrelix.ascema.managerservice.auditlog;

import java.security.SecureRandom;

/**
 * Makes ULIDs: 26 characters of Crockford base32, the first 10 holding the time in milliseconds
 * and the last 16 an 80-bit random part, so ids sort by time as text.
 * <br>
 * Ids from one generator always increase: within the same millisecond (or if the clock steps
 * back) the random part of the last id is incremented by one instead of drawn afresh, and should
 * it run over, the time part moves on one millisecond.
 */
public class MonotonicULID {

    private static final char[] ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ".toCharArray();
    private static final long RANDOM_HIGH_MASK = 0xFFFFL; // the top 16 of the 80 random bits

    private final SecureRandom random = new SecureRandom();

    /**
     * Starts at -1, so the first call always draws a fresh random part.
     */
    private long lastTime = -1;
    private long randomHigh;   // 16 bits
    private long randomLow;    // 64 bits

    public synchronized String generate() {
        long now = System.currentTimeMillis();
        if (now > lastTime) {
            lastTime = now;
            // Masked to 16 bits; with the 64 bits of nextLong this makes the 80-bit random part.
            randomHigh = random.nextInt() & RANDOM_HIGH_MASK;
            randomLow = random.nextLong();
        } else {
            increment();
        }
        return encode(lastTime, randomHigh, randomLow);
    }

    private void increment() {
        // randomLow is treated as unsigned: going from -1 (all ones) to 0 is the carry into
        // randomHigh.
        randomLow++;
        if (randomLow == 0) {
            randomHigh = (randomHigh + 1) & RANDOM_HIGH_MASK;
            if (randomHigh == 0) {
                // All 80 bits ran over. lastTime is then ahead of the clock, so later calls keep
                // incrementing until the clock passes it.
                lastTime++;
            }
        }
    }

    /**
     * The 48 time bits in 10 characters (so the first is at most '7') then the 80 random bits in
     * 16, each written 5 bits a character, most significant first.
     */
    private static String encode(long time, long high, long low) {
        char[] out = new char[26];
        // time: 48 bits in 10 characters (50 bits, the top 2 are zero)
        for (int i = 9; i >= 0; i--) {
            // 10 characters of 5 bits hold 50 bits, enough for the 48 time bits.
            out[i] = ALPHABET[(int) (time & 31)];
            time >>>= 5;
        }
        // random: 80 bits in 16 characters, high 16 bits then low 64 bits
        for (int i = 25; i >= 10; i--) {
            out[i] = ALPHABET[(int) (low & 31)];
            // The low 5 bits of high move into bits 59 to 63 of low, so the 80 bits shift as one
            // number.
            low = (low >>> 5) | ((high & 31) << 59);
            high >>>= 5;
        }
        return new String(out);
    }
}
