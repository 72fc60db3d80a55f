/*
 * Turns platform events and direct calls from other services into audit log entries. Methods
 * marked @Subscribe receive events from the shared MessageBus, and the other public methods are
 * called directly. Each entry starts as an ILogEvent built by createEvent in the configured format
 * (ECS or Splunk). It is filled with file, user, pattern and status details, plus device details
 * looked up through DeviceService and task instance details looked up through TaskManager. It is
 * then handed to the EmitterService, which passes it to the appenders set by setAppenders. For
 * search results, a setting chooses between one summary entry per result and one entry per
 * individual match.
 */
package com.zenrelix.ascema.managerservice.auditlog;

import com.zenrelix.ascema.domainmodelpublic.IPatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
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
import com.zenrelix.ascema.managerevents.audit.ActionStatusAuditEvent;
import com.zenrelix.ascema.managerevents.audit.AlertNotificationAuditEvent;
import com.zenrelix.ascema.managerevents.audit.DatabaseSearchResultAddedAuditEvent;
import com.zenrelix.ascema.managerevents.audit.FileStatusChangeAuditEvent;
import com.zenrelix.ascema.managerevents.audit.PasswordProtectedResultAuditEvent;
import com.zenrelix.ascema.managerevents.audit.QuarantineResultAuditEvent;
import com.zenrelix.ascema.managerevents.audit.ResultStatusChangeAuditEvent;
import com.zenrelix.ascema.managerevents.audit.RetrievalResultAddedAuditEvent;
import com.zenrelix.ascema.managerevents.audit.SearchResultAddedAuditEvent;
import com.zenrelix.ascema.managerevents.audit.ServerErrorAuditEvent;
import com.zenrelix.ascema.managerevents.audit.UnProcessableFileAuditEvent;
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
 * Audit logging class
 */
@Service
public class AuditLogService {
	/**
	 * Used only to warn about quarantine results whose type has no audit category.
	 */
	private final static Logger LOG = Logger.getLogger(AuditLogService.class.getName());

	// Ascema uses UTC times
	private static final DateTimeFormatter dateTimeFormatter =
			DateTimeFormatter.ISO_LOCAL_DATE_TIME.withZone(ZoneId.from(ZoneOffset.UTC));

	@Autowired
	@Lazy private DeviceService endpointService;

	/**
	 * Also lazily resolved; maps job and task ids from incoming results to TaskInstance objects
	 * for the task fields of an entry.
	 */
	@Autowired
	@Lazy private TaskManager taskManager;

	/**
	 * Owned by this service: created in the constructor, given its appenders by setAppenders, and
	 * destroyed in destroy(); every entry goes out through it.
	 */
	private final EmitterService emitter;

	public AuditLogService() {
		emitter = new EmitterService();
	}

	@PostConstruct
	public void afterPropertiesSet() throws Exception {
		// Runs after field injection, so by the time the bus can deliver events the handlers can
		// already use taskManager and endpointService.
		MessageBus.getBus().register(this);
	}

	@PreDestroy
	public void destroy() throws Exception {
		// Unregistering first stops further bus events from reaching handlers before the emitter
		// they emit into is torn down.
		MessageBus.getBus().unregister(this);
		emitter.destroy();
	}

	// Create ILogEvent for this type
	private ILogEvent createEvent(final AuditLogEventType type) {
		// The format is read from settings for every event rather than cached here, so each entry
		// uses whatever format the settings give at that moment.
		final AuditLogFormat format = SettingsFile.getInstance().getAuditLogFormat();
		switch (format) {
		case ECS:
			// ECS and SPLUNK are the only formats with an event class; any other value reaches the
			// exception below.
			return new ECSLogEvent(type);
		case SPLUNK:
			return new SplunkEvent(type);
		}
		throw new RuntimeException("Unsupported log format");
	}


