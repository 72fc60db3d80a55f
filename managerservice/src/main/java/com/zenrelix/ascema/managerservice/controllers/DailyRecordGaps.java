package com.zenrelix.ascema.managerservice.controllers;

import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.managerdomain.domain.DailyRecordMatchDTO;
import com.zenrelix.ascema.managerdomain.domain.DailyRecordStored;
import com.zenrelix.ascema.managerdomain.domain.SearchResultStored;
import com.zenrelix.ascema.managerpersistence.IDailyRecordRepository;
import com.zenrelix.ascema.managerpersistence.results.MatchesManager;
import com.zenrelix.ascema.managerservice.domain.DailyRecord;
import com.google.common.collect.Range;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Not thread safe: the ranges list and gaps map are plain collections with no locking.
 */
public class DailyRecordGaps {

    private static final Logger LOG = Logger.getLogger(DailyRecordGaps.class.getName());

    /**
     * Closed intervals of dates that already have a daily record; gaps are looked up here before a
     * new record is made.
     */
    private final List<Range<LocalDate>> finishedRecords = new ArrayList<>();
    private LocalDate yesterday;
    private final Map<LocalDate, DailyRecord> gaps = new HashMap<>();


    /**
     * Mark the given date as already having a daily record
     */
    void insertRecordForDate(LocalDate date) {
        // Each date becomes the closed range [date, date+1], so adjacent days touch and merge into
        // one interval.
        mergeRange(createRange(date));
    }

    /**
     * Prepare: calculate yesterday, the date up to which gaps are checked
     */
    void start() {
        // Must run before check; otherwise yesterday is null and isBefore throws.
        yesterday = LocalDate.now().minus(1, ChronoUnit.DAYS);
    }

    /**
     * Checks the dates from the given date up to but not including yesterday
     * to see which days have not had a daily record saved yet. These records
     * are created and kept here in memory till later when the whole lot is
     * saved in one transaction.
     * <p>
     * @param mm
     * @param sr
     * @param eventDate_ starting date
     * @param dt
     * @param location
     */
    void check(final MatchesManager mm, final SearchResultStored sr, final LocalDate eventDate_, final DeviceType dt, final String location) {
        LocalDate eventDate = eventDate_;
        // Walks one day at a time up to but not including yesterday; a start date on or after
        // yesterday does nothing.
        while (eventDate.isBefore(yesterday)) {
            if (!containsDate(eventDate)) {
                // A date already in gaps gets this result added to its record, so several results
                // add up on one date.
                if (gaps.containsKey(eventDate)) {
                    // Matches are fetched again for every missing day, giving one store query per
                    // gap day.
                    final List<DailyRecordMatchDTO> matches = mm.getDailyRecordMatches(sr.getId());
                    gaps.get(eventDate).record(matches, sr, dt, location);
                } else {
                    final DailyRecord rec = new DailyRecord(eventDate);
                    final List<DailyRecordMatchDTO> matches = mm.getDailyRecordMatches(sr.getId());
                    rec.record(matches, sr, dt, location);
                    gaps.put(eventDate, rec);
                }
            }
            eventDate = eventDate.plus(1, ChronoUnit.DAYS);
        }
    }

    /**
     * Save the whole list of gap daily records created so far
     *
     * @param repo
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW, readOnly = false)
    public void save(final IDailyRecordRepository repo) {
        for (final Map.Entry<LocalDate, DailyRecord> entry : gaps.entrySet()) {
            LOG.log(Level.INFO, "Filled gap in daily record for {0} -> {1}", new Object[]{entry.getKey(), entry.getValue()});
            final DailyRecordStored stored = new DailyRecordStored(entry.getKey(), entry.getValue());
            repo.save(stored);
            // Saved dates are merged into the finished ranges, so later checks will not create
            // them again.
            mergeRange(createRange(entry.getKey()));
        }
        // Cleared only after every save returns; if a save throws, the remaining gaps stay in
        // memory.
        gaps.clear();
    }

    /**
     * Look up the date and see if it has a daily record
     *
     * @param date
     * @return
     */
    boolean containsDate(final LocalDate date) {
        return rangeContained(createRange(date));
    }

    /**
     * Check whether the given range is enclosed by one of the finished
     * daily record intervals.
     *
     * @param r
     * @return
     */
    private boolean rangeContained(final Range<LocalDate> r) {
        for (final Range<LocalDate> interval : finishedRecords) {
            // Linear scan; a date counts as covered only if a single interval encloses the whole
            // day range.
            if (interval.encloses(r)) {
                return true;
            }
        }
        return false;
    }

    private void mergeRange(final Range<LocalDate> toAdd) {
        final boolean inrange = rangeContained(toAdd);
        if (inrange) {
            return;
        }
        final ListIterator<Range<LocalDate>> iter = finishedRecords.listIterator();
        while (iter.hasNext()) {
            final Range<LocalDate> r = iter.next();
            // Merges into the first connected interval only; if that span now touches a second
            // interval, the two are not joined.
            if (r.isConnected(toAdd)) {
                iter.set(r.span(toAdd));
                return;
            }
        }
        // A range that touches no interval starts a new one, so the list order is insertion order,
        // not date order.
        finishedRecords.add(toAdd);
    }

    private Range<LocalDate> createRange(final LocalDate date) {
        // Closed on both ends: 1 Mar gives [1 Mar, 2 Mar], which connects with [2 Mar, 3 Mar].
        return Range.closed(date, date.plus(1, ChronoUnit.DAYS));
    }

    /**
     * Return the size of the list of existing finished interval
     * daily records.
     *
     * @return
     */
    int getRecordSize() {
        return finishedRecords.size();
    }
}
