/*
 * Holds a server's new and old names.
 */
package com.zenrelix.ascema.managerevents;

public class ServerNameChangeEvent {
    private final String oldName;
    private final String newName;

    /**
     * The new name comes first and the old name second, the reverse of field order.
     */
    public ServerNameChangeEvent(String name, String old) {
        this.oldName = old;
        this.newName = name;

    }

    public String getNewName() {
        return newName;
    }

    public String getOldName() {
        return oldName;
    }
}
