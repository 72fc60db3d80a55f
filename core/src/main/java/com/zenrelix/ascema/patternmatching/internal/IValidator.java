package com.zenrelix.ascema.patternmatching.internal;

import java.io.Serializable;

/**
 * Second check of a candidate that already has the right form, such as a check digit.
 */
public interface IValidator extends Serializable {

    /**
     * @param candidate the matched text; separators such as spaces or dashes may still be in it
     */
    boolean isValid(String candidate);
}
