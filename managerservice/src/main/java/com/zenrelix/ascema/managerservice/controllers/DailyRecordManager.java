package com.zenrelix.ascema.managerservice.controllers;

import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.managerdomain.domain.DailyRecordMatchDTO;
import com.zenrelix.ascema.managerdomain.domain.DailyRecordStored;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerdomain.domain.SearchResultStored;
import com.zenrelix.ascema.managerdomain.domain.TimePeriod;
import com.zenrelix.ascema.managerdomain.dto.DTOResult;
import com.zenrelix.ascema.managerdomain.web.HeroHeadlineNumbers;
import com.zenrelix.ascema.managerdomain.web.HeroRange;
import com.zenrelix.ascema.managerpersistence.EndpointStore;
import com.zenrelix.ascema.managerpersistence.IDailyRecordRepository;
import com.zenrelix.ascema.managerpersistence.results.MatchesManager;
import com.zenrelix.ascema.managerservice.controllers.results.ResultsManager;
import com.zenrelix.ascema.managerservice.domain.DailyRecord;

import jakarta.persistence.EntityManager;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Lazy
public class DailyRecordManager {

    private static final Logger LOG = Logger.getLogger(DailyRecordManager.class.getName());

    private static final int MAX_PATTERNS_TO_SHOW = 5;
    
    @Autowired
    private EndpointStore endpointStore;

    @Autowired
    private ResultsManager resultsManager;
    
    @Autowired 
    private MatchesManager matchesManager;
    
    @Autowired 
    private IDailyRecordRepository repo;
    
    @Autowired
    private EntityManager entityManager;
    
    private LocalDate lowestRecordDate = LocalDate.now();
    
    private LocalDate yesterday;
    
    /**
     * Load the finished daily records and do some prep for starting the job.
     * 
     * @return calculated gaps to speed up operation
     */
    public DailyRecordGaps loadFinishedDailyRecords() {
                
        DailyRecordGaps gaps = new DailyRecordGaps();
        int count = 0;

        // sort the items into a nice ordered list because iterator order is not necessarily guaranteed
        List<DailyRecordStored> all = new ArrayList<>();
        for (DailyRecordStored dr : repo.findAll()) {
            all.add(dr);
        }
        // Sorting ascending by record date means gaps receives dates in order; insertRecordForDate
        // is fed one date at a time, so any range building it does depends on this order.
        all.sort((a,b) -> {
            return a.getRecordDate().compareTo(b.getRecordDate());
        });
        
        for (DailyRecordStored dr: all) {
            LocalDate date = dr.getRecordDate();
            // lowestRecordDate starts at today, so with an empty table it stays today; otherwise
            // it ends at the earliest stored date.
            if ( date.isBefore(lowestRecordDate) ) {
                lowestRecordDate = date;
            }
            gaps.insertRecordForDate(date);
            ++count;
        }
        
        LOG.log(Level.INFO, "loaded {0} records into {1} ranges", new Object[]{count, gaps.getRecordSize()});
                
        return gaps;
    }
    
    /**
     * Process results. They are processed one day before current day because we
     * don't know definitively that all the results have been received until a 
     * whole period is finished.
     * 
     * @param gaps optional gap detection
     */
    @Transactional( readOnly = false )
    public synchronized void processResults(Optional<DailyRecordGaps> gaps) {
        // Get today. Started at 02:00 (This is when the process is scheduled) and it is still today.
        LocalDate today = LocalDate.now();
        LOG.log(Level.INFO, "Process daily results for yesterday. Today is {0}", today.toString());
        
        // subtract 1 day to get yesterday
        yesterday = today.minus(1, ChronoUnit.DAYS);
        
        // first check we have not already got this daily record
        Optional<DailyRecordStored> opt = repo.findById(yesterday);
        // The stored record for yesterday is the guard against running twice, for example when the
        // startup run and the 02:00 cron land on the same day.
        if ( opt.isPresent() ) {
            LOG.warning("Have already processed results today - not doing it again");
            return;
        }
                        
        // any results found this date will be recorded against this date
        DailyRecord recordToFill = new DailyRecord(yesterday);
        
        if ( gaps.isPresent() ) {
            // start() runs before any result is checked and save(repo) runs after the daily record
            // is saved, so gap state covers exactly this pass.
            gaps.get().start();
        }
        
        // for all registered devices
        for ( DeviceRegistration device: endpointStore.getAll(true, false) ) {

            // for all latest results for device that are finished
            for ( String instance: resultsManager.getLatestInstancesForDeviceWhereJobIsFinished(device.getDeviceId()) ) {

                // for all results in a task instance and device
                try ( Stream<DTOResult> stream = resultsManager.getResultsForTaskInstanceAndDevice(instance, device.getDeviceId()) ) {
                    stream.forEach(r -> {                        
                        // process the result
                        processResult(r, recordToFill, device, gaps);
                    });
                }
                
            }

            // for all quarantined results in for the device
            try ( Stream<DTOResult> stream = resultsManager.getResultsInQuarantine(device.getDeviceId()) ) {
                // Quarantined results for the device are streamed once per device, after all
                // its finished instances.
                stream.forEach(r -> {                        
                    // process the result
                    processResult(r, recordToFill, device, gaps);
                });
            }
        }
        
        // store the daily record
        repo.save( new DailyRecordStored(yesterday, recordToFill) );
        
        if (gaps.isPresent() ) {
            gaps.get().save(repo);
        }
        
        LOG.log(Level.INFO, "created daily record");
    }    
    
