package com.zenrelix.ascema.managerdomain.domain;

public enum TimePeriod {
    DAILY, WEEKLY, MONTHLY, QUARTERLY, ANNUALLY
}
