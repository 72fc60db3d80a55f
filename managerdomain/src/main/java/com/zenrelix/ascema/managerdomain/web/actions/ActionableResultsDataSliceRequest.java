package com.zenrelix.ascema.managerdomain.web.actions;

import java.io.Serializable;

/**
 * A request from the UI for one page of the results of a device that actions can be applied to,
 * sent as JSON in a request parameter.
 */
public class ActionableResultsDataSliceRequest implements Serializable {

    /**
     * There are only getters, so the fields are filled by the JSON reader.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A unified search template, whose latest instances are read, or a real-time instance.
     */
    private String taskTemplateId;
    private String deviceId;
    /**
     * Text the results must contain; null for no filter.
     */
    private String filter;
    /**
     * True for the results whose actions were performed, to undo them; false for those still to
     * act on.
     */
    private boolean showActioned;
    /**
     * Whether results marked ignored are listed; they are counted either way.
     */
    private boolean showIgnored;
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

    public boolean isShowActioned() {
        return showActioned;
    }

    public boolean isShowIgnored() {
        return showIgnored;
    }

    public int getPage() {
        return page;
    }

    public int getSize() {
        return size;
    }
}