    /**
     * Process the result in DTO format. Note
     * 1. results without matches enrichment are not processed
     * 2. results that have an event date after yesterday are not processed
     * 
     * @param br result to process
     * @param recordToFill record to fill (this indirectly accumulates stats between multiple calls to processResult)
     * @param device the device that produced this result
     * @param gaps proof that no results were found for any dates before the last full day so that we don't need to check
     */
    private void processResult(final DTOResult br, final DailyRecord recordToFill, final DeviceRegistration device, final Optional<DailyRecordGaps> gaps) {
                
        // The event instant is converted in the system default zone, so the day a result counts
        // against depends on the server zone setting.
        LocalDate eventDate = br.getEventDate().atZone(ZoneId.systemDefault()).toLocalDate();
        // yesterday must be set before this runs; processResults assigns it first, and results
        // dated today or later are dropped because that day is not complete.
        if ( eventDate.isAfter(yesterday) ) {
            // don't add data for today because the day is not finished yet
            return;
        }
        
        DeviceType dt = device.getDeviceType();
        String location = device.getManagerName();
                
        // lowestRecordDate can move earlier here too, so getFullRange and getAvailableRanges
        // follow dates seen in results as well as in stored records.
        if ( eventDate.isBefore(lowestRecordDate) ) {
            lowestRecordDate = eventDate;
        }
        
        // load the stored result with the match enrichment
        Optional<SearchResultStored> opt = resultsManager.getResultById( br.getId() );
        if ( opt.isPresent() ) {
            
            // store a flag that we haven't received data for this date
            // but only for dates that are not yesterday
            if (gaps.isPresent() ) {
                // Gap checks skip yesterday itself; only earlier days can be older data that
                // missed its daily record.
                if ( eventDate.isBefore(yesterday)) {
                    gaps.get().check(matchesManager, opt.get(), eventDate, dt, location);
                }
            }

            // get the matches for the record
            List<DailyRecordMatchDTO> matches = matchesManager.getDailyRecordMatches(opt.get().getId());

            // record the patterns for this result
            recordToFill.record(matches, opt.get(), dt, location);
            
            // detach the stored result from this session
            entityManager.detach( opt.get() );
        }
    }
            
