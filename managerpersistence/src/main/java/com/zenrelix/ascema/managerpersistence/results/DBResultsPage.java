/*
 * Wraps one page of stored database results for display. Each row is converted to a DBDataPoint,
 * and the Spring Data paging figures are kept alongside. Device, task, creator, credentials and
 * query names are read from the page's first row only. They stay null when the page is empty.
 */
package com.zenrelix.ascema.managerpersistence.results;

import com.zenrelix.ascema.managerdomain.domain.DatabaseResultStored;
import com.zenrelix.ascema.managerpersistence.ClassificationLabelStore;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;

public class DBResultsPage implements Serializable {
	private static final long serialVersionUID = 1L;
	private int pageNumber;
	private int totalPages;
	private long totalElements;
	private int size;
	private int numIgnored;
	private List<DBDataPoint> data;
	private String credentialsName;
	private String queryName;
	private String deviceId;
	private String deviceName;
	private String taskInstanceId;
	private String createdBy;

	/**
	 * The size field copies Page.getSize, which is the requested page size rather than the row
	 * count. A last page holding 7 rows with a page size of 20 therefore reports 20. numIgnored is
	 * always 0 here.
	 */
	public DBResultsPage(Page<DatabaseResultStored> res, ClassificationLabelStore classificationLabelsStore) {
		this.pageNumber = res.getNumber();
		this.totalPages = res.getTotalPages();
		this.totalElements = res.getTotalElements();
		this.size = res.getSize();
		this.numIgnored = 0;
		this.data = res.getContent().stream().map(e -> new DBDataPoint(e, classificationLabelsStore)).collect(Collectors.toList());
		// Only the first row is read, so these values describe the whole page only as far as all
		// its rows share them.
		if (!res.isEmpty()) {
			DatabaseResultStored s = res.getContent().get(0);
			this.deviceId = s.getDeviceId();
			this.deviceName = s.getDeviceName();
			this.taskInstanceId = s.getTaskInstanceId();
			this.createdBy = s.getCreatedBy();
			this.credentialsName = s.getCredentialsName();
			this.queryName = s.getQueryName();
		}
	}

	/**
	 * Paging totals come from res, while the rows and size come from results. If res holds 20 rows
	 * and results holds 17, size is 17, but totalElements and totalPages still describe res.
	 */
	public DBResultsPage(Page<DatabaseResultStored> res, int ignoredCount, List<DatabaseResultStored> results, ClassificationLabelStore classificationLabelsStore) {
		this.pageNumber = res.getNumber();
		this.totalPages = res.getTotalPages();
		this.totalElements = res.getTotalElements();
		this.size = results.size();
		this.numIgnored = ignoredCount;
		this.data = results.stream().map(e -> new DBDataPoint(e, classificationLabelsStore)).collect(Collectors.toList());
		// This checks res rather than results, so a non-empty res fills these fields even when
		// results is empty.
		if (!res.isEmpty()) {
			DatabaseResultStored s = res.getContent().get(0);
			this.deviceId = s.getDeviceId();
			this.deviceName = s.getDeviceName();
			this.taskInstanceId = s.getTaskInstanceId();
			this.createdBy = s.getCreatedBy();
			this.credentialsName = s.getCredentialsName();
			this.queryName = s.getQueryName();
		}


	}

	public DBResultsPage() {}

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

	public List<DBDataPoint> getData() {
		return data;
	}

	public String getCredentialsName() {
		return credentialsName;
	}

	public String getQueryName() {
		return queryName;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getTaskInstanceId() {
		return taskInstanceId;
	}

	public String getCreatedBy() {
		return createdBy;
	}

    public int getNumIgnored() {
        return numIgnored;
    }


}
