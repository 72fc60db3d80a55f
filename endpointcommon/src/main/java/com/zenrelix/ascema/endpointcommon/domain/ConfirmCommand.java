package com.zenrelix.ascema.endpointcommon.domain;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;

import java.util.List;

/**
 * Asks the agent holding a file to scan it again and report whether its earlier matches are still
 * there.
 */
public class ConfirmCommand extends BaseCommand {

    private static final long serialVersionUID = 1L;

    /**
     * The search task instance whose results are being confirmed.
     */
    private final String searchInstanceId;
    /**
     * Other task instances that found the same file, so their results are updated too.
     */
    private final String[] otherTaskIds;
    private final String deviceId;
    /**
     * The matches found earlier, checked against the file's current content.
     */
    private final List<PatternMatchResult> results;
    private final String filePath;
    private final String subPath;
    /**
     * Where the agent finds the item again; for cloud items this encodes the item's ids rather
     * than being a file path.
     */
    private final String confirmPath;
    private final NamedArea area;

    /**
     * An empty command, as held by the built-in confirm template.
     */
    public ConfirmCommand() {
        // otherTaskIds is an empty array rather than null, so code that loops over it needs no
        // null check. The other fields stay null.
        this(null, new String[0], null, null, null, null, null, null);
    }

    public ConfirmCommand(String searchInstanceId, String[] otherTaskIds, String deviceId,
            List<PatternMatchResult> results, String filePath, String subPath, String confirmPath,
            NamedArea area) {
        super(CommandType.CONFIRM);
        this.searchInstanceId = searchInstanceId;
        // The array and the list are kept as passed, not copied.
        this.otherTaskIds = otherTaskIds;
        this.deviceId = deviceId;
        this.results = results;
        this.filePath = filePath;
        this.subPath = subPath;
        // Kept apart from filePath, which is the path recorded with the results.
        this.confirmPath = confirmPath;
        this.area = area;
    }

    public String getSearchInstanceId() {
        return searchInstanceId;
    }

    public String[] getOtherTaskIds() {
        return otherTaskIds;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public List<PatternMatchResult> getResults() {
        return results;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getSubPath() {
        return subPath;
    }

    public String getConfirmPath() {
        return confirmPath;
    }

    public NamedArea getArea() {
        return area;
    }
}