    /**
     * Get data points between two dates for the requested time period.
     * The data points can be quite highly aggregated for periods bigger than daily.
     * 
     * @param from start of period
     * @param to end of period
     * @param timeperiod which period to include (day, week, month, year)
     * @return the data for the period, averaged out for the time period requested
     */
    @Transactional( readOnly = true )
    public List<DailyRecord> getRecordsBetween(Date from, Date to, TimePeriod timeperiod) {
                
        List<DailyRecord> ret = new ArrayList<>();
        
        if ( timeperiod.equals(TimePeriod.DAILY) ) {
            
            // get the list
            List<DailyRecordStored> stored = repo.findAllByRecordDateBetween(DailyRecord.asLocalDate(from), DailyRecord.asLocalDate(to));
            
            // the record stored contains the aggregated data for the day, so unroll it
            if ( stored != null ) {
                for (DailyRecordStored s: stored) {
                    Optional<DailyRecord> opt = s.getRecord();
                    if ( opt.isPresent() ) {
                        DailyRecord dr = opt.get();
                        // Daily data points are labelled with the ISO date of the record, for
                        // example 2024-03-05.
                        dr.setLabel(dr.getRecordDate().toString());                    
                        ret.add(dr);
                    }
                }
            }
        }
        else {
            
            // get list of date ranges between the date range 
            List<Pair<LocalDate,LocalDate>> dList = DateRangeHelper.getFistAndLastDaysOfPeriod(DailyRecord.asLocalDate(from), DailyRecord.asLocalDate(to), timeperiod);
                
            // convert to a list we an change if we want to add the previous range
            LinkedList<Pair<LocalDate,LocalDate>> dates = new LinkedList<>(dList);

            // if we got only one range then also get the previous one (e.g. see data for this year and previous year)
            if ( dates.size() == 1 ) {
                Optional<Pair<LocalDate,LocalDate>> prev = DateRangeHelper.getFirstAndLastDaysOfPreviousPeriod(DailyRecord.asLocalDate(from), DailyRecord.asLocalDate(to), timeperiod);
                if (prev.isPresent() ) {
                    // push adds at the head of the list, so the previous period's point comes
                    // before the current one in the returned list.
                    dates.push(prev.get());
                }
            }
            
            // iterate over them
            for ( Pair<LocalDate,LocalDate> range: dates  ) {
                
                // we now have lists of days, lets get the objects for each day and average them out
                List<DailyRecordStored> drs = repo.findAllByRecordDateBetween(range.getLeft(), range.getRight());
                if ( drs != null && ! drs.isEmpty() ) {
                    
                    // create ONE average data point from the multiple days that are found inside the time range
                    ret.add(createAverageDataPoint(drs, range));
                }
                else {
                    LOG.log(Level.WARNING, "No record found for {0}", range);
                }
            }            
        }

        // Truncation runs before zero filling, so only the top patterns across the whole result
        // are padded into each record.
        truncatePatterns(ret);
        ret = fillEmptyValuesWithZero(ret);
        
        return ret;
    }
    
    /**
     * Average out the counts inside each daily record in the period
     * 
     * @param drs list of daily records
     * @param range group these and average them out
     * @return one data point averaged over the records in the range
     */
    private DailyRecord createAverageDataPoint(List<DailyRecordStored> drs, Pair<LocalDate, LocalDate> range) {
        DailyRecord ret = new DailyRecord(range.getLeft());
        ret.setEndDate(range.getRight());
        
        // label is the ISO formatted end date of the range
        ret.setLabel(range.getRight().format(DateTimeFormatter.ISO_DATE));

        // The year label comes from the range start, so a range that crosses a year boundary is
        // labelled with the earlier year.
        ret.setYearLabel(Integer.toString(range.getLeft().getYear()));
        
        for ( DailyRecordStored stored: drs) {            
            if ( stored.getRecord().isPresent()) {
                ret.merge(stored.getRecord().get());
            }
        }

        // average over the number of stored records in the range
        ret.averageAllCount(drs.size());        
        
        return ret;
    }    
    
    /**
     * Get the start and end data for the whole range of available dates.
     * This is the range for which there is data for this instance of ASCEMA.
     * The indication of whether the range is valid for the period is also incuded.
     * This function rounds the start and end of the range to suit the time period
     * requested.
     * 
     * @param tp time period
     * @return whole range that can be selected within the time period
     */
    public HeroRange getFullRange(TimePeriod tp) {
        // yesterday is set only by processResults, so before the first run it is null when
        // HeroRange is built here.
        HeroRange ret = new HeroRange(tp, lowestRecordDate, yesterday);
        if ( ret.isSelectedRangeValid() ) {            

            // round the selected range so that it goes from whole week to whole week and so on
            LocalDate low = DateRangeHelper.getFirstDayAfterInFullPeriod(lowestRecordDate, tp);
            // The range is rounded inwards to whole periods: low moves forward to a period start
            // and high moves back to a period end.
            LocalDate high = DateRangeHelper.getLastDayBeforeInFullPeriod(yesterday, tp);    
            ret.setRange(low, high);
            
            // if the rounded range is valid for the period then get some more stats
            if ( ret.isRangeValid() ) {

                // get how many data points we would have for these data
                ret.setNumDataPointsAvailable( DateRangeHelper.numPeriodsInRange(low, high, tp));                
            }
        }
        return ret;
    }
    
