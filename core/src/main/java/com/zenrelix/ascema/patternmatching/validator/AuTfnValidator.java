package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;

/**
 * An Australian Tax File Number: nine digits whose sum weighted 1, 4, 3, 7, 5, 8, 6, 9, 10 is a
 * multiple of 11; older eight-digit numbers are weighted 10, 7, 8, 4, 6, 3, 5, 1. Spaces and
 * dashes are ignored.
 */
public class AuTfnValidator implements IValidator {

    private static final long serialVersionUID = 1L;

    private static final int[] WEIGHTS_9 = {1, 4, 3, 7, 5, 8, 6, 9, 10};
    private static final int[] WEIGHTS_8 = {10, 7, 8, 4, 6, 3, 5, 1};

    @Override
    public boolean isValid(String candidate) {
        // Separators are stripped before the length test, so "123 456 782" and "123-456-782" both
        // count as nine digits.
        String d = candidate.replaceAll("[ \\-]", "");
        int[] weights;
        if (d.matches("\\d{9}")) {
            weights = WEIGHTS_9;
        } else if (d.matches("\\d{8}")) {
            weights = WEIGHTS_8;
        } else {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < weights.length; i++) {
            sum += (d.charAt(i) - '0') * weights[i];
        }
        // For example, 123456782 weighs 1+8+9+28+25+48+42+72+20 = 253 = 23 × 11, so it is valid.
        return sum % 11 == 0;
    }
}
