package com.zenrelix.ascema.core.jobrunner;

/**
 * How confirming an item's earlier matches ended.
 */
public enum ConfirmResultType {
    /**
     * None of the matches is there any more: they are resolved.
     */
    ALL_OK,
    /**
     * Some matches are still there.
     */
    SOME_FAILED,
    /**
     * Nothing was left to check (the item or part is gone); the matches keep their status.
     */
    ALL_OK_RESULTS_NOT_CHANGED,
    /**
     * The item could not be checked; the matches keep their status.
     */
    ALL_FAILED_RESULTS_NOT_CHANGED
}
