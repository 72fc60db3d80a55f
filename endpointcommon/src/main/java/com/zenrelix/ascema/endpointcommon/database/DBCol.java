package com.zenrelix.ascema.endpointcommon.database;

import java.io.Serializable;

/**
 * One column of a database query result, as the JDBC result set metadata describes it.
 */
public record DBCol(String label, String name, String catalogName, String tableName, String schemaName)
        implements Serializable {
}
