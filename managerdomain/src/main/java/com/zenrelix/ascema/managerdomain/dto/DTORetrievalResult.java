package com.zenrelix.ascema.managerdomain.dto;

import java.time.Instant;

/**
 * Light form of a stored retrieval result: a {@link DTOResult} plus the path of the file in the
 * repository. The constructor argument order is the order the query uses, repoPath last.
 */
public class DTORetrievalResult extends DTOResult {

    private final String repoPath;

    public DTORetrievalResult(Long id, String userId, String deviceId, String filePath, String deviceName,
            String owner, String userStr, String lastModifiedBy, String area, Instant eventDate,
            String taskInstanceId, String link, String repoPath) {
        // The first twelve arguments go to DTOResult unchanged and in its order. Only repoPath is
        // kept here, so reordering DTOResult's parameters means reordering these.
        super(id, userId, deviceId, filePath, deviceName, owner, userStr, lastModifiedBy, area, eventDate,
                taskInstanceId, link);
        this.repoPath = repoPath;
    }

    public String getRepoPath() {
        return repoPath;
    }
}
