package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.managerdomain.domain.TimePeriod;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * Lightweight containers returned to the UI for range-based data.
 *
 * Data is lazy loaded upon user selecting range - this object gives an idea of the range:
 *  - labels of range for displaying on the UI
 *  - timeperiod
 *  - start and finish dates of selection FROM THE USER
 *  - flag on if the selection is valid
 *  ------- user range data should be returned using a separate call ----------
 *
 */
public class HeroRange implements Serializable {

    /**
     * The constructor fields describe the user's selection. The mutable fields are filled later by
     * setRange once the data for that range has been loaded.
     */
    private static final long serialVersionUID = 1L;

    // initial set of data of hero range sent from the backend
    private final int timePeriod;
    private final String selectedStart;
    private final String selectedEnd;
    private final boolean selectedRangeValid;

    // after return from a separate requests after loading percentage data for user-selected range
    private String startRangedData;
    private String endRangeData;
    private boolean rangeValid;
    private long numDataPointsAvailable;

    public HeroRange() {
        this.timePeriod = 0;
        this.selectedStart = "";
        this.selectedEnd = "";
        this.selectedRangeValid = false;
    }

    /** Constructor for initial set of data for hero */
    public HeroRange(TimePeriod timePeriod, LocalDate selectedStart, LocalDate selectedEnd) {
        this.timePeriod = timePeriod.ordinal();
        this.selectedStart = selectedStart.format(DateTimeFormatter.ISO_DATE);
        this.selectedEnd = selectedEnd.format(DateTimeFormatter.ISO_DATE);
        this.selectedRangeValid = selectedStart.isBefore(selectedEnd);
    }

    public int getTimePeriod() {
        return timePeriod;
    }

    public String getSelectedStart() {
        return selectedStart;
    }

    public String getSelectedEnd() {
        return selectedEnd;
    }

    public boolean isSelectedRangeValid() {
        return selectedRangeValid;
    }

    public String getStartRangedData() {
        return startRangedData;
    }

    public String getEndRangeData() {
        return endRangeData;
    }

    public boolean isRangeValid() {
        return rangeValid;
    }

    public long getNumDataPointsAvailable() {
        return numDataPointsAvailable;
    }

    public void setNumDataPointsAvailable(long numDataPointsAvailable) {
        this.numDataPointsAvailable = numDataPointsAvailable;
    }

    /**
     * Sets the range of data actually available. low equal to high marks the range invalid.
     */
    public void setRange(LocalDate low, LocalDate high) {
        this.startRangedData = low.format(DateTimeFormatter.ISO_DATE);
        this.endRangeData = high.format(DateTimeFormatter.ISO_DATE);
        this.rangeValid = low.isBefore(high);
    }
}
