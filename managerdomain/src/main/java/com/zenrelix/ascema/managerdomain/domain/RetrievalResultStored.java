/*
 * JPA entity for a retrieval result. It adds to the data held by BaseResultStored a stored path, a
 * stored filename and a cloud platform area type kept as its enum ordinal. It is built either from
 * a RetrievalResult or by copying another stored result under a new task instance id. The path and
 * filename are reachable under both repo and stored getter names, which read the same two fields.
 */
package com.zenrelix.ascema.managerdomain.domain;

import com.zenrelix.ascema.endpointcommon.domain.BaseResult;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.IRetrievalResult;
import com.zenrelix.ascema.endpointcommon.domain.RetrievalResult;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

@Entity
public class RetrievalResultStored extends BaseResultStored implements IRetrievalResult {
    private static final long serialVersionUID = 42L;

    private String repoPath = "";
    private String repoFilename = "";
    /**
     * Holds the ordinal of CloudPlatformAreaType, so reordering or inserting constants in that
     * enum changes what existing rows decode to.
     */
    private int cloudPlatformType;
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private BaseResult.ResultType type = BaseResult.ResultType.RETRIEVAL_RESULT;

    public RetrievalResultStored() {
    }

    public RetrievalResultStored(RetrievalResult rr) {
        super(rr);
        this.repoPath = rr.getStoredPath();
        this.repoFilename = rr.getStoredFilename();
        this.cloudPlatformType = rr.getCloudPlatformAreaType().ordinal();
    }

    /**
     * Copies another stored result for a new task instance. The id is not copied and stays null,
     * so persisting the copy makes a new row with its own identity value.
     */
    public RetrievalResultStored(RetrievalResultStored rr, String uid) {
        super(rr);
        // taskInstanceId belongs to the superclass and is set after the superclass constructor, so
        // the given uid is the value that stays.
        this.taskInstanceId = uid;
        this.repoPath = rr.repoPath;
        this.repoFilename = rr.repoFilename;
        this.cloudPlatformType = rr.cloudPlatformType;
    }

    public Long getId() {
        return id;
    }

    public BaseResult.ResultType getType() {
        return type;
    }

    public String getRepoPath() {
        return repoPath;
    }

    public String getRepoFilename() {
        return repoFilename;
    }

    public CloudPlatformAreaType getCloudPlatformAreaType() {
        // Indexes values() with the stored ordinal; a value outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        return CloudPlatformAreaType.values()[cloudPlatformType];
    }

    public String getStoredFilename() {
        return repoFilename;
    }

    public String getStoredPath() {
        return repoPath;
    }
    
    /**
     * Writes the same field that getRepoFilename and getStoredFilename read.
     */
    public void setStoredFilename(String storedFilename) {
        this.repoFilename = storedFilename;
    }

    public void setStoredPath(String storedPath) {
        this.repoPath = storedPath;
    }
}
