package com.zenrelix.ascema.endpointcommon.domain;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;

import java.util.List;

/**
 * The outcome of re-checking a file for a confirm command: the earlier matches with the status
 * the agent now gives them, for the search task that found them and any other task that found
 * the same file.
 */
public class ConfirmResult extends BaseResult {

    private static final long serialVersionUID = 1L;

    /**
     * Holds the searchInstanceId of the ConfirmCommand being answered.
     */
    private final String searchTaskId;
    private final String[] otherTaskIds;
    private final List<PatternMatchResult> results;

    public ConfirmResult(Job job,
            String deviceName,
            String filePath,
            String subPath,
            String searchTaskId,
            String[] otherTaskIds,
            List<PatternMatchResult> results) {
        // Confirm results carry no info text.
        super(ResultType.CONFIRM_RESULT, job, deviceName, filePath, subPath, "");
        this.searchTaskId = searchTaskId;
        // The array and the list are kept as passed, not copied.
        this.otherTaskIds = otherTaskIds;
        this.results = results;
    }

    /**
     * @return the search task instance whose results were confirmed
     */
    public String getSearchTaskId() {
        return searchTaskId;
    }

    public String[] getOtherTaskIds() {
        return otherTaskIds;
    }

    public List<PatternMatchResult> getResults() {
        return results;
    }
}
