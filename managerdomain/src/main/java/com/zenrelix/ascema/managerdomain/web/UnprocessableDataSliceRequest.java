package com.zenrelix.ascema.managerdomain.web;

import java.io.Serializable;

/**
 * A request from the UI for one page of the files a task could not process, sent as JSON in a
 * request parameter.
 */
public class UnprocessableDataSliceRequest implements Serializable {

    /**
     * There are only getters, so the fields are filled by the JSON reader.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The task instance whose files are listed.
     */
    private String taskTemplateId;
    /**
     * Null or empty for the files of every device.
     */
    private String deviceId;
    /**
     * Text the file paths must contain; null for no filter.
     */
    private String filter;
    /**
     * Zero-based page number and page size, as Spring Data takes them.
     */
    private int page;
    /**
     * Both are 0 when the JSON leaves them out, and Spring Data's PageRequest rejects a size below
     * 1.
     */
    private int size;

    public String getTaskTemplateId() {
        return taskTemplateId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getFilter() {
        return filter;
    }

    public int getPage() {
        return page;
    }

    public int getSize() {
        return size;
    }
}
