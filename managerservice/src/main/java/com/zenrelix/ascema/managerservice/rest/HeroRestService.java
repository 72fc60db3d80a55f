/*
 * Serves dashboard figures under /api/hero, each read from DailyRecordManager for a time period
 * chosen by its ordinal. Clients can ask which periods have data, the first and last dates of a
 * period, its full or a bounded range, headline numbers and per-day records, and can trigger a
 * refresh that loads finished daily records and then processes their gaps.
 */
package com.zenrelix.ascema.managerservice.rest;

import com.zenrelix.ascema.managerdomain.domain.TimePeriod;
import com.zenrelix.ascema.managerdomain.web.HeroDataRecord;
import com.zenrelix.ascema.managerdomain.web.HeroHeadlineNumbers;
import com.zenrelix.ascema.managerdomain.web.HeroRange;
import com.zenrelix.ascema.managerservice.controllers.DailyRecordGaps;
import com.zenrelix.ascema.managerservice.controllers.DailyRecordManager;
import com.zenrelix.ascema.managerservice.domain.DailyRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/hero")
public class HeroRestService {

    /**
     * With lazy injection the real manager is resolved on first use by a request, not when this
     * controller is built.
     */
    @Autowired
    @Lazy
    private DailyRecordManager dailyRecordManager;

    @RequestMapping(value = "/first/{tp}")
    public Date first(@PathVariable("tp") int tp) {
        // The path value indexes TimePeriod.values(), so 0 picks the first declared period; a
        // negative value or one past the last constant throws ArrayIndexOutOfBoundsException.
        return dailyRecordManager.getFirstDate(TimePeriod.values()[tp]);
    }

    @RequestMapping(value = "/last/{tp}")
    public Date last(@PathVariable("tp") int tp) {
        return dailyRecordManager.getLastDate(TimePeriod.values()[tp]);
    }

    // returns the ordinals of the time periods that have data
    @RequestMapping(value = "/avaliableperiods")
    public int[] getAvailableRanges() {
        List<TimePeriod> valid = dailyRecordManager.getAvailableRanges();
        int[] ret = new int[valid.size()];
        for (int i = 0; i < valid.size(); ++i) {
            ret[i] = valid.get(i).ordinal();
        }
        return ret;
    }

    @PostMapping("/fullrange")
    public ResponseEntity<HeroRange> getFullRanges(@RequestParam("tp") int tp) {
        HeroRange ret = dailyRecordManager.getFullRange(TimePeriod.values()[tp]);
        return new ResponseEntity(ret, HttpStatus.OK);
    }

    @PostMapping("/range")
    public ResponseEntity<HeroRange> getRanges(@RequestParam("from") @DateTimeFormat(pattern = "yyyy-MM-dd") Date from,
            @RequestParam("to") @DateTimeFormat(pattern = "yyyy-MM-dd") Date to, @RequestParam("tp") int tp) {
        HeroRange ret = dailyRecordManager.getRange(TimePeriod.values()[tp], from, to);
        return new ResponseEntity(ret, HttpStatus.OK);
    }

    @PostMapping("/headlinenumbers")
    public ResponseEntity<HeroHeadlineNumbers> getHeadlineNumbers(
            @RequestParam("from") @DateTimeFormat(pattern = "yyyy-MM-dd") Date from,
            @RequestParam("to") @DateTimeFormat(pattern = "yyyy-MM-dd") Date to, @RequestParam("tp") int timePeriod) {
        // Same ordinal lookup as above, though the manager takes the dates before the period here,
        // unlike getRange.
        TimePeriod tp = TimePeriod.values()[timePeriod];
        HeroHeadlineNumbers ret = dailyRecordManager.getHeadlineNumbers(from, to, tp);
        return new ResponseEntity(ret, HttpStatus.OK);
    }

    @GetMapping("/updatedailyrecords")
    public void updatedailyrecords() {
        // Gaps are loaded first because processing takes them as input; Optional.of requires that
        // this result is not null.
        DailyRecordGaps gaps = dailyRecordManager.loadFinishedDailyRecords();
        dailyRecordManager.processResults(Optional.of(gaps));
    }

    @PostMapping("/dailyrecords")
    public ResponseEntity<List<HeroDataRecord>> getDailyRecords(
            @RequestParam("from") @DateTimeFormat(pattern = "yyyy-MM-dd") Date from,
            @RequestParam("to") @DateTimeFormat(pattern = "yyyy-MM-dd") Date to, @RequestParam("tp") int timePeriod) {
        TimePeriod tp = TimePeriod.values()[timePeriod];
        List<DailyRecord> daily = dailyRecordManager.getRecordsBetween(from, to, tp);
        // Sorting uses DailyRecord's natural order and changes the returned list in place, so that
        // list must be mutable; each record is then converted using the same period.
        Collections.sort(daily);

        List<HeroDataRecord> ret = new ArrayList<>();

        for (DailyRecord d : daily) {
            ret.add(new HeroDataRecord(d, tp));
        }

        return new ResponseEntity(ret, HttpStatus.OK);
    }

}
