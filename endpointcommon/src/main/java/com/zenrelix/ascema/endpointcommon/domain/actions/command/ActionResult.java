package com.zenrelix.ascema.endpointcommon.domain.actions.command;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.actions.Action;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * Outcome of performing or undoing the actions on one item, sent back by the agent with the job
 * state.
 */
public class ActionResult implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum ActionResultType {
        NONE,       // nothing done yet: an empty result
        OK,
        FAILED,
        IGNORED,    // the item is on an action ignore path
        NA,         // nothing to do for the item
    }

    private NamedArea area;
    private boolean isPerform;
    /**
     * The display strings of the actions, kept rather than the actions themselves.
     */
    private String[] actionDisplayStrings;
    private String path;
    private ActionResultType status;
    private String statusReason;

    /**
     * Empty result, also used when reading the result from JSON.
     */
    public ActionResult() {
        this(NamedArea.none(), false, Collections.emptyList(), "");
    }

    public ActionResult(NamedArea area, boolean isPerform, List<Action> actions, String path) {
        this.area = area;
        this.isPerform = isPerform;
        // Each action's display string is copied in order; the list itself must not be null.
        this.actionDisplayStrings = actions.stream().map(Action::getDisplayString).toArray(String[]::new);
        this.path = path;
        // Every result starts as NONE, so isEmpty stays true until ok, fail, na or ignore is
        // called.
        this.status = ActionResultType.NONE;
        this.statusReason = "";
    }

    public static ActionResult createEmptyResult() {
        return new ActionResult();
    }

    /**
     * A failure recorded for another action of the same item is kept.
     */
    public void ok() {
        // Example: ok then fail, or fail then ok, both end FAILED; na then ok ends OK.
        if (status != ActionResultType.FAILED) {
            status = ActionResultType.OK;
        }
    }

    public void fail(String reason) {
        // Overrides any status, IGNORED included. A later fail replaces the earlier reason.
        status = ActionResultType.FAILED;
        statusReason = reason;
    }

    /**
     * Only marks a result nothing else was recorded for, so an OK or FAILED outcome of another
     * action stays.
     */
    public void na() {
        if (status == ActionResultType.NONE) {
            status = ActionResultType.NA;
        }
    }

    public void ignore() {
        // Overrides every status, FAILED included, and leaves statusReason as it was.
        status = ActionResultType.IGNORED;
    }

    /**
     * True while nothing was recorded; an empty result is not attached to search results.
     */
    @JsonIgnore
    public boolean isEmpty() {
        return status == ActionResultType.NONE;
    }

    public NamedArea getArea() {
        return area;
    }

    public boolean isIsPerform() {
        return isPerform;
    }

    public String[] getActionDisplayStrings() {
        return actionDisplayStrings;
    }

    public String getPath() {
        return path;
    }

    public ActionResultType getStatus() {
        return status;
    }

    public String getStatusReason() {
        return statusReason;
    }
}