    /**
     * Get the time periods for which there are datapoints available.
     * Returns the time periods where there is more data than one data point for the time
     * period.
     * 
     * @return time periods with more than one data point
     */
    public List<TimePeriod> getAvailableRanges() {
        List<TimePeriod> ret = new ArrayList<>();
        for ( TimePeriod tp: TimePeriod.values() ) {
            LocalDate start = DateRangeHelper.getFirstDayAfterInFullPeriod(lowestRecordDate, tp);
            // yesterday is null until processResults has run once, so this method and getLastDate
            // depend on the scheduler having run first.
            LocalDate end = DateRangeHelper.getLastDayBeforeInFullPeriod(yesterday, tp);
            long numRanges = DateRangeHelper.numPeriodsInRange(start, end, tp);
            // A period is offered only if at least two whole periods fit between the rounded
            // dates; a single data point is not enough.
            if ( numRanges > 1 ) {
                ret.add(tp);
            }       
        }        
        return ret;
    }

    /**
     * Get hero range data for a specific start/end range.
     * This is for when the user has selected a range of dates and we want to
     * calculate the per-period dates within that.
     * 
     * @param tp time period
     * @param start start date hat the user selected in the UI
     * @param end end date selected by user in the UI
     * @return range rounded to the time period
     */
    public HeroRange getRange(TimePeriod tp, Date start, Date end) {
        
        LocalDate lStart = DailyRecord.asLocalDate(start);
        LocalDate lEnd = DailyRecord.asLocalDate(end);
        
        HeroRange ret = new HeroRange(tp, lStart, lEnd);
        if ( ret.isSelectedRangeValid() ) {

            // round the selected range so that it goes from whole week to whole week and so on
            LocalDate low = DateRangeHelper.getFirstDayAfterInFullPeriod(lStart, tp);
            // The selected dates are rounded inwards to whole periods in the same way as
            // getFullRange.
            LocalDate high = DateRangeHelper.getLastDayBeforeInFullPeriod(lEnd, tp);    
            ret.setRange(low, high);
            
            if ( ret.isRangeValid() ) {
                
                // get how many data points we would have for these data
                ret.setNumDataPointsAvailable( DateRangeHelper.numPeriodsInRange(low, high, tp));                
            }
        }
        return ret;
    }        
   
    /**
     * Get the first date where data exists in the period.
     * The date returned is the first day in the period.
     * 
     * @param tp time period
     * @return first date with data in it
     */
    public Date getFirstDate(TimePeriod tp) {
        return DailyRecord.asDate( DateRangeHelper.getFirstDayAfterInFullPeriod(lowestRecordDate, tp));
    }
    
    /**
     * Get the last date where data exists in the period.
     * The date returned is the last day in the period.
     * 
     * @param tp time period
     * @return last date with data in it
     */
    public Date getLastDate(TimePeriod tp) {
        return DailyRecord.asDate( DateRangeHelper.getLastDayBeforeInFullPeriod(yesterday, tp));
    }
    
    /**
     * Get the daily record object for date.
     * 
     * @param date date to get.
     * @return optional daily record
     */
    private Optional<DailyRecord> getDailyRecord(Date date) {
        return getDailyRecord(DailyRecord.asLocalDate(date));
    }
    
    /**
     * Get the daily record object for date.
     * 
     * @param date date to get.
     * @return optional daily record
     */
    private Optional<DailyRecord> getDailyRecord(LocalDate date) {
        
        DailyRecordStored drs = repo.findByRecordDate(date);
        if ( drs != null ) {
            Optional<DailyRecord> opt = drs.getRecord();
            if ( opt.isPresent() ) {
                return Optional.of(opt.get());
            }            
        }
        
        return Optional.empty();
    }
        
