/*
 * Static date arithmetic that splits a date range into whole calendar periods and finds the
 * matching earlier range for comparison. Periods are days, Monday-to-Sunday weeks, calendar
 * months, quarters starting in January, April, July and October, and calendar years.
 * getFistAndLastDaysOfPeriod walks backwards from the end date. It uses
 * getLastDayBeforeInFullPeriod to snap to a period end, then getPreviousLastDay with
 * getFirstDayAfterInFullPeriod to find that period's start. numPeriodsInRange gives the range
 * length that getFirstAndLastDaysOfPreviousPeriod uses to shift the range back.
 */
package com.zenrelix.ascema.managerservice.controllers;

import com.zenrelix.ascema.managerdomain.domain.TimePeriod;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Month;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;

public class DateRangeHelper {
    private final static Logger LOG = Logger.getLogger(DateRangeHelper.class.getName());
    
    
    
    /**
     * Returns the given date when it is the last day of a period, otherwise the last day of the
     * period before. For WEEKLY, a Wednesday gives the Sunday three days earlier. Unknown periods
     * log and return null.
     */
    static LocalDate getLastDayBeforeInFullPeriod(LocalDate yesterday, TimePeriod tp) {    
        switch (tp) {
            case ANNUALLY:
                return decemberthirtyFirstBefore(yesterday);
            case DAILY:
                return yesterday;
            case MONTHLY:
                return endMonthBefore(yesterday);
            case QUARTERLY:
                return endQuarterBefore(yesterday);
            case WEEKLY:
                return endWeekBefore(yesterday);
            default:
                LOG.log(Level.SEVERE, "unknown TimePeriod {0}", tp);
                return null;
        }
    }

    
    /**
     * Returns the given date when it is the first day of a period, otherwise the first day of the
     * next one. For MONTHLY, the 14th of a month gives the 1st of the following month.
     */
    static LocalDate getFirstDayAfterInFullPeriod(LocalDate lowestData, TimePeriod tp) {    
        switch (tp) {
            case ANNUALLY:
                return janFirstAfter(lowestData);
            case DAILY:
                return lowestData;
            case MONTHLY:
                return firstMonthAfter(lowestData);
            case QUARTERLY:
                return firstQuarterAfter(lowestData);
            case WEEKLY:
                return firstWeekAfter(lowestData);
            default:
                LOG.log(Level.SEVERE, "unknown TimePeriod {0}", tp);
                return null;
        }
    }
    

    /**
     * Counts periods inclusively and returns 0 when start is after end. MONTHLY counts whole
     * months between the dates plus one: 1 January to 31 March gives 2 + 1 = 3, but 15 January to
     * 14 February gives 0 + 1 = 1. QUARTERLY divides those months by three, so 1 January to 31
     * December gives 11 / 3 + 1 = 4. ANNUALLY counts the calendar years touched, whatever the
     * days.
     */
    static long numPeriodsInRange(LocalDate start, LocalDate end, TimePeriod tp) {
        if (start.isAfter(end))
            return 0l;

        switch (tp) {
            case ANNUALLY:
                return end.getYear() - start.getYear() + 1l;
                
            case DAILY:
                return ChronoUnit.DAYS.between(start, end) +1l;
                
            case MONTHLY:
                return ChronoUnit.MONTHS.between(start, end) +1l;
                
            case QUARTERLY:
                return (ChronoUnit.MONTHS.between(start, end) / 3l) + 1l;
                
            case WEEKLY:
                return ChronoUnit.WEEKS.between(start, end) + 1l;
                
            default:
                return 0l;
        }

    }

    
    
    /**
     * Lists the whole periods that fit inside start..end, most recent first, and drops partial
     * periods at either end. Example, MONTHLY from 1 January to 15 March: the first pass ends at
     * the end of February and starts on 1 February. The next pass gives 1 to 31 January. The pass
     * after starts on 1 December, before start, so the loop stops with two pairs.
     */
    static List<Pair<LocalDate,LocalDate>> getFistAndLastDaysOfPeriod(LocalDate start, LocalDate end, TimePeriod tp) {
        List<Pair<LocalDate,LocalDate>> ret = new ArrayList<>();

        if (start.isAfter(end)) {
            LOG.log(Level.WARNING, "start {0} is after end {1}", new Object[]{start, end});
            return ret;
        }
        
        while (true) {
            LocalDate ld = getLastDayBeforeInFullPeriod(end, tp);
            LocalDate sd;
            
            if (tp.equals(TimePeriod.DAILY))
                sd = ld;    // a daily period starts and ends on the same day
            else {
                // Stepping back one period from the end lands inside the previous period, and
                // moving forward to the next period start gives this period's first day. For
                // QUARTERLY, 30 June minus three months is 30 March, whose next quarter start is 1
                // April.
                LocalDate sp = getPreviousLastDay(ld, tp);
                sd= getFirstDayAfterInFullPeriod(sp, tp);
            }

            if (sd.isBefore(start))
                break;

            ret.add(Pair.of(sd, ld));

            // The next pass searches only before this period, so each period is listed once; the
            // loop ends only through the break above.
            end = ld.minus(1, ChronoUnit.DAYS);
        }
        
        return ret;
    }
    
    
    
