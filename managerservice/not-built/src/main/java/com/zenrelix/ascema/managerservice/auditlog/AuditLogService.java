/*
 * Turns manager events into audit log records and passes them to an emitter. Each public method
 * picks an event type and gets a record from createEvent, in the format the settings file names
 * (ECS or Splunk). It fills in parts such as device, file path, users and task instance, then
 * calls emit, which forwards to the single EmitterService. Devices are looked up through the
 * lazily injected DeviceService, and task instances through the TaskManager or TaskStore the
 * caller passes in. Session changes arrive through the MessageBus, which the service joins after
 * construction and leaves on shutdown, when it also destroys the emitter.
 */
package com.zenrelix.ascema.managerservice.auditlog;

import com.zenrelix.ascema.domainmodelpublic.IPatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.domainmodelpublic.ResultStatusReason;
import com.zenrelix.ascema.endpointcommon.database.DatabaseSearchResult;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.PasswordProtectedResult;
import com.zenrelix.ascema.endpointcommon.domain.QuarantineResult;
import com.zenrelix.ascema.endpointcommon.domain.RetrievalResult;
import com.zenrelix.ascema.endpointcommon.domain.UnprocessableFileResult;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.endpointcommon.messages.ServerErrorAuditLogMessage;
import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managercore.auditlog.AuditLogFormat;
import com.zenrelix.ascema.managercore.settings.SettingsFile;
import com.zenrelix.ascema.managerdomain.domain.BaseMatchStored;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerdomain.domain.MatchStored;
import com.zenrelix.ascema.managerdomain.domain.PatternIgnore;
import com.zenrelix.ascema.managerdomain.domain.SavedPattern;
import com.zenrelix.ascema.managerdomain.domain.SearchResultStored;
import com.zenrelix.ascema.managerdomain.domain.SecondaryConfig;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerdomain.domain.TaskTemplate;
import com.zenrelix.ascema.managerevents.SessionChangeEvent;
import com.zenrelix.ascema.managerpersistence.TaskStore;
import com.zenrelix.ascema.managerservice.controllers.devices.DeviceService;
import com.zenrelix.ascema.managerservice.controllers.tasks.TaskManager;
import com.google.common.eventbus.Subscribe;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Audit Log Service. Generates audit log entries based on events fired. Emit
 * the data in chosen destination format.
 */
@Service
public class AuditLogService {

    private static final Logger LOG = Logger.getLogger(AuditLogService.class.getName());
    /**
     * The fixed UTC zone lets format accept an Instant directly, since ISO_LOCAL_DATE_TIME alone
     * needs date fields an Instant lacks; the output carries no offset suffix.
     */
    private static final DateTimeFormatter dateTimeFormatter
            = DateTimeFormatter.ISO_LOCAL_DATE_TIME.withZone(ZoneId.from(ZoneOffset.UTC));

    @Autowired
    @Lazy
    private DeviceService endpointService;
    /**
     * Created here rather than injected; it gets its destinations only from setAppenders and is
     * shut down in destroy.
     */
    private final EmitterService emitter = new EmitterService();

    @PostConstruct
    public void afterPropertiesSet() throws Exception {
        // Registering is what makes the bus deliver SessionChangeEvent to the @Subscribe handler;
        // it runs after injection, so endpointService is already set when events arrive.
        MessageBus.getBus().register(this);
    }

    @PreDestroy
    public void destroy() throws Exception {
        // Leaving the bus before destroying the emitter stops session events from being emitted
        // through an emitter that is shutting down.
        MessageBus.getBus().unregister(this);
        emitter.destroy();
    }

    /**
     * Reads the format from the settings file on every call, so a format change applies to the
     * next event built; there is no cached choice.
     */
    private ILogEvent createEvent(AuditLogEventType type) {
        AuditLogFormat format = SettingsFile.getInstance().getAuditLogFormat();
        switch (format) {
            case ECS:
                return new ECSLogEvent(type);
            case SPLUNK:
                return new SplunkEvent(type);
        }
        // Reached for any format other than ECS or SPLUNK; the exception goes to the caller, so
        // that audit event is never emitted.
        throw new RuntimeException("Unsupported log format");
    }