	///////////////////////////////////////////////
	//
	//
	//	Action items, EVENT API below
	//
	//
	///////////////////////////////////////////////
	@Subscribe
	public void auditServerError(final ServerErrorAuditEvent ev) {
		final ServerErrorAuditLogMessage msg = ev.getMsg();

		final AuditLogEventType cat = AuditLogEventType.PLATFORM_SERVER_ERROR;
		final ILogEvent out = createEvent(cat);

		// Four-part file form: path, an empty second part, the reporting host and the area's
		// display name.
		out.addFileParts(msg.getFilePath(), "", msg.getHost(), msg.getArea().getDisplayName());
		// Server errors are always recorded as unsuccessful, with the error text as the reason.
		out.addEventReason(false, msg.getErrorMessage());
		// If the device id does not resolve to a registration, the entry simply has no device
		// fields.
		appendDeviceStrings(msg.getDeviceId(), out);

		// Task instance id may be null
		if (msg.getTaskInstanceId() != null) {
			final Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(msg.getTaskInstanceId());
			appendTaskInstanceStrings(opt, out);
		}
		emit(out);
	}

	@Subscribe
	public void handleSessionChange(final SessionChangeEvent ev) {
		AuditLogEventType cat = null;

		// Nothing is logged for a session change unless the device is still known to
		// DeviceService.
		final Optional<DeviceRegistration> reg = endpointService.getDeviceFromId(ev.getDeviceId(), true);

		if (reg.isPresent()) {
			final DeviceRegistration dr = reg.get();

			// ADDED maps to a join; NOT_CONNECTED and REMOVED both map to a leave; any other
			// reason leaves cat null and no entry is written.
			switch(ev.getReason()) {
			case ADDED:
				cat = AuditLogEventType.DEVICE_JOIN;
				break;

			case NOT_CONNECTED:
			case REMOVED:
				cat = AuditLogEventType.DEVICE_LEAVE;
				break;

			default:
				break;
			}

			if (cat != null) {
				final ILogEvent out = createEvent(cat);
				// The registration is already at hand here, so device parts are added directly
				// instead of through the id lookup helper.
				out.addDeviceParts(dr);
				emit(out);
			}
		}

	}

	/**
	 * Called directly rather than from the bus; the start and stop entries carry only their event
	 * type.
	 */
	public void logStart() {
		final ILogEvent out =  createEvent(AuditLogEventType.SERVICE_START);
		emit(out);
	}

	public void logStop() {
		final ILogEvent out =  createEvent(AuditLogEventType.SERVICE_STOP);
		emit(out);
	}

	@Subscribe
	public void quarantineEvent(final QuarantineResultAuditEvent ev) {
		final QuarantineResult res = ev.getResult();

		// A quarantine event without a result is dropped silently.
		if (res == null) {
			return;
		}

		// Determine where we want to put quarantine messages
		AuditLogEventType cat;

		// Each quarantine outcome gets its own category, so quarantine, delete and revert can be
		// told apart in the log.
		switch(res.getType()) {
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
			// Unrecognised types are only written to the service log and produce no audit entry.
			LOG.log(Level.WARNING, "unknown quarantine event type {0}", res);
			return;
		}

		final ILogEvent out = createEvent(cat);
		appendDeviceStrings(res.getDeviceId(), out);
		appendFilePathStrings(res.getFilePath(), out);
		// The result's job id is looked up as a task instance; if none is found, the task fields
		// are left out.
		final Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(res.getJobId());
		appendTaskInstanceStrings(opt, out);

		// Success flag and failure reason come straight from the result, so failed quarantines are
		// logged under the same category as successful ones.
		out.addEventReason(res.isSuccess(), res.getFailureReason());
		emit(out);
	}

	@Subscribe
	public void unProcessableFileSeen(final UnProcessableFileAuditEvent ev) {
		final UnprocessableFileResult result = ev.getResult();

		final AuditLogEventType cat = AuditLogEventType.UNPROCESSABLE_FILE;
		final ILogEvent out = createEvent(cat);

		appendFilePathStrings(result.getFilePath(), out);
		// An unprocessable file is always recorded as a failure, with the result's reason text.
		out.addEventReason(false, result.getReason());
		appendDeviceStrings(result.getDeviceId(), out);
		final Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(result.getJobId());
		appendTaskInstanceStrings(opt, out);

		emit(out);
	}
	
