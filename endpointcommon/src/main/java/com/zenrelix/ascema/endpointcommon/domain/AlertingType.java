package com.zenrelix.ascema.endpointcommon.domain;

/**
 * Who is emailed about sensitive data found on a platform. Sent to clients and stored as its
 * ordinal, so constants keep their order.
 */
public enum AlertingType {
    /**
     * NONE has ordinal 0 and means no one is emailed. Inserting a constant before it would shift
     * every stored value.
     */
    NONE,
    /** The owner of the item the data was found in. */
    FILE_OWNER,
    /** The addresses held in the alerting configuration's value, comma separated. */
    SPECIFIC_EMAIL,
    /** The administrator of the space or project the item is in. */
    TOP_LEVEL_ADMIN
}
