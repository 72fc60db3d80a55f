package com.zenrelix.ascema.managerservice.rest.requests.tasks;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.endpointcommon.domain.DeferredTime;
import com.zenrelix.ascema.endpointcommon.domain.PatternConfig;
import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.endpointcommon.domain.actions.ActionCollection;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.managerdomain.domain.FileExtension;
import com.zenrelix.ascema.managerpersistence.ClassificationLabelStore;
import com.zenrelix.ascema.managerpersistence.ContextWordStore;
import com.zenrelix.ascema.managerpersistence.FileExtensionStore;
import com.zenrelix.ascema.managerservice.controllers.patterns.PatternService;
import com.zenrelix.ascema.managerservice.rest.requests.pattern.WebPattern;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Web form of the filter every platform of a search shares ({@link SearchFilterCommon}): the
 * patterns as the UI lists them, the file extensions, the date bounds and the actions.
 */
public class SearchFilterCommonWeb implements Serializable {

    /**
     * Changing this value makes instances serialized with the old value unreadable.
     */
    private static final long serialVersionUID = 1L;

    private static final Logger LOG = Logger.getLogger(SearchFilterCommonWeb.class.getName());

    private List<WebPattern> patterns = new ArrayList<>();
    /**
     * When true every file is searched, whatever its extension.
     */
    private boolean allFileExtensions = true;
    /**
     * Names of the file extension groups picked in the UI (see /api/fileexts). They are only
     * read on the way in; a filter built from a search leaves them empty.
     */
    private List<String> fileExtensionGroups = new ArrayList<>();
    /**
     * Single extensions searched, as the search command holds them: without the leading dot,
     * "" for files with no extension.
     */
    private Set<String> extensions = new TreeSet<>();
    /**
     * Starts non-null because the copying constructor writes the dates into this instance.
     */
    private WebDateFilters dateFilters = new WebDateFilters();
    private List<Action> actions = new ArrayList<>();
    private boolean applyActionsAutomatically;
    /**
     * Only counts when the actions are applied automatically; then deferredTime is the delay.
     */
    private boolean applyActionsDeferred;
    private DeferredTime deferredTime;

    /**
     * The no-argument constructor and setters let the form be filled from JSON.
     */
    public SearchFilterCommonWeb() {
    }

    /**
     * A pattern the service can no longer rebuild (a saved pattern since deleted, for one) is left
     * out with a warning.
     */
    public SearchFilterCommonWeb(SearchFilterCommon common, PatternService patternService) {
        for (PatternConfig pc : common.getPatterns()) {
            Optional<WebPattern> wp = patternService.getWebpatternFromConfig(pc);
            if (wp.isPresent()) {
                patterns.add(wp.get());
            } else {
                LOG.log(Level.WARNING, "Pattern of search not found {0}", pc.getPatternDisplayName());
            }
        }
        allFileExtensions = common.isAllFileExtensions();
        // This is a sorted copy, so later edits here leave the command's set unchanged.
        extensions = new TreeSet<>(common.getExtensions());

        // An absent Optional date becomes null here, and toSearchFilterCommon passes that null
        // back unchanged.
        dateFilters.setStartModifyDate(common.getStartModifyDate().orElse(null));
        dateFilters.setEndModifyDate(common.getEndModifyDate().orElse(null));
        dateFilters.setStartCreateDate(common.getStartCreateDate().orElse(null));
        dateFilters.setEndCreateDate(common.getEndCreateDate().orElse(null));

        ActionCollection ac = common.getActions();
        // The list is a shallow copy: edits to the list stay here, but the Action objects are
        // shared with the command.
        actions = new ArrayList<>(ac.getActions());
        applyActionsAutomatically = ac.isApplyAutomatically();
        applyActionsDeferred = ac.isApplyActionsDeferred();
        deferredTime = ac.getDeferredTime();
    }

