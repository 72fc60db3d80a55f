/*
 * Holds the criteria that narrow a data request: a key filter string, the allowed statuses,
 * whether ignored entries are shown, a minimum confidence and a refresh flag, all fixed once
 * built. Equality and hashing cover every field except the refresh flag, so two filters that
 * differ only in that flag compare equal and hash alike.
 */
package com.zenrelix.ascema.managerdomain.web.results;

import com.zenrelix.ascema.domainmodelpublic.Confidence;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * the filter for a data request
 * 
 * 
 */
public class DataRequestFilter implements Serializable {

    /**
     * serial id
     */
    private static final long serialVersionUID = 1L;
    /*
     * variables
     */
    private final String keyFilterString;
    private final List<String> statuses;
    private final boolean showIgnore;
    private final Confidence minConfidence;

    /**
     * Left out of both equals and hashCode, so it never makes two filters unequal.
     */
    private final boolean forceRefresh;

    /**
     * constructor
     *
     * @param filterString
     * @param statuses
     * @param showIgnore
     * @param forcerefresh
     */
    public DataRequestFilter(String filterString, List<String> statuses, boolean showIgnore, boolean forcerefresh) {
        this.keyFilterString = filterString;
        this.statuses = statuses;
        this.showIgnore = showIgnore;
        // The four-argument form always sets the minimum confidence to LOW.
        this.minConfidence = Confidence.LOW;

        this.forceRefresh = forcerefresh;
    }

    public DataRequestFilter(String keyFilterString, List<String> statuses, boolean showIgnore,
        Confidence minConfidence, boolean forceRefresh) {
        this.keyFilterString = keyFilterString;
        this.statuses = statuses;
        this.showIgnore = showIgnore;
        this.minConfidence = minConfidence;
        this.forceRefresh = forceRefresh;
    }

    /**
     * @return the keyFilterString
     */
    public String getKeyFilterString() {
        return keyFilterString;
    }

    /**
     * @return the statuses
     */
    public List<String> getStatuses() {
        return statuses;
    }

    /**
     * @return the showIgnore
     */
    public boolean isShowIgnore() {
        return showIgnore;
    }

    /**
     * @return the minConfidence
     */
    public Confidence getMinConfidence() {
        return minConfidence;
    }

    public boolean isForceRefresh() {
        return forceRefresh;
    }

    @Override
    public int hashCode() {
        // Each field is folded in as 13 * hash plus its own hash, starting from 5; with every
        // object field null and showIgnore false the result is 5 * 13^4 = 142805.
        int hash = 5;
        hash = 13 * hash + Objects.hashCode(this.keyFilterString);
        hash = 13 * hash + Objects.hashCode(this.statuses);
        hash = 13 * hash + (this.showIgnore ? 1 : 0);
        hash = 13 * hash + Objects.hashCode(this.minConfidence);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DataRequestFilter other = (DataRequestFilter) obj;
        // The cheap boolean check runs first so mismatches exit before the object comparisons.
        if (this.showIgnore != other.showIgnore) {
            return false;
        }
        if (!Objects.equals(this.keyFilterString, other.keyFilterString)) {
            return false;
        }
        if (!Objects.equals(this.statuses, other.statuses)) {
            return false;
        }
        // The minimum confidence is compared by reference with != rather than through equals.
        if (this.minConfidence != other.minConfidence) {
            return false;
        }
        return true;
    }
}
