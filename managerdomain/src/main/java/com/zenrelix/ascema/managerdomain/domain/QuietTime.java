/*
 * Describes the quiet setting for one day of the week: none, the whole day, or a time window from
 * start to end. Instances come only from the three static factories or the no-arg constructor, and
 * every field is final. equals and hashCode cover all four fields, so two settings match only when
 * kind, day and both times agree.
 */
package com.zenrelix.ascema.managerdomain.domain;

import java.io.Serializable;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.Objects;

public class QuietTime implements Serializable {
    private static final long serialVersionUID = 42L;
    
    public enum QuietTimeType {
        NONE, ALL_DAY, TIME;
    }
    
    private final QuietTimeType qtType;
    
    private final DayOfWeek dayOfWeek;
    private final LocalTime start;
    private final LocalTime end;

    /**
     * Gives NONE with no day; unlike createNone, the day here is null.
     */
    public QuietTime() {
        this.qtType = QuietTimeType.NONE;
        this.dayOfWeek = null;
        this.start = null;
        this.end = null;
    }       

    public static QuietTime createNone(DayOfWeek dow) {
        return new QuietTime(QuietTimeType.NONE, dow);
    }
    
    public static QuietTime createAllDay(DayOfWeek dow) {
        return new QuietTime(QuietTimeType.ALL_DAY, dow);
    }
    
    /**
     * Kind is always TIME, and start and end are kept as passed. For example,
     * createWithTime(MONDAY, 12:00, 13:00) equals another call with the same arguments but not
     * createAllDay(MONDAY).
     */
    public static QuietTime createWithTime(DayOfWeek dayOfWeek, LocalTime start, LocalTime end) {
        return new QuietTime(dayOfWeek, start, end);
    }
    
    /**
     * Serves NONE and ALL_DAY, which carry no times, so start and end stay null.
     */
    private QuietTime(QuietTimeType type, DayOfWeek dow) {
        this.qtType = type;
        this.dayOfWeek = dow;
        this.start = null;
        this.end = null;
    }

    private QuietTime(DayOfWeek dayOfWeek, LocalTime start, LocalTime end) {
        this.qtType = QuietTimeType.TIME;
        this.dayOfWeek = dayOfWeek;
        this.start = start;
        this.end = end;
    }
    
    public DayOfWeek getDayOfWeek() {
        return dayOfWeek;
    }

    public LocalTime getStart() {
        return start;
    }

    public LocalTime getEnd() {
        return end;
    }

    public QuietTimeType getQtType() {
        return qtType;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 59 * hash + Objects.hashCode(this.qtType);
        hash = 59 * hash + Objects.hashCode(this.dayOfWeek);
        hash = 59 * hash + Objects.hashCode(this.start);
        hash = 59 * hash + Objects.hashCode(this.end);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final QuietTime other = (QuietTime) obj;
        if (this.qtType != other.qtType) {
            return false;
        }
        // Enum constants are singletons, so identity comparison is enough and also copes with null
        // days.
        if (this.dayOfWeek != other.dayOfWeek) {
            return false;
        }
        if (!Objects.equals(this.start, other.start)) {
            return false;
        }
        return Objects.equals(this.end, other.end);
    }

    @Override
    public String toString() {
        return "QuietTime{" + "qtType=" + qtType + ", dayOfWeek=" + dayOfWeek + ", start=" + start + ", end=" + end + '}';
    }
        
}