    /**
     * Builds the filter a search command carries. Each pattern gets the confidence and minimum
     * matches set in the UI and the context words stored for its display name (none stored means
     * its defaults). The extensions searched are the single extensions plus those of each named
     * group, all without their leading dot; an unknown group is skipped with a warning. For
     * example groups ["PDF"] and extensions [".txt"] give {"pdf", "txt"}. Classification labels
     * are not part of the command (the manager adds them to results when it shows them), so that
     * store is not read.
     */
    public SearchFilterCommon toSearchFilterCommon(FileExtensionStore fileExtManager, ContextWordStore contextWords,
            ClassificationLabelStore classStore) {
        SearchFilterCommon ret = new SearchFilterCommon();

        // Patterns that are equal as PatternConfig collapse into one, and the UI order of the list
        // is not kept.
        Set<PatternConfig> configs = new HashSet<>();
        for (WebPattern wp : patterns) {
            // The confidence id is used as an index into Confidence.values(), so it must lie
            // between 0 and values().length - 1. Reordering Confidence changes which level an id
            // picks; for example, id 0 always picks the first declared constant.
            Confidence confidence = Confidence.values()[wp.getConfidence().getId()];
            configs.add(new PatternConfig(wp.getName(), wp.getDisplayName(), confidence, wp.getMinMatches(),
                    contextWords.getPatternContextWords(wp.getDisplayName())));
        }
        ret.setPatterns(configs);

        // The extension set is built and sent even when allFileExtensions is true.
        ret.setAllFileExtensions(allFileExtensions);
        // The temporary FileExtension only serves to clean the single extensions the same way as a
        // group's.
        Set<String> exts = new TreeSet<>(new FileExtension("", new HashSet<>(extensions)).getCleanExtensions());
        for (String group : fileExtensionGroups) {
            Optional<FileExtension> fe = fileExtManager.getByName(group);
            if (fe.isPresent()) {
                exts.addAll(fe.get().getCleanExtensions());
            } else {
                LOG.log(Level.WARNING, "Unknown file extension group {0}", group);
            }
        }
        ret.setExtensions(exts);

        ret.setStartModifyDate(dateFilters.getStartModifyDate());
        ret.setEndModifyDate(dateFilters.getEndModifyDate());
        ret.setStartCreateDate(dateFilters.getStartCreateDate());
        ret.setEndCreateDate(dateFilters.getEndCreateDate());

        // The action list is copied again, so the command and this form never share one list.
        ret.setActions(new ActionCollection(new ArrayList<>(actions), applyActionsAutomatically,
                applyActionsDeferred, deferredTime));
        return ret;
    }

    public List<WebPattern> getPatterns() {
        return patterns;
    }

    public void setPatterns(List<WebPattern> patterns) {
        this.patterns = patterns;
    }

    public boolean isAllFileExtensions() {
        return allFileExtensions;
    }

    public void setAllFileExtensions(boolean allFileExtensions) {
        this.allFileExtensions = allFileExtensions;
    }

    public List<String> getFileExtensionGroups() {
        return fileExtensionGroups;
    }

    public void setFileExtensionGroups(List<String> fileExtensionGroups) {
        this.fileExtensionGroups = fileExtensionGroups;
    }

    public Set<String> getExtensions() {
        return extensions;
    }

    public void setExtensions(Set<String> extensions) {
        this.extensions = extensions;
    }

    public WebDateFilters getDateFilters() {
        return dateFilters;
    }

    public void setDateFilters(WebDateFilters dateFilters) {
        this.dateFilters = dateFilters;
    }

    public List<Action> getActions() {
        return actions;
    }

    public void setActions(List<Action> actions) {
        this.actions = actions;
    }

    public boolean isApplyActionsAutomatically() {
        return applyActionsAutomatically;
    }

    public void setApplyActionsAutomatically(boolean applyActionsAutomatically) {
        this.applyActionsAutomatically = applyActionsAutomatically;
    }

    public boolean isApplyActionsDeferred() {
        return applyActionsDeferred;
    }

    public void setApplyActionsDeferred(boolean applyActionsDeferred) {
        this.applyActionsDeferred = applyActionsDeferred;
    }

    public DeferredTime getDeferredTime() {
        return deferredTime;
    }

    public void setDeferredTime(DeferredTime deferredTime) {
        this.deferredTime = deferredTime;
    }
}
