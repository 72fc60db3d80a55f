/*
 * Applies a device's reported state for a task instance and settles the action bookkeeping and
 * automated alerts that depend on it. updateJobState first hands perform or undo jobs, deferred or
 * not, to helpers that update the stored results, the deferred-action record and the in-flight
 * counters. It then compares the report with the device's previous state: a real change goes
 * through JobStateManager, posts a JobStateChangeEvent, may send alerts and removes an ephemeral
 * instance once all devices are done, while a cancellation discards the device's results. The
 * method is synchronized, so updates on this bean run one at a time.
 */
package com.zenrelix.ascema.managerservice.controllers.tasks;

import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.JobState;
import com.zenrelix.ascema.endpointcommon.domain.Progress;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionVerb;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionsCommand;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.DeferredActionCommand;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.IRouteableSearchConfig;
import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managercore.settings.SettingsFile;
import com.zenrelix.ascema.managerdomain.actions.InFlightAndDeferredActionsCollection;
import com.zenrelix.ascema.managerdomain.domain.DeferredAction;
import com.zenrelix.ascema.managerdomain.domain.JobDeviceState;
import com.zenrelix.ascema.managerdomain.domain.SearchResultStored;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerevents.JobStateChangeEvent;
import com.zenrelix.ascema.managerevents.ResultsAvailableEvent;
import com.zenrelix.ascema.managerevents.audit.ActionStatusAuditEvent;
import com.zenrelix.ascema.managerpersistence.EventHistoryStore;
import com.zenrelix.ascema.managerpersistence.TaskStore;
import com.zenrelix.ascema.managerpersistence.results.MatchesManager;
import com.zenrelix.ascema.managerservice.controllers.AlertingController;
import com.zenrelix.ascema.managerservice.controllers.results.ResultsManager;
import com.zenrelix.ascema.managerservice.controllers.tasks.actions.DeferredActionsController;

