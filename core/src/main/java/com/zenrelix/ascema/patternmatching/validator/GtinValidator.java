package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;

/**
 * A GTIN-8, GTIN-12 (UPC-A), GTIN-13 (EAN) or GTIN-14 whose last digit is the GS1 check digit:
 * from the right, the other digits weigh 3, 1, 3, ... and the check digit brings the sum to a
 * multiple of 10. Spaces and dashes are ignored.
 */
public class GtinValidator implements IValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean isValid(String candidate) {
        String d = candidate.replaceAll("[ \\-]", "");
        if (!d.matches("\\d{8}|\\d{12,14}")) {
            return false;
        }
        int sum = 0;
        int weight = 3;
        // The loop starts one digit left of the check digit, which always takes weight 3, so one
        // loop serves all four lengths.
        for (int i = d.length() - 2; i >= 0; i--) {
            sum += (d.charAt(i) - '0') * weight;
            weight = weight == 3 ? 1 : 3;
        }
        // The outer % 10 makes a sum that is already a multiple of 10 give check 0, not 10. For
        // example, a sum of 89 gives 1.
        int check = (10 - sum % 10) % 10;
        return check == d.charAt(d.length() - 1) - '0';
    }
}