    /**
     * Calculate and get the stats that are displayed on the headline numbers
     * on the hero panel.
     * 
     * Period is start date day + 1 to end date day inclusive.
     * i.e. if start date is midnight 1st Sept, and end date is midnight 8th Sept then
     * data for 2nd to 8th Sept is included.
     * 
     * @param start date of period
     * @param end end date of period
     * @param tp time period 
     * @return headline numbers
     */
    @Transactional(readOnly = true)
    public HeroHeadlineNumbers getHeadlineNumbers(Date start, Date end, TimePeriod tp) {
        
        // load the start and end records
        Optional<DailyRecord> startRecordOpt = getDailyRecord(DailyRecord.asLocalDate(start).minusDays(1));
        Optional<DailyRecord> endRecordOpt = getDailyRecord(end);
        
        // if the start record does not exist then it is the first day of
        // heroes. Make the record empty so that we show all the data.
        if ( ! startRecordOpt.isPresent() ) {
            // @TODO: maybe the period should just be the first day? to avoid copying in the existing stuff when the user first logs on
            startRecordOpt = Optional.of(new DailyRecord());
        }
        
        // end record does not exist, this is not likely but just in case
        // just create an empty one. no data will be returned
        if ( ! endRecordOpt.isPresent() ) {
            LOG.log(Level.WARNING, "No daily record for emd date {0}", end);
            endRecordOpt = Optional.of(new DailyRecord());
        }
        
        // get the daily records
        DailyRecord startdr = startRecordOpt.get();
        DailyRecord enddr = endRecordOpt.get();
        
        // get the diff between them, this is the data for this period
        DailyRecord period = enddr.diff(startdr);
        
        // get the stats for this period
        int foundinperiod = period.getTotalCountsByStatusAndReason();
        int resolvedinperiod = period.getTotalResolvedByCount();
        // Outstanding is a level at one time, not a flow, so it comes from the end record instead
        // of the difference.
        int outstandinginperiod = enddr.getTotalOutstandingByCount();
        
        // get the change figures against start of period
        HeroHeadlineNumbers.ChangeDataPoint matchesfound = new HeroHeadlineNumbers.ChangeDataPoint(startdr.getTotalCountsByStatusAndReason(), enddr.getTotalCountsByStatusAndReason());
        HeroHeadlineNumbers.ChangeDataPoint resolved = new HeroHeadlineNumbers.ChangeDataPoint(startdr.getTotalResolvedByCount(), enddr.getTotalResolvedByCount());
        HeroHeadlineNumbers.ChangeDataPoint outstanding = new HeroHeadlineNumbers.ChangeDataPoint(startdr.getTotalOutstandingByCount(), enddr.getTotalOutstandingByCount());
        
        // get the last comparable period
        Optional<Pair<LocalDate, LocalDate>> opt = DateRangeHelper.getFirstAndLastDaysOfPreviousPeriod(DailyRecord.asLocalDate(start), DailyRecord.asLocalDate(end), tp);
        if ( opt.isPresent() ) {
            
            // get the period
            Pair<LocalDate, LocalDate> previousrage = opt.get();
            
            // if this was in the past, and exists
            if ( repo.existsByRecordDate( previousrage.getLeft() )) {
                                
                // get the dates as date
                Date comparableperiodstart = DailyRecord.asDate(previousrage.getLeft());
                Date comparableperiodend = DailyRecord.asDate(previousrage.getRight());

                // get the daily records
                Optional<DailyRecord> previousStartRecordOpt = getDailyRecord(DailyRecord.asLocalDate(comparableperiodstart).minusDays(1));
                Optional<DailyRecord> previousEndRecordOpt = getDailyRecord(comparableperiodend);

                // if the daily record does not exist then create one (simplifies the rest of the code)
                // this is a short-date range though
                if ( ! previousStartRecordOpt.isPresent() ) {
                    previousStartRecordOpt = Optional.of(new DailyRecord());
                }
                if ( ! previousEndRecordOpt.isPresent() ) {
                    previousEndRecordOpt = Optional.of(new DailyRecord());
                }

                // get the daily records
                DailyRecord previousstartdr = previousStartRecordOpt.get();
                // previousEndRecordOpt is filled with an empty record when missing, like endRecordOpt for the current period.
                DailyRecord previousenddr = previousEndRecordOpt.get();

                // get the diff between them, this is the data for this period
                DailyRecord previousperiod = previousenddr.diff(previousstartdr);

                // get the stats for this period
                int foundinpreviousperiod = previousperiod.getTotalCountsByStatusAndReason();
                int resolvedinpreviousperiod = previousperiod.getTotalResolvedByCount();
                int outstandinginpreviousperiod = previousenddr.getTotalOutstandingByCount();

                // get the change figures against start of period
                HeroHeadlineNumbers.ChangeDataPoint matchesfoundagainstpast = new HeroHeadlineNumbers.ChangeDataPoint(foundinpreviousperiod, foundinperiod);
                HeroHeadlineNumbers.ChangeDataPoint resolvedagainstpast = new HeroHeadlineNumbers.ChangeDataPoint(resolvedinpreviousperiod, resolvedinperiod);
                HeroHeadlineNumbers.ChangeDataPoint outstandingagainstpast = new HeroHeadlineNumbers.ChangeDataPoint(outstandinginpreviousperiod, outstandinginperiod);
                                
                HeroHeadlineNumbers ret = new HeroHeadlineNumbers(foundinperiod, resolvedinperiod, outstandinginperiod, matchesfound, resolved, outstanding);
                ret.setComparableperiodexists(true);
                ret.setComparableperiodstart(comparableperiodstart);
                ret.setComparableperiodend(comparableperiodend);
                ret.setMatchesfoundagainstpast(matchesfoundagainstpast);
                ret.setResolvedagainstpast(resolvedagainstpast);
                ret.setOutstandingagainstpast(outstandingagainstpast);
                
                return ret;
            }
        }
        
        // if we get to here then a previous comparable period does not exist
        return new HeroHeadlineNumbers(foundinperiod, resolvedinperiod, outstandinginperiod, matchesfound, resolved, outstanding);
    }
    