    /**
     * Called by the message bus. If the device id is unknown, nothing is logged. ADDED maps to
     * DEVICE_JOIN, and NOT_CONNECTED or REMOVED map to DEVICE_LEAVE.
     */
    @Subscribe
    public void handleSessionChange(SessionChangeEvent ev) {

        AuditLogEventType cat = null;

        Optional<DeviceRegistration> reg = endpointService.getDeviceFromId(ev.getDeviceId(), true);
        if (reg.isPresent()) {
            DeviceRegistration dr = reg.get();
            switch (ev.getReason()) {
                case ADDED:
                    cat = AuditLogEventType.DEVICE_JOIN;
                    break;
                case NOT_CONNECTED:
                case REMOVED:
                    cat = AuditLogEventType.DEVICE_LEAVE;
                    break;
            }

            // Any other session reason leaves cat null, so that change produces no audit record.
            if (cat != null) {
                ILogEvent out = createEvent(cat);
                out.addDeviceParts(dr);
                emit(out);
            }
        }

    }

    public void logStart() {
        ILogEvent out = createEvent(AuditLogEventType.SERVICE_START);
        emit(out);
    }

    public void logStop() {
        ILogEvent out = createEvent(AuditLogEventType.SERVICE_STOP);
        emit(out);
    }

    /**
     * A null result is ignored. A type outside QUARANTINED, DELETED and REVERTED is logged as a
     * warning and dropped, with no audit event.
     */
    public void quarantineEvent(TaskManager taskManager, QuarantineResult res) {
        if (res == null) {
            return;
        }

        AuditLogEventType cat;
        switch (res.getType()) {
            case QUARANTINED:
                cat = AuditLogEventType.QUARANTINE;
                break;
            case DELETED:
                cat = AuditLogEventType.QUARANTINE_DELETE;
                break;
            case REVERTED:
                cat = AuditLogEventType.QUARANTINE_REVERT;
                break;
            default:
                LOG.log(Level.WARNING, "unknown quarantine event type {0}", res);
                return;
        }

        ILogEvent out = createEvent(cat);

        // Each append helper silently skips its part when the lookup finds nothing, so a record
        // can lack device or task details but still be emitted.
        appendDeviceStrings(res.getDeviceId(), out);
        appendFilePathStrings(res.getFilePath(), out);

        Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(res.getJobId());
        appendTaskInstanceStrings(opt, out);

        // Carries the success flag together with the failure reason.
        out.addEventReason(res.isSuccess(), res.getFailureReason());

        emit(out);
    }

    /**
     * Always records the event as a failure, with the result's reason as the explanation; unlike
     * quarantineEvent, it has no null guard on result.
     */
    public void unProcessableFileSeen(TaskManager taskManager, UnprocessableFileResult result) {
        AuditLogEventType cat = AuditLogEventType.UNPROCESSABLE_FILE;
        ILogEvent out = createEvent(cat);
        appendFilePathStrings(result.getFilePath(), out);
        out.addEventReason(false, result.getReason());
        appendDeviceStrings(result.getDeviceId(), out);

        Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(result.getJobId());
        appendTaskInstanceStrings(opt, out);

        emit(out);
    }

    /**
     * Same shape as the unprocessable-file event but without a reason part: only file path, device
     * and task are attached.
     */
    public void passwordProtectedFileSeen(TaskManager taskManager, PasswordProtectedResult result) {
        AuditLogEventType cat = AuditLogEventType.PASSWORD_PROTECTED_FILE;
        ILogEvent out = createEvent(cat);
        appendFilePathStrings(result.getFilePath(), out);

        appendDeviceStrings(result.getDeviceId(), out);

        Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(result.getJobId());
        appendTaskInstanceStrings(opt, out);

        emit(out);
    }

    /**
     * The signature here comes from PatternMatchResult's own static display helper, not from this
     * class's private grouping helper.
     */
    public void retrievalAdded(TaskManager taskManager, RetrievalResult sr) {

        AuditLogEventType cat = AuditLogEventType.RETRIEVAL_RESULT;
        ILogEvent out = createEvent(cat);

        String matchstr = PatternMatchResult.getPatternMatchesAsDisplayString(sr.getResults());
        out.addSigniture(matchstr);

        appendFilePathStrings(sr.getFilePath(), out);
        out.setUsers(sr.getUserOrOtherName(), sr.getOwner());
        out.setRetrievalParts(sr);
        appendDeviceStrings(sr.getDeviceId(), out);

        NamedArea na = sr.getNamedArea();
        // The NamedArea.none() sentinel is treated like a missing area. This event records the
        // area description, whereas the search-result events record the display name.
        if (na != null && !na.equals(NamedArea.none())) {
            out.setArea(na.getAreaDescription());
        }

        Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(sr.getJobId());
        appendTaskInstanceStrings(opt, out);

        emit(out);
    }

