package com.zenrelix.ascema.endpointcommon.domain.actions.command;

import com.zenrelix.ascema.endpointcommon.domain.ConfirmCommand;
import com.zenrelix.ascema.endpointcommon.domain.actions.ActionCollection;

import java.util.List;

/**
 * Performs or undoes a deferred action once it falls due. The agent first re-checks the item with
 * the confirm command, so it acts only on matches that are still there.
 */
public class DeferredActionCommand extends ActionsCommand {

    private static final long serialVersionUID = 1L;

    /**
     * Null in the empty template command, as is every other part but the template id.
     */
    private final ConfirmCommand confirm;
    /**
     * The stored deferred action, settled when the job ends.
     */
    private final Long deferredId;

    /**
     * An empty command, as held by the built-in deferred actions template.
     */
    public DeferredActionCommand() {
        // The origin template id is the empty string here, not null; every other argument is null.
        this(null, null, null, null, null, "", null, null);
    }

    public DeferredActionCommand(ActionData actionData, ActionCollection actions, ConfirmCommand confirm,
            Long deferredId, ActionVerb method, String origTaskTemplId, List<Long> resultIds, String deviceId) {
        // The type is always PERFORM_DEFERRED_ACTION; the verb is carried separately as the
        // method.
        super(CommandType.PERFORM_DEFERRED_ACTION, actionData, actions, method, origTaskTemplId, resultIds, deviceId);
        this.confirm = confirm;
        this.deferredId = deferredId;
    }

    public ConfirmCommand getConfirm() {
        return confirm;
    }

    public Long getDeferredId() {
        return deferredId;
    }
}