    /**
     * Returns the range of the same length, in whole periods, that ends before start. It is empty
     * when start is after end or the period is unknown. DAILY from the 10th to the 16th counts 7
     * days and gives the 3rd to the 9th.
     */
    static Optional<Pair<LocalDate,LocalDate>> getFirstAndLastDaysOfPreviousPeriod(LocalDate start, LocalDate end, TimePeriod tp) {

        if (start.isAfter(end)) {
            LOG.log(Level.WARNING, "start {0} is after end {1}", new Object[]{start, end});
            return Optional.empty();
        }

        long numofperiods = numPeriodsInRange(start, end, tp);
        LocalDate previousstartdate = null;
        LocalDate previousenddate = null;

        switch (tp) {
            case ANNUALLY:
                previousstartdate = start.minus(numofperiods, ChronoUnit.YEARS);
                previousenddate = end.minus(numofperiods, ChronoUnit.YEARS);
                break;
            
            case DAILY:
                previousstartdate = start.minus(numofperiods, ChronoUnit.DAYS);
                previousenddate = end.minus(numofperiods, ChronoUnit.DAYS);
                break;
                
            case MONTHLY:
                // MONTHLY recounts from the first of each month, so any month touched counts. 10
                // March to 20 May gives 3, which shifts the range to 10 December and 20 February;
                // these are then widened to 1 December and the last day of February.
                numofperiods = ChronoUnit.MONTHS.between(start.withDayOfMonth(1), end.withDayOfMonth(1)) + 1l;
                previousstartdate = start.minus(numofperiods, ChronoUnit.MONTHS);
                previousenddate = end.minus(numofperiods, ChronoUnit.MONTHS);
                previousstartdate = previousstartdate.withDayOfMonth(1);
                previousenddate = previousenddate.withDayOfMonth(previousenddate.lengthOfMonth());            
                break;

            case QUARTERLY:
                // QUARTERLY shifts by whole quarters of months. 1 April to 30 June gives 2 / 3 + 1
                // = 1, so the range moves back three months to 1 January and 30 March, and the end
                // is widened to 31 March.
                numofperiods = ChronoUnit.MONTHS.between(start.withDayOfMonth(1), end.withDayOfMonth(1)) / 3l + 1l;
                previousstartdate = start.minus(numofperiods * 3l, ChronoUnit.MONTHS);
                previousenddate = end.minus(numofperiods * 3l, ChronoUnit.MONTHS);
                previousstartdate = previousstartdate.withDayOfMonth(1);
                previousenddate = previousenddate.withDayOfMonth(previousenddate.lengthOfMonth());
                break;
                
            case WEEKLY:
                previousstartdate = start.minus(numofperiods, ChronoUnit.WEEKS);
                previousenddate = end.minus(numofperiods, ChronoUnit.WEEKS);
                break;
                
            default:
                break;
        }

        if (previousstartdate != null && previousenddate != null) {
            Pair<LocalDate, LocalDate> previousdatepair = Pair.of(previousstartdate, previousenddate);
            return Optional.of(previousdatepair);
        } else {
            return Optional.empty();
        }
    }

    
    
    
    /**
     * Steps back one period length. For month ends the day may be clamped: 31 March minus one
     * month is 28 or 29 February, which is still inside the previous month.
     */
    private static LocalDate getPreviousLastDay(LocalDate ld, TimePeriod tp) {
        switch (tp) {
            case ANNUALLY:
                return ld.minus(1, ChronoUnit.YEARS);
            case DAILY:
                return ld.minus(1, ChronoUnit.DAYS);
            case MONTHLY:
                return ld.minus(1, ChronoUnit.MONTHS);
            case QUARTERLY:
                return ld.minus(3, ChronoUnit.MONTHS);
            case WEEKLY:
                return ld.minus(1, ChronoUnit.WEEKS);
            default:
                LOG.log(Level.SEVERE, "unknown TimePeriod {0}", tp);
                return null;
        }
    }
    
    
    
    
    /**
     * Day 1 of the year is returned as is; any other day moves to 1 January of the next year.
     */
    private static LocalDate janFirstAfter(LocalDate lowestData) {
        if (lowestData.getDayOfYear() == 1)
            return lowestData;
        
        int year = lowestData.getYear();
        year++;
        
        return LocalDate.of(year, Month.JANUARY, 1);
    }

    
    
