/*
 * Holds one row of a search-results view: either a leaf built from a stored match with its search
 * or retrieval result, or a synthetic grouping node (top or intermediate) built from plain values,
 * a skeleton record or another DataPoint. The leaf constructors read the task instance, the device
 * registration, the result and the match, and derive from them platform flags, quarantine and
 * action eligibility, confidence and display fields. The grouping constructors blank or zero most
 * of those fields and keep only identity and grouping values. Callers bucket rows with
 * getTopLevelGroupingKey and getIntermediateLevelGroupingKey. Nodes with no stored match id take
 * their rowId from a static counter that every instance shares.
 */
package com.zenrelix.ascema.managerpersistence.results;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.ISearchResult;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.actions.ActionCollection;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.managerdomain.actions.InFlightAndDeferredActionsCollection;
import com.zenrelix.ascema.managerdomain.datapoint.Match;
import com.zenrelix.ascema.managerdomain.datapoint.WebConfidenceLevel;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerdomain.domain.MatchStored;
import com.zenrelix.ascema.managerdomain.domain.RetrievalMatchStored;
import com.zenrelix.ascema.managerdomain.domain.RetrievalResultStored;
import com.zenrelix.ascema.managerdomain.domain.SearchResultStored;
import com.zenrelix.ascema.managerdomain.domain.SkeletonDataPoint;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerdomain.dto.GroupBy;

import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

/**
 * Instances are serialized as a whole, so every field type, including Match and
 * WebConfidenceLevel, must itself be serializable for a DataPoint to be written.
 */
public class DataPoint implements Serializable {
    
    private static final long serialVersionUID = 1L;

    // internal class representation
    protected enum TYPE {TOP, INTER, LEAF};
    
    private final String deviceName; // also device hostName 
    private final String userEmail;
    private final String filePath;  // File_path endpoint, else GUID location in cloud
    private final String link;
    private final String fileName;
    private final String subPath;
    private final String info;
    
    private final String patternName; // The Pattern display name
    /**
     * Set as given by the leaf factories, so it is the caller's set and not a copy; every grouping
     * constructor starts with a new empty HashSet instead.
     */
    protected final Set<String> patternClassificationLabels;
 
    private final String matchText;  // the words surrounding a match
    private final String matchTextDigest; // digest of the matching text
    private final String encMatchText; // encoded match
    
    private final String jobPlanName;
    
    /**
     * These five platform flags are derived from the named area's cloud type in the two leaf
     * constructors; every grouping constructor sets all of them to false.
     */
    protected boolean isEndpoint;
    protected boolean isAlfresco;
    protected boolean isO365;
    protected boolean isAtlassian;
    protected boolean isGoogle;
    /**
     * True only for search-result leaves whose pattern name contains neither the similar-file nor
     * the classification built-in name; false for retrieval leaves and all grouping nodes.
     */
    private final boolean canIgnore;
    private boolean isIgnored;
    /**
     * In the leaf constructors at most one of the three node flags is true, chosen by the TYPE
     * argument; the grouping constructors force isLeafNode to false, so a grouping node built with
     * TYPE.LEAF has all three false.
     */
    private final boolean isRootNode;
    private final boolean isLeafNode; // this represents a match
    private final boolean isIntermediateNode; // groups other datapoints
    
    private final String deviceId;
    private boolean deviceOnline;
    private final String deviceUser;
    /**
     * The ordinal of the result's device type, so it follows the declaration order of that enum;
     * grouping nodes use 0.
     */
    protected int deviceType;
    private final String deviceDescription;
    private final String hostname; // host or s3 storage id   TODO: do I need this?
    /**
     * Starts from the match's own confidence for leaves and from Confidence.NONE for grouping
     * nodes; it stays mutable so callers can replace it through setMaxConfidence after
     * construction.
     */
    private WebConfidenceLevel maxConfidence;
    private final Match result;
    private final String searchJobInstanceId;
    private final boolean selected; 
    private final int timesFound;
    private final String displayStatus;
    /**
     * For leaves this is the stored match id, for skeleton nodes the skeleton's result id, for
     * converted nodes the source's id, and for value-built grouping nodes the next counter value;
     * equals and hashCode both use it.
     */
    protected final long id;
    private final String lastModifiedBy;
    
    private final long fileCreated;
    private final long fileLastModified;
    private final long fileLastAccessed;
    private final String owner;  //TODO: do I need this?
    
    /**
     * Display names of the actions the task's common filter defines for this row's area; empty
     * when the task has no common filter or no actions, and for every grouping node.
     */
    protected List<String> displayAction;
    
    private final String area;
    private final long eventDate;
    private boolean quarantined;
    private boolean canQuarantine;
    private String quarantinePath;
    
