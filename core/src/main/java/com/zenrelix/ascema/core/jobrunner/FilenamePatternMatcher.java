package com.zenrelix.ascema.core.jobrunner;

import com.zenrelix.ascema.endpointcommon.domain.PatternConfig;
import com.zenrelix.ascema.patternmatching.internal.IPatternCheck;
import com.zenrelix.ascema.patternmatching.internal.PatternCheckCollection;

import java.util.List;
import java.util.Set;

/**
 * Tells whether a file name matches one of a search's file name patterns, so a file whose
 * extension the search leaves out is still reported by name. The patterns are built once; the
 * check keeps no state, so one matcher serves every thread of a search.
 */
public class FilenamePatternMatcher {

    private final List<IPatternCheck> filenamePatterns;

    public FilenamePatternMatcher(Set<PatternConfig> patterns) {
        // With an empty list, every name fails to match, so nothing is reported by name.
        filenamePatterns = new PatternCheckCollection(patterns, true).getFilenamePatterns();
    }

    /**
     * @param filename the file's name, without its folder
     */
    public boolean matches(String filename) {
        // A null or empty name never matches, and the patterns are not asked.
        if (filename == null || filename.isEmpty()) {
            return false;
        }
        // The first pattern that matches ends the check, so the order of the patterns changes only
        // how much work is done.
        for (IPatternCheck pat : filenamePatterns) {
            if (pat.reusableMatches(filename)) {
                return true;
            }
        }
        return false;
    }
}
