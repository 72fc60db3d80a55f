/*
 * Puts a server-to-server message into a JMS MapMessage and reads it back out. toJMSMessage sets a
 * fixed "mtkey" property and the type name as a string property, then stores the encoded bytes
 * under map key "1". fromJMSMessage reads only that key, so the two methods must agree on it.
 */
package com.zenrelix.ascema.managerservice.messaging.serverserver;

import jakarta.jms.JMSException;
import jakarta.jms.MapMessage;

import java.util.Optional;

/**
 * Helper for building blobs from events and vice versa
 */
public class ServerServerMessageJMSFac {

    private final static String TYPE = "TYPE";
    
    public static void toJMSMessage(final BaseServerServerMessage n, MapMessage out) 
            throws JMSException  {
         
        out.setStringProperty("mtkey", "mtss");        
        out.setStringProperty(TYPE, n.getType().toString());
        out.setBytes("1", ServerServerMessageSerialiser.toJson(n));
    }
    
    public static Optional<BaseServerServerMessage> fromJMSMessage(MapMessage m) throws JMSException{
        return ServerServerMessageSerialiser.fromJson(m.getBytes("1"));
    }
    
}
