package com.zenrelix.ascema.indexingcommon.endpoint.o365;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes an {@link O365Category} as the JSON text an O365 category action holds as its value,
 * e.g. {"name":"Sensitive","colour":"RED"}.
 */
public final class O365CategorySerialisation {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private O365CategorySerialisation() {
    }

    /**
     * @return the category as JSON, or an empty string if it cannot be written
     */
    public static String toJson(O365Category category) {
        try {
            // A null category is written as the text "null", not as an empty string.
            return MAPPER.writeValueAsString(category);
        } catch (JsonProcessingException ex) {
            Logger.getLogger(O365CategorySerialisation.class.getName()).log(Level.SEVERE, "Failed to serialise category", ex);
            // Callers get no exception, so they must treat "" as "no category".
            return "";
        }
    }
}
