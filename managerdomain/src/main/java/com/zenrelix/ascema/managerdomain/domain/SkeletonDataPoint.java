/*
 * Flattens a search or retrieval result and its matches into one persisted row per match, keyed by
 * result id and match id together, so matches can be grouped by user, device, file, pattern, area
 * or repository path. The static createLeaf overloads are the entry points: each loops over the
 * matches and calls one of two private constructors. One constructor reads transfer objects and
 * the other reads stored entities. Both copy the same fields and pick a display user name through
 * the same fallback chain. Rows use version-based optimistic locking.
 */
package com.zenrelix.ascema.managerdomain.domain;

import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.managercore.hashing.StringHashing;
import com.zenrelix.ascema.managerdomain.dto.DTOMatch;
import com.zenrelix.ascema.managerdomain.dto.DTOResult;
import com.zenrelix.ascema.managerdomain.dto.GroupBy;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.hibernate.annotations.OptimisticLock;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;
import jakarta.persistence.Version;

@Entity
@IdClass(SkeletonDataPointId.class)
@OptimisticLocking(type = OptimisticLockType.VERSION)
public class SkeletonDataPoint implements Serializable{
    private static final long serialVersionUID = 1L;

    private String userOrOtherName;
    private String deviceName;
    
    private String deviceId;
    private String taskInstanceId;
    @Id
    private long resultId; //unique per each matched file item
    
    private String filePath;
    /**
     * filePathHash and patternNameHash are computed from the raw file path and pattern display
     * name at construction. Only their own setters change them later, because filePath and
     * patternName have no setters.
     */
    private String filePathHash;

    private String area;
    private String userId;

    private String decoratedPatternDisplayName;
    private String patternName;
    private String patternNameHash;
    
    private String repoPath;
    @Id
    private long matchId;  //the key within a resultId's matches
    
    private int maxConfidence;
    private String deviceDescription;
    
    /**
     * Excluded from optimistic locking, so a change to the status alone does not increment
     * version.
     */
    @OptimisticLock(excluded = true)
    private String displayStatus;

    private String link;
    @Version
    private int version;

    /**
     * Builds one row per transfer-object match, taking resultId from the result itself and leaving
     * repoPath empty. An empty match list gives an empty list.
     */
    public static List<SkeletonDataPoint> createLeaf(DeviceRegistration dr, DTOResult sr, List<DTOMatch> matches){
        List<SkeletonDataPoint> ret = new ArrayList<>();
        for (DTOMatch m : matches) {
            ret.add( new SkeletonDataPoint(dr,sr, m) );

        }
        return ret;
    }

    /**
     * The stored-entity constructor leaves resultId at 0, so each row gets the stored result's id
     * here straight after it is built. Without this, rows from different results would all carry 0
     * as their result id in the composite key.
     */
    public static List<SkeletonDataPoint> createLeaf(DeviceRegistration dr, SearchResultStored srs, Iterable<MatchStored> matches){
        List<SkeletonDataPoint> ret = new ArrayList<>();
            for (BaseMatchStored m : matches) {
                SkeletonDataPoint dp = new SkeletonDataPoint(dr, srs, m);
                dp.setResultId( srs.getId());
                ret.add(dp);
            }
        return ret;
    }
     /**
      * Works like the search overload but also copies the retrieval result's repository path. This
      * is the only place in this class where repoPath becomes non-empty, so it is the only source
      * of a useful REPO_PATH grouping key.
      */
     public static List<SkeletonDataPoint> createLeaf(DeviceRegistration dr, RetrievalResultStored rrs, Iterable<RetrievalMatchStored> matches){
        List<SkeletonDataPoint> ret = new ArrayList<>();
            for (BaseMatchStored m : matches) {
                SkeletonDataPoint dp = new SkeletonDataPoint(dr, rrs, m);
                dp.setResultId( rrs.getId());
                dp.setRepoPath(rrs.getRepoPath());
                ret.add(dp);
            }
        return ret;
    }

    /**
     * No-argument constructor used by JPA to load rows; it leaves every field unset.
     */
    public SkeletonDataPoint(){ }
    private SkeletonDataPoint(DeviceRegistration dr, DTOResult res, DTOMatch m){
        patternName = m.getPatternDisplayName();
        decoratedPatternDisplayName =  m.getDecoratedPatternDisplayName();
        patternNameHash = StringHashing.getHashString(m.getPatternDisplayName());
        matchId = m.getId();
        repoPath = "";
        deviceId = res.getDeviceId();
        deviceName = res.getDeviceName();
        deviceDescription = dr.getDeviceDescription();
        filePath = res.getFilePath();
        filePathHash = StringHashing.getHashString(res.getFilePath());
        resultId = res.getId();
        taskInstanceId = res.getTaskInstanceId();
        area = res.getArea();
        userOrOtherName = getUserOrOtherName(res, dr);

        maxConfidence = m.getConfidence();
        // The status is used as an index into the ResultStatus constants, so 2 yields the name of
        // the third constant. A negative or too-large value throws ArrayIndexOutOfBoundsException.
        displayStatus = ResultStatus.values()[ m.getStatus() ].toString();
        userId = res.getUserId();
        link = res.getLink();
    }
    private SkeletonDataPoint(DeviceRegistration dr, BaseResultStored res, BaseMatchStored m){

        deviceDescription = dr.getDeviceDescription();
        patternName = m.getPatternDisplayName();
        decoratedPatternDisplayName =  m.getDecoratedPatternDisplayName();
        patternNameHash = StringHashing.getHashString(m.getPatternDisplayName());
        matchId = m.getId();
        repoPath = "";
        userOrOtherName = getUserOrOtherName(res, dr);
        deviceId = res.getDeviceId();
        deviceName = res.getDeviceName();
        filePath = res.getFilePath();
        filePathHash = StringHashing.getHashString(res.getFilePath());
        resultId = 0; //set by the caller
        taskInstanceId = res.getTaskInstanceId();
        // The result's named area must be non-null, or construction fails with a
        // NullPointerException.
        area = res.getNamedArea().getDisplayName();
        
        // Confidence is taken as an ordinal from the stored match, whereas the transfer-object
        // constructor copies getConfidence directly.
        maxConfidence = m.getConfidenceOrdinal();
        displayStatus = m.getStatus().toString(); 
        userId = res.getUserId();
        link = res.getLink();
    }

