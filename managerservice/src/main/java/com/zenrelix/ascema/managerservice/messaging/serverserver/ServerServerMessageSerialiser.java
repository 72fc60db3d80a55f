/*
 * Converts server-to-server messages to and from JSON bytes with one shared Jackson mapper,
 * configured once when the class loads. The mapper embeds type ids, so each message is read back
 * as its concrete subclass.
 */
package com.zenrelix.ascema.managerservice.messaging.serverserver;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.DefaultTyping;
import tools.jackson.databind.MapperFeature;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import tools.jackson.databind.jsontype.PolymorphicTypeValidator;

public class ServerServerMessageSerialiser {
    
    private static final ObjectMapper mapper;

    static {
        // Type ids are only honoured for declared base types that are the message base,
        // collections, maps, or classes whose names start with the project package prefix.
        PolymorphicTypeValidator ptv = BasicPolymorphicTypeValidator.builder()
                .allowIfBaseType(BaseServerServerMessage.class)
                .allowIfBaseType(Collection.class)
                .allowIfBaseType("com.zenrelix.ascema")
                .allowIfBaseType(Map.class)
                .build();
        
        // Fields of any visibility, including final ones, are bound directly, so message classes
        // need no accessors.
        mapper = JsonMapper.builder()
           .configure(MapperFeature.ALLOW_FINAL_FIELDS_AS_MUTATORS, true)
           .changeDefaultVisibility(vc -> vc.withVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY))
           .activateDefaultTyping(ptv, DefaultTyping.OBJECT_AND_NON_CONCRETE).build();
    }
    
    public static byte[] toJson(BaseServerServerMessage base) {
        try {                             

            return mapper.writeValueAsBytes(base);
        } catch (JacksonException ex) {
            Logger.getLogger(ServerServerMessageSerialiser.class.getName()).log(Level.SEVERE, null, ex);
        }
        // On failure, the error is logged and an empty array is returned, so callers must treat
        // zero length as an error.
        return new byte[0];
    }
    
    public static Optional<BaseServerServerMessage> fromJson(byte[] json) {
        // Read errors are not caught here and reach the caller as unchecked exceptions.
        var res = mapper.readValue(json, BaseServerServerMessage.class);
        return Optional.of(res);
    }
    
}
