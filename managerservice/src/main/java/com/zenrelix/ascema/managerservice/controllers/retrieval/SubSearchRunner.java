/*
 * Runs a set of patterns against one parsed file and keeps only the matches that meet each
 * pattern's minimum count and confidence, caching the outcome per path. getMatching hands the file
 * to the recursive parser, whose callback runs the matcher over each parse result's text and
 * metadata, then filters the raw hits using getNumMatchesPerPattern and getPatternConfigFromName.
 * One instance keeps its cache for its whole life, so a path seen before returns its stored list
 * even if later calls pass different patterns or filenames.
 */
package com.zenrelix.ascema.managerservice.controllers.retrieval;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.endpointcommon.domain.PatternConfig;
import com.zenrelix.ascema.parsers.IParserCallback;
import com.zenrelix.ascema.parsers.ParseResult;
import com.zenrelix.ascema.parsers.ParserFactory;
import com.zenrelix.ascema.parsers.ParserHints;
import com.zenrelix.ascema.parsers.ParserRecursive;
import com.zenrelix.ascema.parsers.exceptions.PasswordProtectedWithMetadataException;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;
import com.zenrelix.ascema.patternmatching.Matcher;
import com.zenrelix.ascema.patternmatching.internal.PatternCheckCollection;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class searches one doc against patterns... and returns the result of the search
 *
 */
public class SubSearchRunner {

    private static final System.Logger LOG = System.getLogger(SubSearchRunner.class.getName());
  
    private final ParserRecursive parser;
    // cache of match results per file path
    // avoids parsing the same file multiple times
    private final Map<Path, List<PatternMatchResult>> resultCache = new HashMap<>();
    
    public SubSearchRunner() {
        parser = ParserFactory.buildRecurisveParser();
    }
    
    List<PatternMatchResult>  getMatching(Path path, String filename, Collection<PatternConfig> patternConfigs) throws IOException {
        
        
        List<PatternMatchResult> ret = new ArrayList<>();
        
        // A cached list is returned as the same object, so every caller for that path shares it.
        if (resultCache.containsKey(path)) {
            return resultCache.get(path);
        }
       
        // Matches reach ret only from inside the callback, so the list is complete only once parse
        // returns; if parse returns after just the warning callbacks, an empty list is cached for
        // the path.
        parser.parse(ParserHints.fromJustFilePath(filename), path, new IParserCallback() {

            @Override
            public void callback(ParseResult result) {
                List<PatternMatchResult> raw = Matcher.getResult(
                        filename, result.getText(), result.getMetadata().getMetadataAsMap(),
                        new PatternCheckCollection(patternConfigs, false)
                );

                if (raw == null) {
                    return;
                }

                // Totals count every raw hit per pattern name before the confidence check. For
                // example, with a minimum of 3 and three hits (two at the required confidence, one
                // below), the total of 3 passes, and then two hits are kept.
                Map<String, Integer> matchTotals = getNumMatchesPerPattern(raw);

                for (PatternMatchResult pmr : raw) {
                    PatternConfig patConfig = getPatternConfigFromName(pmr.getName(), patternConfigs);
                    int minMatches = patConfig.getMinMatches();
                    
                    if (matchTotals.get(pmr.getName()) < minMatches) {
                        continue;
                    }
                    // Confidence is compared by enum ordinal, so a hit passes when its constant is
                    // declared at or after the pattern's required one.
                    if (pmr.getConfidence().ordinal() < patConfig.getConfidence().ordinal()) {
                            continue;
                    }
                    ret.add(pmr);
                }
            }

            @Override
            public void onUnProcessable(UnprocessableFileException ex) {
                LOG.log(System.Logger.Level.WARNING, ex.getReasonString());
            }

            @Override
            public void onPasswordProtected(PasswordProtectedWithMetadataException ex) {
                LOG.log(System.Logger.Level.WARNING, ex.getMessage());
            }

        });

        // add this result to the cache
        resultCache.put(path, ret);

        return ret;
    }
    
    /**
     * Returns number of matches per pattern name
     */
    private Map<String, Integer> getNumMatchesPerPattern(List<PatternMatchResult> pats) {

        Map<String, Integer> ret = new HashMap<>();
        for (PatternMatchResult res : pats) {
            Integer i = ret.getOrDefault(res.getName(), 0);
            ret.put(res.getName(), i + 1);
        }

        return ret;
    }
    
    /**
     * Does a linear scan and returns the first config with an equal name, or null when none
     * matches.
     */
    private PatternConfig getPatternConfigFromName(String patternName, Collection<PatternConfig> patternConfigs) {
        for (PatternConfig pc : patternConfigs) {
            if (pc.getName().equals(patternName)) {
                return pc;
            }
        }
        
        return null;
    }
}