    /**
     * The task is looked up before the branch so both paths share it. With individual-match
     * auditing on, one DB_MATCHES_FOUND event per match is emitted instead of one summary event.
     */
    public void resultsAdded(TaskManager taskManager, DatabaseSearchResult sr) {
        SettingsFile settings = SettingsFile.getInstance();
        Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(sr.getJobId());

        if (settings.getAuditIndividualMatches()) {
            addDbResultForEachMatch(opt, sr);
            return;
        }

        AuditLogEventType cat = AuditLogEventType.DB_MATCHES_FOUND;
        ILogEvent out = createEvent(cat);

        // Uses the private helper below, which groups identical name and confidence pairs.
        String matchstr = getPatternMatchesAsDisplayString(sr.getResults());
        out.addSigniture(matchstr);
        appendDeviceStrings(sr.getDeviceId(), out);
        appendTaskInstanceStrings(opt, out);

        emit(out);
    }

    /**
     * Same split as the database variant: per-match events when the setting is on. Otherwise one
     * summary with signature, file path, users, top-level result parts, creation date, version
     * flag, device, area and task.
     */
    public void resultsAdded(TaskManager taskManager, SearchResultStored sr) {
        SettingsFile settings = SettingsFile.getInstance();
        Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(sr.getJobId());

        if (settings.getAuditIndividualMatches()) {
            addResultForEachMatch(opt, sr);
            return;
        }

        AuditLogEventType cat = AuditLogEventType.MATCHES_FOUND;
        ILogEvent out = createEvent(cat);

        String matchstr = getPatternMatchesAsDisplayString(sr.getMatchstored());
        out.addSigniture(matchstr);
        appendFilePathStrings(sr.getFilePath(), out);
        out.setUsers(sr.getUserOrOtherName(), sr.getOwner());
        out.addResultTopLevel(sr);

        // The creation date is optional; when it is absent the field is simply left unset on the
        // record.
        Optional<Instant> createdOpt = sr.getFileDates().getCreated();
        if (createdOpt.isPresent()) {
            out.setFileCreated(dateTimeFormatter.format(createdOpt.get()));
        }

        out.setFileVersion(sr.isIsCurrentVersion());
        appendDeviceStrings(sr.getDeviceId(), out);

        NamedArea na = sr.getNamedArea();
        if (na != null) {
            out.setArea(na.getDisplayName());
        }

        appendTaskInstanceStrings(opt, out);
        emit(out);
    }

    /**
     * Builds a signature string that groups matches by "name : Confidence n" and appends a count
     * for repeats. For example, two matches of A at confidence 90 and one of B at 50 give
     * "Patterns: A : Confidence 90(2)\tB : Confidence 50\t", with the entry order set by the
     * HashMap. Null or empty input gives an empty string.
     */
    private String getPatternMatchesAsDisplayString(Collection<? extends IPatternMatchResult> patternMatches) {
        if (patternMatches == null || patternMatches.isEmpty()) {
            return "";
        }
        Map<String, Integer> count = new HashMap<>();

        for (IPatternMatchResult res : patternMatches) {
            String display = res.getDisplayName() + " : Confidence " + res.getConfidence();

            Integer i = count.get(display);
            if (null == i) {
                i = 1;
            } else {
                i = i + 1;
            }
            count.put(display, i);
        }

        StringBuilder ret;
        // Uses the raw match count, not the number of distinct entries, so two identical matches
        // still get the plural "Patterns: " prefix with a single entry.
        if (patternMatches.size() > 1) {
            ret = new StringBuilder("Patterns: ");
        } else {
            ret = new StringBuilder("Pattern: ");
        }
        // HashMap iteration order is unspecified, so entries may appear in any order; every entry,
        // including the last, is followed by a tab.
        for (String s : count.keySet()) {
            ret.append(s);

            Integer c = count.get(s);
            if (c > 1) {
                ret.append("(").append(c).append(")");
            }
            ret.append('\t');
        }
        return ret.toString();
    }

