/*
 * Declares task lookups: an instance name from a state id, and all instances of one command type.
 */
package com.zenrelix.ascema.managerpersistence.serviceinterfaces;

import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;

public interface ITaskManager {
    String getTaskInstanceNameFromId(String taskInstanceStateId);
    Iterable<TaskInstance> getAllInstances(BaseCommand.CommandType ct);
}
