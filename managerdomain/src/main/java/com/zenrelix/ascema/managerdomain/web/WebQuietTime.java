/*
 * Serializable, setter-friendly form of QuietTime that flattens its type to an ordinal, its day to
 * a 1-7 number and its start and end times to separate hour and minute ints. fromQuietTime builds
 * one from a domain object and toQuietTime rebuilds the domain object, choosing the factory by
 * type.
 */
package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.managerdomain.domain.QuietTime;

import java.io.Serializable;
import java.time.DayOfWeek;
import java.time.LocalTime;

public class WebQuietTime implements Serializable {

    private static final long serialVersionUID = 1;

    private int qtType;
    private int dayOfWeek;
    private int start_hour;
    private int start_minute;
    private int end_hour;
    private int end_minute;
    
    public static WebQuietTime fromQuietTime(QuietTime t) {
        WebQuietTime ret = new WebQuietTime();
        ret.qtType = t.getQtType().ordinal();
        // DayOfWeek.getValue gives 1 for Monday through 7 for Sunday, which DayOfWeek.of reverses
        // in toQuietTime.
        ret.dayOfWeek = t.getDayOfWeek().getValue();
        // A null start or end becomes 0:00, so a TIME entry without times comes back from
        // toQuietTime with midnight values rather than null.
        if (t.getStart() != null) {
            ret.start_hour = t.getStart().getHour();
            ret.start_minute = t.getStart().getMinute();
        } else {
            ret.start_hour = 0;
            ret.start_minute = 0;
        }
        if (t.getEnd() != null) {
            ret.end_hour = t.getEnd().getHour();
            ret.end_minute = t.getEnd().getMinute();
        } else {
            ret.end_hour = 0;
            ret.end_minute = 0;            
        }
        return ret;
    }
    
    public QuietTime toQuietTime() {
        // qtType must be a valid ordinal and dayOfWeek 1 to 7, else values()[] throws
        // ArrayIndexOutOfBoundsException or DayOfWeek.of throws DateTimeException.
        QuietTime.QuietTimeType type = QuietTime.QuietTimeType.values()[this.qtType];
        DayOfWeek day = DayOfWeek.of(this.dayOfWeek);
        switch(type) {
            case NONE:
                return QuietTime.createNone(day);                
            // NONE and ALL_DAY ignore the stored hour and minute fields.
            case ALL_DAY:
                return QuietTime.createAllDay(day);
            case TIME :
                // LocalTime.of throws DateTimeException for hours outside 0-23 or minutes outside
                // 0-59; start 22:30 and end 06:00, for example, pass unchanged to createWithTime.
                LocalTime start = LocalTime.of(this.start_hour, this.start_minute);
                LocalTime end = LocalTime.of(this.end_hour, this.end_minute);
                return QuietTime.createWithTime(day, start, end);                
            // Any type other than the three handled yields null.
            default:
                return null;
        }
    }

    public int getQtType() {
        return qtType;
    }

    public void setQtType(int qtType) {
        this.qtType = qtType;
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public int getStart_hour() {
        return start_hour;
    }

    public void setStart_hour(int start_hour) {
        this.start_hour = start_hour;
    }

    public int getStart_minute() {
        return start_minute;
    }

    public void setStart_minute(int start_minute) {
        this.start_minute = start_minute;
    }

    public int getEnd_hour() {
        return end_hour;
    }

    public void setEnd_hour(int end_hour) {
        this.end_hour = end_hour;
    }

    public int getEnd_minute() {
        return end_minute;
    }

    public void setEnd_minute(int end_minute) {
        this.end_minute = end_minute;
    }
    
    
}