	@Subscribe
	public void passwordProtectedFileSeen(final PasswordProtectedResultAuditEvent ev) {
		final PasswordProtectedResult result = ev.getResult();

		final AuditLogEventType cat = AuditLogEventType.PASSWORD_PROTECTED_FILE;
		final ILogEvent out = createEvent(cat);

		// Unlike the unprocessable case, no reason is added; the category alone marks the file as
		// password protected.
		appendFilePathStrings(result.getFilePath(), out);
		appendDeviceStrings(result.getDeviceId(), out);
		final Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(result.getJobId());
		appendTaskInstanceStrings(opt, out);

		emit(out);
	}

	@Subscribe
	public void retrievalAdded(final RetrievalResultAddedAuditEvent ev) {
		final RetrievalResult sr = ev.getResult();

		final AuditLogEventType cat = AuditLogEventType.RETRIEVAL_RESULT;
		final ILogEvent out = createEvent(cat);

		// Uses PatternMatchResult's own static display helper, not the private counting helper in
		// this class.
		final String matchstr = PatternMatchResult.getPatternMatchesAsDisplayString(sr.getResults());
		out.addSigniture(matchstr);
		appendFilePathStrings(sr.getFilePath(), out);
		// Both the user (or other name) and the file owner are recorded.
		out.setUsers(sr.getUserOrOtherName(), sr.getOwner());
		out.setRetrievalParts(sr);
		appendDeviceStrings(sr.getDeviceId(), out);

		final NamedArea na = sr.getNamedArea();
		// The area is set only when one is present and it is not NamedArea.none(); retrievals
		// record the area description, while search results record the display name.
		if (na != null) {
			if (!na.equals(NamedArea.none())) {
				out.setArea(na.getAreaDescription());
			}
		}

		final Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(sr.getJobId());
		appendTaskInstanceStrings(opt, out);

		emit(out);
	}

	/**
	 * write database search results to the audit log
	 *
	 * @param ev
	 */
	@Subscribe
	public void resultsAdded(final DatabaseSearchResultAddedAuditEvent ev) {

		final DatabaseSearchResult sr = ev.getResult();
		// Settings are read for each event, so the per-match choice can differ between consecutive
		// results.
		final SettingsFile settings = SettingsFile.getInstance();

		// Determine if separate entry per match is requested
		final Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(sr.getJobId());
		// The task instance is looked up once before the branch and shared by the summary path and
		// every per-match entry.
		if (settings.getAuditIndividualMatches()) {
			addDbResultForEachMatch(opt, sr);
		} else {
			final AuditLogEventType cat = AuditLogEventType.DB_MATCHES_FOUND;
			final ILogEvent out = createEvent(cat);

			// One summary entry lists all matches as a single signature string, with duplicates
			// counted.
			final String matchstr = getPatternMatchesAsDisplayString(sr.getResults());
			out.addSigniture(matchstr);

			appendDeviceStrings(sr.getDeviceId(), out);
			appendTaskInstanceStrings(opt, out);
			emit(out);
		}

	}

	@Subscribe
	public void resultsAdded(final SearchResultAddedAuditEvent ev) {

		final SearchResultStored sr = ev.getResult();
		final SettingsFile settings = SettingsFile.getInstance();

		// Determine if separate entry per match is requested
		final Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(sr.getJobId());
		// Same choice as for database results, but search result entries also carry file, user,
		// date, version and area details.
		if (settings.getAuditIndividualMatches()) {
			addResultForEachMatch(opt, sr);
		} else {
			final AuditLogEventType cat = AuditLogEventType.MATCHES_FOUND;
			final ILogEvent out = createEvent(cat);

			final String matchstr = getPatternMatchesAsDisplayString(sr.getMatchstored());
			out.addSigniture(matchstr);
			appendFilePathStrings(sr.getFilePath(), out);
			out.setUsers(sr.getUserOrOtherName(), sr.getOwner());
			// The summary path adds result-level parts, while the per-match path adds parts for
			// each individual match.
			out.addResultTopLevel(sr);

			// The creation date is optional; when present it is formatted at UTC as an ISO local
			// date-time, so the text has no zone suffix.
			final Optional<Instant> createdOpt = sr.getFileDates().getCreated();
			if (createdOpt.isPresent()) {
				out.setFileCreated(dateTimeFormatter.format(createdOpt.get()));
			}
			out.setFileVersion(sr.isIsCurrentVersion());
			appendDeviceStrings(sr.getDeviceId(), out);

			final NamedArea na = sr.getNamedArea();

			if (na != null) {
				// Unlike retrievals, the area is set even when it equals NamedArea.none().
				out.setArea(na.getDisplayName());
			}

			appendTaskInstanceStrings(opt, out);
			emit(out);
		}

	}

