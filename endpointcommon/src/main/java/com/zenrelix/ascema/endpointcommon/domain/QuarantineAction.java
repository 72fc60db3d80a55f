package com.zenrelix.ascema.endpointcommon.domain;

/**
 * What a quarantine command asks the agent to do with a file.
 */
public enum QuarantineAction {
    /**
     * Move the file into the encrypted quarantine folder.
     */
    QUARANTINE,
    /**
     * Put a quarantined file back where it was.
     */
    UNQUARANTINE,
    /**
     * Delete a quarantined file for good.
     */
    DELETE
}
