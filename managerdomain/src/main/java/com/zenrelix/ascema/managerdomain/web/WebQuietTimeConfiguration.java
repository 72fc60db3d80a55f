/*
 * Serializable week of quiet times keyed by day number 1-7, with a flag telling whether any day
 * has a type other than NONE. fromConfig flattens each day and toConfig rebuilds a
 * QuietTimeConfiguration from the map.
 */
package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.managerdomain.domain.QuietTime;
import com.zenrelix.ascema.managerdomain.domain.QuietTimeConfiguration;

import java.io.Serializable;
import java.time.DayOfWeek;
import java.util.HashMap;
import java.util.Map;

public class WebQuietTimeConfiguration implements Serializable {

    private static final long serialVersionUID = 1;

    private Map<Integer, WebQuietTime> days = new HashMap<>();
    private boolean hasAnySet;
    
    public static WebQuietTimeConfiguration fromConfig(QuietTimeConfiguration c) {
        WebQuietTimeConfiguration ret = new WebQuietTimeConfiguration();
        ret.hasAnySet = false;
        // Walks all seven DayOfWeek values, so c.get must return a non-null QuietTime for every
        // day; hasAnySet turns true as soon as one day is not NONE and never resets.
        for (DayOfWeek day : DayOfWeek.values()) {
            QuietTime qt = c.get(day);
            if (!qt.getQtType().equals(QuietTime.QuietTimeType.NONE)) {
                ret.hasAnySet = true;
            }
            ret.days.put(day.getValue(), WebQuietTime.fromQuietTime(qt));
        }
        return ret;        
    }
    
    public QuietTimeConfiguration toConfig() {
        QuietTimeConfiguration ret = new QuietTimeConfiguration();
        // Iterates the map's values in HashMap order and puts each rebuilt QuietTime; hasAnySet is
        // not consulted, and days missing from the map are not added.
        for (WebQuietTime t : days.values()) {
            QuietTime qt = t.toQuietTime();
            ret.put(qt);
        }
        return ret;        
    }

    public Map<Integer, WebQuietTime> getDays() {
        return days;
    }

    public void setDays(Map<Integer, WebQuietTime> days) {
        this.days = days;
    }

    public boolean isHasAnySet() {
        return hasAnySet;
    }

    public void setHasAnySet(boolean hasAnySet) {
        this.hasAnySet = hasAnySet;
    }
    
    
}
