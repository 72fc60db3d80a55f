/*
 * Contract for a pattern that can be run against tokens, full text, a hash, a filename or a
 * metadata map. Each check hook defaults to doing nothing and each is... flag defaults to false,
 * so an implementation overrides only the hooks for the input it handles and sets the matching
 * flag. Matches gathered by the hooks are read back through hasResults and getResults.
 */
package com.zenrelix.ascema.patternmatching.internal;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.pattern.IDisplayPattern;
import com.zenrelix.ascema.tokeniser.Token;

import java.util.List;
import java.util.Map;

/**
 * This probably needs to be split into two or three interfaces, one for metadata
 * one for file based and one for token based
 */
@SuppressWarnings("PMD.MethodNamingConventions")
public interface IPatternCheck extends IDisplayPattern {

    default void check(Token tok, SurroundingTextSetter textsetter) {}
    default void checkFullText(String text, SurroundingTextSetter textsetter) {}
    default void compareHash(String otherHash) {}
    default void checkFilename(String filename) {}
    default void checkMetadata(Map<String, String> md) {}
    /**
     * A default of false means a pattern without its own filename regex never reports a reusable
     * match.
     */
    default boolean reusableMatches(String filename) {return false;}

    default boolean isByTokenPattern() {return false;}
    default boolean isByFullTextPattern() {return false;}
    default boolean isByHashPattern() {return false;}
    default boolean isFilenamePattern() {return false;}
    default boolean isMetadataPattern() {return false;}
    default boolean isClassificationPattern() {return false;}

    List<PatternMatchResult> getResults(SurroundingTextSetter textSetter);
    boolean hasResults(SurroundingTextSetter ts);
    String redact(String match, char redactChar);
    int getCountTokensPassRegexFailValidation();
}
