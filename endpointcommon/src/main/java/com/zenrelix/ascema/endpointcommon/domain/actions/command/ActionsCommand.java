package com.zenrelix.ascema.endpointcommon.domain.actions.command;

import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.actions.ActionCollection;

import java.util.List;

/**
 * Asks an agent to perform or undo the actions of a search on one found item.
 */
public class ActionsCommand extends BaseCommand {

    private static final long serialVersionUID = 1L;

    /**
     * The item to act on.
     */
    private final ActionData actionData;
    private final ActionCollection actions;
    private final ActionVerb method;
    /**
     * The task the actions came from; agents record performed actions under it, so they are not
     * applied twice and can be undone.
     */
    private final String origTaskTemplId;
    /**
     * The stored search results updated once the job ends.
     */
    private final List<Long> resultIds;
    private final String deviceId;

    /**
     * An empty command, as held by the built-in actions template.
     */
    public ActionsCommand() {
        // Everything except origTaskTemplId is null, so the getters on this command return null.
        this(null, null, null, "", null, null);
    }

    public ActionsCommand(ActionData actionData, ActionCollection actions, ActionVerb method,
            String origTaskTemplId, List<Long> resultIds, String deviceId) {
        // One command type covers both performing and undoing; method tells the two apart.
        this(CommandType.PERFORM_ACTIONS, actionData, actions, method, origTaskTemplId, resultIds, deviceId);
    }

    /**
     * Lets subclasses reuse these fields under another command type.
     */
    protected ActionsCommand(CommandType type, ActionData actionData, ActionCollection actions,
            ActionVerb method, String origTaskTemplId, List<Long> resultIds, String deviceId) {
        super(type);
        this.actionData = actionData;
        this.actions = actions;
        this.method = method;
        this.origTaskTemplId = origTaskTemplId;
        // The list is kept as given, not copied.
        this.resultIds = resultIds;
        this.deviceId = deviceId;
    }

    public ActionData getActionData() {
        return actionData;
    }

    public ActionCollection getActions() {
        return actions;
    }

    public ActionVerb getMethod() {
        return method;
    }

    public String getOrigTaskTemplId() {
        return origTaskTemplId;
    }

    public List<Long> getResultIds() {
        return resultIds;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
