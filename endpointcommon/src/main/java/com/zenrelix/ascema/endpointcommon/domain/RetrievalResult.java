package com.zenrelix.ascema.endpointcommon.domain;

/**
 * A search result that also carries the item's content, for the manager to store in the task's
 * file repository. The manager clears the content once it is written.
 */
public class RetrievalResult extends SearchResult implements IRetrievalResult {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty array rather than null, so content can be read before setContent is
     * called.
     */
    private byte[] content = new byte[0];
    private String storedPath = "";
    private String storedFilename = "";
    /**
     * Emails go into a folder of their own in the repository.
     */
    private boolean isEmail = false;

    public RetrievalResult(Job job,
            String deviceName,
            String filePath,
            String subPath,
            String info,
            String link,
            NamedArea namedArea,
            FileDates fileDates,
            String lastModifiedBy,
            String userOrOtherName,
            String owner,
            String permissions) {
        super(ResultType.RETRIEVAL_RESULT, job, deviceName, filePath, subPath, info, link, namedArea,
                fileDates, lastModifiedBy, userOrOtherName, owner, permissions);
    }

    /**
     * Returns the array held, not a copy.
     */
    public byte[] getContent() {
        return content;
    }

    /**
     * Keeps the array given without copying it, so later changes by the caller show in the result.
     */
    public void setContent(byte[] content) {
        this.content = content;
    }

    @Override
    public String getStoredPath() {
        return storedPath;
    }

    @Override
    public void setStoredPath(String storedPath) {
        this.storedPath = storedPath;
    }

    @Override
    public String getStoredFilename() {
        return storedFilename;
    }

    @Override
    public void setStoredFilename(String storedFilename) {
        this.storedFilename = storedFilename;
    }

    public boolean isIsEmail() {
        return isEmail;
    }

    public void setIsEmail(boolean isEmail) {
        this.isEmail = isEmail;
    }

    /**
     * The cloud area the item came from, NONE for files on an endpoint.
     */
    @Override
    public CloudPlatformAreaType getCloudPlatformAreaType() {
        // Read through the named area, which must be set for this to work.
        return getNamedArea().getCloudAreaType();
    }
}
