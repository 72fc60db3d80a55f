package com.zenrelix.ascema.endpointcommon.domain.searchconfig;

import com.zenrelix.ascema.endpointcommon.domain.PatternConfig;
import com.zenrelix.ascema.endpointcommon.domain.actions.ActionCollection;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

//************ Agent configuration **************

// filter shared by every platform of a search: what to look for, in which files, and what to do
public class SearchFilterCommon implements Serializable {
    /**
     * Serialized inside search commands, so renaming or retyping fields breaks stored commands.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Empty by default. A set, so a pattern given twice is kept once, as far as PatternConfig's
     * equals goes.
     */
    private Set<PatternConfig> patterns;        // patterns to match
    /**
     * When true every file extension is searched and the extension set is not looked at.
     */
    private boolean allFileExtensions;
    /**
     * Left as it is while allFileExtensions is true, so turning that flag off brings back the
     * earlier extensions.
     */
    private Set<String> extensions;             // extensions searched when not all

    /**
     * Date bounds, each inclusive and null when unset; the getters give them as Optionals.
     */
    private LocalDate startModifyDate;
    private LocalDate endModifyDate;
    private LocalDate startCreateDate;
    private LocalDate endCreateDate;

    private ActionCollection actions;           // actions applied to what is found

    /**
     * No patterns, every extension, no date bounds and no actions.
     */
    public SearchFilterCommon() {
        patterns = new HashSet<>();
        // Every extension by default, so the empty extension set excludes nothing.
        allFileExtensions = true;
        extensions = new HashSet<>();
        // An empty collection, not null, so a default filter has no actions to run.
        actions = new ActionCollection();
    }

    public Set<PatternConfig> getPatterns() {
        return patterns;
    }

    public void setPatterns(Set<PatternConfig> patterns) {
        this.patterns = patterns;
    }

    public boolean isAllFileExtensions() {
        return allFileExtensions;
    }

    public void setAllFileExtensions(boolean allFileExtensions) {
        this.allFileExtensions = allFileExtensions;
    }

    public Set<String> getExtensions() {
        return extensions;
    }

    public void setExtensions(Set<String> extensions) {
        this.extensions = extensions;
    }

    public Optional<LocalDate> getStartModifyDate() {
        // An unset bound comes back as an empty Optional, never null.
        return Optional.ofNullable(startModifyDate);
    }

    public void setStartModifyDate(LocalDate startModifyDate) {
        this.startModifyDate = startModifyDate;
    }

    public Optional<LocalDate> getEndModifyDate() {
        return Optional.ofNullable(endModifyDate);
    }

    public void setEndModifyDate(LocalDate endModifyDate) {
        this.endModifyDate = endModifyDate;
    }

    public Optional<LocalDate> getStartCreateDate() {
        return Optional.ofNullable(startCreateDate);
    }

    public void setStartCreateDate(LocalDate startCreateDate) {
        this.startCreateDate = startCreateDate;
    }

    public Optional<LocalDate> getEndCreateDate() {
        return Optional.ofNullable(endCreateDate);
    }

    public void setEndCreateDate(LocalDate endCreateDate) {
        this.endCreateDate = endCreateDate;
    }

    /**
     * Narrows the search to content modified on or after the date, as for a scheduled run that
     * only looks at what changed since the last one. A later start-modify date already set is
     * kept. Example: a filter starting 2024-05-01 given 2024-03-01 still starts 2024-05-01.
     */
    public void setNotChangedBefore(LocalDate date) {
        // An unset start always takes the date, and an equal date changes nothing. A null date
        // leaves an unset start unset, and throws NullPointerException from isAfter when a start
        // is set.
        if (startModifyDate == null || date.isAfter(startModifyDate)) {
            startModifyDate = date;
        }
    }

    public ActionCollection getActions() {
        return actions;
    }

    public void setActions(ActionCollection actions) {
        this.actions = actions;
    }
}
