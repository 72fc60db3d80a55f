package com.zenrelix.ascema.indexingcommon.endpoint.google;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes a {@link DriveLabelModificationCommand} as the JSON text a Drive label action holds as
 * its value, e.g. {"labelId":"abc123","labelName":"Confidential"}.
 */
public final class DriveLabelModificationSerialisation {

    /**
     * One shared mapper serves every call; an ObjectMapper that is not reconfigured after creation
     * can be used from many threads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private DriveLabelModificationSerialisation() {
    }

    /**
     * @return the command as JSON, or an empty string if it cannot be written
     */
    public static String toJson(DriveLabelModificationCommand command) {
        try {
            // A null command is written as the text "null", not as an empty string.
            return MAPPER.writeValueAsString(command);
        } catch (JsonProcessingException ex) {
            Logger.getLogger(DriveLabelModificationSerialisation.class.getName()).log(Level.SEVERE, "Failed to serialise label command", ex);
            // Callers get no exception, so they must treat "" as "no label command".
            return "";
        }
    }
}