    private boolean hasActions;
    private boolean hasPerformedAction; // has at least one historical action
    private boolean hasIgnoredAction; // has at least one action that is deferred for calling a command analog in 'ignore'
    
    private final String user; // DataPoint: User name mapped from either email address on cloud, or deviceUser
    private final String userId; // DataPoint: User ID mapped from either email address on cloud, or deviceUser
    
    private final String permissions;
    private String version;
    private boolean isCurrentVersion;

    protected String repoPath;
    private final String repoFilename;
    
    private final String actionableId;
    
    /**
     * Package-private and not final; the leaf constructors overwrite it with the match's location,
     * so only grouping nodes keep the -1 default.
     */
    int location = -1; // -1 if not found
    
    /**
     * Filled through addTaskId or replaced wholesale through setOtherTaskIds; never reset by any
     * constructor.
     */
    private List<String> otherTaskIds = new ArrayList<>(); // all of the searchtasks that found the same value
    
    /**
     * Both flags are looked up in the in-flight collection only by the search-result constructor;
     * retrieval leaves and grouping nodes start with false.
     */
    protected boolean inFlightAction;
    protected boolean deferredActions;
    
    // To give each row a unique value, we make up a unique Id by incrementing a number starting at Integer.MAX_VALUE.
    private static long someId = 2147483647;
    /**
     * Equals id for leaves; grouping nodes draw it from the shared counter, so the first such node
     * gets 2147483647 and the next 2147483648, which a long holds without wrapping.
     */
    private final long rowId;
    
    /**
     * Builds a leaf for one match of a search result; the in-flight collection is consulted to set
     * the in-flight and deferred-action flags.
     */
    public static DataPoint createFromMatch(InFlightAndDeferredActionsCollection inFlight,
            TaskInstance instance, DeviceRegistration dev, SearchResultStored result, MatchStored match, Set<String> classificationLabels) {
        return new DataPoint(inFlight, instance, dev, result, match, DataPoint.TYPE.LEAF, classificationLabels);
    }
    
    /**
     * Builds a leaf for one retrieval match; with no in-flight collection to query, action state
     * starts cleared and canIgnore is false.
     */
    public static DataPoint createFromRetrievalMatch(TaskInstance instance, DeviceRegistration dev, RetrievalResultStored result, RetrievalMatchStored match, 
            Set<String> classificationLabels) {
        return new DataPoint(instance, dev, result, match, DataPoint.TYPE.LEAF, classificationLabels);
    }
    
    /**
     * Returns a node whose fields are all blank or zero with id 0, so isEmpty on it returns true.
     */
    public static DataPoint empty() {
        return new DataPoint();
    }
    
