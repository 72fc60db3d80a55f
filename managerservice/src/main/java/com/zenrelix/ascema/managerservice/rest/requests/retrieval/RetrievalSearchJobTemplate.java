/*
 * Builds a read-only web view of a scheduled retrieval search template. It adds the base data
 * folder to what the unified search template already reads from the task plan.
 */
package com.zenrelix.ascema.managerservice.rest.requests.retrieval;

import com.zenrelix.ascema.endpointcommon.domain.RetrievalSearchCommand;
import com.zenrelix.ascema.managerdomain.domain.TaskTemplate;
import com.zenrelix.ascema.managerservice.controllers.SchedulingService;
import com.zenrelix.ascema.managerservice.controllers.patterns.PatternService;
import com.zenrelix.ascema.managerservice.rest.requests.tasks.UnifiedSearchJobTemplate;

import java.io.Serializable;
import java.time.Instant;

public class RetrievalSearchJobTemplate extends UnifiedSearchJobTemplate implements Serializable {

    private static final long serialVersionUID = 1L;

    private String baseDataFolder;

    /**
     * The empty constructor leaves baseDataFolder null.
     */
    public RetrievalSearchJobTemplate() {

    }

    public RetrievalSearchJobTemplate(TaskTemplate plan, SchedulingService scheduler, PatternService patternService, Instant lastRan) {
        super(plan, scheduler, patternService, lastRan);
        // The plan's base command must be a RetrievalSearchCommand. Any other type throws
        // ClassCastException here, after the superclass has already been filled.
        RetrievalSearchCommand sc = (RetrievalSearchCommand) plan.getBaseCommand();

        this.baseDataFolder = sc.getDataFolder();

    }

    public String getBaseDataFolder() {
        return baseDataFolder;
    }  

}
