/*
 * Shares one static Jackson ObjectMapper, configured once in a static block, for both directions.
 * On null, empty or failing input the methods return an empty string or NamedArea.none() rather
 * than throwing, so a round trip of null gives none().
 */
package com.zenrelix.ascema.managerdomain.domain;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Converts a NamedArea to a JSON string and back.
 */
public class NamedAreaSerialisation {
    
    private static final ObjectMapper mapper;
    
    static {
        mapper = new ObjectMapper();
        // Lets JSON carrying fields that NamedArea lacks still load instead of failing.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);        
    }
    
    /**
     * Package-private; a serialisation error is logged at SEVERE and turned into an empty string.
     */
    static String namedAreaToString(NamedArea in) {
        if(in == null) {
            return "";
        }
        try {
            return mapper.writeValueAsString(in);
        } catch (JsonProcessingException ex) {
            Logger.getLogger(NamedAreaSerialisation.class.getName()).log(Level.SEVERE, null, ex);
            return "";
        }
    }
    
    public static NamedArea namedAreaFromString(String in) {
        if((in == null) || (in.isEmpty())) {
            return NamedArea.none();
        }
        try {
            NamedArea ret = mapper.readValue(in, NamedArea.class);
            // Jackson returns null for the JSON literal null, which lands here rather than in the
            // catch.
            if(ret != null) {
                return ret;
            } else {
                Logger.getLogger(NamedAreaSerialisation.class.getName()).log(Level.WARNING, "cant deserialise namedarea {0}", in);
                return NamedArea.none();
            }
        } catch (JsonProcessingException ex) {
            Logger.getLogger(NamedAreaSerialisation.class.getName()).log(Level.SEVERE, null, ex);
            return NamedArea.none();
        }
    }
    
}
