package com.zenrelix.ascema.endpointcommon.domain;

/**
 * Tells the manager that a file could not be searched because it is password protected.
 */
public class PasswordProtectedResult extends BaseResult {

    private static final long serialVersionUID = 1L;

    private final String reason;
    private final String link;

    /**
     * The reason and link are kept as given; neither is checked, and null stays null.
     */
    public PasswordProtectedResult(Job job, String deviceName, String filePath, String subPath, String reason, String link) {
        super(ResultType.PASSWORD_PROTECTED_RESULT, job, deviceName, filePath, subPath, "");
        this.reason = reason;
        this.link = link;
    }

    /**
     * @return the parser's message
     */
    public String getReason() {
        return reason;
    }

    public String getLink() {
        return link;
    }
}
