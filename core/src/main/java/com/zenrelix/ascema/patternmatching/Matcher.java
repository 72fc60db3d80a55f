/*
 * Runs a set of pattern checks over one document's text, filename and metadata, and gathers their
 * results. Each kind of check is fed its input in turn: tokens, filename, similarity hash,
 * metadata, then full text. Only after all of these does every pattern return its results. Token
 * patterns' results pass through ConfidenceAdjuster before they are added. The same
 * SurroundingTextSetter is given to the token and full-text checks and to getResults.
 */
package com.zenrelix.ascema.patternmatching;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.patternmatching.internal.IPatternCheck;
import com.zenrelix.ascema.patternmatching.internal.PatternCheckCollection;
import com.zenrelix.ascema.patternmatching.internal.SurroundingTextSetter;
import com.zenrelix.ascema.patternmatching.patterns.similar.SimilarHashCreator;
import com.zenrelix.ascema.tokeniser.PatternsTokeniser;
import com.zenrelix.ascema.tokeniser.Token;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Matcher {

    /**
     * The testing and DB entry points pass an empty filename and an empty metadata map, so
     * filename and metadata patterns only ever see those.
     */
    public static List<PatternMatchResult> getResultTesting(String parsedText, IPatternCheck pat){
        return getResultPriv("", Collections.emptyMap(), parsedText, new PatternCheckCollection(pat));
    }
    public static List<PatternMatchResult> getResultTesting(String parsedText, Collection<IPatternCheck> pats){
        PatternCheckCollection coll = new PatternCheckCollection(pats);
        return getResultPriv("", Collections.emptyMap(), parsedText, coll);
    }

    public static List<PatternMatchResult> getResultDB(String parsedText, PatternCheckCollection activePatterns){
        return getResultPriv("", Collections.emptyMap(), parsedText, activePatterns);
    }

    public static List<PatternMatchResult> getResult(String filename, String parsedText, Map<String, String> metadata, PatternCheckCollection activePatterns){
        return getResultPriv(filename, metadata, parsedText, activePatterns);
    }

    private static List<PatternMatchResult> getResultPriv(String filename, Map<String, String> metadata, String parsedText, PatternCheckCollection activePatterns){
        List<PatternMatchResult> ret = new ArrayList<>();

        try {
            SurroundingTextSetter ts = new SurroundingTextSetter();
            List<IPatternCheck> byToks = activePatterns.getByTokenPatterns();
            if (!byToks.isEmpty()) {
                // Tokenising is skipped when there are no token patterns. Each token is offered to
                // every token pattern before the next token is read, and the tokeniser is closed
                // by try-with-resources.
                try (PatternsTokeniser tokeniser = new PatternsTokeniser(parsedText)) {
                    while (tokeniser.hasMoreTokens()) {
                        Token tok = tokeniser.getNextToken();
                        byToks.forEach(pat -> pat.check(tok, ts));
                    }
                }
            }
            if (!activePatterns.getFilenamePatterns().isEmpty()) {
                activePatterns.getFilenamePatterns().forEach(pat -> pat.checkFilename(filename));
            }
            if (!activePatterns.getByHashPatterns().isEmpty()) {
                // When no hash can be created, hash patterns are given nothing to compare.
                Optional<String> hash = SimilarHashCreator.createHash(parsedText);
                if (hash.isPresent()) {
                    activePatterns.getByHashPatterns().stream().forEach(pat -> {
                        pat.compareHash(hash.get());
                    });
                }
            }
            if (!activePatterns.getMetadataPatterns().isEmpty()) {
                activePatterns.getMetadataPatterns().forEach(pat -> pat.checkMetadata(metadata));
            }
            if (!activePatterns.getByFullTextPatterns().isEmpty()) {
                activePatterns.getByFullTextPatterns().stream().forEach(pat -> {
                    pat.checkFullText(parsedText, ts);
                });
            }

            // This must run after every feeding step above, since results are collected only here.
            activePatterns.getAll().forEach(pat -> {
                List<PatternMatchResult> matches = pat.getResults(ts);
                if (matches.isEmpty() == false) {
                    if (pat.isByTokenPattern()) {//confidence adjustments only apply to token patterns
                        ConfidenceAdjuster.incOrDecForMultipleMatches(filename, matches, pat.getCountTokensPassRegexFailValidation());
                    }
                    ret.addAll(matches);
                }
            });
        } catch (java.lang.OutOfMemoryError ex){
            Logger.getLogger(Matcher.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ret;
    }

}
