/*
 * Extends the unified search template view with a flag for whether the knowledge base is public,
 * which the caller supplies rather than the task plan.
 */
package com.zenrelix.ascema.managerservice.rest.requests.tasks;

import com.zenrelix.ascema.managerdomain.domain.TaskTemplate;
import com.zenrelix.ascema.managerservice.controllers.SchedulingService;
import com.zenrelix.ascema.managerservice.controllers.patterns.PatternService;

import java.time.Instant;

public class KnowledgeBaseSearchJobTemplate extends UnifiedSearchJobTemplate  {

    /**
     * Stays false when the object is made with the empty constructor.
     */
    private boolean isPublic;

    public KnowledgeBaseSearchJobTemplate() {

    }

    public KnowledgeBaseSearchJobTemplate(boolean isPublic, TaskTemplate plan, SchedulingService scheduler, PatternService patternService, Instant lastRan) {
        super(plan, scheduler, patternService, lastRan);
        this.isPublic = isPublic;
    }

    public boolean isIsPublic() {
        return isPublic;
    }

}
