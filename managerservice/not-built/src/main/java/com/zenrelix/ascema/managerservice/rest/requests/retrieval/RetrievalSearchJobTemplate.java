/*
 * Builds a read-only view of a scheduled retrieval search template. The parent class fills the
 * shared template fields, and the constructor adds the data folder taken from the template's base
 * command.
 */
package com.zenrelix.ascema.managerservice.rest.requests.retrieval;

import com.zenrelix.ascema.endpointcommon.domain.RetrievalSearchCommand;
import com.zenrelix.ascema.managerdomain.domain.TaskTemplate;
import com.zenrelix.ascema.managerservice.controllers.SchedulingService;
import com.zenrelix.ascema.managerservice.controllers.patterns.PatternService;
import com.zenrelix.ascema.managerservice.rest.requests.tasks.UnifiedSearchJobTemplate;

import java.io.Serializable;
import java.util.Date;

public class RetrievalSearchJobTemplate extends UnifiedSearchJobTemplate implements Serializable {

    private static final long serialVersionUID = 1L;

    private String baseDataFolder;

    public RetrievalSearchJobTemplate() {
    }

    public RetrievalSearchJobTemplate(TaskTemplate plan, SchedulingService scheduler, PatternService patternService, Date lastRan) {
        super(plan, scheduler, patternService, lastRan);
        // The cast assumes the template's base command is a RetrievalSearchCommand; any other
        // command type raises ClassCastException here.
        RetrievalSearchCommand sc = (RetrievalSearchCommand) plan.getBaseCommand();
        baseDataFolder = sc.getDataFolder();
    }

    public String getBaseDataFolder() {
        return baseDataFolder;
    }

}
