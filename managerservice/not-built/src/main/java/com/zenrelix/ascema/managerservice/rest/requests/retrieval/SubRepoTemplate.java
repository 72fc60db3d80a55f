/*
 * Turns a sub-repository task into a serializable view holding its ids and display name and, when
 * the repo came from a sub-search, that sub-search's common filter and search filter. The two
 * constructors differ only when the repo did not come from a sub-search: the first leaves both
 * filters null, while the second falls back to the parent command's common filter. The children
 * list starts empty and callers fill it through getChildren, so these views can form a tree.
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
import java.util.ArrayList;
import java.util.List;

public class SubRepoTemplate implements Serializable {

    private static final long serialVersionUID = 42;

    private SearchFilterCommonWeb common;

    private SearchFilter filter;

    private String id;

    private String name;

    private String retrievalTaskInstanceId;

    private String parentSubRepoTaskId;

    /**
     * Final and never replaced, so every instance has a non-null list, including one made by the
     * no-arg constructor.
     */
    private final List<SubRepoTemplate> children = new ArrayList<>();

    public SubRepoTemplate() {
    }

    public SubRepoTemplate(SubRepoTask plan, PatternService patternService) {
        this.id = plan.getUid();
        this.name = plan.getDisplayName();
        this.retrievalTaskInstanceId = plan.getParentInstanceId();
        this.parentSubRepoTaskId = plan.getParentSubRepoTaskId();
        if (plan.isRepoFromSubSearch()) {
            // Optional.get assumes that a sub-repo flagged as coming from a sub-search always
            // carries its command; an empty Optional would throw NoSuchElementException.
            EndpointSearchCommand sc = (EndpointSearchCommand) plan.getSubSearchCommand().get();
            this.common = new SearchFilterCommonWeb(sc.getSearchCommon(), patternService);
            this.filter = new SearchFilter(sc.getConfig());
        }
    }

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
            // Without a sub-search only the parent's common filter is copied. filter stays null,
            // and common is also null when the parent has no common filter.
            this.common = (parent.getCommonFilter().isPresent())
                    ? new SearchFilterCommonWeb((SearchFilterCommon) parent.getCommonFilter().get(), patternService) : null;
        }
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

    public void setName(String path) {
        this.name = path;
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

    /**
     * Returns the live list, not a copy, so adding to it changes this template's children.
     */
    public List<SubRepoTemplate> getChildren() {
        return children;
    }

}
