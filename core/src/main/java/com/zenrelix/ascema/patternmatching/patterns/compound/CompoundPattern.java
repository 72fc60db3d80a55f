/*
 * Combines two patterns with an operator into one pattern. Each scanning entry point forwards
 * input to whichever side handles that kind of input. For full text and filenames, the right side
 * runs only when the operator is OR or the left side already has results. getResults merges both
 * sides through the operator, renames the results after the compound and gives them all the
 * highest confidence among them. fromName rebuilds an instance from a length-prefixed string that
 * names the operator and both operands, deserialised through the pattern factory.
 */
package com.zenrelix.ascema.patternmatching.patterns.compound;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.pattern.ClassificationLabels;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.PatternFactory;
import com.zenrelix.ascema.patternmatching.internal.IPatternCheck;
import com.zenrelix.ascema.patternmatching.internal.SurroundingTextSetter;
import com.zenrelix.ascema.patternmatching.internal.operator.OperatorFactory;
import com.zenrelix.ascema.patternmatching.internal.operator.OperatorType;
import com.zenrelix.ascema.patternmatching.internal.operator.PatternOperator;
import com.zenrelix.ascema.tokeniser.Token;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;

public class CompoundPattern extends DisplayCompoundPattern implements IPatternCheck {

    private static final Logger LOG = Logger.getLogger(CompoundPattern.class.getName());

    private static final long serialVersionUID = 1L;

    private final IPatternCheck left;

    private final IPatternCheck right;

    private final PatternOperator operator;

    /**
     * Private; instances come only from fromName or createForUnitTest.
     */
    private CompoundPattern(IPatternCheck left, IPatternCheck right, PatternOperator operator) {
        super(left, right, operator);
        this.left = left;
        this.right = right;
        this.operator = operator;
    }

    public static CompoundPattern createForUnitTest(IPatternCheck left, IPatternCheck right, PatternOperator operator) {
        return new CompoundPattern(left, right, operator);
    }

    /**
     * After "COMPOUND:", three fields follow, each a decimal length and then that many characters:
     * operator, left name, right name. Trace "COMPOUND:2OR3abc4defg": the operator is "OR", i
     * moves to 3, the left name is "abc", i moves to 8, and the right name is "defg". Lengths
     * rather than delimiters bound the operands, so operand names may contain any characters.
     */
    public static Optional<CompoundPattern> fromName(String name) {
        try {
            String rest = name.substring("COMPOUND:".length());
            StringBuilder builder = new StringBuilder();
            int i;
            for (i = 0; i < rest.length(); i++) {
                Character c = rest.charAt(i);
                if (!Character.isDigit(c)) {
                    break;
                }
                builder.append(c);
            }
            // A field with no leading digits leaves the builder empty, and parseInt throws
            // NumberFormatException, which the catch below handles.
            int strLen = Integer.parseInt(builder.toString());
            String opStr = rest.substring(i, i+strLen);
            i += strLen;
            builder = new StringBuilder();
            for (; i < rest.length(); i++) {
                Character c = rest.charAt(i);
                if (!Character.isDigit(c)) {
                    break;
                }
                builder.append(c);
            }
            strLen = Integer.parseInt(builder.toString());
            String lhsStr = rest.substring(i, i+strLen);
            i += strLen;
            builder = new StringBuilder();
            for (; i < rest.length(); i++) {
                Character c = rest.charAt(i);
                if (!Character.isDigit(c)) {
                    break;
                }
                builder.append(c);
            }
            strLen = Integer.parseInt(builder.toString());
            String rhsStr = rest.substring(i, i+strLen);
            // Operands are rebuilt with empty context words. A failure on either side or on the
            // operator yields an empty Optional.
            Optional<IPatternCheck> leftOpt = PatternFactory.deserialisePattern(lhsStr, PatternContextWords.empty());
            Optional<IPatternCheck> rightOpt = PatternFactory.deserialisePattern(rhsStr, PatternContextWords.empty());
            Optional<PatternOperator> opOpt = OperatorFactory.fromString(opStr);
            if (leftOpt.isPresent() && rightOpt.isPresent() && opOpt.isPresent()) {
                return Optional.of(new CompoundPattern(leftOpt.get(), rightOpt.get(), opOpt.get()));
            }
        } catch (Throwable t) {
            LOG.warning(t.getMessage());
        }
        return Optional.empty();
    }

    @Override
    public Set<String> getDefaultContextWords() {
        Set<String> ret = new HashSet<>(left.getDefaultContextWords());
        ret.addAll(right.getDefaultContextWords());
        return ret;
    }

    @Override
    public ClassificationLabels getClassificationLabels() {
        return ClassificationLabels.empty();
    }

    @Override
    public Set<String> getTags() {
        Set<String> ret = new HashSet<>(left.getTags());
        ret.addAll(right.getTags());
        return ret;
    }

    /**
     * Metadata, tokens and hashes go to both capable sides unconditionally, whatever the operator.
     */
    @Override
    public void checkMetadata(Map<String, String> md) {
        if (left.isMetadataPattern()) {
            left.checkMetadata(md);
        }
        if (right.isMetadataPattern()) {
            right.checkMetadata(md);
        }
    }

    @Override
    public void check(Token tok, SurroundingTextSetter ts) {
        if (left.isByTokenPattern()) {
            left.check(tok, ts);
        }
        if (right.isByTokenPattern()) {
            right.check(tok, ts);
        }
    }

    @Override
    public void compareHash(String otherHash) {
        if (left.isByHashPattern()) {
            left.compareHash(otherHash);
        }
        if (right.isByHashPattern()) {
            right.compareHash(otherHash);
        }
    }

