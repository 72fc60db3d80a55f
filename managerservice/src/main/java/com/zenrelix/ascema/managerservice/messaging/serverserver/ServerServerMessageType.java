package com.zenrelix.ascema.managerservice.messaging.serverserver;

/**
 * Constants travel between servers by name, so renaming one breaks exchange with servers that use
 * the old name.
 */
public enum ServerServerMessageType {
    
    SESSION_CHANGE, // between primary and secondary
    SLAVE_JOIN, // secondary to primary  
    SLAVE_BYE, // secondary to primary on shutdown
    USE_MASTER_LICENSE, // primary to secondary
    PING,    // secondary to primary
    NAME_TAKEN, // Primary to secondary
    USE_UI, // Primary to secondary
    LICENCE_LIMIT_REACHED, // primary to secondary
    GET_CLOUD_OBJECTS, // primary to secondary
    RESPOND_CLOUD_OBJECTS; // secondary to primary
}