    private DataPoint(InFlightAndDeferredActionsCollection inFlight,
            TaskInstance instance, DeviceRegistration dev, SearchResultStored sr, MatchStored pmr,
            DataPoint.TYPE type, Set<String> classificationLabels) {
        patternClassificationLabels = classificationLabels;
        // Reads the actions of the task's common filter for this result's named area; see
        // getActionDisplay for the empty cases.
        displayAction = getActionDisplay(instance, sr.getNamedArea());
        jobPlanName = instance.getDisplayName();
        deviceDescription = dev.getDeviceDescription();
        deviceId = dev.getDeviceId();
        // Prefer the search result's user; otherwise fall back to the device's user email
        if(sr.getUser() != null && !sr.getUser().isEmpty()) {
            userEmail = sr.getUser();
        } else {
            userEmail = dev.getUserEmail();
        }
        deviceName = sr.getDeviceName();
        // Online only when the device is connected and its registered type equals the result's
        // device type, so a connected registration of another type still shows offline.
        deviceOnline = dev.isConnected() && dev.getDeviceType().equals(sr.getDeviceType());
        deviceType = sr.getDeviceType().ordinal();
        deviceUser = dev.getDeviceUserName();
        
        // FilenameUtils.getName keeps the text after the last forward or back slash, so a path
        // such as C:\docs\a.txt gives a.txt.
        fileName = FilenameUtils.getName((sr.getFilePath()));
        filePath = sr.getFilePath();
        link = sr.getLink();
        NamedArea namedArea = sr.getNamedArea();
        CloudPlatformAreaType cloudAreaType = namedArea.getCloudAreaType();
        area = namedArea.getDisplayName();
        // Quarantine is offered only for non-cloud areas; see canQuarantineSr for the further
        // conditions.
        canQuarantine = canQuarantineSr(cloudAreaType, sr, dev);
        isLeafNode = type.equals(DataPoint.TYPE.LEAF);
        
        isAlfresco = CloudPlatformAreaType.isAlfresco(cloudAreaType);
        isEndpoint = CloudPlatformAreaType.isEndpointOrFileserver(cloudAreaType);
        isO365 = CloudPlatformAreaType.isO365(cloudAreaType);
        isAtlassian = CloudPlatformAreaType.isAtlassian(cloudAreaType);
        isGoogle = CloudPlatformAreaType.isGoogle(cloudAreaType);
        
        maxConfidence = WebConfidenceLevel.fromConfidence(pmr.getConfidence());
        
        displayStatus = pmr.getStatus().toString();
        eventDate = sr.getEventDate().toEpochMilli();
        hostname = dev.hostNameOrCloudHost();
        location = pmr.getLocation();
        isIntermediateNode = type.equals(DataPoint.TYPE.INTER);
        isRootNode = type.equals(DataPoint.TYPE.TOP);

        lastModifiedBy = sr.getLastModifiedBy();
        hasActions = instance.hasActions(sr.getNamedArea());
        
        fileCreated = sr.getFileCreated();
        fileLastAccessed = sr.getFileLastAccessed();
        fileLastModified = sr.getFileLastModified();
        
        isIgnored = false; // defaults to false
        // Depends only on the match's pattern name, not on the result or task.
        canIgnore = canIgnoreMatch(pmr);
        user = sr.getUserOrOtherName();
        userId = sr.getUserId();

        matchText = pmr.getSurroundingText();
        encMatchText = pmr.getMatchingText();
        // Only the hash of the matching-text digest is kept, not the digest object.
        matchTextDigest = pmr.getMatchingTextDigest().hash();
     
        owner = sr.getOwner();

        patternName = pmr.getDecoratedPatternDisplayName();
        
        quarantinePath = sr.getQuarantinePath();
        quarantined = sr.isQuarantined();
        
        // Wraps the stored match; this Match value takes part in equals, hashCode and
        // isSameResultFromAnotherSearchTask.
        result = new Match(pmr);
        searchJobInstanceId = instance.getUid();
        
        selected = false;
        subPath = sr.getSubPath();
        info = sr.getInfo();
        timesFound = sr.getTimesFound();
        
        permissions = sr.getPermissionsString();
        // Search results have no repository location, so repoPath and repoFilename stay empty
        // here; only the retrieval constructor fills them.
        repoPath = "";
        repoFilename = "";
        
        // For leaves both identifiers come from the match id, unlike grouping nodes, whose rowId
        // comes from the shared counter.
        id = pmr.getId();
        rowId = pmr.getId();
        version = sr.getDocumentVersion();
        isCurrentVersion = sr.isIsCurrentVersion();
        
        hasPerformedAction = sr.isHasPerformedAction();
        // Set only when the result is flagged and the task names a non-null, non-empty
        // ignore-paths list; a flagged result under a task with an empty name gives false.
        hasIgnoredAction = sr.isHasIgnoredAction() ? instance.getActionIgnorePathsName() != null && !instance.getActionIgnorePathsName().isEmpty() : false;
        // Non-cloud areas (type NONE) get an empty actionableId; every other area takes the id
        // carried by the search result.
        if(cloudAreaType.equals(CloudPlatformAreaType.NONE)) {
            actionableId = "";
        } else {
            actionableId = sr.getActionableId();
        }
        // Both lookups key on the search result id; the in-flight check also needs the task
        // instance uid, so the same result under another task is not treated as in flight.
        inFlightAction = inFlight.hasInFlight(sr.getId(), instance.getUid());
        deferredActions = inFlight.hasDeferredForSearchResult(sr.getId());
    }

