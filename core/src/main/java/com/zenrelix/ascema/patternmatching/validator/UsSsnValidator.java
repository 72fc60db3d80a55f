package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;

/**
 * A US Social Security number AAA-GG-SSSS as the SSA issues them: the area is not 000, 666 or
 * 900-999, the group not 00 and the serial not 0000. Spaces and dashes are ignored.
 */
public class UsSsnValidator implements IValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean isValid(String candidate) {
        String d = candidate.replaceAll("[ \\-]", "");
        if (!d.matches("\\d{9}")) {
            return false;
        }
        int area = Integer.parseInt(d.substring(0, 3));
        int group = Integer.parseInt(d.substring(3, 5));
        int serial = Integer.parseInt(d.substring(5));
        // Each field is tested separately. For example, 123-45-0000 fails only on its serial.
        return area != 0 && area != 666 && area < 900 && group != 0 && serial != 0;
    }
}
