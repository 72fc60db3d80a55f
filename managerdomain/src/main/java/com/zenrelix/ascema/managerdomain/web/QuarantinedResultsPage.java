package com.zenrelix.ascema.managerdomain.web;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.domain.Page;

/**
 * One page of quarantinable files for the UI, with the paging figures, or the reason none could
 * be read. It starts as a success with no rows.
 */
public class QuarantinedResultsPage implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success = true;
    private String failureReason = "";
    private int pageNumber;
    private int totalPages;
    private long totalElements;
    private int size;
    private List<QuarantinedDataPoint> data = new ArrayList<>();

    /**
     * Keeps any rows and paging figures already set; only the flag and the reason change.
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
        pageNumber = page.getNumber();
        totalPages = page.getTotalPages();
        totalElements = page.getTotalElements();
        // This is the requested page size, not the number of rows on this page. The last page of
        // 25 rows at size 10 holds 5 rows, yet size stays 10.
        size = page.getSize();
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

    public List<QuarantinedDataPoint> getData() {
        return data;
    }
}