	/**
	 * Builds a signature string by counting identical "name : Confidence n" entries; for example,
	 * two matches of A at confidence 90 and one of B at confidence 80 give "Patterns: " followed
	 * by "A : Confidence 90(2)" plus a tab and "B : Confidence 80", in map order.
	 */
	private String getPatternMatchesAsDisplayString(final Collection<? extends IPatternMatchResult> patternMatches) {
		// Null or empty input gives an empty string, with no "Pattern:" prefix.
		if ((patternMatches == null) || (patternMatches.isEmpty())) {
			return "";
		}

		final Map<String, Integer> count = new HashMap<>();

		for (final IPatternMatchResult res : patternMatches) {
			// Matches are grouped by the exact display text, so the same pattern at two different
			// confidences produces two separate entries.
			final String display = res.getDisplayName() + " : Confidence " + res.getConfidence();
			Integer i = count.get(display);
			if (null == i) {
				i = 1;
			} else {
				++i;
			}
			count.put(display, i);
		}

		StringBuilder ret;

		// The plural prefix depends on the total number of matches, not on distinct entries, so
		// two identical matches give "Patterns: X(2)".
		if (patternMatches.size() > 1) {
			ret = new StringBuilder("Patterns: "); // $NON-NLS-1$
		} else {
			ret = new StringBuilder("Pattern: "); // $NON-NLS-1$
		}

		// HashMap iteration order is unspecified, so the order of entries in the string may vary
		// between calls.
		for (final String s : count.keySet()) {
			ret.append(s);
			final Integer c = count.get(s);
			// Only entries seen more than once get the bracketed count and a trailing tab; single
			// entries are appended bare.
			if (c > 1) {
				ret.append("(").append(c).append(")").append('\t');
			}
		}

		return ret.toString();

	}

	/**
	 * iterate over all results and write a row for each individual match.
	 * @param sr
	 */
	private void addResultForEachMatch(final Optional<TaskInstance> opt, final SearchResultStored sr) {

		// One entry per stored match, each repeating the file, user, device, area and task fields;
		// a result with no stored matches emits nothing.
		for (final BaseMatchStored pm : sr.getMatchstored()) {
			final AuditLogEventType cat = AuditLogEventType.MATCHES_FOUND;
			final ILogEvent out = createEvent(cat);

			out.addResultParts(pm, sr);
			final Optional<Instant> createdOpt = sr.getFileDates().getCreated();
			if (createdOpt.isPresent()) {
				out.setFileCreated(dateTimeFormatter.format(createdOpt.get()));
			}
			out.setFileVersion(sr.isIsCurrentVersion());

			appendFilePathStrings(sr.getFilePath(), out);
			out.setUsers(sr.getUserOrOtherName(), sr.getOwner());
			appendDeviceStrings(sr.getDeviceId(), out);

			final NamedArea na = sr.getNamedArea();

			if (na != null) {
				out.setArea(na.getDisplayName());
			}

			appendTaskInstanceStrings(opt, out);
			emit(out);
		}
	}

	/**
	 * iterate over all results and write a row for each individual match.
	 * @param sr
	 */
	private void addDbResultForEachMatch(final Optional<TaskInstance> opt, final DatabaseSearchResult sr) {

		// One entry per database match; database results carry no file path, users or area, only
		// match, device and task parts.
		for (final PatternMatchResult pm : sr.getResults()) {
			final AuditLogEventType cat = AuditLogEventType.DB_MATCHES_FOUND;
			final ILogEvent out = createEvent(cat);

			out.addResultParts(pm, sr);

			appendDeviceStrings(sr.getDeviceId(), out);
			appendTaskInstanceStrings(opt, out);
			emit(out);
		}
	}

