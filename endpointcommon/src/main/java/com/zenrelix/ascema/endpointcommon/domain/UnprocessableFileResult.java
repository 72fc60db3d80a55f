/*
 * Reports a file or item the agent could not search as a result of its own: the job, device and
 * paths go to the base result, and the reason category, its error text and the item's link are
 * kept beside them, unchanged.
 */
package com.zenrelix.ascema.endpointcommon.domain;

import com.zenrelix.ascema.parsers.UnprocessableReason;

/**
 * Tells the manager that a file could not be searched, and why.
 */
public class UnprocessableFileResult extends BaseResult {

    private static final long serialVersionUID = 1L;

    private final UnprocessableReason type;
    private final String reason;
    private final String link;

    public UnprocessableFileResult(Job job, String deviceName, String filePath, String subPath,
            UnprocessableReason type, String reason, String link) {
        // Info is empty because no match text exists for an unsearched file.
        super(ResultType.UNPROCESSABLE_FILE_RESULT, job, deviceName, filePath, subPath, "");
        this.type = type;
        this.reason = reason;
        this.link = link;
    }

    public UnprocessableReason getType() {
        return type;
    }

    /**
     * @return the error text
     */
    public String getReason() {
        return reason;
    }

    public String getLink() {
        return link;
    }
}
