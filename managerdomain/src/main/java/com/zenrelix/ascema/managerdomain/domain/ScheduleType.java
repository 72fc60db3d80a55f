/*
 * Schedule kinds. Schedule picks one by index and stores it by ordinal, so the order of these
 * constants must not change.
 */
package com.zenrelix.ascema.managerdomain.domain;

public enum ScheduleType {
    YEARLY, MONTHLY, WEEKLY, DAILY, WEEKDAYS, HOURLY
}