import jakarta.persistence.EntityManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class JobStateUpdater {

    private static final Logger LOG = Logger.getLogger(JobStateUpdater.class.getName());
    @Autowired
    private TaskStore taskStore;
    @Autowired
    private ResultsManager resultManager;
    @Autowired
    private ResultsDeleterService resultsDeleteHelper;
    @Autowired
    private EventHistoryStore eventHistoryStore;
    @Autowired
    MatchesManager matchesManager;
    @Autowired
    AlertingController alertingController;
    @Autowired
    private EntityManager entityManager;
    @Autowired
    private JobStateManager jobStateManager;
    @Autowired
    private DeferredActionsController deferredController;
    @Autowired
    private InFlightAndDeferredActionsCollection inFlightController;

    /**
     * Alerts are sent on this thread so updateJobState does not wait on mail or cloud calls; with
     * a single thread, alert batches run one after another in the order they were queued.
     */
    private final ExecutorService emailSenderThread = Executors.newSingleThreadExecutor();

    /**
     * Updates the state of a job instance for a device.
     *
     * @param instanceId the id of the job instance, _not_ the id of the template
     * @param deviceId
     * @param state
     * @param progress
     * @return true if the state was applied or already current; false otherwise
     */
    @Transactional
    public synchronized boolean updateJobState(String instanceId, String deviceId, JobState state, Optional<Progress> progress, String reason, ActionResult actionResult) {

        // An unknown instance id is only logged at FINE and the method returns false.
        Optional<TaskInstance> opt = taskStore.getTaskInstanceFromId(instanceId);
        if (opt.isPresent()) {

            TaskInstance instance = opt.get();

            // Action bookkeeping runs before the state comparison, so it also happens when the
            // state is a repeat and the method returns early below; verbs other than the four
            // listed pass through the switch untouched, and the helpers act only on DONE or
            // FAILED.
            Optional<ActionVerb> actionopt = instance.performActionMethod();
            if (actionopt.isPresent()) {
                ActionVerb method = actionopt.get();
                switch (method) {
                    case PERFORM_DEFERED:
                    case UNDO_DEFERED:
                        updateForDeferredPerformOrUndoAction(deviceId, method, instance, state, actionResult);
                        break;
                    case PERFORM:
                    case UNDO:
                        updateForPerformOrUndoAction(deviceId, method, instance, state, actionResult);
                        break;
                }
            }

            Optional<JobDeviceState> stateOpt = instance.getStateForDevice(deviceId);
            // A device with no state entry for this instance records nothing and the method
            // returns false.
            if (stateOpt.isPresent()) {

                JobDeviceState oldState = stateOpt.get();

                if (!state.isCancelled()) {
                    // A repeated report counts as success but posts no event and sends no alerts,
                    // so duplicate DONE reports do not alert twice.
                    if (oldState.getState().equals(state)) {
                        LOG.log(Level.INFO, "Job already at state {0} For device {1}", new Object[]{state, deviceId});
                        return true;
                    }

                    jobStateManager.updateJobState(taskStore, instance, deviceId, oldState.getState(), state, progress);

                    // Read after the new state has been handed to jobStateManager, so the event
                    // and the ephemeral clean-up below are decided after this device's change.
                    boolean allDone = instance.allDone();

                    JobStateChangeEvent ev = new JobStateChangeEvent(instanceId, deviceId, instance.isAlertAutomatically(), state, allDone);
                    MessageBus.getBus().post(ev);

                    // Alerts go out only for DONE with automatic alerting on; FAILED and other
                    // states just post the event.
                    if (ev.getState().equals(JobState.DONE)
                            && ev.isAlertAutomatically()) {
                        sendAlerts(ev, instance);
                    }

                    // An ephemeral instance is deleted together with all its job state once every
                    // device is done, and the call still reports success.
                    if (allDone && TaskStore.isEphemeral(instance.getParentTemplateId())) {
                        //Remove job instance
                        LOG.info("removing finished task instance");
                        taskStore.deleteInstance(instance);
                        jobStateManager.removeAllJobStateForInstance(instance);
                        return true;
                    }

                    LOG.log(Level.INFO, "Set job state to {0} For device {1}", new Object[]{state, deviceId});
                    return true;

                } else {
                    //cancelled
                    if (oldState.getState().isCancelled() && !instance.isRealTimeTask()) {
                        //Confirm cancel
                        LOG.info("Confirm Cancel");
                    } else {
                        // Reached when the old state was not a cancellation, or when the task is
                        // real-time; a cancelled non-real-time task that reports cancel again is
                        // only a confirmation and changes nothing.
                        jobStateManager.updateJobState(taskStore, instance, deviceId, oldState.getState(), state, progress);
                        JobStateChangeEvent ev = new JobStateChangeEvent(instanceId, deviceId, instance.isAlertAutomatically(), state, false);
                        MessageBus.getBus().post(ev);
                    }

                    // results of a cancelled job are discarded
                    resultsDeleteHelper.deleteAllResultsForTaskInstanceAndDeviceId(instance, deviceId);
                }
            }
        } else {
            LOG.log(Level.FINE, "Job not found in update for device {0} probably confirm job", deviceId);
        }

        // Every cancellation ends here and returns false, including ones whose state was just
        // applied, as do unknown instances and unknown devices.
        return false;
    }

    /**
     * Marks found results as alerted and sends the automated alerts on a
     * separate thread.
     *
     * @param ev
     * @param inst the task instance the event belongs to
     */
    private void sendAlerts(JobStateChangeEvent ev, TaskInstance inst) {

        SettingsFile settings = SettingsFile.getInstance();
        // With continue-to-alert on, a result whose matches were not newly moved to ALERTED still
        // triggers alerts if it already has ALERTED matches.
        boolean continueAlerting = settings.getContinueToAlert();
        // Collects only the Atlassian-area results, which the Atlassian alert needs one by one;
        // the other areas are alerted per device.
        List<SearchResultStored> forAltassian = new ArrayList<>();
        try (Stream<SearchResultStored> srs = this.resultManager.getStoredResultsForTaskInstanceAndDevice(ev.getTaskInstanceId(), ev.getDeviceId())) {

            // AtomicBooleans act as mutable holders that the forEach lambda can set and the
            // executor task can later read.
            AtomicBoolean alertO365 = new AtomicBoolean(false);
            AtomicBoolean alertGoogle = new AtomicBoolean(false);
            AtomicBoolean alertAtlassian = new AtomicBoolean(false);
            AtomicBoolean alertEndpoints = new AtomicBoolean(false);
            AtomicBoolean alertAlfresco = new AtomicBoolean(false);

            AtomicBoolean changed = new AtomicBoolean(false);
            Set<String> userIds = new HashSet<>();
            srs.forEach(stored -> {
                boolean alertAnyway = false;
                // A result qualifies when this call returns true, or, failing that, when the
                // continue-to-alert check above finds ALERTED matches.
                boolean oneSetToAlertedFromFound = matchesManager.setStatusFoundToAlertedAuto(stored);
                if (!oneSetToAlertedFromFound && continueAlerting) {
                    alertAnyway = matchesManager.hasMatchesWithStatus(stored, ResultStatus.ALERTED);
                }

                if (oneSetToAlertedFromFound || alertAnyway) {
                    changed.set(true);
                    // Results without a user id still set their area flag but add no recipient;
                    // the single userIds set is shared by the O365 and Google sends.
                    if (stored.getUserId() != null) {
                        userIds.add(stored.getUserId());
                    }
                    // Areas are tested in a fixed order and the last branch catches everything
                    // else, so each qualifying result sets exactly one flag, with endpoints as the
                    // fallback.
                    CloudPlatformAreaType area = stored.getNamedArea().getCloudAreaType();
                    if (CloudPlatformAreaType.isO365(area)) {
                        alertO365.set(true);
                    } else if (CloudPlatformAreaType.isGoogle(area)) {
                        alertGoogle.set(true);
                    } else if (CloudPlatformAreaType.isAtlassian(area)) {
                        alertAtlassian.set(true);
                        forAltassian.add(stored);
                    } else if (CloudPlatformAreaType.isAlfresco(area)) {
                        alertAlfresco.set(true);
                    } else {
                        alertEndpoints.set(true);
                    }
                    eventHistoryStore.autoAlerted(inst.getDisplayName(), stored);
                }

                // detached so the results can be used outside this transaction
                entityManager.detach(stored);
            });

            // One ResultsAvailableEvent per call, and only if at least one result qualified.
            if (changed.get()) {
                MessageBus.getBus().post(new ResultsAvailableEvent(ev.getTaskInstanceId(), ev.getDeviceId()));
            }

            // The task is queued even when no flag is set, in which case it does nothing; it runs
            // after this method returns and outside its transaction, which is why the results
            // above are detached.
            emailSenderThread.execute(() -> {
                if (alertO365.get()) {
                    // The same userIds set is passed for O365 and for Google, so each send
                    // receives users collected from every qualifying result.
                    alertingController.sendAutomatedAlertForCloud(ev.getDeviceId(), userIds, DeviceType.O365);
                    LOG.log(Level.INFO, "sent automated O365 alerts to {0}", ev.getDeviceId());
                }

                if (alertGoogle.get()) {
                    alertingController.sendAutomatedAlertForCloud(ev.getDeviceId(), userIds, DeviceType.GOOGLE);
                    LOG.log(Level.INFO, "sent automated google alerts to {0}", ev.getDeviceId());
                }

                if (alertAtlassian.get()) {
                    // The Atlassian configuration is read from the instance's routable search
                    // config, cast to IRouteableSearchConfig.
                    alertingController.sendAutomatedAlertForAtlassian(ev.getTaskInstanceId(), ev.getDeviceId(), forAltassian, ((IRouteableSearchConfig) inst.getCommand().getRoutableConfig().get()).getAtlassianConfig());
                    LOG.log(Level.INFO, "sent automated atlassian alerts to {0}", ev.getDeviceId());
                }

                if (alertAlfresco.get()) {
                    alertingController.sendAutomatedAlertForAlfresco(ev.getTaskInstanceId(), ev.getDeviceId());
                    LOG.log(Level.INFO, "sent automated alfresco alerts to {0}", ev.getDeviceId());
                }
                if (alertEndpoints.get()) {
                    alertingController.sendAutomatedAlertToEndpoint(ev.getTaskInstanceId(), ev.getDeviceId());
                    LOG.log(Level.INFO, "sent automated endpoint alerts to {0}", ev.getDeviceId());
                }

            });
        }

    }

    /**
     * Handles deferred perform and undo only when the job finished as DONE or FAILED. DONE removes
     * the deferred record, while FAILED either bumps its attempt count for a retry or, once the
     * count exceeds the configured maximum, removes it. Every path then settles the deferred
     * counter and updates the results with the reported outcome.
     */
    private void updateForDeferredPerformOrUndoAction(String deviceId, ActionVerb method, TaskInstance instance, JobState state, ActionResult actionResult) {
        if (state.equals(JobState.DONE) || state.equals(JobState.FAILED)) {
            // The deferred verbs are expected to carry a DeferredActionCommand, whose id links to
            // the stored DeferredAction.
            DeferredActionCommand command = (DeferredActionCommand) instance.getCommand();

            Long deferredId = command.getDeferredId();
            Optional<DeferredAction> opt = deferredController.getById(deferredId);
            if (opt.isPresent()) {
                DeferredAction da = opt.get();
                boolean OK = state.equals(JobState.DONE);
                if (OK) {
                    LOG.info("done deferred action");
                    deferredController.remove(da);
                } else {
                    // failed: retry until the configured number of attempts is exceeded
                    int times = da.getAttempt();
                    int max = SettingsFile.getInstance().getDeferredActionAttempts();
                    // Strictly greater: with a maximum of 3, a failure at attempt 3 is retried and
                    // stored as 4, and the next failure at 4 gives up.
                    if (times > max) {
                        LOG.log(Level.INFO, "Attempted deferred action {0} times for result {1}, not trying again", new Object[]{times, da.getSearchResultStoredId()});
                        deferredController.remove(da);
                        inFlightController.getDeferredActionCounter().doneDeferredAction(deferredId);
                        // Results are updated with the FAILED outcome before returning, the same
                        // as on the normal path below.
                        updateForPerformOrUndoAction(deviceId, method, instance, state, actionResult);
                        return;
                    }
                    LOG.log(Level.INFO, "Failed deferred action {0} times for result {1}, will try again", new Object[]{times, da.getSearchResultStoredId()});
                    // The record is kept with its higher attempt count, and the results are still
                    // updated below as FAILED for this attempt.
                    da.setAttempt(times + 1);
                    deferredController.update(da);

                }
            }

            // The counter is decremented even when no record is found. The early return for
            // exhausted retries above settles the counter and results itself.
            inFlightController.getDeferredActionCounter().doneDeferredAction(deferredId);

            updateForPerformOrUndoAction(deviceId, method, instance, state, actionResult);
        }
    }

    /**
     * Records the outcome of a perform or undo job on each stored result it targeted, but only for
     * DONE or FAILED. It returns false as soon as a result id cannot be found, leaving earlier
     * results updated and later ones untouched; a null id list updates nothing and returns true.
     */
    private boolean updateForPerformOrUndoAction(String deviceId, ActionVerb method, TaskInstance instance, JobState state, ActionResult actionResult) {
        boolean isPerform = method.equals(ActionVerb.PERFORM) || method.equals(ActionVerb.PERFORM_DEFERED);

        if (state.equals(JobState.DONE) || state.equals(JobState.FAILED)) {
            ActionsCommand command = (ActionsCommand) instance.getCommand();
            boolean success = state.equals(JobState.DONE);
            if (null != command.getResultIds()) {
                for (Long id : command.getResultIds()) {
                    Optional<SearchResultStored> opt = resultManager.getResultById(id);
                    if (opt.isEmpty()) {
                        LOG.log(Level.WARNING, "Failed to find result to update in updateForPerformAction {0}", id);
                        // The callers in this class ignore this return value.
                        return false;
                    }

                    SearchResultStored srs = opt.get();

                    String logmsg;
                    if (isPerform) {
                        // For perform, IGNORED marks the result as ignored and never as performed.
                        // DONE with status IGNORED gives ignored true and performed false, and
                        // FAILED gives performed false.
                        srs.setHasIgnoredAction(actionResult.getStatus().equals(ActionResult.ActionResultType.IGNORED));
                        srs.setHasPerformedAction(success && !actionResult.getStatus().equals(ActionResult.ActionResultType.IGNORED));
                        logmsg = "update result for perform actions " + success;
                    } else {
                        // For undo, success clears the performed flag and failure leaves it set.
                        srs.setHasPerformedAction(!success);
                        logmsg = "update result for undo actions " + success;
                    }

                    // Runs once per result, so a command covering three results settles three
                    // in-flight entries and posts three audit events with the same action result.
                    inFlightController.doneInFlight(srs, actionResult);

                    resultManager.update(srs);

                    MessageBus.getBus().post(new ActionStatusAuditEvent(actionResult, deviceId, instance.getUid()));

                    LOG.log(Level.INFO, logmsg);
                }
            }
        }
        return true;
    }

}
