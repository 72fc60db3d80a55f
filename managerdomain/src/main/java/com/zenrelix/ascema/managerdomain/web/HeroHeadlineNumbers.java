/*
 * Carries dashboard headline numbers: three totals, three percentage changes for the current
 * range, and three more changes against an earlier comparable period with that period's start and
 * end dates. Each change is a ChangeDataPoint. A ChangeDataPoint either holds a computed
 * percentage, or is flagged as not available, or keeps its unchanged default. The totals and the
 * first three changes are fixed by a constructor. The comparison fields start at defaults and are
 * filled later through setters. equals and hashCode both cover all twelve instance fields, so the
 * two stay consistent.
 */
package com.zenrelix.ascema.managerdomain.web;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * This contains object used for the values for front-end display of headline numbers in dashboard
 *
 */
public class HeroHeadlineNumbers implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int totalmatchesfound;
    private final int totalresolved;
    private final int totaloutstanding;

    private final ChangeDataPoint matchesfound;
    private final ChangeDataPoint resolved;
    private final ChangeDataPoint outstanding;

    /* matchesfound, resolved, outstanding are comparing TO PREVIOUS same-period range.
     * These following fields hold difference against the same-period range in the past compared with the hero range.
     */
    private boolean comparableperiodexists;  // if this is false, then all the following members should be ignored
    /**
     * Both dates default to the moment of construction, not to any real period, so they mean
     * something only once set.
     */
    private Date comparableperiodstart;
    private Date comparableperiodend;
    private ChangeDataPoint matchesfoundagainstpast;
    private ChangeDataPoint resolvedagainstpast;
    private ChangeDataPoint outstandingagainstpast;

    /**
     * Holds one percentage change with two flags: changed when a percentage was computed, and na
     * when it could not be. The no-argument form leaves both flags false and the change at zero.
     */
    public static class ChangeDataPoint implements Serializable {

        private static final long serialVersionUID = 1L;

        private boolean changed;
        private boolean na;
        private double change;

        public ChangeDataPoint(double oldvalue, double newvalue) {
            this.changed = false;
            this.na = false;
            this.change = 0;

            // A zero or infinite old value, or an infinite new value, gives na with the change
            // left at zero; a zero old value would otherwise divide by zero.
            if (oldvalue == 0 || Double.isInfinite(oldvalue) || Double.isInfinite(newvalue)) {
                na = true;
            } else if ((oldvalue <= 0 && newvalue > 0) || (newvalue < 0 && oldvalue > 0)) {
                na = true;
            } else {
                // The percentage is relative to the old value, so old 3 and new 4 gives 33.333...
                // With both values negative the division flips the sign, so old -10 and new -5
                // gives -50.
                change = (newvalue - oldvalue) / oldvalue * 100.0d;
                // Scaling by 100, rounding and dividing by 100.0 keeps two decimals: 3333.33
                // rounds to 3333, giving 33.33. A NaN input gets past both checks above, and
                // Math.round of NaN is 0, so it ends as a change of 0 with changed true.
                change = Math.round(change*100)/100.0; // two decimal places
                changed = true;
            }
        }
        // default constructor for if it's not changed
        public ChangeDataPoint() {
            this.changed = false;
            this.na = false;
            this.change = 0;
        }

        public boolean isChanged() {
            return changed;
        }

        public boolean isNa() {
            return na;
        }

        public double getChange() {
            return change;
        }
    }

    public HeroHeadlineNumbers() {
        totalmatchesfound = 0;
        totalresolved = 0;
        totaloutstanding = 0;
        matchesfound = new ChangeDataPoint();
        resolved = new ChangeDataPoint();
        outstanding = new ChangeDataPoint();
        comparableperiodexists = false;
        comparableperiodstart = new Date();
        comparableperiodend = new Date();
        matchesfoundagainstpast = new ChangeDataPoint();
        resolvedagainstpast = new ChangeDataPoint();
        outstandingagainstpast = new ChangeDataPoint();
    }

    /**
     * Negative totals are clamped to zero, and the three change points are stored as given. The
     * comparison-period fields get the same defaults as the no-argument constructor and need their
     * setters if a comparable period exists.
     */
    public HeroHeadlineNumbers(int totalmatchesfound, int totalresolved, int totaloutstanding, ChangeDataPoint matchesfound, ChangeDataPoint resolved, ChangeDataPoint outstanding) {
        this.totalmatchesfound = ((totalmatchesfound >= 0) ? totalmatchesfound : 0);
        this.totalresolved = ((totalresolved >= 0) ? totalresolved : 0);
        this.totaloutstanding = ((totaloutstanding >= 0) ? totaloutstanding : 0);
        this.matchesfound = matchesfound;
        this.resolved = resolved;
        this.outstanding = outstanding;
        this.comparableperiodexists = false;
        this.comparableperiodstart = new Date();
        this.comparableperiodend = new Date();
        this.matchesfoundagainstpast = new ChangeDataPoint();
        this.resolvedagainstpast = new ChangeDataPoint();
        this.outstandingagainstpast = new ChangeDataPoint();
    }

    public int getTotalmatchesfound() {
        return totalmatchesfound;
    }

    public int getTotalresolved() {
        return totalresolved;
    }

    public int getTotaloutstanding() {
        return totaloutstanding;
    }

    public ChangeDataPoint getMatchesfound() {
        return matchesfound;
    }

    public ChangeDataPoint getResolved() {
        return resolved;
    }

    public ChangeDataPoint getOutstanding() {
        return outstanding;
    }

    public boolean isComparableperiodexists() {
        return comparableperiodexists;
    }

    /**
     * Setting this true does not fill the dates or the changes below; each needs its own setter
     * call.
     */
    public void setComparableperiodexists(boolean comparableperiodexists) {
        this.comparableperiodexists = comparableperiodexists;
    }

    public Date getComparableperiodstart() {
        return comparableperiodstart;
    }

    public void setComparableperiodstart(Date comparableperiodstart) {
        this.comparableperiodstart = comparableperiodstart;
    }

    public Date getComparableperiodend() {
        return comparableperiodend;
    }

    public void setComparableperiodend(Date comparableperiodend) {
        this.comparableperiodend = comparableperiodend;
    }

    public ChangeDataPoint getMatchesfoundagainstpast() {
        return matchesfoundagainstpast;
    }

    public void setMatchesfoundagainstpast(ChangeDataPoint matchesfoundagainstpast) {
        this.matchesfoundagainstpast = matchesfoundagainstpast;
    }

    public ChangeDataPoint getResolvedagainstpast() {
        return resolvedagainstpast;
    }

    public void setResolvedagainstpast(ChangeDataPoint resolvedagainstpast) {
        this.resolvedagainstpast = resolvedagainstpast;
    }

    public ChangeDataPoint getOutstandingagainstpast() {
        return outstandingagainstpast;
    }

    public void setOutstandingagainstpast(ChangeDataPoint outstandingagainstpast) {
        this.outstandingagainstpast = outstandingagainstpast;
    }

    @Override
    public int hashCode() {
        // Folds each field in declaration order, starting from 7 with multiplier 67; int overflow
        // simply wraps.
        int hash = 7;
        hash = 67 * hash + this.totalmatchesfound;
        hash = 67 * hash + this.totalresolved;
        hash = 67 * hash + this.totaloutstanding;
        // ChangeDataPoint declares no hashCode or equals of its own, so the six change fields hash
        // and compare by object identity, not by their values.
        hash = 67 * hash + Objects.hashCode(this.matchesfound);
        hash = 67 * hash + Objects.hashCode(this.resolved);
        hash = 67 * hash + Objects.hashCode(this.outstanding);
        hash = 67 * hash + (this.comparableperiodexists ? 1 : 0);
        hash = 67 * hash + Objects.hashCode(this.comparableperiodstart);
        hash = 67 * hash + Objects.hashCode(this.comparableperiodend);
        hash = 67 * hash + Objects.hashCode(this.matchesfoundagainstpast);
        hash = 67 * hash + Objects.hashCode(this.resolvedagainstpast);
        hash = 67 * hash + Objects.hashCode(this.outstandingagainstpast);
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
        // This is an exact class match, so an instance of a subclass never equals an instance of
        // this class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final HeroHeadlineNumbers other = (HeroHeadlineNumbers) obj;
        // Primitive fields are checked first, then object fields through Objects.equals. The Date
        // fields compare by their millisecond value, so two default instances made at different
        // moments are unequal.
        if (this.totalmatchesfound != other.totalmatchesfound) {
            return false;
        }
        if (this.totalresolved != other.totalresolved) {
            return false;
        }
        if (this.totaloutstanding != other.totaloutstanding) {
            return false;
        }
        if (this.comparableperiodexists != other.comparableperiodexists) {
            return false;
        }
        if (!Objects.equals(this.matchesfound, other.matchesfound)) {
            return false;
        }
        if (!Objects.equals(this.resolved, other.resolved)) {
            return false;
        }
        if (!Objects.equals(this.outstanding, other.outstanding)) {
            return false;
        }
        if (!Objects.equals(this.comparableperiodstart, other.comparableperiodstart)) {
            return false;
        }
        if (!Objects.equals(this.comparableperiodend, other.comparableperiodend)) {
            return false;
        }
        if (!Objects.equals(this.matchesfoundagainstpast, other.matchesfoundagainstpast)) {
            return false;
        }
        if (!Objects.equals(this.resolvedagainstpast, other.resolvedagainstpast)) {
            return false;
        }
        if (!Objects.equals(this.outstandingagainstpast, other.outstandingagainstpast)) {
            return false;
        }
        return true;
    }
}
