package com.zenrelix.ascema.core.jobrunner;

import com.zenrelix.ascema.parsers.ParseResult;

/**
 * Checks the parts of an item being confirmed for the matches found there before.
 */
public interface IConfirmCallback {

    /**
     * @param filePath the item's path, as its results have it
     * @return true when none of the earlier matches is still in the part
     */
    boolean confirm(String filePath, ParseResult res);
}
