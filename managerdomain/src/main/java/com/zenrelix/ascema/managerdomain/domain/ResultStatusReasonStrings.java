/*
 * Maps the display text of a status reason to its ResultStatusReason constant by exact,
 * case-sensitive match, with CUSTOM as the fallback.
 */
package com.zenrelix.ascema.managerdomain.domain;

import com.zenrelix.ascema.domainmodelpublic.ResultStatusReason;

public class ResultStatusReasonStrings {

    public static ResultStatusReason fromString(String reason) {
        // A null reason makes the string switch throw NullPointerException, so callers must pass
        // at least an empty string.
        switch (reason) {
            // Empty text and "Found" both map to NONE.
            case "":
            case "Found":
                return ResultStatusReason.NONE;
            case "Manually Alerted":
                return ResultStatusReason.PROCESSED;
            case "Automatic Alert":
                return ResultStatusReason.ALERTED_AUTO;
            case "I have redacted / deleted this content":
                return ResultStatusReason.REDACTED;
            case "This is a false match":
                return ResultStatusReason.FALSE_MATCH;
            case "I am allowed to have this content":
                return ResultStatusReason.ALLOWED;
            case "Still not redacted":
                return ResultStatusReason.NOT_REDACTED;
            case "Device Removed":
                return ResultStatusReason.DEVICE_REMOVED;
            case "Quarantined":
                return ResultStatusReason.QUARANTINED;
            case "Deleted from quarantine":
                return ResultStatusReason.DELETED_FROM_QUARANTINE;
            case "Reverted from quarantine":
                return ResultStatusReason.REVERTED_FROM_QUARANTINE;
        }
        // Any other text maps to CUSTOM, including a listed phrase with different case or extra
        // spaces.
        return ResultStatusReason.CUSTOM;
    }

}
