package com.zenrelix.ascema.endpointcommon.domain;

/**
 * Priority of a task, lowest first. Sent to clients as its ordinal, so constants keep their order.
 */
public enum JobPriority {
    /**
     * LOWEST is ordinal 0 and HIGHEST is ordinal 4. Job() defaults to MEDIUM.
     */
    LOWEST,
    LOW,
    MEDIUM,
    HIGH,
    HIGHEST
}