    /**
     * Emits one MATCHES_FOUND event per stored match, each repeating the file, date, version,
     * users, device, area and task parts; an empty match collection emits nothing. The device
     * lookup runs again for each match.
     */
    private void addResultForEachMatch(Optional<TaskInstance> opt, SearchResultStored sr) {

        for (BaseMatchStored pm : sr.getMatchstored()) {
            AuditLogEventType cat = AuditLogEventType.MATCHES_FOUND;
            ILogEvent out = createEvent(cat);

            out.addResultParts(pm, sr);

            Optional<Instant> createdOpt = sr.getFileDates().getCreated();
            if (createdOpt.isPresent()) {
                out.setFileCreated(dateTimeFormatter.format(createdOpt.get()));
            }

            out.setFileVersion(sr.isIsCurrentVersion());
            appendFilePathStrings(sr.getFilePath(), out);
            out.setUsers(sr.getUserOrOtherName(), sr.getOwner());
            appendDeviceStrings(sr.getDeviceId(), out);
            NamedArea na = sr.getNamedArea();
            if (na != null) {
                out.setArea(na.getDisplayName());
            }
            appendTaskInstanceStrings(opt, out);

            emit(out);
        }
    }

    /**
     * The per-match database form: result parts, device and task only, with no file or user
     * details, and nothing emitted for an empty result list.
     */
    private void addDbResultForEachMatch(Optional<TaskInstance> opt, DatabaseSearchResult sr) {
        for (PatternMatchResult pm : sr.getResults()) {
            AuditLogEventType cat = AuditLogEventType.DB_MATCHES_FOUND;
            ILogEvent out = createEvent(cat);
            out.addResultParts(pm, sr);

            appendDeviceStrings(sr.getDeviceId(), out);
            appendTaskInstanceStrings(opt, out);

            emit(out);
        }
    }

    /**
     * The owner slot is set to an empty string, and the status, reason and custom reason come
     * straight from the arguments rather than from stored results.
     */
    public void fileStatusChange(TaskManager taskManager, String user, String email, ResultStatus status,
            ResultStatusReason reason, String customReason, String taskId, String deviceId, String filePath) {

        AuditLogEventType cat = AuditLogEventType.FILE_STATUS_CHANGE;
        ILogEvent out = createEvent(cat);
        out.setUsers(user, "");
        out.setStatusReasons(status, reason, customReason);
        out.setAlertedEmail(email);
        appendFilePathStrings(filePath, out);

        appendDeviceStrings(deviceId, out);

        Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(taskId);
        appendTaskInstanceStrings(opt, out);

        emit(out);
    }

    /**
     * An empty collection logs nothing. The status fields come from the first element the iterator
     * yields, so only that element's status is recorded, while the signature covers all results.
     */
    public void resultStatusChange(TaskManager taskManager, String user, String email, String taskId,
            String deviceId, Collection<MatchStored> results, String filePath) {
        if (results.isEmpty()) {
            return;
        }

        AuditLogEventType cat
                = AuditLogEventType.RESULT_STATUS_CHANGE;
        ILogEvent out = createEvent(cat);

        String matchstr = MatchStored.getPatternMatchesAsDisplayString(results);

        out.setUsers(user, "");
        MatchStored ms = results.iterator().next();
        out.setStatusReasons(ms.getStatus(), ms.getResultStatusReason(), ms.getCustomStatusReason());

        out.addSigniture(matchstr);
        out.setAlertedEmail(email);
        appendFilePathStrings(filePath, out);

        appendDeviceStrings(deviceId, out);

        Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(taskId);
        appendTaskInstanceStrings(opt, out);

        emit(out);
    }

    /**
     * Template events carry only the acting user and the template display name.
     */
    public void templateCreated(String createdBy, TaskTemplate t) {
        AuditLogEventType cat = AuditLogEventType.TASK_CREATE;
        ILogEvent out = createEvent(cat);
        out.setUsers(createdBy, "");
        out.setTaskName(t.getDisplayName());
        emit(out);
    }

    public void templateDeleted(String deletedBy, TaskTemplate jpt) {
        AuditLogEventType cat = AuditLogEventType.TASK_DELETE;
        ILogEvent out = createEvent(cat);
        out.setUsers(deletedBy, "");
        out.setTaskName(jpt.getDisplayName());
        emit(out);
    }

    /**
     * Unlike the other task events, the user is read from the instance itself rather than passed
     * in.
     */
    public void instanceCreated(TaskInstance instance) {
        AuditLogEventType cat = AuditLogEventType.TASK_INSTANCE_RUN;
        ILogEvent out = createEvent(cat);
        out.setUsers(instance.getCreatedBy(), "");
        out.setTaskName(instance.getDisplayName());
        emit(out);
    }

    public void instanceDeleted(String deletedBy, TaskInstance instance) {
        AuditLogEventType cat = AuditLogEventType.TASK_INSTANCE_DELETE;
        ILogEvent out = createEvent(cat);
        out.setUsers(deletedBy, "");
        out.setTaskName(instance.getDisplayName());
        emit(out);
    }