    /**
     * Returns the first non-blank value among the result's user, last modifier and owner, then the
     * registration's user email. If all are blank it falls back to the device user name, even when
     * that is null or blank. For example, a result with no user but with lastModifiedBy and owner
     * both set returns the last modifier.
     */
    private String getUserOrOtherName(DTOResult skelRes, DeviceRegistration dr){
        if (skelRes.getUserStr()!=null && ! skelRes.getUserStr().isBlank()) {
            return skelRes.getUserStr();
        }
        if (skelRes.getLastModifiedBy()!=null && ! skelRes.getLastModifiedBy().isBlank()){
            return skelRes.getLastModifiedBy();
        }
        if (skelRes.getOwner()!=null && ! skelRes.getOwner().isBlank()  ){
            return skelRes.getOwner();
        }
        if (dr.getUserEmail() !=null && ! dr.getUserEmail().isBlank()){
            return dr.getUserEmail();
        }  
        return dr.getDeviceUserName();
    }
    /**
     * Follows the same fallback order as the transfer-object overload but tests with isEmpty, so a
     * value made only of spaces counts as present and is returned.
     */
    private String getUserOrOtherName(BaseResultStored skelRes, DeviceRegistration dr){
        if (skelRes.getUser() != null && !skelRes.getUser().isEmpty() ){
            return skelRes.getUser();
        }
        if (skelRes.getLastModifiedBy() != null && !skelRes.getLastModifiedBy().isEmpty()) {
            return skelRes.getLastModifiedBy();
        }
        if (skelRes.getOwner() != null && !skelRes.getOwner().isEmpty()) {
            return skelRes.getOwner();
        }
        if (dr.getUserEmail() != null && !dr.getUserEmail().isEmpty() ) {
            return dr.getUserEmail();
        }
        return dr.getDeviceUserName();
    }
    /**
     * Returns the field that names the outermost group for the chosen grouping. A value the switch
     * does not handle falls back to the user name, and a null grouping throws NullPointerException
     * at the switch.
     */
    public String getTopLevelGroupingKey(GroupBy grouping){
        switch (grouping){
            case USER:
                return userOrOtherName;
            case DEVICE:
                return deviceName;
            case FILE:
                return filePath;
            case PATTERN:
                return patternName;
            case NAMED_AREA:
                return area;
             case REPO_PATH:
                return repoPath;
        }
        //unknown
        return userOrOtherName;
    }
  
    /**
     * Gives the second-level key under the top-level group. Grouping by file subdivides by
     * pattern, and grouping by pattern or repository path subdivides by file. Any other grouping
     * joins both, so file /a/b.txt with pattern X yields /a/b.txt_X.
     */
    public String getIntermediateLevelGroupingKey(GroupBy grouping){
        switch (grouping){
            case FILE:
                return patternName;
            case PATTERN:
            case REPO_PATH:
                return filePath;
            default:
                return filePath + "_" + patternName;
        }
     }
 
    public String getPatternName() {
        return patternName;
    }
      public String getRepoPath() {
        return repoPath;
    }

    /**
     * Boxes the primitive key, so the result is never null.
     */
    public Long getMatchId() {
        return matchId;
    }
   
    public String getDeviceId() {
        return deviceId;
    }

    public Long getResultId() {
        return resultId;
    }

    public String getTaskInstanceId() {
        return taskInstanceId;
    }

    public String getLink() {
        return link;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getArea() {
        return area;
    }

    public int getMaxConfidence() {
        return maxConfidence;
    }

    public String getDeviceDescription() {
        return deviceDescription;
    }

    public String getDisplayStatus() {
        return displayStatus;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserOrOtherName() {
        return userOrOtherName;
    }

    /**
     * Returns only the text after the last forward or back slash, so /data/in/report.txt gives
     * report.txt.
     */
    public String getFileName(){
        return FilenameUtils.getName(filePath);
    }

    /**
     * Called by the stored-entity createLeaf overloads right after construction, because that
     * constructor leaves resultId at 0.
     */
    public void setResultId(long resultId) {
        this.resultId = resultId;
    }
 
    public void setRepoPath(String repoPath) {
        this.repoPath = repoPath;
    }

    public int getVersion() {
        return version;
    }

    public String getFilePathHash() {
        return filePathHash;
    }

    public void setFilePathHash(String filePathHash) {
        this.filePathHash = filePathHash;
    }

    public String getPatternNameHash() {
        return patternNameHash;
    }

    public void setPatternNameHash(String patternNameHash) {
        this.patternNameHash = patternNameHash;
    }

    public String getDecoratedPatternDisplayName() {
        return decoratedPatternDisplayName;
    }

}
