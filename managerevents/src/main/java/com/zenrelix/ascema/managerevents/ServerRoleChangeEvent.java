/*
 * Carries the ManagerRole the server now has. The earlier role is not recorded.
 */
package com.zenrelix.ascema.managerevents;

import com.zenrelix.ascema.managercore.domain.ManagerRole;

public class ServerRoleChangeEvent {
    private final ManagerRole newRole;

    public ServerRoleChangeEvent(ManagerRole newRole) {
        this.newRole = newRole;
    }

    public ManagerRole getNewRole() {
        return newRole;
    }
}
