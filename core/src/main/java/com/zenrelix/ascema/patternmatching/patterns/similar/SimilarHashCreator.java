package com.zenrelix.ascema.patternmatching.patterns.similar;

import com.idealista.tlsh.TLSH;
import com.idealista.tlsh.digests.Digest;
import com.idealista.tlsh.digests.DigestBuilder;
import com.idealista.tlsh.exceptions.InsufficientComplexityException;

import java.util.Optional;
import java.util.OptionalInt;

/**
 * Similarity hashes of text, handed on to TLSH (Trend Micro Locality Sensitive Hash): texts that
 * differ a little have hashes a small distance apart. 0 means the same; around 100 and more the
 * texts have little in common.
 */
public final class SimilarHashCreator {

    private SimilarHashCreator() {
    }

    /**
     * Empty when the text is too short or too uniform to hash (TLSH needs a few hundred varied
     * characters).
     */
    public static Optional<String> createHash(String text) {
        // Null and whitespace-only text give empty without calling TLSH.
        if (text == null || text.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(new TLSH(text).hash());
        } catch (InsufficientComplexityException ex) {
            return Optional.empty();
        }
    }

    /**
     * The distance between two hashes made by createHash; empty if either is not such a hash.
     */
    public static OptionalInt difference(String hash1, String hash2) {
        try {
            Digest d1 = new DigestBuilder().withHash(hash1).build();
            Digest d2 = new DigestBuilder().withHash(hash2).build();
            // The true flag counts the difference in text length as part of the distance.
            return OptionalInt.of(d1.calculateDifference(d2, true));
        } catch (RuntimeException ex) {
            return OptionalInt.empty();
        }
    }
}
