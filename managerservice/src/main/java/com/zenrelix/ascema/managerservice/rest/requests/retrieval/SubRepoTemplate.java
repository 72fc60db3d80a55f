/*
 * Carries one sub-repository task to the web layer as a tree node: its identity, its parent links,
 * its creation time and, when the repository came from a sub-search, the web form of its filters.
 * Both task constructors copy the same four identifiers from the SubRepoTask and take the creation
 * time from it, while the empty constructor stamps the current time instead. The child list starts
 * empty and can only change through the list that getChildren returns.
 */
package com.zenrelix.ascema.managerservice.rest.requests.retrieval;

import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.managerdomain.domain.SubRepoTask;
import com.zenrelix.ascema.managerdomain.retrieval.EndpointSearchCommand;
import com.zenrelix.ascema.managerdomain.web.SearchFilter;
import com.zenrelix.ascema.managerservice.controllers.patterns.PatternService;
import com.zenrelix.ascema.managerservice.rest.requests.tasks.SearchFilterCommonWeb;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

public class SubRepoTemplate implements Serializable {

    private static final long serialVersionUID = 42L;

    private SearchFilter filter;
    private SearchFilterCommonWeb common;

    private String id;
    private String name;
    private String retrievalTaskInstanceId;
    private String parentSubRepoTaskId;

    /**
     * The field is final, so the list object itself is never replaced. Its contents change only
     * through the reference that getChildren hands out.
     */
    private final List<SubRepoTemplate> children = new ArrayList();
    /**
     * The field is final and has no setter, so each constructor must assign it exactly once. That
     * is why the empty constructor fills it with the current time.
     */
    private final Instant created;

    public SubRepoTemplate() {
        this.created = Instant.now();
    }
    
    /**
     * Fills the node from the task alone. When the repository did not come from a sub-search,
     * common and filter both stay null.
     */
    public SubRepoTemplate(SubRepoTask plan, PatternService patternService) {
        this.id = plan.getUid();
        this.name = plan.getDisplayName();
        this.retrievalTaskInstanceId = plan.getParentInstanceId();
        this.parentSubRepoTaskId = plan.getParentSubRepoTaskId();

        if (plan.isRepoFromSubSearch()) {
            // This relies on isRepoFromSubSearch implying that the sub-search command is present.
            // An empty Optional throws NoSuchElementException, and a command of another type
            // throws ClassCastException.
            EndpointSearchCommand sc = (EndpointSearchCommand) plan.getSubSearchCommand().get();
            this.common = new SearchFilterCommonWeb(sc.getSearchCommon(), patternService);
            this.filter = new SearchFilter(sc.getConfig());
        } 
        this.created = plan.getCreated();
    }
    
    /**
     * Works like the two-argument constructor, except that a repository not built from a
     * sub-search inherits the common filter of the parent command.
     */
    public SubRepoTemplate(SubRepoTask plan, PatternService patternService, BaseCommand parent) {
        this.id = plan.getUid();
        this.name = plan.getDisplayName();
        this.retrievalTaskInstanceId = plan.getParentInstanceId();
        this.parentSubRepoTaskId = plan.getParentSubRepoTaskId();
        
        if (plan.isRepoFromSubSearch()) {
            EndpointSearchCommand sc = (EndpointSearchCommand) plan.getSubSearchCommand().get();
            this.common = new SearchFilterCommonWeb(sc.getSearchCommon(), patternService);
            this.filter = new SearchFilter(sc.getConfig());
        } else {
            // The common filter falls back to the parent command's filter, or to null when the
            // parent has none. In this branch, filter stays null either way.
            this.common = parent.getCommonFilter().isPresent() 
                    ? new SearchFilterCommonWeb( (SearchFilterCommon) parent.getCommonFilter().get(), patternService )
                    : null;
        }
        this.created = plan.getCreated();
    }

    public SearchFilter getFilter() {
        return filter;
    }

    public void setFilter(SearchFilter filter) {
        this.filter = filter;
    }

    public SearchFilterCommonWeb getCommon() {
        return common;
    }

    public void setCommon(SearchFilterCommonWeb common) {
        this.common = common;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRetrievalTaskInstanceId() {
        return retrievalTaskInstanceId;
    }

    public void setRetrievalTaskInstanceId(String retrievalTaskInstanceId) {
        this.retrievalTaskInstanceId = retrievalTaskInstanceId;
    }

    public String getParentSubRepoTaskId() {
        return parentSubRepoTaskId;
    }

    public void setParentSubRepoTaskId(String parentSubRepoTaskId) {
        this.parentSubRepoTaskId = parentSubRepoTaskId;
    }

    public List<SubRepoTemplate> getChildren() {
        return children;
    }

    public Instant getCreated() {
        return created;
    }  
}
