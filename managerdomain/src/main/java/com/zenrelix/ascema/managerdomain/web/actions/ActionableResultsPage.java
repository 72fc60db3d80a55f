package com.zenrelix.ascema.managerdomain.web.actions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.domain.Page;

/**
 * One page of actionable results for the UI, with the paging figures and the number of ignored
 * results met, or the reason none could be read. It starts as a success with no rows.
 */
public class ActionableResultsPage implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success = true;
    private String failureReason = "";
    private int pageNumber;
    private int totalPages;
    private long totalElements;
    private int size;
    /**
     * Ignored results met while building the page, shown or not.
     */
    private int numIgnored;
    private List<ActionableDataPoint> data = new ArrayList<>();

    /**
     * Only the flag and the reason change. Paging figures and any rows already added stay as they
     * were.
     */
    public void fail(String reason) {
        this.success = false;
        this.failureReason = reason;
    }

    /**
     * Copies the paging figures only; the rows are added through getData. pageNumber is
     * zero-based as in Spring Data.
     */
    public void setPageParts(Page<?> page) {
        // size is the requested page size, not the number of rows on this page. For example, 25
        // results at size 10 give page 2 with 5 rows, totalPages 3 and size 10.
        pageNumber = page.getNumber();
        totalPages = page.getTotalPages();
        totalElements = page.getTotalElements();
        size = page.getSize();
    }

    public void incrementNumIgnored() {
        numIgnored++;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public long getTotalElements() {
        return totalElements;
    }

    public int getSize() {
        return size;
    }

    public int getNumIgnored() {
        return numIgnored;
    }

    /**
     * This is the live list, so rows added here are what the page sends.
     */
    public List<ActionableDataPoint> getData() {
        return data;
    }
}
