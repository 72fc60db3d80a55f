/*
 * Re-runs pattern matching over one stored file and keeps only the hits that meet each pattern's
 * minimum count and confidence. getMatching extracts the text with Tika and passes it, with the
 * file name, to Matcher. It then tallies the hits per pattern name and filters each hit against
 * its PatternConfig. The filtered list is cached per path in the instance, so a runner reused
 * across calls parses each path once.
 */
package com.zenrelix.ascema.managerservice.controllers.retrieval;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.endpointcommon.domain.PatternConfig;
import com.zenrelix.ascema.patternmatching.Matcher;
import com.zenrelix.ascema.patternmatching.internal.PatternCheckCollection;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tika.Tika;
import org.apache.tika.exception.TikaException;

/**
 * To run sub searches
 *
 */
public class SubSearchRunner {


    /**
     * One Tika facade serves every file this runner parses.
     */
    private final Tika tika = new Tika();

    /**
     * A cache of filtered results per file path.
     */
    private final Map<Path, List<PatternMatchResult>> resultCache = new HashMap<>();

    /**
     * A cached path returns the earlier result even if this call passes different patternConfigs.
     */
    List<PatternMatchResult> getMatching(Path path, String filename, Collection<PatternConfig> patternConfigs) throws IOException {

        if(resultCache.containsKey(path)) {
            return resultCache.get(path);
        }

        final String parsedText = readFileContents(path);

       final List<PatternMatchResult> raw = Matcher.getResult(
                filename,
                "",
                parsedText,
               new PatternCheckCollection(patternConfigs, false));
        // A null from the matcher gives an empty list that is not cached, so that path is parsed
        // again on the next call.
        if(raw == null) {
            return Collections.emptyList();
        }

        final Map<String, Integer> matchTotals = getNumMatchesPerPattern(raw);

        final List<PatternMatchResult> filtered = new ArrayList<>();

        for(final PatternMatchResult pmr : raw) {
            final PatternConfig patConfig = getPatternConfigFromName(pmr.getName(), patternConfigs);
            final int minMatches = patConfig.getMinMatches();
            // Counts cover all raw hits for the pattern before the confidence check. For example,
            // raw names A, A, B with a minimum of 2 for both keep the two A hits and drop B.
            if(matchTotals.get(pmr.getName()) >= minMatches) {
                // Compares enum positions: a hit is kept when its confidence sits at or after the
                // configured one in the enum's declared order.
                if(pmr.getConfidence().ordinal() >= patConfig.getConfidence().ordinal()) {
                    filtered.add(pmr);
                }
            }
        }

        resultCache.put(path, filtered);

        return filtered;
    }

    /**
     * Tika parse failures are logged and give empty text, so matching still runs with only the
     * file name; an IOException goes to the caller.
     */
    private String readFileContents(Path path) throws IOException {
        try {
            return tika.parseToString(path.toFile());
        }
        catch (TikaException ex) {
            Logger.getLogger(SubSearchManager.class.getName()).log(Level.SEVERE, null, ex);
        }
        return "";
    }


    // Utilities

    private Map<String,Integer> getNumMatchesPerPattern(final List<PatternMatchResult> pats) {
        final Map<String,Integer> ret = new HashMap<>();
        for(final PatternMatchResult res : pats) {
            Integer i = ret.getOrDefault(res.getName(), 0);
            i++;
            ret.put(res.getName(), i);
        }

        return ret;
    }

    private PatternConfig getPatternConfigFromName(final String patternName,
                                                   final Collection<PatternConfig> patternConfigs) {
        for(final PatternConfig pc : patternConfigs) {
            if(pc.getName().equals(patternName)) {
                return pc;
            }
        }

        return null;
    }

}