    /**
     * Mirrors the search-result constructor, but userEmail comes only from the device, version
     * data is fixed, and actionableId, canIgnore and both in-flight flags are cleared.
     */
    private DataPoint(TaskInstance instance, DeviceRegistration dev, RetrievalResultStored sr, RetrievalMatchStored pmr,
            DataPoint.TYPE type, Set<String> classLabels) {
        patternClassificationLabels = classLabels;
        
        displayAction = getActionDisplay(instance, sr.getNamedArea());
        jobPlanName = instance.getDisplayName();
        deviceDescription = dev.getDeviceDescription();
        deviceId = dev.getDeviceId();
        userEmail = dev.getUserEmail();
        deviceName = sr.getDeviceName();
        deviceOnline = dev.isConnected() && dev.getDeviceType().equals(sr.getDeviceType());
        deviceType = sr.getDeviceType().ordinal();
        deviceUser = dev.getDeviceUserName();
        
        fileName = FilenameUtils.getName(sr.getFilePath());
        filePath = sr.getFilePath();
        link = sr.getLink();
        area = sr.getNamedArea().getDisplayName();
        NamedArea namedArea = sr.getNamedArea();
        CloudPlatformAreaType cloudAreaType = namedArea.getCloudAreaType();
        // canQuarantineSr accepts any ISearchResult, so the same rule as for search results
        // applies to retrieval results.
        canQuarantine = canQuarantineSr(cloudAreaType, sr, dev);
        isLeafNode = type.equals(DataPoint.TYPE.LEAF);
        isAlfresco = CloudPlatformAreaType.isAlfresco(cloudAreaType);
        isEndpoint = CloudPlatformAreaType.isEndpointOrFileserver(cloudAreaType);
        isO365 = CloudPlatformAreaType.isO365(cloudAreaType);
        isAtlassian = CloudPlatformAreaType.isAtlassian(cloudAreaType);
        isGoogle = CloudPlatformAreaType.isGoogle(cloudAreaType);
        
        maxConfidence = WebConfidenceLevel.fromConfidence(pmr.getConfidence());
        displayStatus = pmr.getStatus().toString();
        eventDate = sr.getEventDate().toEpochMilli();
        hostname = dev.hostNameOrCloudHost();
        isIntermediateNode = type.equals(DataPoint.TYPE.INTER);
        isRootNode = type.equals(DataPoint.TYPE.TOP);
        lastModifiedBy = sr.getLastModifiedBy();
        isIgnored = false;
        fileCreated = sr.getFileCreated();
        fileLastAccessed = sr.getFileLastAccessed();
        fileLastModified = sr.getFileLastModified();
        location = pmr.getLocation();
        user = sr.getUserOrOtherName();
        userId = sr.getUserId();
        matchText = pmr.getSurroundingText();
        encMatchText = pmr.getMatchingText();
        matchTextDigest = pmr.getMatchingTextDigest().hash();
        
        owner = sr.getOwner();
        patternName = pmr.getDecoratedPatternDisplayName();
        
        quarantinePath = sr.getQuarantinePath();
        quarantined = sr.isQuarantined();

        result = new Match(pmr);
        searchJobInstanceId = instance.getUid();
        selected = false;
        subPath = sr.getSubPath();
        info = sr.getInfo();
        timesFound = sr.getTimesFound();
        permissions = sr.getPermissionsString();
        // Unlike search leaves, retrieval leaves carry a repository path and file name taken from
        // the result.
        repoPath = sr.getRepoPath();
        repoFilename = sr.getRepoFilename();
        
        id = pmr.getId();
        rowId = pmr.getId();
        // Retrieval results carry no document version, so every retrieval leaf counts as the
        // current version.
        version = "";
        isCurrentVersion = true;
        hasActions = instance.hasActions(sr.getNamedArea());
        
        hasPerformedAction = sr.isHasPerformedAction();
        hasIgnoredAction = sr.isHasIgnoredAction() ? instance.getActionIgnorePathsName() != null && !instance.getActionIgnorePathsName().isEmpty() : false;
        actionableId = "";
        inFlightAction = false;
        deferredActions = false;
        canIgnore = false;
    }
    
    /**
     * Builds a grouping node from plain values; match, timing, quarantine and action fields are
     * blanked and the node is never a leaf.
     */
    protected DataPoint(DataPoint.TYPE type, String deviceId, String deviceName, String user, String userId, String fileName, String filePath, String link, String patternName,
            String area, String repopath) {
        displayAction = Collections.emptyList();
        jobPlanName = "";
        deviceDescription = "";
        this.deviceId = deviceId;
        userEmail = "";
        this.deviceName = deviceName;
        deviceOnline = false;
        deviceType = 0;
        deviceUser = "";
        
        this.link = link;
        this.fileName = fileName;
        this.filePath = filePath;
        this.area  = area;
        canQuarantine = false;
        isLeafNode = false;
        maxConfidence = WebConfidenceLevel.fromConfidence(Confidence.NONE);
        
        displayStatus = "";
        eventDate = 0;
        hostname = "";
        isIgnored = false;
        isIntermediateNode = type.equals(DataPoint.TYPE.INTER);
        isRootNode = type.equals(DataPoint.TYPE.TOP);

        // Null user and user id become empty strings, so isEmpty and the user fallback chain do
        // not hit null on these fields.
        this.user = user==null?"":user;
        this.userId = userId==null?"":userId;
        lastModifiedBy = "";
        fileCreated = 0;
        fileLastAccessed = 0;
        fileLastModified = 0;
        matchText = "";
        encMatchText = "";
        matchTextDigest = "";
        owner = "";  //TODO: do I need this?
        this.patternName = patternName;
        
        // Left null here and in the no-arg constructor, while the skeleton and converting
        // constructors use an empty string.
        quarantinePath = null;
        quarantined = false;
        result = null;
        searchJobInstanceId = "";
        selected = false;
        subPath = "";
        info = "";
        timesFound = 1;
        isGoogle = false;
        isAtlassian = false;
        isO365 = false;
        isEndpoint = false;
        isAlfresco = false;
        repoPath = repopath;
        permissions = "";
        version="";
        isCurrentVersion = true;
        // A null or empty repopath gives an empty repoFilename; otherwise Paths.get takes the last
        // path element, so /repo/a/b.txt gives b.txt.
        if(repopath == null || repopath.isEmpty()) {
            repoFilename = "";
        } else {
            Path path = Paths.get(repopath);
            repoFilename = path.getFileName().toString();
        }
        
        // The counter is read and then incremented, so id and rowId of one node share the same
        // value and the next node gets one more.
        long row = someId++;
        id = row;
        rowId = row;
        hasActions = false;
        hasPerformedAction = false;
        hasIgnoredAction = false;
        actionableId = "";
        canIgnore = false;
        patternClassificationLabels = new HashSet<>();
    }
    