	@Subscribe
	public void fileStatusChange(final FileStatusChangeAuditEvent ev) {
		final AuditLogEventType cat = AuditLogEventType.FILE_STATUS_CHANGE;
		final ILogEvent out = createEvent(cat);

		// Only the acting user is known here, so the owner is passed as an empty string.
		out.setUsers(ev.getUser(), "");
		out.setStatusReasons(ev.getStatus(), ev.getReason(), ev.getCustomReason());
		out.setAlertedEmail(ev.getEmail());
		appendFilePathStrings(ev.getFilePath(), out);
		appendDeviceStrings(ev.getDeviceId(), out);
		final Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(ev.getTaskId());
		appendTaskInstanceStrings(opt, out);

		emit(out);

	}

	@Subscribe
	public void resultStatusChange(final ResultStatusChangeAuditEvent ev) {

		// Returning on an empty collection is required, because iterator().next() below would
		// throw NoSuchElementException.
		if (ev.getResults().isEmpty()) {
			return;
		}

		final AuditLogEventType cat = AuditLogEventType.RESULT_STATUS_CHANGE;
		final ILogEvent out = createEvent(cat);

		final String matchstr = MatchStored.getPatternMatchesAsDisplayString(ev.getResults());
		out.setUsers(ev.getUser(), "");
		// Status and reasons come from the first result only, and every result is expected to be a
		// MatchStored for this cast to succeed.
		final MatchStored ms = (MatchStored) ev.getResults().iterator().next();
		out.setStatusReasons(ms.getStatus(), ms.getResultStatusReason(), ms.getCustomStatusReason());

		out.addSigniture(matchstr);
		out.setAlertedEmail(ev.getEmail());
		appendFilePathStrings(ev.getFilePath(), out);
		appendDeviceStrings(ev.getDeviceId(), out);
		final Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(ev.getTaskId());
		appendTaskInstanceStrings(opt, out);

		emit(out);

	}

	/**
	 * Task template and instance entries record only who acted and the display name; no device or
	 * file lookup is done.
	 */
	public void templateCreated(final String createdBy, final TaskTemplate t) {
		final AuditLogEventType cat = AuditLogEventType.TASK_CREATE;
		final ILogEvent out = createEvent(cat);

		out.setUsers(createdBy, "");
		out.setTaskName(t.getDisplayName());

		emit(out);
	}

	public void templateDeleted(final String deletedBy, final TaskTemplate jpt) {
		final AuditLogEventType cat = AuditLogEventType.TASK_DELETE;
		final ILogEvent out = createEvent(cat);

		out.setUsers(deletedBy, "");
		out.setTaskName(jpt.getDisplayName());

		emit(out);
	}

	public void instanceCreated(final TaskInstance task) {
		final AuditLogEventType cat = AuditLogEventType.TASK_INSTANCE_RUN;
		final ILogEvent out = createEvent(cat);

		// The instance's own creator is recorded as the user, since this method has no separate
		// actor argument.
		out.setUsers(task.getCreatedBy(), "");
		out.setTaskName(task.getDisplayName());

		emit(out);
	}

	/**
	 *
	 * @param deletedBy
	 * @param task
	 */
	public void instanceDeleted(final String deletedBy, final TaskInstance task) {
		final AuditLogEventType cat = AuditLogEventType.TASK_INSTANCE_DELETE;
		final ILogEvent out = createEvent(cat);

		out.setUsers(deletedBy, "");
		out.setTaskName(task.getDisplayName());

		emit(out);
	}

	public void deviceBlocked(final String by, final DeviceRegistration dev) {
		final AuditLogEventType cat = AuditLogEventType.DEVICE_BLOCKED;
		final ILogEvent out = createEvent(cat);

		// The caller supplies the registration, so no device id lookup is needed for block, allow
		// and delete entries.
		appendDeviceStrings(dev, out);
		out.setUsers(by, "");

		emit(out);
	}

