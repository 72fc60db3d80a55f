package com.zenrelix.ascema.managerdomain.web;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * Sets the status of every result in one file of a search on a device, sent in a JSON array in a
 * request parameter. status and reason are ordinals of ResultStatus and ResultStatusReason.
 */
public class SetStatusForFileCommand implements Serializable {

    private static final long serialVersionUID = 1L;

    private String searchJobInstanceId;
    /**
     * Other instances whose results for the same file get the same status; null for none.
     */
    private String[] otherSearchIds;
    private String deviceId;
    private String filePath;
    private String subPath;
    private int status;
    private int reason;
    /**
     * The user's own words when the reason is a custom one.
     */
    private String customReason;

    public String getSearchJobInstanceId() {
        return searchJobInstanceId;
    }

    /**
     * Returns the array itself. Changing it after the command is in a set changes its hash.
     */
    public String[] getOtherSearchIds() {
        return otherSearchIds;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getSubPath() {
        return subPath;
    }

    public int getStatus() {
        return status;
    }

    public int getReason() {
        return reason;
    }

    public String getCustomReason() {
        return customReason;
    }

    /**
     * Compared by every field, as the commands of one request are put in a set so that a file
     * sent twice is updated once.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        SetStatusForFileCommand other = (SetStatusForFileCommand) obj;
        // otherSearchIds is an array, so Arrays.equals compares it by content and order. Plain
        // equals would compare identity and let a file sent twice through twice. Two null arrays
        // count as equal.
        return status == other.status
                && reason == other.reason
                && Objects.equals(searchJobInstanceId, other.searchJobInstanceId)
                && Arrays.equals(otherSearchIds, other.otherSearchIds)
                && Objects.equals(deviceId, other.deviceId)
                && Objects.equals(filePath, other.filePath)
                && Objects.equals(subPath, other.subPath)
                && Objects.equals(customReason, other.customReason);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode matches the Arrays.equals above, so equal commands hash alike. A null
        // array hashes to 0. Changing either method alone breaks the set.
        return Objects.hash(searchJobInstanceId, Arrays.hashCode(otherSearchIds), deviceId, filePath, subPath,
                status, reason, customReason);
    }
}