    /**
     * Builds a grouping node from a skeleton record; device, file, area, user, pattern, task and
     * repository values are copied, and the rest is blanked.
     */
    protected DataPoint(DataPoint.TYPE type, SkeletonDataPoint skeleton) {
        displayAction = Collections.emptyList();
        jobPlanName = "";
        deviceDescription = skeleton.getDeviceDescription();
        deviceId = skeleton.getDeviceId();
        userEmail = "";
        deviceName = skeleton.getDeviceName();
        deviceOnline = false;
        deviceType = 0;
        deviceUser = "";
        
        fileName = skeleton.getFileName();
        filePath = skeleton.getFilePath();
        link = skeleton.getLink();
        area = skeleton.getArea();
        canQuarantine = false;
        isLeafNode = false;
        isAlfresco = false;
        isEndpoint = false;
        isGoogle = false;
        isO365 = false;
        isAtlassian = false;
        maxConfidence = WebConfidenceLevel.fromConfidence(Confidence.NONE);
        displayStatus = "";
        eventDate = 0;
        hostname = skeleton.getDeviceName(); // skeleton object does not have concept of hostname so just duplicate the deviceName
        isIgnored = false;
        isIntermediateNode = type.equals(DataPoint.TYPE.INTER);
        isRootNode = type.equals(DataPoint.TYPE.TOP);
        
        user = skeleton.getUserOrOtherName();
        userId = skeleton.getUserId();
        lastModifiedBy = "";
        fileCreated = 0;
        fileLastAccessed = 0;
        fileLastModified = 0;
        matchText = "";
        encMatchText = "";
        matchTextDigest = "";
        owner = "";  //TODO: do I need this?
        patternName = skeleton.getDecoratedPatternDisplayName();
        
        quarantinePath = "";
        quarantined = false;
        result = null;
        searchJobInstanceId = skeleton.getTaskInstanceId();
        selected = false;
        subPath = "";
        info = "";
        timesFound = 1;
        permissions = "";
        version="";
        isCurrentVersion = true;
        repoPath = skeleton.getRepoPath();
        repoFilename = "";
        
        // id keeps the skeleton's result id, while rowId comes from the counter, so two nodes
        // built from the same result still get distinct row ids.
        id = skeleton.getResultId();
        rowId = someId++;
        hasActions = false;
        hasPerformedAction = false;
        hasIgnoredAction = false;
        actionableId = "";
        canIgnore = false;
        patternClassificationLabels = new HashSet<>();
    }
    
    /**
     * Converts a DataPoint to produce a different type (rendering level: leaf, inter, etc).
     */
    protected DataPoint(DataPoint.TYPE type, DataPoint dp) {
        // Only identity and grouping values are copied from the source; its match, flags,
        // timestamps and actions are dropped and replaced with neutral values.
        displayAction = Collections.emptyList();
        jobPlanName = "";
        deviceDescription = dp.getDeviceDescription();
        deviceId = dp.getDeviceId();
        userEmail = "";
        deviceName = dp.getDeviceName();
        deviceOnline = false;
        deviceType = 0;
        deviceUser = "";
        
        fileName = dp.getFileName();
        filePath = dp.getFilePath();
        link = dp.getLink();
        area = dp.getArea();
        canQuarantine = false;
        isLeafNode = false;
        isAlfresco = false;
        isEndpoint = false;
        isGoogle = false;
        isO365 = false;
        isAtlassian = false;
        maxConfidence = WebConfidenceLevel.fromConfidence(Confidence.NONE);
        displayStatus = "";
        eventDate = 0;
        hostname = dp.getDeviceName(); // the source's deviceName is used as hostname
        isIgnored = false;
        isIntermediateNode = type.equals(DataPoint.TYPE.INTER);
        isRootNode = type.equals(DataPoint.TYPE.TOP);
        
        // Copies the source's resolved display user rather than its raw user field, so a source
        // with a blank user passes on its last-modified-by, owner, email or device-user value.
        user = dp.getUserOrOtherName();
        userId = dp.getUserId();
        lastModifiedBy = "";
        fileCreated = 0;
        fileLastAccessed = 0;
        fileLastModified = 0;
        matchText = "";
        encMatchText = "";
        matchTextDigest = "";
        owner = "";  //TODO: do I need this?
        patternName = dp.getPatternName();
        
        quarantinePath = "";
        quarantined = false;
        result = null;
        searchJobInstanceId = dp.getSearchJobInstanceId();
        selected = false;
        subPath = "";
        info = "";
        timesFound = 1;
        permissions = "";
        version="";
        isCurrentVersion = true;
        repoPath = dp.getRepoPath();
        repoFilename = "";
        
        // Keeps the source id for identity but draws a new rowId, so the converted node and its
        // source never share a row id when the source is a leaf.
        id = dp.getId();
        rowId = someId++;
        hasActions = false;
        hasPerformedAction = false;
        hasIgnoredAction = false;
        actionableId = "";
        canIgnore = false;
        patternClassificationLabels = new HashSet<>();
    }
    