	public void deviceAllowed(final String by, final DeviceRegistration dev) {
		final AuditLogEventType cat = AuditLogEventType.DEVICE_ALLOWED;
		final ILogEvent out = createEvent(cat);

		appendDeviceStrings(dev, out);
		out.setUsers(by, "");

		emit(out);
	}

	public void deviceDelete(final String by, final DeviceRegistration dev) {
		final AuditLogEventType cat = AuditLogEventType.DEVICE_DELETE;
		final ILogEvent out = createEvent(cat);

		appendDeviceStrings(dev, out);
		out.setUsers(by, "");

		emit(out);
	}

	public void deviceRoleChange(final String by,
			final DeviceRegistration dev,
			final DeviceType oldType) {
		final AuditLogEventType cat = AuditLogEventType.DEVICE_ROLE_CHANGE;
		final ILogEvent out = createEvent(cat);

		appendDeviceStrings(dev, out);
		out.setUsers(by, "");
		// The previous role is recorded by its display name next to the device's current details.
		out.setDevicePrevious(oldType.getDisplayName());

		emit(out);
	}

	public void followNetworkChange(final String by, final DeviceRegistration dev, final boolean oldType) {
		// Shares the role-change category; the previous value is the old boolean written as "true"
		// or "false".
		final AuditLogEventType cat = AuditLogEventType.DEVICE_ROLE_CHANGE;
		final ILogEvent out = createEvent(cat);

		appendDeviceStrings(dev, out);
		out.setUsers(by, "");
		out.setDevicePrevious(Boolean.toString(oldType));

		emit(out);
	}

	public void removeSecondary(final SecondaryConfig mgr) {
		final AuditLogEventType cat = AuditLogEventType.SECONDARY_DELETED;
		final ILogEvent out = createEvent(cat);

		// Secondary manager entries carry only the manager's name, with no acting user.
		out.setManagerName(mgr.getName());

		emit(out);
	}

	public void addSecondary(final SecondaryConfig mgr) {
		final AuditLogEventType cat = AuditLogEventType.SECONDARY_ADDED;
		final ILogEvent out = createEvent(cat);

		out.setManagerName(mgr.getName());

		emit(out);
	}

	public void patternDeleted(final String name, final String user) {
		final AuditLogEventType cat = AuditLogEventType.PATTERN_DELETE;
		final ILogEvent out = createEvent(cat);

		out.setUsers(user, "");
		// Only the name is known for a deleted pattern, so the second pattern part is empty.
		out.addPatternParts(name, "");

		emit(out);
	}

	public void patternCreated(final SavedPattern sp, final String user) {
		final AuditLogEventType cat = AuditLogEventType.PATTERN_ADD;
		final ILogEvent out = createEvent(cat);

		out.setUsers(user, "");
		// The pattern type is recorded by its enum constant name.
		out.addPatternParts(sp.getSavedName(), sp.getType().name());

		emit(out);
	}

	public void patternIgnoreDeleted(final String user, final PatternIgnore ig) {
		final AuditLogEventType cat = AuditLogEventType.PATTERN_UNIGNORE;
		final ILogEvent out = createEvent(cat);

		out.setUsers(user, "");
		// For ignore entries the second pattern part holds the ignore value instead of a pattern
		// type.
		out.addPatternParts(ig.getPatternName(), ig.getIgnore());

		emit(out);

	}

	/**
	 *
	 * @param ig
	 */
	public void patternIgnoreCreated(final String user, final PatternIgnore ig) {
		final AuditLogEventType cat = AuditLogEventType.PATTERN_IGNORE;
		final ILogEvent out = createEvent(cat);

		out.setUsers(user, "");
		out.addPatternParts(ig.getPatternName(), ig.getIgnore());

		emit(out);
	}

	/**
	 *
	 * @param user
	 */
	public void importDone(final String user) {
		final AuditLogEventType cat = AuditLogEventType.IMPORT;
		final ILogEvent out = createEvent(cat);
		out.setUsers(user, "");

		emit(out);
	}

	/**
	 *
	 * @param user
	 */
	public void exportDone(final String user) {
		final AuditLogEventType cat = AuditLogEventType.EXPORT;
		final ILogEvent out = createEvent(cat);
		out.setUsers(user, "");
		emit(out);
	}

