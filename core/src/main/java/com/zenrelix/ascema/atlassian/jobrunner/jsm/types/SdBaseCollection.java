package com.zenrelix.ascema.atlassian.jobrunner.jsm.types;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Paging fields shared by paged responses. T is the concrete subclass, so create can build the
 * next page as the same type.
 */
public abstract class SdBaseCollection<T extends SdBaseCollection<?>> implements Serializable {
    private static final long serialVersionUID = 42L;

    private int start;
    private int limit;
    private int size;
    private boolean isLastPage;
    private final String url;

    /**
     * Leaves every paging field at 0 and false, and the url as "".
     */
    public SdBaseCollection() {
        this.url = "";
    }

    public SdBaseCollection(JSONObject obj, String url) {
        this.url = url;
        start = obj.optInt("start", 0);
        limit = obj.optInt("limit", 0);
        size = obj.optInt("size", 0);
        // With no "isLastPage" key, the page counts as the last one. A caller therefore stops
        // instead of looping when paging data is missing. start, limit and size default to 0.
        isLastPage = obj.optBoolean("isLastPage", true);
    }

    /**
     * Creates a collection of the same type from a page of JSON.
     * 
     * @param obj the JSONObject that is used as the root for the collection
     * @param url the url of the collection page
     * @return  a collection object containing the parsed data
     */
    public abstract T create(JSONObject obj, String url);

    /**
     * @return the start
     */
    public int getStart() {
        return start;
    }

    /**
     * @return the limit
     */
    public int getLimit() {
        return limit;
    }

    /**
     * @return the size
     */
    public int getSize() {
        return size;
    }

    /**
     * @return the isLastPage
     */
    public boolean isIsLastPage() {
        return isLastPage;
    }

    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }
}
