package com.zenrelix.ascema.endpointcommon.domain;

/**
 * A search result whose item was copied into the manager's file repository.
 */
public interface IRetrievalResult extends ISearchResult {

    /**
     * @return the folder path of the stored copy
     */
    String getStoredPath();

    /**
     * The folder and the file name are set separately, and together they locate the stored copy.
     */
    void setStoredPath(String storedPath);

    /**
     * @return the file name of the stored copy
     */
    String getStoredFilename();

    void setStoredFilename(String storedFilename);

    CloudPlatformAreaType getCloudPlatformAreaType();
}
