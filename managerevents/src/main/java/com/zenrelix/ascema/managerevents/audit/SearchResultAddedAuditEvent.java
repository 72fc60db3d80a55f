/*
 * Wraps one stored search result in an audit event; the reference is kept as passed and returned
 * by getResult.
 */
package com.zenrelix.ascema.managerevents.audit;

import com.zenrelix.ascema.managerdomain.domain.SearchResultStored;

public class SearchResultAddedAuditEvent {
    private final SearchResultStored result;

    public SearchResultAddedAuditEvent(SearchResultStored result) {
        this.result = result;
    }

    public SearchResultStored getResult() {
        return result;
    }
}
