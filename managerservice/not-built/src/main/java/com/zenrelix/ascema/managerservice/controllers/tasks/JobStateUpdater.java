/*
 * Applies a device's job state report to a task instance. When the instance carries an action
 * verb, it first updates the stored results that the action targeted, and for deferred verbs it
 * also retries or retires the deferred record. It then records the new state, posts a
 * JobStateChangeEvent on the MessageBus and may send automatic alerts. A cancelled report instead
 * deletes that device's results through ResultsDeleterService. sendAlerts walks the device's
 * stored results and sends one alert call per platform kind that changed.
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
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;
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
import com.zenrelix.ascema.managerpersistence.EventHistoryStore;
import com.zenrelix.ascema.managerpersistence.TaskStore;
import com.zenrelix.ascema.managerpersistence.results.MatchesManager;
import com.zenrelix.ascema.managerservice.auditlog.AuditLogService;
import com.zenrelix.ascema.managerservice.controllers.AlertingController;
import com.zenrelix.ascema.managerservice.controllers.results.ResultsManager;
import com.zenrelix.ascema.managerservice.controllers.tasks.actions.DeferredActionsController;

import jakarta.persistence.EntityManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * A Spring component with field-injected collaborators; updateJobState is synchronized, so two
 * reports never run its body at the same time on this bean.
 */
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
  @Autowired
  private AuditLogService auditLog;

  /*
  Updates the state of a job on a device.
  Returns true if the device's job is now at the supplied non-cancelled state
  */
  @Transactional
  public synchronized boolean updateJobState(String instanceId, String deviceId, JobState state, Optional<Progress> progress, String reason,
          ActionResult actionResult) {
    // Returns false when the instance is unknown, when the device has no state entry, and for
    // every cancelled report; it returns true only from the non-cancelled branch, including when
    // the state is unchanged.
    Optional<TaskInstance> opt = taskStore.getTaskInstanceFromId(instanceId);
    if (opt.isPresent()) {
      TaskInstance instance = opt.get();
      Optional<ActionVerb> actionopt = instance.performActionMethod();
      // The action bookkeeping runs before the duplicate-state check below, so a repeated DONE or
      // FAILED report for an action command updates the targeted results again.
      if (actionopt.isPresent()) {
        // we are updating state following an actions command, update the results accordingly
        ActionVerb method = actionopt.get();
        switch (method) {
          // Deferred verbs go through the retry logic, which itself ends in
          // updateForPerformOrUndoAction.
          case PERFORM_DEFERED:
          case UNDO_DEFERED:
            //update for only when DONE or FAILD
            updateForDeferredPerformOrUndoAction(deviceId, method, instance, state, actionResult);
            break;
          case PERFORM:
          case UNDO:
            updateForPerformOrUndoAction(deviceId, method, instance, state, actionResult);
            break;
          default:
            //do nothing special
            break;
        }
      }

      // A device with no state entry gets no state change, no event and no deletion, and the
      // method falls through to return false.
      Optional<JobDeviceState> stateOpt = instance.getStateForDevice(deviceId);
      if (stateOpt.isPresent()) {
        JobDeviceState oldState = stateOpt.get();
        if (!state.isCancelled()) {
          // An unchanged non-cancelled state counts as success, without reposting the event or
          // re-sending alerts.
          if (oldState.getState().equals(state)) {
            LOG.log(Level.INFO, "Job already at state {0} For device {1}", new Object[]{state, deviceId});
            return true;
          }
          jobStateManager.updateJobState(taskStore, instance, deviceId, oldState.getState(), state, progress);

          // allDone is read after the state update, so the report just applied is included in the
          // check.
          boolean allDone = instance.allDone();
          JobStateChangeEvent ev = new JobStateChangeEvent(instanceId, deviceId, instance.isAlertAutomatically(), state, allDone);
          MessageBus.getBus().post(ev);
          // Alerts go out only for DONE on an instance flagged to alert automatically, and only
          // for this device's results.
          if (ev.getState().equals(JobState.DONE) && ev.isAlertAutomatically()) {
            sendAlerts(ev, instance);
          }
          // The instance is deleted after the event was posted, so listeners see allDone true for
          // an instance that is about to be removed along with all its job state.
          if (allDone && TaskStore.isEphemeral(instance.getParentTemplateId())) {
            LOG.info("removing finished task instance");
            taskStore.deleteInstance(instance);
            jobStateManager.removeAllJobStateForInstance(instance);
            return true;
          }
          LOG.log(Level.INFO, "Set job state to {0} For device {1}", new Object[]{state, deviceId});
          return true;

        } else {
          //for onetime real time tasks we do not need it!!
          if (oldState.getState().isCancelled() && !instance.isRealTimeTask()) {
            LOG.info("Confirm Cancel");
          } else {
            jobStateManager.updateJobState(taskStore, instance, deviceId, oldState.getState(), state, progress);
            JobStateChangeEvent ev = new JobStateChangeEvent(instanceId, deviceId, instance.isAlertAutomatically(), state, false);
            MessageBus.getBus().post(ev);
          }
          // This device's results are deleted on every cancelled report, whichever branch ran
          // above.
          resultsDeleteHelper.deleteAllResultsForTaskInstanceAndDeviceId(instance, deviceId);
        }
      }

    } else {
      LOG.log(Level.FINE, "Job not found in update for device {0} probably confirm job", deviceId);
    }

    return false;
  }

  /**
   * Streams this device's stored results once, decides for each one whether it counts as alerted
   * and records which platform kinds need an alert; AtomicBooleans are used because the lambda can
   * only capture effectively final locals.
   */
  private void sendAlerts(JobStateChangeEvent ev, TaskInstance inst) {
    Optional<AtlassianSearchConfiguration> comOpt = Optional.empty();
    // When the command has no routable config, Atlassian alerts receive an empty Optional;
    // otherwise the config is cast to IRouteableSearchConfig.
    if (inst.getCommand().getRoutableConfig().isPresent()) {
      comOpt = ((IRouteableSearchConfig) inst.getCommand().getRoutableConfig().get()).getAtlassianConfig();
    }

    SettingsFile settings = SettingsFile.getInstance();
    // With this setting on, a result whose matches are already ALERTED is alerted again even if no
    // match changed on this pass.
    boolean continueAlerting = settings.getContinueToAlert();

    List<SearchResultStored> forAltassian = new ArrayList<>();
    try (Stream<SearchResultStored> srs = resultManager.getStoredResultsForTaskInstanceAndDevice(ev.getTaskInstanceId(), ev.getDeviceId())) {
      AtomicBoolean alertO365 = new AtomicBoolean(false);
      AtomicBoolean alertGoogle = new AtomicBoolean(false);
      AtomicBoolean alertAtlassian = new AtomicBoolean(false);
      AtomicBoolean alertEndpoints = new AtomicBoolean(false);
      AtomicBoolean alertAlfresco = new AtomicBoolean(false);
      AtomicBoolean changed = new AtomicBoolean(false);
      // User ids are pooled across all areas, so the O365 and Google calls both receive the same
      // set.
      Set<String> userIds = new HashSet<>();
      srs.forEach((stored) -> {
            boolean alertAnyway = false;
            // hasMatchesWithStatus is consulted only when this call returned false and
            // continueAlerting is set.
            boolean oneSetToAlertedFromFound = matchesManager.setStatusFoundToAlertedAuto(stored);
            if (!oneSetToAlertedFromFound && continueAlerting) {
              alertAnyway = matchesManager.hasMatchesWithStatus(stored, ResultStatus.ALERTED);
            }
            if (oneSetToAlertedFromFound || alertAnyway) {
              changed.set(true);
              if (null != stored.getUserId()) {
                userIds.add(stored.getUserId());
              }
              // Each changed result raises exactly one flag, checked in this order, and any
              // unrecognised area counts as an endpoint; e.g. one O365 result and two endpoint
              // results lead to two alert calls. Only Atlassian results are collected, because
              // that alert takes the result list.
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
            // Every streamed result is detached, changed or not, so the persistence context does
            // not keep each row managed for the rest of the transaction.
            entityManager.detach(stored);
      });

      // One ResultsAvailableEvent is posted if any result changed, before the per-platform alerts
      // are sent.
      if (changed.get()) {
        MessageBus.getBus().post(new ResultsAvailableEvent(ev.getTaskInstanceId(), ev.getDeviceId()));
      }
      if (alertO365.get()) {
        alertingController.sendAutomatedAlertForCloud(ev.getDeviceId(), userIds, DeviceType.O365);
        LOG.log(Level.INFO, "sent automated O365 alerts to {0}", ev.getDeviceId());
      }
      if (alertGoogle.get()) {
        alertingController.sendAutomatedAlertForCloud(ev.getDeviceId(), userIds, DeviceType.GOOGLE);
        LOG.log(Level.INFO, "sent automated google alerts to {0}", ev.getDeviceId());
      }
      if (alertAtlassian.get()) {
        alertingController.sendAutomatedAlertForAtlassian(inst.getUid(), ev.getDeviceId(), forAltassian, comOpt);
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
    }
  }

  /**
   * Only DONE and FAILED reports act here; any other state leaves the deferred record, the
   * in-flight counter and the results untouched. DONE deletes the deferred record, while FAILED
   * raises its attempt count until the count passes the configured maximum.
   */
  private void updateForDeferredPerformOrUndoAction(String deviceId, ActionVerb method, TaskInstance instance, JobState state, ActionResult actionResult) {
    if (state.equals(JobState.DONE) || state.equals(JobState.FAILED)) {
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
          int times = da.getAttempt();
          int max = SettingsFile.getInstance().getDeferredActionAttempts();
          // The test is strictly greater: with a maximum of 3, a failure at attempt 3 is stored as
          // 4 and retried, and the next failure (4 > 3) removes the record. The early return stops
          // the counter release below from running a second time.
          if (times > max) {
            LOG.log(Level.INFO, "Attempted deferred action {0} times for result {1}, not trying again", new Object[]{times, da.getSearchResultStoredId()});
            deferredController.remove(da);
            inFlightController.getDeferredActionCounter().doneDeferredAction(deferredId);
            updateForPerformOrUndoAction(deviceId, method, instance, state, actionResult);
            return;
          }
          LOG.log(Level.INFO, "Failed deferred action {0} times for result {1}, will try again", new Object[]{times, da.getSearchResultStoredId()});
          da.setAttempt(times + 1);
          deferredController.update(da);
        }
      }
      // The in-flight counter is released for every DONE or FAILED report (above, for exhausted
      // retries), including when the deferred action was already removed or not found.
      inFlightController.getDeferredActionCounter().doneDeferredAction(deferredId);
      updateForPerformOrUndoAction(deviceId, method, instance, state, actionResult);
    }
  }

  /**
   * Applies a DONE or FAILED outcome to each result id in the ActionsCommand; a null id list does
   * nothing and returns true. It returns false at the first id with no stored result, so later ids
   * are left unchanged.
   */
  private boolean updateForPerformOrUndoAction(String deviceId, ActionVerb method, TaskInstance instance, JobState state, ActionResult actionResult) {
    // PERFORM_DEFERED counts as a perform, while UNDO and UNDO_DEFERED take the undo branch.
    boolean isPerform = method.equals(ActionVerb.PERFORM) || method.equals(ActionVerb.PERFORM_DEFERED);
    if (state.equals(JobState.DONE) || state.equals(JobState.FAILED)) {
      ActionsCommand command = (ActionsCommand) instance.getCommand();
      boolean success = state.equals(JobState.DONE);
      if (null != command.getResultIds()) {
        for (Long id : command.getResultIds()) {
          Optional<SearchResultStored> opt = resultManager.getResultById(id);
          if (opt.isEmpty()) {
            LOG.log(Level.WARNING, "Failed to find result to update in updateForPerformAction {0}", id);
            return false;
          }
          SearchResultStored srs = opt.get();

          String logmsg;
          if (isPerform) {
            // An IGNORED status marks the result as ignored and never as performed, even on DONE;
            // a DONE with any other status sets performed to true, and FAILED sets it to false.
            srs.setHasIgnoredAction(actionResult.getStatus().equals(ActionResult.ActionResultType.IGNORED));
            srs.setHasPerformedAction(success && !actionResult.getStatus().equals(ActionResult.ActionResultType.IGNORED));
            logmsg = "update result for perform actions " + success;
          } else {
            // A successful undo clears the performed flag, while a failed undo sets it to true.
            srs.setHasPerformedAction(!success);
            logmsg = "update result for undo actions " + success;
          }
          // For each id the result is released from in-flight tracking, saved and audited, so the
          // audit log gets one entry per targeted result.
          inFlightController.doneInFlight(srs, actionResult);
          resultManager.update(srs);
          auditLog.logActionStatus(taskStore, actionResult, deviceId, instance.getUid());
          LOG.log(Level.INFO, logmsg);
        }
      }
    }
    return true;
  }

}
