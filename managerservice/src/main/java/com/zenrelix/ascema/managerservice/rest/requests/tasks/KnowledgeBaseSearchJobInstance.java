/*
 * Knowledge base search instance view that reuses the shared instance fields. It casts the task's
 * command to KnowledgeBaseSearchCommand to pass its configuration to the parent, and any other
 * command type raises ClassCastException.
 */
package com.zenrelix.ascema.managerservice.rest.requests.tasks;

import com.zenrelix.ascema.endpointcommon.domain.KnowledgeBaseSearchCommand;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerservice.controllers.devices.DeviceService;
import com.zenrelix.ascema.managerservice.controllers.patterns.PatternService;

public class KnowledgeBaseSearchJobInstance extends UnifiedSearchJobInstance {

    public KnowledgeBaseSearchJobInstance(TaskInstance plan, DeviceService controller, PatternService patternService) {
        super(plan, ((KnowledgeBaseSearchCommand) plan.getCommand()).getConfig(), controller, patternService);
    }

}