    public void deviceBlocked(String by, DeviceRegistration dev) {
        AuditLogEventType cat = AuditLogEventType.DEVICE_BLOCKED;
        ILogEvent out = createEvent(cat);
        appendDeviceStrings(dev, out);
        out.setUsers(by, "");
        emit(out);
    }

    public void deviceAllowed(String by, DeviceRegistration dev) {
        AuditLogEventType cat = AuditLogEventType.DEVICE_ALLOWED;
        ILogEvent out = createEvent(cat);
        appendDeviceStrings(dev, out);
        out.setUsers(by, "");
        emit(out);
    }

    public void deviceDelete(String by, DeviceRegistration dev) {
        AuditLogEventType cat = AuditLogEventType.DEVICE_DELETE;
        ILogEvent out = createEvent(cat);
        appendDeviceStrings(dev, out);
        out.setUsers(by, "");
        emit(out);
    }

    /**
     * The previous role is recorded by its display name, next to the device's current parts.
     */
    public void deviceRoleChange(String by, DeviceRegistration dev, DeviceType oldType) {
        AuditLogEventType cat = AuditLogEventType.DEVICE_ROLE_CHANGE;
        ILogEvent out = createEvent(cat);
        appendDeviceStrings(dev, out);
        out.setUsers(by, "");
        out.setDevicePrevious(oldType.getDisplayName());

        emit(out);
    }

    /**
     * Reuses the DEVICE_ROLE_CHANGE type; the previous value is recorded as the text "true" or
     * "false".
     */
    public void followNetworkChange(String by, DeviceRegistration dev, boolean oldType) {
        AuditLogEventType cat = AuditLogEventType.DEVICE_ROLE_CHANGE;
        ILogEvent out = createEvent(cat);
        appendDeviceStrings(dev, out);
        out.setUsers(by, "");
        out.setDevicePrevious(Boolean.toString(oldType));

        emit(out);
    }

    /**
     * Secondary manager events record only the configuration's name.
     */
    public void removeSecondary(SecondaryConfig mgr) {
        AuditLogEventType cat = AuditLogEventType.SECONDARY_DELETED;
        ILogEvent out = createEvent(cat);
        out.setManagerName(mgr.getName());
        emit(out);
    }

    public void addSecondary(SecondaryConfig mgr) {
        AuditLogEventType cat = AuditLogEventType.SECONDARY_ADDED;
        ILogEvent out = createEvent(cat);
        out.setManagerName(mgr.getName());
        emit(out);
    }

    /**
     * Only the pattern name is known here, so the second pattern part is an empty string.
     */
    public void patternDeleted(String name, String user) {
        AuditLogEventType cat = AuditLogEventType.PATTERN_DELETE;
        ILogEvent out = createEvent(cat);
        out.setUsers(user, "");
        out.addPatternParts(name, "");
        emit(out);
    }

    /**
     * The pattern's type is recorded by its enum constant name.
     */
    public void patternCreated(SavedPattern sp, String user) {
        AuditLogEventType cat = AuditLogEventType.PATTERN_ADD;
        ILogEvent out = createEvent(cat);
        out.setUsers(user, "");
        out.addPatternParts(sp.getSavedName(), sp.getType().name());
        emit(out);
    }

    /**
     * The ignore value fills the same second slot that holds the pattern type in patternCreated.
     */
    public void patternIgnoreDeleted(String user, PatternIgnore ig) {
        AuditLogEventType cat = AuditLogEventType.PATTERN_UNIGNORE;
        ILogEvent out = createEvent(cat);
        out.setUsers(user, "");
        out.addPatternParts(ig.getPatternName(), ig.getIgnore());
        emit(out);
    }

    public void patternIgnoreCreated(String user, PatternIgnore ig) {
        AuditLogEventType cat = AuditLogEventType.PATTERN_IGNORE;
        ILogEvent out = createEvent(cat);
        out.setUsers(user, "");
        out.addPatternParts(ig.getPatternName(), ig.getIgnore());
        emit(out);
    }

    public void importDone(String user) {
        AuditLogEventType cat = AuditLogEventType.IMPORT;
        ILogEvent out = createEvent(cat);
        out.setUsers(user, "");
        emit(out);
    }

    public void exportDone(String user) {
        AuditLogEventType cat = AuditLogEventType.EXPORT;
        ILogEvent out = createEvent(cat);
        out.setUsers(user, "");
        emit(out);
    }

