package com.zenrelix.ascema.managerservice.messaging.serverserver;

/**
 * The enum's toString values travel in the TYPE property, so renaming a constant breaks older
 * peers.
 */
public enum ServerServerMessageType {
    SESSION_CHANGE, //master->secondaries - list of current session(s)
    SLAVE_JOIN, //secondary->master asks to join master as a secondary
    SLAVE_BYE,  //secondary->master disconnects either forever or a period of time
    USE_MASTER_LICENSE, //master->secondar(ies) use the master's licence allocations
    PING,       //secondary->master asks if the secondary is online or vice versa
    NAME_TAKEN, //master->secondary sent after slave suggests his name to the master and it's taken
    USE_UI, //master -> secondary whether to use the UI
    LICENCE_LIMIT_REACHED,  //master -> secondary
}