    /**
     * Used only by empty(); every field is given a blank, zero or neutral value.
     */
    private DataPoint() {
        displayAction = Collections.emptyList();        jobPlanName = "";
        deviceDescription = "";
        deviceId = "";
        userEmail = "";
        deviceName = "";
        deviceOnline = false;
        deviceType = 0;
        deviceUser = "";
        
        fileName = "";
        filePath = "";
        link = "";
        area = "";
        canQuarantine = false;
        isLeafNode = false;
        isGoogle = false;
        isAtlassian = false;
        isO365 = false;
        isEndpoint = false;
        isAlfresco = false;
        maxConfidence = WebConfidenceLevel.fromConfidence(Confidence.NONE);
        displayStatus = "";
        eventDate = 0;
        hostname = "";
        isIgnored = false;
        isIntermediateNode = false;
        isRootNode = false;
        lastModifiedBy = "";
        fileCreated = 0;
        fileLastAccessed = 0;
        fileLastModified = 0;
        matchText = "";
        encMatchText = "";
        matchTextDigest = "";
        owner = "";  //TODO: do I need this?
        patternName = "";
        quarantinePath = null;
        quarantined = false;
        result = null;
        searchJobInstanceId = "";
        selected = false;
        subPath = "";
        info = "";
        timesFound = 1;
        id = 0L;
        rowId = 0L;
        user = "";
        userId = "";
        repoPath = "";
        repoFilename = "";
        permissions = "";
        version="";
        isCurrentVersion = true;
        hasActions = false;
        hasPerformedAction = false;
        hasIgnoredAction = false;
        actionableId = "";
        canIgnore = false;
        patternClassificationLabels = new HashSet<>();
    }
    
    /**
     * True only when id is 0 and the seven identifying strings are all empty; a counter-built
     * grouping node has a non-zero id and so is never empty.
     */
    public boolean isEmpty() {
        return (id == 0L && deviceId.isEmpty() && patternName.isEmpty() && userId.isEmpty() && filePath.isEmpty() &&
                area.isEmpty() && repoPath.isEmpty());
    }
    
    /**
     * Returns true if the two datapoints represent the same underlying search result, just obtained from a different search job
     */
    public boolean isSameResultFromAnotherSearchTask(DataPoint dp) {
        // Ignores the task instance and id, so two leaves of the same device, path, match and user
        // from different tasks compare true; result must be non-null, which holds for leaves but
        // not for grouping nodes.
        return (deviceId.equals(dp.deviceId) &&
                filePath.equals(dp.filePath) &&
                result.equals(dp.result) &&
                user.equals(dp.user));
    }
    
    /**
     * Appends without checking for duplicates, so adding the same task id twice lists it twice.
     */
    public void addTaskId(String id) {
        otherTaskIds.add(id);
    }
            
    /**
     * Falls back from user to last-modified-by, owner, user email and finally device user. The
     * first test uses isEmpty and the rest isBlank, so a user made only of spaces is still
     * returned, while a blank owner is skipped.
     */
    private String getUserOrOtherName() {
        if(user != null && !user.isEmpty()) {
            return user;
            
        } else if (getLastModifiedBy() != null && !getLastModifiedBy().isBlank()) {
            return getLastModifiedBy();
            
        } else if(getOwner() != null && !getOwner().isBlank()) {
            return getOwner();
            
        } else if(getUserEmail() != null && !getUserEmail().isBlank()) {
            return getUserEmail();
        } else { // last resort
            return  getDeviceUser();
        }
    }
    