    /**
     * Add in devicetypes (etc) from other daily record to this daily record.
     * Do this because patterns/locations may appear in the second record that
     * were not present in this record. e.g merging two dailyrecords in the period
     * to create a data point
     * 
     * @param dailyrecords merge into this list
     */
    private List<DailyRecord> fillEmptyValuesWithZero(List<DailyRecord> dailyrecords) {
        
        // accumulate all the device types in all the daily records
        Set<DeviceType> devicetypes = new HashSet<>();
        Set<String> locations = new HashSet<>();
        Set<String> patterns = new HashSet<>();
        Set<NamedArea> namedareas = new HashSet<>();
        // Each map stage adds to the sets as a side effect, and forEachOrdered at the end is what
        // drives the stream.
        dailyrecords
            .stream()
            .map(dr -> { devicetypes.addAll(dr.getCountByDeviceType().keySet()); return dr; })
            .map(dr -> { locations.addAll(dr.getCountByLocation().keySet()); return dr; })
            .map(dr -> { patterns.addAll(dr.getCountByPattern().keySet()); return dr; })
            .forEachOrdered(dr -> { namedareas.addAll(dr.getCountByNamedArea().keySet()); });        
            
        // now go through again and add in the other stuff to each daily record
        dailyrecords
            .stream()
            .map(dr -> { devicetypes.forEach( d -> { dr.getCountByDeviceType().putIfAbsent(d, 0); }); return dr; })
            .map(dr -> { locations.forEach( s -> { dr.getCountByLocation().putIfAbsent(s, 0); }); return dr; })
            .map(dr -> { patterns.forEach( p -> { dr.getCountByPattern().putIfAbsent(p, 0); }); return dr; })
            .forEachOrdered(dr -> { namedareas.forEach( na -> { dr.getCountByNamedArea().putIfAbsent(na, 0); }); });        
        
        return dailyrecords;
    }

    /**
     * Truncate patterns to top five over the provided collection of dailyrecords.
     * 
     * @param dailyrecords the entire collection that we should find patterns for
     */
    private void truncatePatterns(List<DailyRecord> dailyrecords) {
        
        // Pattern counts are added up over every returned data point, so the top list is chosen
        // for the whole chart and not per point.
        Map<String, Integer> totals = new HashMap<>();
        
        // go through all daily records and accumulate the pattern counts
        dailyrecords.forEach( dr -> {
            dr.getCountByPattern().entrySet().forEach(entry -> {
                String key = entry.getKey();
                if ( totals.containsKey(key) ) {
                    totals.put( key, totals.get(key) + entry.getValue() );
                }
                else {
                    totals.put(key, entry.getValue() );
                }
            });            
        });
        
        // sort totals by value, then extract the first 5 
        LinkedHashMap<String, Integer> sorted = totals.entrySet().stream()
                .sorted(Collections.reverseOrder(Map.Entry.<String, Integer>comparingByValue()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e2, LinkedHashMap::new));
        
        // get the the most frequent patterns, up to MAX_PATTERNS_TO_SHOW
        Set<String> top5Patterns = new HashSet<>();
        if ( sorted.size() <= MAX_PATTERNS_TO_SHOW ) {
            // This is a live key view of sorted; it is only read by removePatternsNotIn, so sorted
            // is not changed.
            top5Patterns = sorted.keySet();
        } else {
            Iterator<String> iter = sorted.keySet().iterator();
            // sorted holds more than MAX_PATTERNS_TO_SHOW keys here, so next() always has a value.
            for (int i = 0; i < MAX_PATTERNS_TO_SHOW; ++i) {
                top5Patterns.add(iter.next());
            }
        }
        
        // now go through the data set once more and remove the patterns that are not in the list
        for ( DailyRecord dr: dailyrecords ) {
            // Patterns outside the top set are removed from every record, including records where
            // they had the largest counts.
            dr.removePatternsNotIn(top5Patterns);
        }
    }

}
