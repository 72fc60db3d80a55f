package com.zenrelix.ascema.endpointcommon.domain;

/**
 * Asks an endpoint agent to quarantine a file, put a quarantined file back, or delete it for good.
 */
public class QuarantineCommand extends BaseCommand {

    private static final long serialVersionUID = 1L;

    /**
     * A boxed Long, so it may be null; nothing here checks it.
     */
    private final Long searchResultId;
    private final QuarantineAction action;
    /**
     * The file's original path.
     */
    private final String filePath;
    /**
     * Where the quarantined copy lies, without the encryption extension; used to revert or delete.
     */
    private final String quarantinedPath;
    private final String groupName;

    /**
     * Nothing is checked or copied; null arguments are kept as null.
     */
    public QuarantineCommand(Long searchResultId, QuarantineAction action, String filePath,
            String quarantinedPath, String groupName) {
        super(CommandType.QUARANTINE);
        this.searchResultId = searchResultId;
        this.action = action;
        this.filePath = filePath;
        this.quarantinedPath = quarantinedPath;
        this.groupName = groupName;
    }

    public Long getSearchResultId() {
        return searchResultId;
    }

    public QuarantineAction getAction() {
        return action;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getQuarantinedPath() {
        return quarantinedPath;
    }

    public String getGroupName() {
        return groupName;
    }
}
