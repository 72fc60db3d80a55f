package com.zenrelix.ascema.endpointcommon.messages;

import com.zenrelix.ascema.endpointcommon.database.DatabaseQueryTestResults;

/**
 * Results of a database test query the manager asked the agent to run.
 */
public class DatabaseTestQueryResponseMessage extends AgentMessageBase {

    private static final long serialVersionUID = 1L;

    private DatabaseQueryTestResults results;

    /**
     * Needed for JSON reading.
     */
    private DatabaseTestQueryResponseMessage() {
    }

    /**
     * The results object is stored as given. A null value is written to JSON as null and reads
     * back as null.
     */
    public DatabaseTestQueryResponseMessage(String deviceId, DatabaseQueryTestResults results) {
        super(deviceId, AgentMessageType.DATABASE_TEST_QUERY_RESULTS);
        this.results = results;
    }

    public DatabaseQueryTestResults getResults() {
        return results;
    }
}
