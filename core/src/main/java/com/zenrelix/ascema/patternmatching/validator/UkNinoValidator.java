package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;

import java.util.Locale;
import java.util.Set;

/**
 * A UK National Insurance number: two prefix letters, six digits and a suffix A-D. The first
 * letter is not D, F, I, Q, U or V, the second not D, F, I, O, Q, U or V, and the prefixes BG,
 * GB, KN, NK, NT, TN and ZZ are never issued. Spaces are ignored and case does not matter.
 */
public class UkNinoValidator implements IValidator {

    private static final long serialVersionUID = 1L;

    private static final Set<String> NOT_ISSUED = Set.of("BG", "GB", "KN", "NK", "NT", "TN", "ZZ");

    @Override
    public boolean isValid(String candidate) {
        // The suffix letter is required, so a number given without it is refused.
        String n = candidate.replace(" ", "").toUpperCase(Locale.ROOT);
        // These classes already leave out the barred single letters, so only the whole prefixes in
        // NOT_ISSUED remain to be checked.
        if (!n.matches("[A-CEGHJ-PR-TW-Z][A-CEGHJ-NPR-TW-Z]\\d{6}[A-D]")) {
            return false;
        }
        return !NOT_ISSUED.contains(n.substring(0, 2));
    }
}