    /**
     * Any grouping not listed, including user grouping, keys on the resolved user name from
     * getUserOrOtherName.
     */
    public String getTopLevelGroupingKey(GroupBy grouping) {
        switch(grouping) {
            case DEVICE: return getDeviceName();
            case FILE: return getFilePath();
            case PATTERN: return getPatternName();
            case NAMED_AREA: return getArea();
            case REPO_PATH: return getRepoPath();
            default: return getUserOrOtherName();
        }
    }
    
    /**
     * Returns the unique identifying portion of a datapoint for a given grouping option
     */
    public String getIntermediateLevelGroupingKey(GroupBy grouping) {
        // Under the default case, a file path /a/b.txt and a pattern named P give the key
        // /a/b.txt_P, so a row is split by both file and pattern.
        switch(grouping) {
            case FILE: return getPatternName();
            case PATTERN:
            case REPO_PATH:
                return getFilePath();
            default: return getFilePath() + "_" + getPatternName();
        }
    }
    
/// Private methods to initialize fields    
    private static boolean canQuarantineSr(CloudPlatformAreaType cloudArea, ISearchResult sr, DeviceRegistration dr) {
        // For a non-cloud area, quarantine needs a non-empty file path, a result that is not yet
        // quarantined and a connected device; any cloud area returns false.
        if (cloudArea.equals(CloudPlatformAreaType.NONE)) {
            return sr.getFilePath().length() > 0 && !sr.isQuarantined() && dr.isConnected();
        } else {
            return false;
        }
    }
    
    /**
     * Returns an empty list when the command has no common filter or its action collection reports
     * no actions; otherwise the collection maps the area to display names.
     */
    private static List<String> getActionDisplay(TaskInstance ti, NamedArea area) {
        Optional<SearchFilterCommon> optCommon = ti.getCommand().getCommonFilter();
        if(optCommon.isPresent()) {
            ActionCollection ac = optCommon.get().getActions();
            if(ac.hasActions()) {
                return ac.getActionDisplayNameForArea(area);            
            }
        }
        return Collections.emptyList();
    }
    
    /**
     * Substring checks, so any pattern name containing either built-in name, even as part of a
     * longer name, blocks ignoring.
     */
    private boolean canIgnoreMatch(MatchStored pm) {
        return (!pm.getPatternName().contains(BuiltInPatternNames.SIMILAR_FILE.toString()) &&
                !pm.getPatternName().contains(BuiltInPatternNames.CLASSIFICATION.toString()));
    }
    
    public String getDeviceName() { return deviceName; }

    public String getFilePath() { return filePath; }

    public String getFileName() { return fileName; }

    public String getSubPath() { return subPath; }

    public String getInfo() { return info; }

    public String getMatchTextDigest() { return matchTextDigest; }

    public String getEncMatchText() { return encMatchText; }

    public String getLink() {  return link; }

    public String getPermissions() { return permissions; }
    
    public int getTimesFound() {
        return timesFound;
    }

    public String getPatternName() { return patternName; }

    public String getMatchText() { return matchText; }

    public String getJobPlanName() { return jobPlanName; }

    public boolean isIsIgnored() { return isIgnored; }
    
    public void setIsIgnored(boolean ignored) { isIgnored = ignored; }

    public boolean isCanIgnore() { return canIgnore; }
    
    public boolean isIsRootNode() { return isRootNode; }

    public boolean isIsIntermediateNode() { return isIntermediateNode; }

    public String getDeviceId() { return deviceId; }

    public boolean isDeviceOnline() { return deviceOnline; }
    
    /**
     * deviceOnline is mutable so callers can refresh it after construction when the connection
     * state changes.
     */
    public void setDeviceOnline(boolean deviceOnline) { this.deviceOnline = deviceOnline; }

    public String getDeviceUser() { return deviceUser; }

    public int getLocation() { return location; }

    public int getDeviceType() { return deviceType; }

    public String getDeviceDescription() { return deviceDescription; }

    public String getHostname() { return hostname; }

    public WebConfidenceLevel getMaxConfidence() { return maxConfidence; }
    
    public void setMaxConfidence(WebConfidenceLevel maxConfidence) { this.maxConfidence = maxConfidence; }

    public Match getResult() { return result; }

    public String getSearchJobInstanceId() { return searchJobInstanceId; }

    public boolean isSelected() { return selected; }

    public boolean isIsLeafNode() { return isLeafNode; }

    public String getDisplayStatus() { return displayStatus; }

    public long getId() { return id; }
    
    public long getRowId() {
        return rowId;
    }

    public String getLastModifiedBy() { return lastModifiedBy; }

    public String getOwner() { return owner; }

