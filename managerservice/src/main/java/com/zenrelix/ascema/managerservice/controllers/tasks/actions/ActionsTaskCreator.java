/*
 * Builds unsaved TaskInstance objects for perform, undo and quarantine work, using the
 * perform-actions template loaded once at startup. Before a perform or undo task is built, each
 * affected stored search result gets an event in the history store. When the original task
 * instance can be found, its ignore paths are copied onto the new task; perform and undo commands
 * also take its action template id. One builder makes a task per result, and another makes a
 * single task covering a list of results. Results come from the stored-result store, whose
 * injection is lazy.
 */
package com.zenrelix.ascema.managerservice.controllers.tasks.actions;

import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.JobPriority;
import com.zenrelix.ascema.endpointcommon.domain.QuarantineAction;
import com.zenrelix.ascema.endpointcommon.domain.QuarantineCommand;
import com.zenrelix.ascema.endpointcommon.domain.actions.ActionCollection;
import com.zenrelix.ascema.endpointcommon.domain.actions.ActionIgnorePaths;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionVerb;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionsCommand;
import com.zenrelix.ascema.managerdomain.actions.TaskAndSrs;
import com.zenrelix.ascema.managerdomain.domain.SearchResultStored;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerdomain.domain.TaskTemplate;
import com.zenrelix.ascema.managerpersistence.EventHistoryStore;
import com.zenrelix.ascema.managerpersistence.StoredResultStore;
import com.zenrelix.ascema.managerpersistence.TaskStore;

import jakarta.annotation.PostConstruct;

import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class ActionsTaskCreator {
    private static final Logger LOG = Logger.getLogger(ActionsTaskCreator.class.getName());

    @Autowired
    private EventHistoryStore eventHistoryStore;
    @Autowired
    @Lazy
    private StoredResultStore resultsStore;
    @Autowired
    private TaskStore taskStore;

    /**
     * This stays null until init runs, and all three builders pass it to createTransientTask.
     */
    private TaskTemplate performActionsTemplate;
    @PostConstruct
    public void init() {
        performActionsTemplate = taskStore.getPerformActionsTemplate();
    }

    /**
     * Returns one TaskAndSrs per stored result matched across all paths, so two paths with three
     * and zero results give three entries and one warning; an empty paths array gives an empty
     * list.
     */
    public List<TaskAndSrs> createSimpleActions(
            DeviceType deviceType, boolean isPerform, String createdBy,
            String instanceId, JobPriority priority, String deviceId, String[] paths, ActionCollection actions) {
        ActionVerb method;
        String taskName;
        if (isPerform) {
            method = ActionVerb.PERFORM;
            // The display name and the timestamp are joined with no separator.
            taskName = "perform action for " + deviceType.getDisplayName() + LocalDateTime.now().toString();
        } else {
            method = ActionVerb.UNDO;
            taskName = "undo action for " + deviceType.getDisplayName() + LocalDateTime.now().toString();
        }
        // These defaults are passed on unchanged when no instance matches instanceId.
        String origTaskTemplId = "";
        ActionIgnorePaths ignorePaths= null;
        Optional<TaskInstance> origInst = taskStore.getTaskInstanceFromId(instanceId);
        if (origInst.isPresent()) {
            origTaskTemplId = origInst.get().getTaskIdForActions();
            ignorePaths = origInst.get().getIgnorePaths();
        }

        List<TaskAndSrs> ret = new ArrayList<>();
        for (String fp : paths) {
            List<SearchResultStored> list = resultsStore.getResultsForTaskInstanceAndDeviceAndFile(instanceId, deviceId, fp);
            if (!list.isEmpty()) {
                for (SearchResultStored srs : list) {
                    // The history event records only the actions for the result's named area,
                    // while the command below carries the full collection.
                    if (isPerform) {
                        eventHistoryStore.addActions(srs, actions.getActionsForArea(srs.getNamedArea()));
                    } else {
                        eventHistoryStore.addUndo(srs, actions.getActionsForArea(srs.getNamedArea()));
                    }

                    // Each command names a single result id, so every result becomes its own task.
                    ActionsCommand command = new ActionsCommand(srs.toActionData(), actions, method, origTaskTemplId,
                            Collections.singletonList(srs.getId()), deviceId);
                    TaskInstance plan = TaskInstance.createTransientTask(ignorePaths, createdBy,
                            command, taskName, priority, performActionsTemplate);
                    ret.add(new TaskAndSrs(plan, srs));
                }
            } else {
                LOG.log(Level.WARNING, "No result found for action  {0}", fp);
            }
        }
        return ret;
    }

    /**
     * Builds a quarantine task with MEDIUM priority, named by the action's enum name followed by
     * the current instant; ignore paths come from origTaskId's instance when it exists.
     */
    public TaskInstance createQuarantineTask(String createdBy, String origTaskId, QuarantineAction action, String filePath,
                                      String qPath, String groupName, Long searchResultId) {

        ActionIgnorePaths ignorePaths= null;
        QuarantineCommand command = new QuarantineCommand(
                searchResultId, action, filePath, qPath, groupName);
        Optional<TaskInstance> origInst = taskStore.getTaskInstanceFromId(origTaskId);
        if (origInst.isPresent()) {
            ignorePaths = origInst.get().getIgnorePaths();
        }
        return TaskInstance.createTransientTask(ignorePaths,createdBy, command,
                action.name() + Instant.now().toString(), JobPriority.MEDIUM, performActionsTemplate);
    }

    /**
     * Builds one task for all the given results and returns null for an empty list. The name
     * argument is passed in the slot where the other builders pass createdBy, and the task's title
     * is the generated taskName.
     */
    public TaskInstance createActionsTask(boolean isPerform, String name,
        List<SearchResultStored> srs, ActionCollection actions ) {
        if (srs.isEmpty()) {
            LOG.warning("no search results in createActionTasks");
            return null;
        }
        // The first result alone supplies the action data, device id and task instance used below,
        // so later results only add their ids and history events.
        SearchResultStored sr = srs.get(0);
        List<Long> ids = new ArrayList<>();
        ActionVerb actionMethod;
        String taskName;
        if (isPerform) {
            actionMethod = ActionVerb.PERFORM;
            taskName = "perform action " + LocalDateTime.now().toString();
            // Different SearchResults should NOT be allowed in this method
            for (SearchResultStored result : srs) {
                ids.add(result.getId());
                eventHistoryStore.addActions(result, actions.getActionsForArea(result.getNamedArea()));
            }
        } else {
            actionMethod = ActionVerb.UNDO;
            taskName = "undo action " + LocalDateTime.now().toString();
            for (SearchResultStored result : srs) {
                ids.add(result.getId());
                eventHistoryStore.addUndo(result, actions.getActionsForArea(result.getNamedArea()));
            }
        }
        ActionIgnorePaths ignorePaths= null;
        String origTaskTemplId = "";
        // The original instance is looked up from the first result's task instance id, not from a
        // caller-supplied id.
        Optional<TaskInstance> origInst = taskStore.getTaskInstanceFromId(sr.getTaskInstanceId());
        if (origInst.isPresent()){
            origTaskTemplId = origInst.get().getTaskIdForActions();
            ignorePaths = origInst.get().getIgnorePaths();

        }



        // The command carries every id in input order, so three results give a list of three ids.
        ActionsCommand actcom  = new ActionsCommand(sr.toActionData(), actions,
                actionMethod, origTaskTemplId, ids, sr.getDeviceId());

        return TaskInstance.createTransientTask(ignorePaths, name,
                actcom, taskName, JobPriority.MEDIUM, performActionsTemplate);
    }
}
