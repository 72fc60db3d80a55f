package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;

/**
 * A payment card number: 13 to 19 digits (spaces and dashes between them are ignored) that start
 * with a known issuer prefix and pass the Luhn check.
 */
public class CreditCardValidator implements IValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean isValid(String candidate) {
        String digits = candidate.replaceAll("[ \\-]", "");
        if (!digits.matches("\\d{13,19}")) {
            return false;
        }
        // The length is limited to 13 to 19 digits, so a Luhn-valid number of another length is
        // still refused.
        return hasKnownPrefix(digits) && luhn(digits);
    }

    /**
     * Visa 4; Mastercard 51-55 and 2221-2720; American Express 34, 37; Discover 6011, 644-649, 65;
     * Diners 30, 36, 38, 39; JCB 3528-3589; Maestro 50, 56-58, 63, 67; UnionPay 62.
     */
    private static boolean hasKnownPrefix(String d) {
        // At least 13 digits are guaranteed here, so these substrings and parses cannot fail.
        int two = Integer.parseInt(d.substring(0, 2));
        int three = Integer.parseInt(d.substring(0, 3));
        int four = Integer.parseInt(d.substring(0, 4));
        return d.charAt(0) == '4'
                || (two >= 51 && two <= 55)
                || (four >= 2221 && four <= 2720)
                || two == 34 || two == 37
                || four == 6011 || (three >= 644 && three <= 649) || two == 65
                || two == 30 || two == 36 || two == 38 || two == 39
                || (four >= 3528 && four <= 3589)
                || two == 50 || (two >= 56 && two <= 58) || two == 63 || two == 67
                || two == 62;
    }

    /**
     * Doubling every second digit from the right (less 9 when over 9), the sum is a multiple of
     * 10.
     */
    static boolean luhn(String digits) {
        int sum = 0;
        boolean doubleIt = false;
        // The loop works from the right, so the check digit is never doubled, whatever the length.
        // For example, 79927398713 sums to 70 and passes.
        for (int i = digits.length() - 1; i >= 0; i--) {
            int d = digits.charAt(i) - '0';
            if (doubleIt) {
                d *= 2;
                if (d > 9) {
                    // This is the same as adding the two digits of the product: 7 doubles to 14,
                    // which counts as 5.
                    d -= 9;
                }
            }
            sum += d;
            doubleIt = !doubleIt;
        }
        return sum % 10 == 0;
    }
}
