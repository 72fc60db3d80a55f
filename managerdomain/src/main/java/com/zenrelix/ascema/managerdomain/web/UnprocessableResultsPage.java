/*
 * Holds one page of unprocessable data points plus the paging figures of the query that produced
 * it. setPageParts copies the figures and setData supplies the rows, as two separate steps.
 */
package com.zenrelix.ascema.managerdomain.web;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.domain.Page;

public class UnprocessableResultsPage implements Serializable {

    private static final long serialVersionUID = 1L;

    private int pageNumber;
    private int totalPages;
    private long totalElements;
    private int size;
    private List<UnprocessableDataPoint> data = new ArrayList<>();

    /**
     * Copies Spring Data's page metadata, where page numbers start at 0. For example, with 45
     * elements and size 20, totalPages is 3 and pageNumber runs from 0 to 2.
     */
    public void setPageParts(Page page) {
        pageNumber = page.getNumber();
        totalPages = page.getTotalPages();
        totalElements = page.getTotalElements();
        this.size = page.getSize();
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

    public List<UnprocessableDataPoint> getData() {
        return this.data;
    }

    public void setData(List<UnprocessableDataPoint> data) {
        this.data = data;
    }

}
