/*
 * Builds a retrieval search instance view. The parent class fills the shared fields from the
 * command's configuration, and this class adds the command's data folder.
 */
package com.zenrelix.ascema.managerservice.rest.requests.retrieval;

import com.zenrelix.ascema.endpointcommon.domain.RetrievalSearchCommand;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerservice.controllers.devices.DeviceService;
import com.zenrelix.ascema.managerservice.controllers.patterns.PatternService;
import com.zenrelix.ascema.managerservice.rest.requests.tasks.UnifiedSearchJobInstance;

import java.io.Serializable;

public class RetrievalSearchJobInstance extends UnifiedSearchJobInstance implements Serializable {

    private static final long serialVersionUID = 1L;

    private String baseDataFolder;

    public RetrievalSearchJobInstance() {
    }

    public RetrievalSearchJobInstance(TaskInstance plan, DeviceService controller, PatternService patternService) {
        // The command is cast before the super call so its configuration can be handed to the
        // parent; a command of any other type raises ClassCastException there.
        super(plan, ((RetrievalSearchCommand) plan.getCommand()).getConfig(), controller, patternService);
        RetrievalSearchCommand sc = ((RetrievalSearchCommand) plan.getCommand());
        baseDataFolder = sc.getDataFolder();
    }

    public String getBaseDataFolder() {
        return baseDataFolder;
    }


}
