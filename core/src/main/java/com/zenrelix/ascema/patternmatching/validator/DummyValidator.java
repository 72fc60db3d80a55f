package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;

/**
 * For patterns whose form is the whole check: every candidate is valid.
 */
public class DummyValidator implements IValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean isValid(String candidate) {
        // This returns true for any input, the empty string included.
        return true;
    }
}
