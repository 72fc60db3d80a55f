package com.zenrelix.ascema.endpointcommon.domain.actions;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.DeferredTime;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The actions of a search, and when they are applied: by hand from the results, automatically by
 * the agent as items are found, or automatically but deferred, when the manager schedules them to
 * run after a delay. Each action applies only to the platform areas its type names (see
 * {@link ActionType#appliesTo}).
 */
public class ActionCollection implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Action> actions;
    private boolean applyAutomatically;
    /**
     * Only counts when applied automatically.
     */
    private boolean applyActionsDeferred;
    /**
     * The delay of deferred actions; null when they are not deferred.
     */
    private DeferredTime deferredTime;

    /**
     * No actions.
     */
    public ActionCollection() {
        // Holds a mutable ArrayList, so the list returned by getActions can be added to.
        this(new ArrayList<>(), false, false, null);
    }

    public ActionCollection(List<Action> actions, boolean applyAutomatically, boolean applyActionsDeferred,
            DeferredTime deferredTime) {
        // Keeps the list given rather than a copy. It must not be null, because hasActions and the
        // area filters read it directly.
        this.actions = actions;
        this.applyAutomatically = applyAutomatically;
        this.applyActionsDeferred = applyActionsDeferred;
        this.deferredTime = deferredTime;
    }

    public List<Action> getActions() {
        return actions;
    }

    public boolean isApplyAutomatically() {
        return applyAutomatically;
    }

    public boolean isApplyActionsDeferred() {
        return applyActionsDeferred;
    }

    public DeferredTime getDeferredTime() {
        return deferredTime;
    }

    /**
     * Counts every action, including those that apply to no area.
     */
    public boolean hasActions() {
        return !actions.isEmpty();
    }

    /**
     * True if an action applies to the area; never for endpoint areas or no area.
     */
    public boolean hasActions(NamedArea area) {
        return !getActionsForArea(area).isEmpty();
    }

    /**
     * True if an action applies to any area of the device type's platform; never for endpoints
     * and file servers.
     */
    public boolean hasActions(DeviceType deviceType) {
        // Endpoints and file servers yield no areas, so this returns false without looking at the
        // actions.
        for (CloudPlatformAreaType area : getAreas(deviceType)) {
            for (Action a : actions) {
                if (ActionType.appliesTo(a.getType(), area)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The actions that apply to the area, in their order; a new list.
     */
    public List<Action> getActionsForArea(NamedArea area) {
        return actions.stream()
                .filter(a -> ActionType.appliesTo(a.getType(), area))
                .collect(Collectors.toList());
    }

    /**
     * The display strings of the actions that apply to the area.
     */
    public List<String> getActionDisplayNameForArea(NamedArea area) {
        return getActionsForArea(area).stream()
                .map(Action::getDisplayString)
                .collect(Collectors.toList());
    }

    /**
     * The display strings of all actions, joined by ", ".
     */
    @JsonIgnore
    public String getActionDisplayName() {
        return actions.stream()
                .map(Action::getDisplayString)
                .collect(Collectors.joining(", "));
    }

    /**
     * The platform areas of a cloud device type; an empty array for every other type.
     */
    private static CloudPlatformAreaType[] getAreas(DeviceType deviceType) {
        switch (deviceType) {
            case ALFRESCO:
                return CloudPlatformAreaType.getAllForAlfresco();
            case O365:
                return CloudPlatformAreaType.getAllForO365();
            case GOOGLE:
                return CloudPlatformAreaType.getAllForGoogle();
            case ATLASSIAN:
                return CloudPlatformAreaType.getAllForAtlassian();
            // No platform areas exist for these types, so no action applies to them.
            default:
                return new CloudPlatformAreaType[0];
        }
    }
}
