/*
 * Wraps one database search result in an audit event; the reference is stored as given, with no
 * copy or null check.
 */
package com.zenrelix.ascema.managerevents.audit;

import com.zenrelix.ascema.endpointcommon.database.DatabaseSearchResult;

public class DatabaseSearchResultAddedAuditEvent {

    private final DatabaseSearchResult result;

    public DatabaseSearchResultAddedAuditEvent(DatabaseSearchResult result) {
        this.result = result;
    }

    public DatabaseSearchResult getResult() {
        return result;
    }
}
