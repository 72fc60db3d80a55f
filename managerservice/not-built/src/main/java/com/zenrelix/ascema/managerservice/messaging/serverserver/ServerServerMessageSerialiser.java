/*
 * Encodes server-to-server messages to bytes and back with one shared Jackson mapper built on the
 * Smile binary format, so despite the method names the bytes are Smile rather than text JSON.
 * Neither method throws: on failure each logs the exception, and then toJson returns an empty
 * array and fromJson an empty Optional, which callers must check for.
 */
package com.zenrelix.ascema.managerservice.messaging.serverserver;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import com.fasterxml.jackson.databind.jsontype.PolymorphicTypeValidator;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerServerMessageSerialiser {
    /**
     * Built once in the static block before either method can run, and shared by both.
     */
    private static final ObjectMapper mapper;
    
    static{
         // Default typing may only resolve classes under the BaseServerServerMessage or Collection
         // base types, and other polymorphic targets are rejected while reading.
         PolymorphicTypeValidator ptv = BasicPolymorphicTypeValidator.builder()
                 .allowIfBaseType(BaseServerServerMessage.class)
                 .allowIfBaseType(Collection.class).build();
                 
        mapper = new ObjectMapper(new SmileFactory());
        // OBJECT_AND_NON_CONCRETE writes type ids for properties declared as Object, abstract or
        // interface types, such as List fields, so their concrete classes come back on read.
        mapper.activateDefaultTyping(ptv, ObjectMapper.DefaultTyping.OBJECT_AND_NON_CONCRETE);
    }
    
    public static byte[] toJson(BaseServerServerMessage base){
        try {
            return mapper.writeValueAsBytes(base);
            
        } catch (JsonProcessingException ex) {
            Logger.getLogger(ServerServerMessageSerialiser.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        // A failure yields an empty array rather than null, which callers can test for with a
        // length of zero.
        return new byte[]{};
    }
    
    public static Optional<BaseServerServerMessage> fromJson(byte[] json){
        Optional<BaseServerServerMessage> ret = Optional.empty();
        try {
            // Any IOException, including one for a disallowed or unknown type id, leaves ret
            // empty.
            ret = Optional.of(mapper.readValue(json, BaseServerServerMessage.class));
            
        } catch (IOException ex) {
            Logger.getLogger(ServerServerMessageSerialiser.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ret;
    }
}
