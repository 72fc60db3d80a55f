package com.zenrelix.ascema.core.jobrunner;

import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.endpointcommon.domain.RetrievalResult;

import java.util.Optional;

/**
 * Makes the result of a retrieval job for a part that matched, with the part's content, which
 * only the runner of the platform knows how to fetch.
 */
@FunctionalInterface
public interface IRetrievalResultCreator {

    /**
     * @param partName the part's name in its item, reported as the result's sub path
     * @return empty to report the match without content
     */
    Optional<RetrievalResult> create(FileInfoSubPart part, String partName);
}
