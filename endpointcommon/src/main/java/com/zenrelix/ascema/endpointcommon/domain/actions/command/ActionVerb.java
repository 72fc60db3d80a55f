package com.zenrelix.ascema.endpointcommon.domain.actions.command;

/**
 * Whether an actions command performs or undoes its actions, now or as a deferred action that
 * the manager scheduled.
 */
public enum ActionVerb {
    PERFORM,
    UNDO,
    /**
     * Enum constants serialise by name, so renaming one stops commands serialised under the old
     * name from being read.
     */
    PERFORM_DEFERED,
    UNDO_DEFERED,
}
