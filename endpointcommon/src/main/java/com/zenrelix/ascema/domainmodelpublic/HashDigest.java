package com.zenrelix.ascema.domainmodelpublic;

import java.io.Serializable;

/**
 * Digest of a match's plain text, so equal texts can be recognised without holding the text.
 * An empty hash means no digest was taken.
 */
public record HashDigest(String hash) implements Serializable {

    /**
     * The bare hash: callers key maps on String.valueOf(digest) as well as on hash(), so both
     * must give the same text.
     */
    @Override
    public String toString() {
        // Gives the hash unchanged, so a digest with no hash taken prints as an empty string.
        return hash;
    }
}