    public List<String> getDisplayAction()  { return displayAction; }

    public String getArea()  { return area; }

    public long getEventDate()  { return eventDate; }

    public boolean isQuarantined()  { return quarantined; }
    
    public void setQuarantined(boolean quarantined) { this.quarantined = quarantined; }

    public boolean isCanQuarantine()  { return canQuarantine; }
    
    public void setCanQuarantine(boolean canQuarantine) { this.canQuarantine = canQuarantine; }

    public String getQuarantinePath()  { return quarantinePath; }

    public void setQuarantinePath(String quarantinePath) { this.quarantinePath = quarantinePath; }

    public String getUserEmail() { return userEmail; }
    
/// These methods implemented by specialized derived classes override baseclass and return values    
    public List<DataPoint> getChildren() { return Collections.emptyList(); } 
    
    /**
     * The base class has no children; grouping subclasses are meant to override this together with
     * getChildren.
     */
    public int getNumChildrenAvailable() { return 0; }
    
    /**
     * Returns the user name extracted from the source metadata.
     */
    public String getUser() { return user; }
    
    /**
     * Returns the user id extracted from the source metadata.
     */
    public String getUserId() { return userId; }

    public boolean isIsGoogle() { return isGoogle; }

    public String getRepoPath() { return repoPath; }

    public String getRepoFilename() { return repoFilename; }

    public long getFileCreated() { return fileCreated; }

    public long getFileLastModified() { return fileLastModified; }

    public long getFileLastAccessed() { return fileLastAccessed; }

    public boolean isIsEndpoint() { return isEndpoint; }

    public boolean isIsAlfresco() { return isAlfresco; }
    
    public boolean isIsAtlassian() { return isAtlassian; }

    public boolean isIsO365() { return isO365; }

    /**
     * Returns the live list, so callers that change it change this node's task list.
     */
    public List<String> getOtherTaskIds() { return otherTaskIds; }

    public void setOtherTaskIds(List<String> otherTaskIds) { this.otherTaskIds = otherTaskIds; }

    public String getVersion() { return version; }

    public boolean isIsCurrentVersion() { return isCurrentVersion; }

    public void setVersion(String version) { this.version = version; }

    public void setIsCurrentVersion(boolean isCurrentVersion) { this.isCurrentVersion = isCurrentVersion; }
    
    public boolean isHasActions() { return hasActions; }

    public void setHasActions(boolean hasActions) { this.hasActions = hasActions; }

    public boolean isHasPerformedAction() { return hasPerformedAction; }

    public void setHasPerformedAction(boolean hasPerformedAction) { this.hasPerformedAction = hasPerformedAction; }

    public boolean isHasIgnoredAction() { return hasIgnoredAction; }

    public void setHasIgnoredAction(boolean hasIgnoredAction) { this.hasIgnoredAction = hasIgnoredAction; }

    public String getActionableId() { return actionableId; }

    public boolean isInFlightAction() {
        return inFlightAction;
    }

    public void setInFlightAction(boolean inFlightAction) {
        this.inFlightAction = inFlightAction;
    }

    public boolean isDeferredActions() {
        return deferredActions;
    }

    public void setDeferredActions(boolean deferredActions) {
        this.deferredActions = deferredActions;
    }

    /**
     * Returns the stored set itself, so for leaves it is the same set the factory received.
     */
    public Set<String> getPatternClassificationLabels() {
        return patternClassificationLabels;
    }

    @Override
    public int hashCode() {
        // Uses the common multiply-by-83 pattern over filePath, patternName, deviceId, result and
        // id; the id is folded to an int by xoring its high and low 32 bits.
        int hash = 7;
        hash = 83 * hash + Objects.hashCode(this.filePath);
        hash = 83 * hash + Objects.hashCode(this.patternName);
        hash = 83 * hash + Objects.hashCode(this.deviceId);
        hash = 83 * hash + Objects.hashCode(this.result);
        hash = 83 * hash + (int) (this.id ^ (this.id >>> 32));
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so a subclass instance never equals a base DataPoint even when
        // all compared fields match.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DataPoint other = (DataPoint) obj;
        // Equality needs the same id, fileName, subPath, patternName, deviceId and result; other
        // fields such as the task instance or user do not affect it.
        if (this.id != other.id) {
            return false;
        }
        if (!Objects.equals(this.fileName, other.fileName)) {
            return false;
        }
        if (!Objects.equals(this.subPath, other.subPath)) {
            return false;
        }
        if (!Objects.equals(this.patternName, other.patternName)) {
            return false;
        }
        if (!Objects.equals(this.deviceId, other.deviceId)) {
            return false;
        }
        if (!Objects.equals(this.result, other.result)) {
            return false;
        }
        return true;
    }
    
}