	@Subscribe
	public void logAlertNotification(final AlertNotificationAuditEvent ev) {

		// The email send status selects between the success and failure categories; the address is
		// recorded either way.
		final AuditLogEventType cat = ev.isEmailSendStatus()
				? AuditLogEventType.ALERT_SUCCESS
				: AuditLogEventType.ALERT_FAIL;
		final ILogEvent out = createEvent(cat);

		out.setAlertedEmail(ev.getEmail());
		appendDeviceStrings(ev.getDeviceId(), out);

		// Task id may be null
		if (ev.getTaskId() != null) {
			final Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(ev.getTaskId());
			appendTaskInstanceStrings(opt, out);
		}
		emit(out);
	}

	public void logActionStatus(final ActionStatusAuditEvent ev) {

		final ActionResult res = ev.getRes();
		final AuditLogEventType cat = AuditLogEventType.ACTION_STATUS_MESSAGE;
		final ILogEvent out = createEvent(cat);

		// Four-part file form with empty second and host parts, using the action result's path and
		// area.
		out.addFileParts(res.getPath(), "", "", res.getArea().getDisplayName());
		out.setActionParts(res);
		appendDeviceStrings(ev.getDeviceId(), out);

		final Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(ev.getTaskInstanceId());
		appendTaskInstanceStrings(opt, out);

		emit(out);
	}

	/**
	 *
	 * @param query
	 * @param user
	 */
	public void logKnowledgeBaseSearch(final String query, final String user) {
		final AuditLogEventType cat = AuditLogEventType.KNOWLEDGE_BASE_SEARCH;
		final ILogEvent out = createEvent(cat);
		// setQuery takes the user first and the query text second.
		out.setQuery(user, query);
		emit(out);
	}

	/**
	 *
	 * @param className
	 * @param user
	 */
	public void logClassificationCreated(final String className, final String user) {
		final AuditLogEventType cat = AuditLogEventType.CLASSIFICATION_CREATED;
		final ILogEvent out = createEvent(cat);
		// Classification entries record the acting user and the classification name only.
		out.setUsers(user, "");
		out.setClassificationName(className);
		emit(out);
	}

	/**
	 *
	 * @param className
	 * @param user
	 */
	public void logClassificationDeleted(final String className, final String user) {
		final AuditLogEventType cat = AuditLogEventType.CLASSIFICATION_DELETED;
		final ILogEvent out = createEvent(cat);
		out.setUsers(user, "");
		out.setClassificationName(className);
		emit(out);
	}


	///////////////////////////////////////////////
	//
	//
	//	Helper functions to emit into ILogAppenders
	//
	//
	///////////////////////////////////////////////
	/**
	 * Pass the event on to the appenders
	 */
	void emit(final ILogEvent ev) {
		// Package-private, so only this service and classes in its package can emit entries
		// directly.
		emitter.emit(ev);
	}

	public void setAppenders(final List<ILogAppender> logs) {
		// Hands the appender list to the emitter, which is what emit() passes each entry to.
		emitter.setAppenders(logs);
	}

	private void appendDeviceStrings(final String deviceId, final ILogEvent out) {
		// Device lookup by id; when no registration is found, the entry gets no device parts and
		// no error is raised.
		final Optional<DeviceRegistration> dd = endpointService.getDeviceFromId(deviceId, true);
		if (dd.isPresent()) {
			appendDeviceStrings(dd.get(), out);
		}
	}

	/**
	 * Overload used when the caller already holds the registration.
	 */
	private void appendDeviceStrings(final DeviceRegistration dd, final ILogEvent out) {
		out.addDeviceParts(dd);
	}

	private void appendTaskInstanceStrings(final Optional<TaskInstance> opt, final ILogEvent out) {
		// An empty Optional adds nothing, so entries whose task cannot be found simply lack task
		// fields.
		if (opt.isPresent()) {
			out.addTaskInstanceParts(opt.get());
		}
	}

	private void appendFilePathStrings(final String path, final ILogEvent out) {
		// Single-argument file form, used wherever only a path is known, as opposed to the
		// four-part form with host and area.
		out.addFileParts(path);
	}

}
