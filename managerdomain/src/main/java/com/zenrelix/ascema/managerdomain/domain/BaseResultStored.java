/*
 * Holds the flat, persistable form of one file-level search hit, built either from a SearchResult
 * or by copying another stored result. The named area is kept as a serialised string and parsed
 * again by getNamedArea, which drives getDeviceType and the isIs* checks; file dates are kept as
 * epoch milliseconds, with 0 for a missing date. Identity for equals and hashCode is the device
 * id, file path, sub-path and task instance id, so the same file found in a different task
 * instance is a different result. The matches found in the file sit in a list the persistence
 * mapping skips, so callers fill it through setMatchstored.
 */
package com.zenrelix.ascema.managerdomain.domain;

import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.ISearchResult;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;

import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Base class for the results for any search.
 *
 */
@MappedSuperclass
public abstract class BaseResultStored implements ISearchResult, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Protected, like taskInstanceId, so subclasses can read it directly; both are part of the
     * equality key.
     */
    protected final String deviceId;
    private final String deviceName;
    private final String fileName;
    private final String filePath;

    private final String subPath;

    private final String info;
    private final String link;
    private final String area;
    private final Instant eventDate;
    private final String lastModifiedBy;
    /**
     * Epoch milliseconds, with 0 meaning the date was not available.
     */
    private final long fileCreated, fileLastModified, fileLastAccessed;

    /**
     * Set from the action result in the SearchResult constructor: OK sets this flag, IGNORED sets
     * hasIgnoredAction, and any other status leaves both false.
     */
    private boolean hasPerformedAction = false;

    private boolean hasIgnoredAction = false;

    private String userStr;
    private String userId;
    private final String owner;
    private String quarantinePath;
    private boolean quarantined;
    /**
     * Filled from the source's job id and returned by both getTaskInstanceId and getJobId.
     */
    protected String taskInstanceId;
    private final String permissions;
    /**
     * Starts at 1 in the SearchResult and no-arg constructors; the copy constructor carries the
     * source's count.
     */
    private int timesFound;
    private String createdBy;

    public static final String QUARANTINE_DELETED_PATH = "#DELETED#";

    /**
     * JPA does not persist this list, but it is not a Java transient field, so Java serialization
     * still writes it along with the object.
     */
    @Transient
    private List<? extends BaseMatchStored> matchstored = new ArrayList<>();

    /**
     * The source must have a non-null action result, or this constructor throws a
     * NullPointerException at the action-flag lines.
     */
    public BaseResultStored(SearchResult sr) {
        deviceId = sr.getDeviceId();
        deviceName = sr.getDeviceName();
        // FilenameUtils.getName keeps the text after the last forward or back slash, so
        // "C:\docs\a.txt" and "/docs/a.txt" both give "a.txt"; it is cut to the same 2,048 width
        // as the path.
        fileName = StringUtils.truncate(FilenameUtils.getName(sr.getFilePath()), 2048);
        filePath = StringUtils.truncate(sr.getFilePath(), 2048);
        link = sr.getLink();

        NamedArea na = sr.getNamedArea();
        // The area is serialised once here and parsed back on each getNamedArea call.
        area = NamedAreaSerialisation.namedAreaToString(na);
        eventDate = sr.getEventDate();
        lastModifiedBy = StringUtils.truncate(sr.getLastModifiedBy(), 255);

        FileDates fileDates = sr.getFileDates();
        // Without dates all three stay 0; with dates, created and accessed are Optionals while
        // modified is a nullable Instant, so each absent value also becomes 0.
        if (fileDates == null) {
            fileCreated = 0;
            fileLastAccessed = 0;
            fileLastModified = 0;
        } else {
            fileCreated = fileDates.getCreated().isPresent() ? fileDates.getCreated().get().toEpochMilli() : 0;
            fileLastAccessed = fileDates.getAccessed().isPresent() ? fileDates.getAccessed().get().toEpochMilli() : 0;
            fileLastModified = fileDates.getModified() != null ? fileDates.getModified().toEpochMilli() : 0;
        }
        userStr = StringUtils.truncate(sr.getUserOrOtherName(), 255);
        userId = sr.getUserId();

        owner = StringUtils.truncate(sr.getOwner(), 255);
        quarantinePath = sr.getQuarantinePath();
        quarantined = sr.isQuarantined();

        taskInstanceId = sr.getJobId();
        subPath = StringUtils.truncate(sr.getSubPath(), 1024);
        info = StringUtils.truncate(sr.getInfo(), 2048);
        timesFound = 1;
        permissions = StringUtils.truncate(sr.getPermissions(), 2048);
        createdBy = sr.getCreatedBy();
        hasPerformedAction = sr.getActionResult().getStatus().equals(ActionResult.ActionResultType.OK);
        hasIgnoredAction = sr.getActionResult().getStatus().equals(ActionResult.ActionResultType.IGNORED);
    }

    /**
     * Copies without truncating, since a stored source already holds bounded values; createdBy is
     * not copied and stays null.
     */
    public BaseResultStored(BaseResultStored sr) {
        deviceId = sr.getDeviceId();
        deviceName = sr.getDeviceName();
        fileName = FilenameUtils.getName(sr.getFilePath());
        filePath = sr.getFilePath();
        link = sr.getLink();

        NamedArea na = sr.getNamedArea();
        // Round-trips the area through parse and serialise rather than copying the string, so the
        // result is whatever form the serialiser produces for the parsed area.
        area = NamedAreaSerialisation.namedAreaToString(na);
        eventDate = sr.getEventDate();
        lastModifiedBy = sr.getLastModifiedBy();

        FileDates fileDates = sr.getFileDates();
        if (fileDates == null) {
            fileCreated = 0;
            fileLastAccessed = 0;
            fileLastModified = 0;
        } else {
            fileCreated = fileDates.getCreated().isPresent() ? fileDates.getCreated().get().toEpochMilli() : 0;
            fileLastAccessed = fileDates.getAccessed().isPresent() ? fileDates.getAccessed().get().toEpochMilli() : 0;
            fileLastModified = fileDates.getModified() != null ? fileDates.getModified().toEpochMilli() : 0;
        }
        userStr = sr.getUserOrOtherName();
        userId = sr.getUserId();

        owner = sr.getOwner();
        quarantinePath = sr.getQuarantinePath();
        quarantined = sr.isQuarantined();

        taskInstanceId = sr.getJobId();
        subPath = sr.getSubPath();
        info = sr.getInfo();
        timesFound = sr.getTimesFound();
        // Reads the source's fields directly because permissions and the action flags have no
        // matching getters.
        permissions = sr.permissions;
        hasPerformedAction = sr.hasPerformedAction;
        hasIgnoredAction = sr.hasIgnoredAction;
    }

    /**
     * No-arg constructor for the persistence provider; createdBy is left null and quarantinePath
     * is null, while other strings start empty.
     */
    public BaseResultStored() {
        deviceId = "";
        deviceName = "";
        fileName = "";
        filePath = "";
        link = "";
        area = "";
        eventDate = null;
        lastModifiedBy = "";
        fileCreated = 0;
        fileLastAccessed = 0;
        fileLastModified = 0;
        owner = "";
        quarantinePath = null;
        quarantined = false;
        taskInstanceId = "";
        subPath = "";
        info = "";
        timesFound = 1;
        userStr = "";
        userId = "";
        permissions = "";
    }

    public FileDates getFileDates() {
        // Stored zeros come back as the epoch instant, not as empty values, so a missing created
        // date reads as 1970-01-01T00:00:00Z.
        return new FileDates(
            Instant.ofEpochMilli(fileCreated),
            Instant.ofEpochMilli(fileLastModified),
            Instant.ofEpochMilli(fileLastAccessed));
    }

    public String getUserOrOtherName() {
        return userStr;
    }

    public void setQuarantinePath(String quarantinePath) {
        this.quarantinePath = quarantinePath;
    }

    public void setQuarantined(boolean quarantined) {
        this.quarantined = quarantined;
    }

    public void setTimesFound(int timesFound) {
        this.timesFound = timesFound;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUser() {
        return userStr;
    }

    public void setUser(String user) {
        this.userStr = user;
    }

    public String getTaskInstanceId() {
        return taskInstanceId;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    /**
     * The cloud-type checks run in this order and the first match wins; an area matching none of
     * them counts as an endpoint.
     */
    public DeviceType getDeviceType() {
        NamedArea na = getNamedArea();
        if (CloudPlatformAreaType.isAlfresco(na.getCloudAreaType())) {
            return DeviceType.ALFRESCO;
        }
        if (CloudPlatformAreaType.isAtlassian(na.getCloudAreaType())) {
            return DeviceType.ATLASSIAN;
        }
        if (CloudPlatformAreaType.isGoogle(na.getCloudAreaType())) {
            return DeviceType.GOOGLE;
        }
        if (CloudPlatformAreaType.isO365(na.getCloudAreaType())) {
            return DeviceType.O365;
        }
        return DeviceType.ENDPOINT;
    }

    public String getJobId() {
        return taskInstanceId;
    }

    /**
     * Each of these isIs* checks parses the stored area string again through getNamedArea.
     */
    public boolean isIsEndpoint() {
        NamedArea na = getNamedArea();
        return CloudPlatformAreaType.isEndpointOrFileserver(na.getCloudAreaType());
    }

    public boolean isIsAlfresco() {
        NamedArea na = getNamedArea();
        return CloudPlatformAreaType.isAlfresco(na.getCloudAreaType());
    }

    public boolean isIsO365() {
        NamedArea na = getNamedArea();
        return CloudPlatformAreaType.isO365(na.getCloudAreaType());
    }

    public boolean isIsAtlassian() {
        NamedArea na = getNamedArea();
        return CloudPlatformAreaType.isAtlassian(na.getCloudAreaType());
    }

    public boolean isIsGoogle() {
        NamedArea na = getNamedArea();
        return CloudPlatformAreaType.isGoogle(na.getCloudAreaType());
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getSubPath() {
        return subPath;
    }

    public String getInfo() {
        return info;
    }

    public String getLink() {
        return link;
    }

    /**
     * A new NamedArea is parsed from the stored string on every call, so changes to the returned
     * object are not kept.
     */
    public NamedArea getNamedArea() {
        return NamedAreaSerialisation.namedAreaFromString(area);
    }

    public Instant getEventDate() {
        return eventDate;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public long getFileCreated() {
        return fileCreated;
    }

    public long getFileLastModified() {
        return fileLastModified;
    }

    public long getFileLastAccessed() {
        return fileLastAccessed;
    }

    public String getUserId() {
        return userId;
    }

    public String getOwner() {
        return owner;
    }

    public String getQuarantinePath() {
        return quarantinePath;
    }

    public boolean isQuarantined() {
        return quarantined;
    }

    public int getTimesFound() {
        return timesFound;
    }

    public String getPermissionsString() {
        return permissions;
    }

    /**
     * Returns the held list itself, so changes by the caller are visible to this object.
     */
    public List<? extends BaseMatchStored> getMatchstored() {
        return matchstored;
    }

    public void setMatchstored(List<? extends BaseMatchStored> matchstored) {
        this.matchstored = matchstored;
    }

    public boolean isHasPerformedAction() {
        return hasPerformedAction;
    }

    public void setHasPerformedAction(boolean hasPerformedAction) {
        this.hasPerformedAction = hasPerformedAction;
    }

    public boolean isHasIgnoredAction() {
        return hasIgnoredAction;
    }

    public void setHasIgnoredAction(boolean hasIgnoredAction) {
        this.hasIgnoredAction = hasIgnoredAction;
    }

    @Override
    public String toString() {
        return "BaseResultStored{"
            + ", deviceId=" + deviceId
            + ", deviceName=" + deviceName
            + ", fileName=" + fileName
            + ", filePath=" + filePath
            + ", subPath=" + subPath
            + ", info=" + info
            + ", link=" + link
            + ", area=" + area
            + ", eventDate=" + eventDate
            + ", lastModifiedBy=" + lastModifiedBy
            + ", fileCreated=" + fileCreated
            + ", fileLastModified=" + fileLastModified
            + ", fileLastAccessed=" + fileLastAccessed
            + ", hasPerformedAction=" + hasPerformedAction
            + ", hasIgnoredAction=" + hasIgnoredAction
            + ", userStr=" + userStr
            + ", userId=" + userId
            + ", owner=" + owner
            + ", quarantinePath=" + quarantinePath
            + ", quarantined=" + quarantined
            + ", taskInstanceId=" + taskInstanceId
            + ", permissions=" + permissions
            + ", timesFound=" + timesFound
            + ", createdBy=" + createdBy
            + '}';
    }

    /**
     * Hashes the same four fields equals compares, so equal results always share a hash code.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 23 * hash + Objects.hashCode(this.deviceId);
        hash = 23 * hash + Objects.hashCode(this.filePath);
        hash = 23 * hash + Objects.hashCode(this.subPath);
        hash = 23 * hash + Objects.hashCode(this.taskInstanceId);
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
        // The exact-class check keeps instances of different subclasses apart even when their four
        // key fields match.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final BaseResultStored other = (BaseResultStored) obj;
        if (!Objects.equals(this.deviceId, other.deviceId)) {
            return false;
        }
        if (!Objects.equals(this.filePath, other.filePath)) {
            return false;
        }
        if (!Objects.equals(this.subPath, other.subPath)) {
            return false;
        }
        return Objects.equals(this.taskInstanceId, other.taskInstanceId);
    }

}
