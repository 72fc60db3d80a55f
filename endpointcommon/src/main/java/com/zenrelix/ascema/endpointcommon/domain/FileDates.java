package com.zenrelix.ascema.endpointcommon.domain;

import java.io.Serializable;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.Optional;

/**
 * The dates of a file or item. Every source knows when an item was last modified; not every
 * source knows when it was created or last read, so those two are optional.
 */
public class FileDates implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Instant created;
    private final Instant modified;
    private final Instant accessed;

    /**
     * No dates known: modified is the epoch, created and accessed are absent.
     */
    public FileDates() {
        // The epoch is used rather than null, so getModified never returns null for this
        // constructor.
        this(null, Instant.EPOCH, null);
    }

    /**
     * @param created may be null when unknown
     * @param modified must not be null
     * @param accessed may be null when unknown
     */
    public FileDates(Instant created, Instant modified, Instant accessed) {
        this.created = created;
        this.modified = modified;
        this.accessed = accessed;
    }

    public FileDates(BasicFileAttributes attrs) {
        // All three times are always taken from the attributes, so for a local file created and
        // accessed are never absent.
        this(attrs.creationTime().toInstant(),
                attrs.lastModifiedTime().toInstant(),
                attrs.lastAccessTime().toInstant());
    }

    public Optional<Instant> getCreated() {
        return Optional.ofNullable(created);
    }

    public Instant getModified() {
        return modified;
    }

    public Optional<Instant> getAccessed() {
        return Optional.ofNullable(accessed);
    }
}
