package com.zenrelix.ascema.endpointcommon.domain;

import com.zenrelix.ascema.endpointcommon.domain.actions.ActionCollection;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.IRouteableSearchConfig;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

/**
 * A unit of work the manager stores in its task templates and instances and sends to agents (or
 * runs itself, for sub repositories). It is kept and sent in the serialised form made by
 * CommandSerialiser, so every subclass and everything it holds must be Serializable.
 */
public abstract class BaseCommand implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * What a command asks for; agents pick their runner by it. Task tables store it by ordinal,
     * so new constants go at the end.
     */
    public enum CommandType {
        UNIFIED_SEARCH,
        RETRIEVAL,
        CONFIRM,
        PROTECT,
        QUARANTINE,
        DATABASE_SEARCH,
        KNOWLEDGEBASE_SEARCH,
        PERFORM_ACTIONS,
        PERFORM_DEFERRED_ACTION,
        CREATE_REPO_FROM_SELECTED,
        SEARCH_OVER_REPO
    }

    /**
     * Set once by each subclass constructor. Serialised commands keep it, so agents can choose a
     * runner without inspecting the subclass.
     */
    private final CommandType commandType;

    protected BaseCommand(CommandType commandType) {
        this.commandType = commandType;
    }

    public CommandType getCommandType() {
        return commandType;
    }

    /**
     * The common filter (patterns, dates, extensions, actions) of a command that searches; empty
     * for every other command. The filter returned is the command's own, so changes to it change
     * the command.
     */
    public Optional<SearchFilterCommon> getCommonFilter() {
        // Commands that search override this method; every other command keeps the empty default.
        return Optional.empty();
    }

    /**
     * The configuration that decides which device types a command runs on; empty when the
     * command is not routed by configuration.
     */
    public Optional<IRouteableSearchConfig> getRoutableConfig() {
        return Optional.empty();
    }

    /**
     * True if the common filter has actions for the given area.
     */
    public boolean hasActions(NamedArea area) {
        // A command with no common filter has no actions, so the result is false.
        return actions().map(actions -> actions.hasActions(area)).orElse(false);
    }

    /**
     * True if the common filter has actions for any area.
     */
    public boolean hasAnyActions() {
        return actions().map(ActionCollection::hasActions).orElse(false);
    }

    /**
     * True if actions are applied automatically but deferred, so the manager schedules them
     * instead of the agent applying them at once.
     */
    public boolean hasDeferredActions() {
        // Both flags are needed. Deferred without automatic gives false, because then nothing is
        // applied on its own.
        return actions().map(actions -> actions.isApplyAutomatically() && actions.isApplyActionsDeferred())
                .orElse(false);
    }

    /**
     * True if actions are applied automatically; the actions performed on a result are then
     * undone automatically once all its matches are confirmed resolved.
     */
    public boolean isAutomaticUndoActions() {
        return actions().map(ActionCollection::isApplyAutomatically).orElse(false);
    }

    private Optional<ActionCollection> actions() {
        // If getActions returns null, map gives an empty Optional, so every actions check reports
        // false.
        return getCommonFilter().map(SearchFilterCommon::getActions);
    }

    /**
     * Unified search and retrieval, the types whose running jobs quiet time pauses.
     */
    public static List<CommandType> getSearchAndRetrievalCommandTypes() {
        // List.of is unmodifiable; callers must copy it before adding to it.
        return List.of(CommandType.UNIFIED_SEARCH, CommandType.RETRIEVAL);
    }

    /**
     * Unified search and real-time protection.
     */
    public static List<CommandType> getSearchAndRTCommandTypes() {
        return List.of(CommandType.UNIFIED_SEARCH, CommandType.PROTECT);
    }

    /**
     * Unified search and knowledge base search, both carried by a SearchCommand.
     */
    public static List<CommandType> getSearchAndKnowledgeBaseCommandTypes() {
        return List.of(CommandType.UNIFIED_SEARCH, CommandType.KNOWLEDGEBASE_SEARCH);
    }
}
