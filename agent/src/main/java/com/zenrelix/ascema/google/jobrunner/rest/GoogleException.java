package com.zenrelix.ascema.google.jobrunner.rest;

/**
 * A Google Workspace call that failed: no connection (status 0), a refused sign-in or an error
 * answer, with Google's message.
 */
public class GoogleException extends Exception {

    private static final long serialVersionUID = 42L;

    /**
     * 0 when no HTTP answer came. The search runner ends the whole search on 0 and skips the item
     * on any other status.
     */
    private final int status;

    public GoogleException(int status, String message) {
        super(message);
        this.status = status;
    }

    /**
     * The HTTP status of the answer; 0 when there was none.
     */
    public int getStatus() {
        return status;
    }
}
