package com.zenrelix.ascema.knowledgebase.filters;

import java.time.LocalDate;

/**
 * The creation and modification date ranges a knowledge base lookup is limited to. Any bound may
 * be null, meaning that side of the range is open; both ends are inclusive days.
 */
public class DateFilter {

    /**
     * Null leaves this side open; FilterParser counts a set start day from its midnight in the
     * manager's time zone.
     */
    private LocalDate startCreateDate;
    /**
     * Inclusive: the whole day counts, up to the next midnight.
     */
    private LocalDate endCreateDate;
    private LocalDate startModifyDate;
    private LocalDate endModifyDate;

    public LocalDate getStartCreateDate() {
        return startCreateDate;
    }

    public void setStartCreateDate(LocalDate startCreateDate) {
        this.startCreateDate = startCreateDate;
    }

    public LocalDate getEndCreateDate() {
        return endCreateDate;
    }

    public void setEndCreateDate(LocalDate endCreateDate) {
        this.endCreateDate = endCreateDate;
    }

    public LocalDate getStartModifyDate() {
        return startModifyDate;
    }

    public void setStartModifyDate(LocalDate startModifyDate) {
        this.startModifyDate = startModifyDate;
    }

    public LocalDate getEndModifyDate() {
        return endModifyDate;
    }

    public void setEndModifyDate(LocalDate endModifyDate) {
        this.endModifyDate = endModifyDate;
    }
}
