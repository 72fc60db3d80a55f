/*
 * Adds a public flag to the shared search template view; all other fields come from the parent
 * constructor.
 */
package com.zenrelix.ascema.managerservice.rest.requests.tasks;

import com.zenrelix.ascema.managerdomain.domain.TaskTemplate;
import com.zenrelix.ascema.managerservice.controllers.SchedulingService;
import com.zenrelix.ascema.managerservice.controllers.patterns.PatternService;

import java.util.Date;

public class KnowledgeBaseSearchJobTemplate extends UnifiedSearchJobTemplate {

    private boolean isPublic;

    public KnowledgeBaseSearchJobTemplate() {

    }

    public KnowledgeBaseSearchJobTemplate(boolean isPublic, TaskTemplate plan, SchedulingService scheduler, PatternService patternService, Date lastRan) {
        super(plan, scheduler, patternService, lastRan);
        // The flag is passed in separately because nothing here reads it from the task template.
        this.isPublic = isPublic;
    }

    public boolean isIsPublic() {
        return isPublic;
    }

}
