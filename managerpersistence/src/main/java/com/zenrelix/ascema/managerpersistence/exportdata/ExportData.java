package com.zenrelix.ascema.managerpersistence.exportdata;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenrelix.ascema.endpointcommon.discovery.encrypt.IMatchTextEncryptor;
import com.zenrelix.ascema.managerpersistence.results.DataPoint;

import java.lang.reflect.Field;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Data structure for exports, which represents one extracted match.
 */
public class ExportData implements IExportData {

    /**
     * Field declaration order defines the column order of fieldNames and fieldValues, so adding,
     * removing or reordering a field changes every export row.
     */
    private String agent;
    private String user;
    private String filePath;
    private String fileName;
    private String subPart;
    private String subPartInfo;
    private String patternName;
    private String confidence;
    private String matchText;
    private String status;
    private String taskName;
    private String permissions;
    private long matchId;
    private String area;
    private String lastModifiedBy;
    private LocalDateTime lastModifiedTime;
    private LocalDateTime createdTime;
    private String classificationLabels;

    /**
     * Sentinel row: only agent and filePath are set, to empty strings, so isNullData can recognise
     * it; every other field stays null.
     */
    public static ExportData nullData() {
        ExportData ret = new ExportData();
        ret.agent = "";
        ret.filePath = "";
        return ret;
    }

    /**
     * Excluded from JSON so the marker is never written as an export column.
     */
    @JsonIgnore
    public boolean isNullData() {
        // Throws on an instance whose agent or filePath is null, which fromResult can produce if
        // the data point returns null for either.
        return agent.isEmpty() && filePath.isEmpty();
    }

    public static ExportData fromResult(final DataPoint dp) {
        return fromResult(dp, null);
    }
    
    /**
     * With an encryptor the match text is decrypted from the encrypted form; without one the plain
     * match text is used as is.
     */
    public static ExportData fromResult(final DataPoint dp, final IMatchTextEncryptor enc) {
        ExportData ret = new ExportData();
        ret.user = dp.getUser();
        ret.agent = dp.getDeviceName();
        ret.fileName = dp.getFileName();
        ret.filePath = dp.getFilePath();
        ret.patternName = dp.getPatternName();
        // Labels are joined with a comma and no space, e.g. {"A","B"} becomes "A,B" in the order
        // the set iterates.
        ret.classificationLabels = String.join(",", dp.getPatternClassificationLabels());
        if (enc != null) {
            ret.matchText = enc.dec(dp.getEncMatchText());
        } else {
            ret.matchText = dp.getMatchText();
        }
        ret.confidence = dp.getMaxConfidence().getName();
        ret.status = dp.getDisplayStatus();
        ret.taskName = dp.getJobPlanName();
        ret.subPart = dp.getSubPath();
        ret.subPartInfo = dp.getInfo();
        ret.permissions = dp.getPermissions();
        ret.matchId = dp.getId();
        ret.area = dp.getArea();
        ret.lastModifiedBy = dp.getLastModifiedBy();
        // Epoch milliseconds are converted in the JVM default zone, so the same data exports
        // different wall-clock times on servers in different zones.
        Instant instant = Instant.ofEpochMilli(dp.getFileCreated());
        ret.createdTime = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
        instant = Instant.ofEpochMilli(dp.getFileLastModified());
        ret.lastModifiedTime = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
        return ret;
    }


    /**
     * The names of the fields required to construct any columns of an export form
     * of this object.
     *
     * The list is always order the same as fieldValues.
     * @return
     */
    @Override
    public List<String> fieldNames() {
        List<String> ret = new ArrayList<>();
        // Reflection returns declared fields, including private ones, in no order the JVM
        // guarantees; both methods rely on getting the same order on each call.
        for (Field f : ExportData.class.getDeclaredFields()) {
            ret.add(f.getName());
        }
        return ret;
    }

    /**
     * The value strings to create the row.
     *
     * The list is always order the same as fieldNames.
     * @return
     */
    @Override
    public List<String> fieldValues() {
        List<String> ret = new ArrayList<>();
        for (Field f : ExportData.class.getDeclaredFields()) {
            try {
                // A null field value becomes an empty string, so a partly filled instance such as
                // nullData() still yields a full row.
                ret.add(Objects.toString(f.get(this), ""));
            } catch (IllegalArgumentException | IllegalAccessException ex) {
                // On an access failure the value is only logged and skipped, leaving the values
                // list shorter than the names list.
                Logger.getLogger(ExportData.class.getName()).log(Level.SEVERE, null, ex); // unlikely
            }
        }
        return ret;
    }

    /**
     * Serialises through the getters, so fields without a getter are left out and isNullData is
     * kept out by its annotation.
     */
    @Override
    public String toJson(ObjectMapper mapper) throws JsonProcessingException {
        return mapper.writeValueAsString(this);
    }

    /**
     * @return the agent
     */
    public String getAgent() {
        return agent;
    }

    /**
     * @return the user
     */
    public String getUser() {
        return user;
    }

    /**
     * @return the filePath
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * @return the fileName
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @return the subPart
     */
    public String getSubPart() {
        return subPart;
    }


    /**
     * @return the subPartInfo
     */
    public String getSubPartInfo() {
        return subPartInfo;
    }

    /**
     * @return the patternName
     */
    public String getPatternName() {
        return patternName;
    }

    /**
     * @return the confidence
     */
    public String getConfidence() {
        return confidence;
    }

    /**
     * @return the matchText
     */
    public String getMatchText() {
        return matchText;
    }

    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @return the taskName
     */
    public String getTaskName() {
        return taskName;
    }

    /**
     * @return the permissions
     */
    public String getPermissions() {
        return permissions;
    }

    /**
     * @return the matchId
     */
    public long getMatchId() {
        return matchId;
    }

    /**
     * @return the area
     */
    public String getArea() {
        return area;
    }

    /**
     * @return the lastModifiedBy
     */
    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    /**
     * @return the lastModifiedTime
     */
    public LocalDateTime getLastModifiedTime() {
        return lastModifiedTime;
    }

    /**
     * @return the createdTime
     */
    public LocalDateTime getCreatedTime() {
        return createdTime;
    }

    /**
     * @return the classificationLabels
     */
    public String getClassificationLabels() {
        return classificationLabels;
    }


}