    @Override
    public void checkFullText(String text, SurroundingTextSetter ts) {
        if (left.isByFullTextPattern()) {
            left.checkFullText(text, ts);
        }
        // For operators other than OR, the full-text scan of the right side is skipped unless the
        // left side already produced results. For OR, both sides always scan.
        if (operator.getType().equals(OperatorType.OR) || left.hasResults(ts)) {
            if (right.isByFullTextPattern()) {
                right.checkFullText(text, ts);
            }
        }
    }

    @Override
    public void checkFilename(String filename) {
        if (left.isFilenamePattern()) {
            left.checkFilename(filename);
        }
        // Same rule as checkFullText; the left side is asked hasResults with a null setter.
        if (operator.getType().equals(OperatorType.OR) || left.hasResults(null)) {
            if (right.isFilenamePattern()) {
                right.checkFilename(filename);
            }
        }
    }

    /**
     * With OR, the right side is consulted only when the left returned false. With any other
     * operator, the right side is always consulted when it is a filename pattern, and its answer
     * replaces the left's.
     */
    @Override
    public boolean reusableMatches(String filename) {
        boolean ret = false;
        if (left.isFilenamePattern()) {
            ret = left.reusableMatches(filename);
        }
        if (!operator.getType().equals(OperatorType.OR) || !ret) {
            if (right.isFilenamePattern()) {
                ret = right.reusableMatches(filename);
            }
        }
        return ret;
    }

    public static String getJoiner() {
        return " - ";
    }

    public static String getCompoundDisplayName(String compoundPatternDisplayName, String matchingPatternName) {
        return compoundPatternDisplayName + getJoiner() + matchingPatternName;
    }

    /**
     * Splits at the last joiner and returns the compound names before it. For example, "A - B -
     * match" gives ["A","B"]. The joiner at index 0 or absent returns the whole input as one
     * element.
     */
    public static List<String> getCompoundPatternNamesWithoutMatchingPart(String in) {
        int i = in.lastIndexOf(getJoiner());
        if (i > 0) {
            return Arrays.asList(in.substring(0, i).split(getJoiner()));
        }
        return Collections.singletonList(in);
    }

    /**
     * For example, "A - B - match" gives "match". If the joiner is absent, at index 0 or at the
     * very end, the input comes back unchanged.
     */
    public static String getJustMatchingPart(String in) {
        String joiner = getJoiner();
        int len = joiner.length();
        int i = in.lastIndexOf(joiner);
        if (i > 0 && in.length() > i + len) {
            return in.substring(i+len);
        }
        return in;
    }

    /**
     * True when either side has results. The right side is queried only when the left has none.
     */
    @Override
    public boolean hasResults(SurroundingTextSetter ts) {
        boolean leftHasResults = left.hasResults(ts);
        if (leftHasResults && operator.getType().equals(OperatorType.OR)) {
            return true;
        }
        return leftHasResults || right.hasResults(ts);
    }

    @Override
    public List<PatternMatchResult> getResults(SurroundingTextSetter ts) {
        // After the operator merges both lists, every result takes this compound's name. Except
        // under NOT, the display name is prefixed with the compound's. If the merged list holds
        // HIGH and LOW results, both end as HIGH. An empty list leaves maxConf at NONE and changes
        // nothing.
        List<PatternMatchResult> ret = operator.operate(left.getResults(ts), right.getResults(ts));
        Confidence maxConf = Confidence.NONE;
        for (PatternMatchResult pm : ret) {
            pm.setName(getName());
            if (!operator.getType().equals(OperatorType.NOT)) {
                pm.setDisplayName(getCompoundDisplayName(getDisplayName(), pm.getDisplayName()));
            }
            if (pm.getConfidence().isHigherConfidence(maxConf)) {
                maxConf = pm.getConfidence();
            }
        }
        for (PatternMatchResult pm : ret) {
            pm.setConfidence(maxConf);
        }
        return ret;
    }

    /**
     * Redaction is delegated to the first side whose current results contain exactly this text.
     * Otherwise a match shorter than 8 characters is fully masked, and a longer one keeps its last
     * four characters: "1234567890" becomes "******7890".
     */
    @Override
    public String redact(String match, char redactChar) {

        for (PatternMatchResult pm : left.getResults(new SurroundingTextSetter())) {
            if (match.equals(pm.getMatchingText())) {
                return left.redact(match, redactChar);
            }
        }

        for (PatternMatchResult pm : right.getResults(new SurroundingTextSetter())) {
            if (match.equals(pm.getMatchingText())) {
                return right.redact(match, redactChar);
            }
        }

        if (match.length() < 8) {
            char[] mask = new char[match.length()];
            Arrays.fill(mask, redactChar);
            return new String(mask);
        }
        char[] mask = new char[match.length() - 4];
        Arrays.fill(mask, redactChar);
        return new String(mask) + match.substring(match.length() - 4);

    }

    @Override
    public int getCountTokensPassRegexFailValidation() {
        return left.getCountTokensPassRegexFailValidation() + right.getCountTokensPassRegexFailValidation();
    }

    /**
     * Each capability flag is the OR of both sides, so the compound receives any input that either
     * side can handle.
     */
    @Override
    public boolean isMetadataPattern() {
        return left.isMetadataPattern() || right.isMetadataPattern();
    }

    @Override
    public boolean isByTokenPattern() {
        return left.isByTokenPattern() || right.isByTokenPattern();
    }

    @Override
    public boolean isByFullTextPattern() {
        return left.isByFullTextPattern() || right.isByFullTextPattern();
    }

    @Override
    public boolean isByHashPattern() {
        return left.isByHashPattern() || right.isByHashPattern();
    }

    @Override
    public boolean isFilenamePattern() {
        return left.isFilenamePattern() || right.isFilenamePattern();
    }

    public boolean isNotPattern() {
        return operator.getType().equals(OperatorType.NOT);
    }

}
