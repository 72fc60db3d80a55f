/*
 * Serves as the shared base for the search template web views. It copies from a TaskTemplate the
 * id, name, priority, instance ids, alert flag and creation time, and turns the last-run instant
 * into text. The schedule is looked up through SchedulingService by template id, so each subclass
 * ends up holding either a WebSchedule or null. Priority and instanceIds are protected so
 * subclasses can reach them directly. Only name, priority and the alert flag have setters.
 */
package com.zenrelix.ascema.managerservice.rest.requests.tasks;

import com.zenrelix.ascema.endpointcommon.domain.JobPriority;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.managerdomain.domain.Schedule;
import com.zenrelix.ascema.managerdomain.domain.TaskTemplate;
import com.zenrelix.ascema.managerdomain.web.WebSchedule;
import com.zenrelix.ascema.managerservice.controllers.SchedulingService;

import java.io.Serializable;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

public abstract class SearchTemplateBase implements Serializable  {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    
    protected JobPriority priority;
    protected List<String> instanceIds;
    /**
     * This is null when the scheduler holds no schedule for this template id.
     */
    private WebSchedule schedule;
    
    private boolean alertAutomatically;
   
    private String created;
    private String lastRan;
    
    public SearchTemplateBase() {
        
    }
    
    /**
     * The config argument is part of the signature that subclasses call with their own common
     * filter.
     */
    public SearchTemplateBase(TaskTemplate plan, SchedulingService scheduler, SearchFilterCommon config, Instant lastran) {
        this.id = plan.getUid();
        this.name = plan.getDisplayName();
        this.priority = plan.getPriority();
        this.instanceIds = plan.getInstanceIds();
       
        this.alertAutomatically = plan.isAlertAutomatically();
        
        this.created = plan.getCreated().toString();
       
        // A null last run stays null rather than becoming the text "null". Otherwise
        // Instant.toString gives ISO-8601 text.
        if (lastran == null)
            this.lastRan = null;
        else
            this.lastRan = lastran.toString();
        
        // This reads this.id, so the id must be assigned before this lookup.
        Optional<Schedule> opt = scheduler.getScheduleForTemplate(this.id);
        if (opt.isPresent()) {
            this.schedule = new WebSchedule(  opt.get() );
        } else {
            this.schedule = null;
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public JobPriority getPriority() {
        return priority;
    }

    public List<String> getInstanceIds() {
        return instanceIds;
    }

    public WebSchedule getSchedule() {
        return schedule;
    }

    public boolean isAlertAutomatically() {
        return alertAutomatically;
    }

    public String getCreated() {
        return created;
    }

    public String getLastRan() {
        return lastRan;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPriority(JobPriority priority) {
        this.priority = priority;
    }

    public void setAlertAutomatically(boolean alertAutomatically) {
        this.alertAutomatically = alertAutomatically;
    }
}
