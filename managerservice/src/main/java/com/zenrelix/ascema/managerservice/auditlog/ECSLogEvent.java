/*
 * Builds one audit record as an ECS-style JSON line. The constructor fixes the event's type name,
 * id, creation time, ECS type, category and module. Callers then fill optional sections through
 * the setters, and each setter creates its section on first use. toLogString serializes the whole
 * object through its public getters with a shared mapper that omits null values, so a section
 * nobody touched does not appear. The host section is the exception to this ordering:
 * addDeviceParts replaces it outright.
 */
package com.zenrelix.ascema.managerservice.auditlog;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.domainmodelpublic.ResultStatusReason;
import com.zenrelix.ascema.endpointcommon.database.DBCol;
import com.zenrelix.ascema.endpointcommon.database.DatabaseSearchResult;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.RetrievalResult;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.managercore.BrandingStrings;
import com.zenrelix.ascema.managerdomain.domain.BaseMatchStored;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerdomain.domain.SearchResultStored;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ECSLogEvent implements ILogEvent {

    /**
     * Operating system section of the host; the no-argument form leaves name and version empty.
     */
    class Os {
        String name = "";
        String version = "";

        public Os() {
        }

        public Os(DeviceRegistration reg) {
            name = reg.getOs();
            // split takes a regular expression, so the dot matches any character before " V". The
            // version is kept only when the description splits into exactly two pieces: "Windows
            // 10. V1.2" gives ["Windows 10", "1.2"] and version "1.2". No match, or more than one
            // match, leaves it empty.
            String[] parts = reg.getDeviceDescription().split(". V");
            if (parts.length == 2) {
                version = parts[1];
            }
        }

        public String getName() {
            return name;
        }

        public String getVersion() {
            return version;
        }
    }

    /**
     * Host section of the JSON. In the default instance, used until addDeviceParts runs, os,
     * userEmail, followNetworkMounts and previous are null, so the mapper's non-null rule leaves
     * them out.
     */
    class Host {
        String architecture = "";
        String hostname = "";
        String ip = "";
        String id = "";
        String type = "";
        Os os;
        String manager = "";    // non ECS field
        String tenant = "";     // non ECS field
        String userEmail;       // non ECS field
        String followNetworkMounts; //non ECS field
        String previous;  //non ECS field
        
        public Host() {}
        
        /**
         * Copies the host fields from the registration; previous starts empty here and is filled
         * later through setDevicePrevious.
         */
        Host(DeviceRegistration reg) {
            os = new Os(reg);
            architecture = reg.getArch();
            hostname = reg.getHostname();
            ip = reg.getIpaddress();
            id = reg.getDeviceId();
            type = reg.getDeviceType().getDisplayName();
            manager = reg.getManagerName();
            // Only device types other than ENDPOINT and FILESERVER get a tenant, taken from the
            // cloud host display name; for those two it stays empty.
            if(! ( reg.getDeviceType().equals(DeviceType.ENDPOINT) || reg.getDeviceType().equals(DeviceType.FILESERVER))) {
                tenant = reg.getCloudHostDisplayName();
            }
            userEmail = reg.getUserEmail();
            // Stored as the text "true" or "false", not as a JSON boolean.
            followNetworkMounts = Boolean.toString(reg.isFollowNetworkShares());
            previous = "";
        }
        
        /**
         * @return e.g "x86-64"
         */
        public String getArchitecture() {
            return architecture;
        }
        
        /**
         * @return e.g "host-01"
         */
        public String getHostname() {
            return hostname;
        }
        
        /**
         * @return e.g "192.168.1.23"
         */
        public String getIp() {
            return ip;
        }
        
        /**
         * @return the device ID
         */
        public String getId() {
            return id;
        }
        
        /**
         * @return e.g "Server". As in  ECS server type
         */
        public String getType() {
            return type;
        }

        public Os getOs() {
            return os;
        }
        
        /**
         * @return e.g "My Manager" 
         */
        public String getManager() {
            return manager;
        }
        
        /**
         * @return the cloud host name e.g tenant 1 
         */
        public String getTenant() {
            return tenant;
        }

        public String getUserEmail() {
            return userEmail;
        }

        public String getFollowNetworkMounts() {
            return followNetworkMounts;
        }

        public String getPrevious() {
            return previous;
        }
    }

    /**
     * Repository location of a retrieved file; only setRetrievalParts creates it.
     */
    class RetrievalParts {
        String path;
        String filename;

        /**
         * @return path to the repository folder under which the file was retrieved 
         */
        public String getPath() {
            return path;
        }

        /**
         * @return name of file (base filename) that was retrieved 
         */
        public String getFilename() {
            return filename;
        }
    }
    
    /**
     * File section. Defaults show when a setter has touched only some fields: created reads
     * "unknown", isCurrentVersion reads "true", and tenant stays null and is omitted until the
     * four-argument addFileParts sets it.
     */
    class FileParts {
        String name = "";
        String directory = "";
        String created = "unknown";
        String area = "";
        String isCurrentVersion = "true";   // non ECS field
        String tenant;

        /**
         * @return Name of the file as flagged by a match
         */
        public String getName() {
            return name;
        }

        /**
         * 
         * @return the path to the folder containing the file
         */
        public String getDirectory() {
            return directory;
        }
        
        /**
         * @return e.g "2019-05-13T15:24:37.468Z", "unknown" when file created timestamp
         * could not be retrieved.
         */
        public String getCreated() {
            return created;
        }

        /**
         * @return The area if defined, will be empty otherwize.
         */
        public String getArea() {
            return area;
        }
        
        public String getIsCurrentVersion() {
            return isCurrentVersion;
        }

        public String getTenant() {
            return tenant;
        }
    }

    /**
     * Pattern name, type and ignore state. It serves as the top-level pattern section and is also
     * nested inside both result sections, where only the name is filled.
     */
    class PatternPart {
        String patternName;
        String type;
        String ignore;

        public String getPatternName() {
            return patternName;
        }

        public String getType() {
            return type;
        }

        public String getIgnore() {
            return ignore;
        }
    }

    /**
     * Match details for a database search result, filled by the DatabaseSearchResult overload of
     * addResultParts.
     */
    class DatabaseResultParts {
        PatternPart pattern;
        String confidence;
        String match;
        String column;

        public PatternPart getPattern() {
            return pattern;
        }

        public String getConfidence() {
            return confidence;
        }

        public String getMatch() {
            return match;
        }

        public String getColumn() {
            return column;
        }
    }
    
    /**
     * Match details for a stored search result. addResultTopLevel, addResultParts,
     * setStatusReasons and addSigniture each fill some of these fields, and a field none of them
     * sets is omitted.
     */
    class ResultParts {
        PatternPart pattern;
        String confidence;
        String match;
        String id;
        String status;
        String reason;
        String customReason;
        String lastModifiedBy;
        String fileLastModified;
        String subPath;
        String signature;

        public PatternPart getPattern() {
            return pattern;
        }

        public String getConfidence() {
            return confidence;
        }

        public String getMatch() {
            return match;
        }

        public String getId() {
            return id;
        }

        public String getStatus() {
            return status;
        }

        public String getReason() {
            return reason;
        }

        public String getCustomReason() {
            return customReason;
        }

        public String getLastModifiedBy() {
            return lastModifiedBy;
        }

        public String getFileLastModified() {
            return fileLastModified;
        }

        public String getSubPath() {
            return subPath;
        }

        public String getSignature() {
            return signature;
        }
        
    }
    
    class TaskParts {
        String name;
        String createdBy;

        /**
         * @return e.g "Monthly CCN Scan" 
         */
        public String getName() {
            return name;
        }

        /**
         * @return e.g "user@example.com" 
         */
        public String getCreatedBy() {
            return createdBy;
        }
        
    }
    
    /**
     * Outcome of a perform or undo action; statusReason starts empty and is filled only for failed
     * actions.
     */
    class ActionParts {
        String type;
        String action;
        String status;
        String statusReason = "";

        public String getType() {
            return type;
        }

        public String getAction() {
            return action;
        }

        public String getStatus() {
            return status;
        }

        public String getStatusReason() {
            return statusReason;
        }
    }
    
    /**
     * Knowledge base query and the user who made it, set together by setQuery.
     */
    class KnowledgeBaseParts {
        String webUser;
        String query;

        public String getWebUser() {
            return webUser;
        }

        public String getQuery() {
            return query;
        }
    }
    
    /**
     * Core event section, created for every event. action, id, category and module are always set.
     * type stays null for event types the switch does not list, and outcome and reason stay null
     * until addEventReason runs.
     */
    class EventParts {
        String action = "";     // NOT AN ECS FIELD
        String id;
        String type;
        String module;
        String category;
        String outcome;
        String reason;
        String webUser; // NOT AN ECS FIELD
        String owner; // NOT AN ECS FIELD
        String alertedEmail; // NOT AN ECS FIELD
        String classificationName; // NOT AN ECS FIELD
        
        /**
         * @return e.g "a_audit_action_message". PASSED THROUGH FROM THE ORIGINAL EVENT. NOT AN ECS FIELD
         */
        public String getAction() {
            return action;
        }

        /**
         * @return e.g "01D0H81DKFT1J6VRSK82CR9LFC" 
         */
        public String getId() {
            return id;
        }

        /**
         * @return e.g  "alert" 
         */
        public String getType() {
            return type;
        }

        /**
         * @return the product name
         */
        public String getModule() {
            return module;
        }

        /**
         * @return "process" or "vulnerability"
         */
        public String getCategory() {
            return category;
        }

        /**
         * @return "success" or "failure"
         */
        public String getOutcome() {
            return outcome;
        }

        /**
         * @return e.g "Manager started" 
         */
        public String getReason() {
            return reason;
        }

        /**
         * @return the user who initiated the event. NOT AN ECS FIELD 
         */
        public String getWebUser() {
            return webUser;
        }

        /**
         * @return the manager or device that created/owns the object. NOT AN ECS FIELD
         */
        public String getOwner() {
            return owner;
        }

        /**
         * @return returns the recipient name/email of the alert. NOT A ECS FIELD
         */
        public String getAlertedEmail() {
            return alertedEmail;
        }

        /**
         * @return Name of the classification. NOT A ECS FIELD
         */
        public String getClassificationName() {
            return classificationName;
        }
    }
    
    /**
     * Formats temporal values as a UTC local date-time with no offset suffix. The zone is what
     * allows an Instant to be formatted, e.g. 2019-05-13T15:24:37.468Z becomes
     * "2019-05-13T15:24:37.468".
     */
    private final static DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME.withZone(ZoneId.from(ZoneOffset.UTC));
    
    /**
     * Shared by all events. The non-null inclusion setting, applied in each constructor, keeps
     * unset sections and fields out of every JSON line.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * A single generator shared by all instances, so every event id comes from the same sequence.
     */
    private static final MonotonicULID ulid = new MonotonicULID();

    private EventParts event;
    
    /**
     * Starts as an empty host so setManagerName and setDevicePrevious still work when no device
     * registration is added.
     */
    Host host = new Host();
    
    private String timestamp_;
    
    private FileParts file;

    private TaskParts task;
    private ResultParts result;
    private DatabaseResultParts dbresult;
    private RetrievalParts retrievalRepo;
    private PatternPart pattern;
    private ActionParts action;
    private KnowledgeBaseParts knowledgeBase; 

    /**
     * Records the creation time, not the later moment the emitter writes the line.
     * Instant.toString yields ISO-8601 in UTC with a trailing Z.
     */
    public ECSLogEvent(AuditLogEventType evType) {
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        
        event = new EventParts();
        event.action = evType.toString();
        event.id = ulid.generate();

        timestamp_ = Instant.now().toString();              //event date time UTC
        
        // Optional sections start null, so they are omitted until an add or set method creates
        // them.
        file = null;
        task = null;
        result = null;
        dbresult = null;
        retrievalRepo = null;
        pattern = null;
        action = null;
        knowledgeBase = null;
        populateEcsEventTypes(evType);
    }

    /**
     * Because this and getEventType are public getters, Jackson also writes them as top-level
     * eventId and eventType keys, beside the event section.
     */
    @Override
    public String getEventId() {
        return event.id;
    }

    @Override
    public String getEventType() {
        return event.action;
    }
    
    @Override
    public void setQuery(String webUser, String query) {
        // Replaces any earlier knowledge base section rather than updating it.
        knowledgeBase = new KnowledgeBaseParts();
        knowledgeBase.query = query;
        knowledgeBase.webUser = webUser;
    }

    @Override
    public void addDeviceParts(DeviceRegistration dd) {
        // Replaces the whole host, so a manager name or previous value set before this call is
        // lost; call setManagerName and setDevicePrevious afterwards.
        host = new Host(dd);
    }

    @Override
    public void setManagerName(String name) {
        host.manager = name;
    }

    @Override
    public void setDevicePrevious(String prev) {
        host.previous = prev;
    }
    
    /**
     * Stores the path whole as the file name and records the host argument as the file's tenant.
     * directory and the other fields of an existing file section keep their values.
     */
    @Override
    public void addFileParts(String path, String checksum, String host, String area) {
        if (file == null) {
            file = new FileParts();
        }
        
        file.area = area;
        file.name = path;
        file.tenant =host;
    }
    
    /**
     * Splits the path into base name and parent directory, e.g. "/data/share/report.csv" gives
     * name "report.csv" and directory "/data/share".
     */
    @Override
    public void addFileParts(String path) {
        if (file == null) {
            file = new FileParts();
        }

        try {
            Path filepath = Paths.get(path);
            Path filename = filepath.getFileName();
            Path parent = filepath.getParent();
            
            // A root path has no file name and a bare name has no parent. In those cases the field
            // keeps its earlier value, which is empty on a new section.
            if (filename != null) {
                file.name = filename.toString();
            }
            
            if (parent != null) {
                file.directory = parent.toString();
            }
        } catch (InvalidPathException ex) {
            file.name = path;
            file.directory = path;
        }

    }
    
    @Override
    public void addEventReason(boolean ok, String reason) {
        if (ok) {
            event.outcome = "success";
        } else {
            event.outcome = "failure";
        }

        event.reason = reason;
    }


    @Override
    public void setTaskName(String name) {
        if (task == null) {
            task = new TaskParts();
        }

        task.name = name;
    }
    
    
    @Override
    public void setActionParts( ActionResult audit) {
        if (action == null) {
            action = new ActionParts();
        }
        // Defaults to UNDO and switches to PERFORM only when the result reports it was performed.
        action.action = "UNDO";
        if (audit.isIsPerform()) {
            action.action = "PERFORM";
        }
        action.status = audit.getStatus().toString();
        // Arrays.toString gives a bracketed list, e.g. {"Quarantine","Notify"} becomes
        // "[Quarantine, Notify]".
        action.type = Arrays.toString(audit.getActionDisplayStrings());
        // Only a FAILED status records a reason. Otherwise statusReason keeps its current value,
        // which is empty on a new section.
        if (audit.getStatus().equals(ActionResult.ActionResultType.FAILED)) {
            action.statusReason = audit.getStatusReason();
        }
    }

    @Override
    public void addTaskInstanceParts(TaskInstance inst) {
        // Also overwrites the task name, so whichever of this and setTaskName runs last decides
        // it.
        if (task == null) {
            task = new TaskParts();
        }

        task.createdBy = inst.getCreatedBy();
        task.name = inst.getDisplayName();
    }
    
    @Override
    public void addResultTopLevel(SearchResultStored sr) {
        // Fills only the three file-level result fields. addResultParts with a SearchResultStored
        // writes the same three, so the later call wins.
        if (result == null) {
            result = new ResultParts();
        }
        
        result.lastModifiedBy = sr.getLastModifiedBy();
        // Needs file dates with a modified value present; that value is formatted in UTC by the
        // shared formatter.
        result.fileLastModified = dateTimeFormatter.format(sr.getFileDates().getModified());
        result.subPath = sr.getSubPath();
    }

    @Override
    public void addPatternParts(String name, String type) {
        // Shares the top-level pattern section with addPatternIgnoreParts. Each call overwrites
        // the name, and type or ignore stays null, and so is omitted, unless the other method sets
        // it.
        if (pattern == null) {
            pattern = new PatternPart();
        }

        pattern.patternName = name;
        pattern.type = type;
    }

    @Override
    public void addPatternIgnoreParts(String name, String ignore) {
        if (pattern == null) {
            pattern = new PatternPart();
        }

        pattern.patternName = name;
        pattern.ignore = ignore;
    }

    @Override
    public void addResultParts(PatternMatchResult pm, DatabaseSearchResult sr) {
        // Fills the database result section. The nested pattern is rebuilt on each call with only
        // its name and is separate from the top-level pattern section.
        if (dbresult == null) {
            dbresult = new DatabaseResultParts();
        }

        dbresult.confidence = pm.getConfidence().getDisplayName();
        dbresult.match = pm.getSurroundingText();
        dbresult.pattern = new PatternPart();
        dbresult.pattern.patternName = pm.getDisplayName();
        // The column label is read from the entry at the result's own column number, cast to
        // DBCol, so that number must index the column list.
        dbresult.column = ((DBCol) sr.getColumns().get(sr.getColNum())).label();
    }
    
    @Override
    public void addResultParts(BaseMatchStored pm, SearchResultStored sr) {
        // Writes every result field except signature from the match and its parent result,
        // overwriting earlier values from addResultTopLevel, setStatusReasons or a previous call.
        if (result == null) {
            result = new ResultParts();
        }

        result.confidence = pm.getConfidence().getDisplayName();
        result.customReason = pm.getCustomStatusReason();
        result.fileLastModified = dateTimeFormatter.format(sr.getFileDates().getModified());
        // The numeric match id is written as decimal text, e.g. 42 becomes "42".
        result.id = Long.toString(pm.getId());
        result.lastModifiedBy = sr.getLastModifiedBy();
        result.match = pm.getSurroundingText();
        result.pattern = new PatternPart();
        result.pattern.patternName = pm.getDisplayName();
        result.reason = pm.getResultStatusReason().toString();
        result.status = pm.getStatus().toString();
        result.subPath = sr.getSubPath();
    }

    @Override
    public void setAlertedEmail(String email) {
        event.alertedEmail = email;
    }
    
    @Override
    public void addSigniture(String signature) {
        
        // Creates the result section if needed, so a signature can be logged without any match
        // details.
        if (result == null) {
            result = new ResultParts();
        }
        result.signature = signature;
    }

    @Override
    public void setFileCreated(String created) {
        if (file == null) {
            file = new FileParts();
        }
        
        // Replaces the "unknown" default for the created time.
        file.created = created;
    }

    @Override
    public void setArea(String area) {
        if (file == null) {
            file = new FileParts();
        }
        
        file.area = area;
    }

    @Override
    public void setFileVersion(boolean current) {
        if (file == null) {
            file = new FileParts();
        }
        
        // Stored as the text "true" or "false"; a new file section already reads "true".
        file.isCurrentVersion = Boolean.toString(current);
    }
    
    @Override
    public void setUsers(String webUser, String owner) {
        event.webUser = webUser;
        event.owner = owner;
    }
    
    @Override
    public void setClassificationName(String name) {
        event.classificationName = name;
    }

    @Override
    public void setStatusReasons(ResultStatus status, ResultStatusReason reason, String customReason) {
        // Creates the result section if needed. The enums are written by toString, and the values
        // overwrite any that addResultParts set.
        if (result == null) {
            result = new ResultParts();
        }
        result.status= status.toString();
        result.reason = reason.toString();
        result.customReason = customReason;
    }

    @Override
    public void setRetrievalParts(RetrievalResult retrieval) {
        if (retrievalRepo == null) {
            retrievalRepo = new RetrievalParts();
        }

        // Overwrites both retrieval fields from the result's stored filename and path.
        retrievalRepo.filename = retrieval.getStoredFilename();
        retrievalRepo.path = retrieval.getStoredPath();
    }

    private void populateEcsEventTypes(AuditLogEventType t) {
        // Category starts as "process"; only cases that set type "asset" switch it to
        // "vulnerability". Event types the switch does not list take the default branch and leave
        // type null, so the key is omitted.
        event.category = "process";
        switch(t) {
            case CLASSIFICATION_CREATED:
            case DEVICE_ROLE_CHANGE:
            case DEVICE_BLOCKED:
            case DEVICE_ALLOWED:
            case DEVICE_FOLLOW_SHARES_CHANGE:
            case DEVICE_LEAVE:
            case DEVICE_JOIN:
            case SERVICE_START:
                event.type = "event";
                break;
            case EXPORT:
                event.type = "event";
                break;
            case IMPORT:
                event.type = "event";
                break;
            case TASK_CREATE:
                event.type = "event";
                break;
            case TASK_DELETE:
                event.type = "event";
                break;
                
            case TASK_INSTANCE_RUN:
                event.type = "event";
                break;
            case TASK_INSTANCE_DELETE:
                event.type = "event";
                break;
            case MATCHES_FOUND:
                event.type = "alert";
                break;
                
            case CLASSIFICATION_DELETED:
            case DEVICE_DELETE:
            case SECONDARY_ADDED:
            case SERVICE_STOP:
                event.type = "event";
                break;
            case KNOWLEDGE_BASE_SEARCH:
                event.type = "event";
                break;
                
            case ALERT_SUCCESS:
            case ALERT_FAIL:
                event.type = "alert";
                break;
                
            case ACTION_STATUS_MESSAGE:
                event.type = "alert";
                break;
            
            case RESULT_STATUS_CHANGE:
                event.type = "asset";
                event.category = "vulnerability";    
                break;

            case PATTERN_ADD:
                event.type = "event";
                break;

            case PATTERN_DELETE:
                event.type = "event";
                break;
            case PATTERN_IGNORE:
                event.type = "asset";
                event.category = "vulnerability";
                break;

            case PATTERN_UNIGNORE:
                event.type = "asset";
                event.category = "vulnerability";
                break;

            case PLATFORM_SERVER_ERROR:
                event.type = "asset";
                event.category = "vulnerability";
                break;
            case RETRIEVAL_RESULT:  
            case UNPROCESSABLE_FILE:
                event.type = "asset";
                event.category = "vulnerability";
                break;

            case FILE_STATUS_CHANGE:
                event.type = "asset";
                event.category = "vulnerability";
                break;

            case QUARANTINE:
            case QUARANTINE_DELETE:
            case QUARANTINE_ERROR:
            case QUARANTINE_REVERT:
            case PASSWORD_PROTECTED_FILE:
                event.type = "alert";
                break;

            case SECONDARY_DELETED:
                event.type = "event";
                break;
            default:
                break;
        }
        
        //put this into product name
        event.module = BrandingStrings.PRODUCT_NAME;
    }


    /**
     * Static, so Jackson does not write it into the event JSON.
     */
    public static DateTimeFormatter getDateTimeFormatter() {
        return dateTimeFormatter;
    }

    public EventParts getEvent() {
        return event;
    }

    public Host getHost() {
        return host;
    }
    
    /**
     * @return e.g "2019-05-15T16:27:31.902Z"
     */
    public String getTimestamp_() {
        return timestamp_;
    }

    /**
     * This and the section getters below return null for sections never set, and the mapper omits
     * those keys.
     */
    public FileParts getFile() {
        return file;
    }

    public TaskParts getTask() {
        return task;
    }

    public ResultParts getResult() {
        return result;
    }

    public RetrievalParts getRetrievalRepo() {
        return retrievalRepo;
    }

    public PatternPart getPattern() {
        return pattern;
    }

    public ActionParts getAction() {
        return action;
    }

    public DatabaseResultParts getDbresult() {
        return dbresult;
    }

    public KnowledgeBaseParts getKnowledgeBase() {
        return knowledgeBase;
    }

    @Override
    public String toLogString() {
        // Serializes the event through its public getters, so each getter name becomes a JSON key.
        // On a serialization failure the error is logged and the empty string is returned, which
        // EmitterService treats as nothing to write.
        try {
            String ret = mapper.writeValueAsString(this);
            // Replaces every occurrence of "timestamp_" in the JSON, turning the getter-derived
            // key into the ECS "@timestamp".
            ret = ret.replace("timestamp_", "@timestamp");
            // The trailing newline keeps each event on its own line.
            ret += "\n";
            return ret;
        } catch (JsonProcessingException ex) {
            Logger.getLogger(ECSLogEvent.class.getName()).log(Level.SEVERE, null, ex);
        }

        return "";
    }
}