    /**
     * The event type comes from the email send result. A null taskId skips the task lookup, but
     * the device lookup always runs.
     */
    public void logAlertNotification(TaskManager taskManager, String taskId, String deviceId, String email, boolean emailSendStatus) {
        AuditLogEventType cat = emailSendStatus ? AuditLogEventType.ALERT_SUCCESS : AuditLogEventType.ALERT_FAIL;
        ILogEvent out = createEvent(cat);
        out.setAlertedEmail(email);
        appendDeviceStrings(deviceId, out);

        if (taskId != null) {
            Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(taskId);
            appendTaskInstanceStrings(opt, out);
        }

        emit(out);
    }

    /**
     * Looks the task up in a TaskStore rather than a TaskManager, and does so unconditionally.
     * File parts come from the action's path and area, with the two middle slots empty.
     */
    public void logActionStatus(TaskStore taskManager, ActionResult res, String deviceId, String taskInstanceId) {
        AuditLogEventType cat = AuditLogEventType.ACTION_STATUS_MESSAGE;
        ILogEvent out = createEvent(cat);

        out.addFileParts(res.getPath(), "", "", res.getArea().getDisplayName());
        out.setActionParts(res);

        appendDeviceStrings(deviceId, out);

        Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(taskInstanceId);
        appendTaskInstanceStrings(opt, out);

        emit(out);

    }

    /**
     * setQuery takes the user first and the query second, the reverse of this method's parameter
     * order.
     */
    public void logKnowledgeBaseSearch(String query, String user) {
        AuditLogEventType cat = AuditLogEventType.KNOWLEDGE_BASE_SEARCH;
        ILogEvent out = createEvent(cat);

        out.setQuery(user, query);

        emit(out);
    }

    /**
     * Created and deleted classification events differ only in their event type.
     */
    public void logClassificationCreated(String className, String user) {
        AuditLogEventType cat = AuditLogEventType.CLASSIFICATION_CREATED;
        ILogEvent out = createEvent(cat);

        out.setUsers(user, "");
        out.setClassificationName(className);

        emit(out);
    }

    public void logClassificationDeleted(String className, String user) {
        AuditLogEventType cat = AuditLogEventType.CLASSIFICATION_DELETED;
        ILogEvent out = createEvent(cat);

        out.setUsers(user, "");
        out.setClassificationName(className);

        emit(out);
    }

    /**
     * Always recorded as a failure with the error message. The message's host fills the third
     * file-part slot, and a null task instance id skips the task lookup.
     */
    public void auditServerError(TaskManager taskManager, ServerErrorAuditLogMessage msg) {
        AuditLogEventType cat = AuditLogEventType.PLATFORM_SERVER_ERROR;
        ILogEvent out = createEvent(cat);

        out.addFileParts(msg.getFilePath(), "", msg.getHost(), msg.getArea().getDisplayName());
        out.addEventReason(false, msg.getErrorMessage());

        appendDeviceStrings(msg.getDeviceId(), out);

        if (msg.getTaskInstanceId() != null) {
            Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(msg.getTaskInstanceId());
            appendTaskInstanceStrings(opt, out);
        }

        emit(out);
    }

    /**
     * The only path to the emitter; every event in this class goes through here, and it is
     * package-private.
     */
    void emit(ILogEvent ev) {
        emitter.emit(ev);
    }

    /**
     * Passes the destination list to the emitter, which writes each emitted event to those
     * appenders.
     */
    public void setAppenders(List<ILogAppender> logs) {
        emitter.setAppenders(logs);
    }

    /**
     * An unknown device id adds no device parts; the record is still emitted by the caller.
     */
    private void appendDeviceStrings(String deviceId, ILogEvent ev) {
        Optional<DeviceRegistration> dd = endpointService.getDeviceFromId(deviceId, true);
        if (dd.isPresent()) {
            appendDeviceStrings(dd.get(), ev);
        }
    }

    private void appendDeviceStrings(DeviceRegistration dd, ILogEvent ev) {
        ev.addDeviceParts(dd);
    }

    /**
     * An empty Optional, such as a task id that did not resolve, adds nothing.
     */
    private void appendTaskInstanceStrings(Optional<TaskInstance> opt, ILogEvent ev) {
        if (opt.isPresent()) {
            ev.addTaskInstanceParts(opt.get());
        }
    }

    /**
     * Uses the one-argument addFileParts, while the action and server-error events call the
     * four-argument form directly.
     */
    private void appendFilePathStrings(String path, ILogEvent out) {
        out.addFileParts(path);
    }
}
