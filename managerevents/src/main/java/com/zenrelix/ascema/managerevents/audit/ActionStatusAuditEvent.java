/*
 * Carries one action's result together with the device ID and task instance ID it belongs to, as
 * an audit event whose three fields are set once by the constructor and read back through getters.
 */
package com.zenrelix.ascema.managerevents.audit;

import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;

public class ActionStatusAuditEvent {
    private final ActionResult res;
    private final String deviceId;
    private final String taskInstanceId;

    public ActionStatusAuditEvent(ActionResult res, String deviceId, String taskInstanceId) {
        this.res = res;
        this.deviceId=deviceId;
        this.taskInstanceId=taskInstanceId;
    }

    public ActionResult getRes() {
        return res;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getTaskInstanceId() {
        return taskInstanceId;
    }
}
