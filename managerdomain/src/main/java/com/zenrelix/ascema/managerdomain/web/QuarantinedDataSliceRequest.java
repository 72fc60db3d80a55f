package com.zenrelix.ascema.managerdomain.web;

import java.io.Serializable;

/**
 * A request from the UI for one page of the files of a device that can be quarantined, or that
 * are, sent as JSON in a request parameter.
 */
public class QuarantinedDataSliceRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A unified search template, whose latest instances are read, or a real-time instance.
     */
    private String taskTemplateId;
    private String deviceId;
    /**
     * Text the file paths must contain; null for no filter.
     */
    private String filter;
    /**
     * True to list the files already quarantined, false the files not yet.
     */
    private boolean showQuarantined;
    /**
     * Zero-based page number and page size, as Spring Data takes them.
     */
    private int page;
    /**
     * Both page and size default to 0. Spring Data's PageRequest.of rejects a negative page or a
     * size below one, so a request that omits size cannot be used as it is.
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

    /**
     * False by default, so an unset flag lists the files not yet quarantined.
     */
    public boolean isShowQuarantined() {
        return showQuarantined;
    }

    public int getPage() {
        return page;
    }

    public int getSize() {
        return size;
    }
}
