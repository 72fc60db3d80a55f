package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;

/**
 * An Australian Business Number: eleven digits; with one taken from the first digit, their sum
 * weighted 10, 1, 3, 5, 7, 9, 11, 13, 15, 17, 19 is a multiple of 89. Spaces are ignored.
 */
public class AuAbnValidator implements IValidator {

    private static final long serialVersionUID = 1L;

    private static final int[] WEIGHTS = {10, 1, 3, 5, 7, 9, 11, 13, 15, 17, 19};

    @Override
    public boolean isValid(String candidate) {
        String d = candidate.replace(" ", "");
        // A leading 0 is refused, so the first digit less one is never negative.
        if (!d.matches("[1-9]\\d{10}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < WEIGHTS.length; i++) {
            int digit = d.charAt(i) - '0';
            if (i == 0) {
                digit--;
            }
            sum += digit * WEIGHTS[i];
        }
        // The largest possible sum is 9·10 + 9·(1+3+...+19) = 90 + 900 = 990, so int cannot
        // overflow.
        return sum % 89 == 0;
    }
}