    /**
     * Any day after the 1st moves to the 1st of the next month; adding one month rolls December
     * into January of the next year.
     */
    private static LocalDate firstMonthAfter(LocalDate lowestData) {
        if (lowestData.getDayOfMonth() == 1)
            return lowestData;
    
        LocalDate ret = LocalDate.of(lowestData.getYear(), lowestData.getMonth(), 1);
        return ret.plus(1, ChronoUnit.MONTHS);
    }

    
    
    private static LocalDate firstQuarterAfter(LocalDate lowestData) {
        Month month = lowestData.getMonth();

        // Only the 1st of January, April, July or October is already a quarter start.
        boolean quarterMonth = (month.equals(Month.JANUARY) || month.equals(Month.APRIL) || month.equals(Month.JULY) || month.equals(Month.OCTOBER));
        
        if (lowestData.getDayOfMonth() == 1 && quarterMonth) {
            return lowestData;
        }
        
        Month nextQuarter = Month.JANUARY;
        int year = lowestData.getYear();
        
        switch (month) {
            case JANUARY:
            case FEBRUARY:
            case MARCH:
                nextQuarter = Month.APRIL;
                break;
                
            case APRIL:
            case MAY:
            case JUNE:
                nextQuarter = Month.JULY;
                break;
                
            case JULY:
            case AUGUST:
            case SEPTEMBER:
                nextQuarter = Month.OCTOBER;
                break;
                
            // October to December keep nextQuarter as January and move to the next year.
            default:
                year++;
        }
        
        return LocalDate.of(year, nextQuarter, 1);
    }

    
    private static LocalDate firstWeekAfter(LocalDate lowestData) {
        if (lowestData.getDayOfWeek().equals(DayOfWeek.MONDAY))
            return lowestData;
        
        // next() moves strictly forward, so any day from Tuesday to Sunday gives the following
        // Monday.
        return lowestData.with(TemporalAdjusters.next(DayOfWeek.MONDAY));
    }
    
    
    /**
     * Any date other than 31 December gives 31 December of the previous year.
     */
    private static LocalDate decemberthirtyFirstBefore(LocalDate yesterday) {
        LocalDate lastDayOfYear =  yesterday.with(TemporalAdjusters.lastDayOfYear()); 

        if (yesterday.equals(lastDayOfYear))
            return yesterday;
        
        return lastDayOfYear.minus(1, ChronoUnit.YEARS); 
    }

    
    
    
    private static LocalDate endMonthBefore(LocalDate yesterday) {
        LocalDate atEndOfMonth = yesterday.with(TemporalAdjusters.lastDayOfMonth());

        // Comparing day numbers is enough here because atEndOfMonth lies in the same month as
        // yesterday.
        if (atEndOfMonth.getDayOfMonth() == yesterday.getDayOfMonth())
            //yesterday is the last day of the month
            return yesterday;

        //otherwise, go to the last day of the month before
        return atEndOfMonth.minus(1, ChronoUnit.MONTHS).with(TemporalAdjusters.lastDayOfMonth()); 
    }

    
    
    private static LocalDate endQuarterBefore(LocalDate yesterday) {
        Month month = yesterday.getMonth();
        
        // Quarters end in March, June, September and December, and the date must also be that
        // month's last day.
        boolean endQuarterMonth = (month.equals(Month.DECEMBER) || month.equals(Month.MARCH) || month.equals(Month.JUNE) || month.equals(Month.SEPTEMBER));
        LocalDate atEndOfMonth = yesterday.with(TemporalAdjusters.lastDayOfMonth());

        if (endQuarterMonth && atEndOfMonth.getDayOfMonth() == yesterday.getDayOfMonth())
            // yesterday is the last day of the quarter
            return yesterday;

        // OK, so not the end of the quarter
        Month prevQuarterEnd = Month.DECEMBER;
        int year = yesterday.getYear();

        switch (month) {
            case JANUARY:
            case FEBRUARY:
            case MARCH:
                // January to March fall back to December of the previous year, which
                // prevQuarterEnd already holds.
                year--;
                break;

            case APRIL:
            case MAY:
            case JUNE:
                prevQuarterEnd = Month.MARCH;
                break;
                
            case JULY:
            case AUGUST:
            case SEPTEMBER:
                prevQuarterEnd =  Month.JUNE;
                break;
                
            default:
                // October to December go back to 30 September of the same year, including a
                // December day that is not the 31st.
                prevQuarterEnd = Month.SEPTEMBER;
        }

        LocalDate ret =  LocalDate.of(year, prevQuarterEnd, 1);
        return ret.with(TemporalAdjusters.lastDayOfMonth());
    }
    
    
    private static LocalDate endWeekBefore(LocalDate yesterday) {
        // Weeks end on Sunday; previous() moves strictly back, so a Monday gives the Sunday one
        // day before.
        if (yesterday.getDayOfWeek().equals(DayOfWeek.SUNDAY))
            return yesterday;
        
        return yesterday.with(TemporalAdjusters.previous(DayOfWeek.SUNDAY));
    }

    
    
    
}
