/*
 * Checks that merging records into a fresh period record and then averaging it changes only that
 * period record. first holds a FOUND/NONE count of 4 and second holds none, so the merged total of
 * 4 averaged over 2 gives 2. first must still read 4 for its count and 2 for its activity.
 */
package com.zenrelix.ascema.managerservice.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.domainmodelpublic.ResultStatusReason;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The dashboard's averaged data points: records of a period are merged into a fresh one, which is
 * then averaged.
 */
class DailyRecordTest {

    @Test
    void averagingAMergedPeriodLeavesItsRecordsAsTheyWere() {
        LocalDate day = LocalDate.of(2026, 12, 1);
        DailyRecord first = new DailyRecord(day);
        // Map.of is wrapped in a HashMap because Map.of gives an immutable map.
        first.getCountsByStatusAndReason().put(ResultStatus.FOUND, new HashMap<>(Map.of(ResultStatusReason.NONE, 4)));
        first.getActivityByStatusAndReason().put(ResultStatus.FOUND, new HashMap<>(Map.of(ResultStatusReason.NONE, 2)));
        DailyRecord second = new DailyRecord(day.plusDays(1));

        DailyRecord period = new DailyRecord(day);
        period.merge(first);
        period.merge(second);
        // 4 merged from first, 0 from second, divided by 2 gives 2.
        period.averageAllCount(2);

        assertEquals(2, period.getCountsByStatusAndReason().get(ResultStatus.FOUND).get(ResultStatusReason.NONE));
        // Would fail if merging had shared first's maps with the period, because the averaging
        // would then have changed first's count as well.
        assertEquals(4, first.getCountsByStatusAndReason().get(ResultStatus.FOUND).get(ResultStatusReason.NONE));
        assertEquals(2, first.getActivityByStatusAndReason().get(ResultStatus.FOUND).get(ResultStatusReason.NONE));
    }
}
