package com.zenrelix.ascema.patternmatching.patterns.compound;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.IDisplayPattern;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternGroupNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternType;
import com.zenrelix.ascema.patternmatching.internal.operator.OperatorType;
import com.zenrelix.ascema.patternmatching.internal.operator.PatternOperator;

import java.util.HashSet;
import java.util.Set;

/**
 * Two patterns joined by an operator, as the manager shows and stores it. Its name is
 * "COMPOUND:" followed by the operator, the left name and the right name, each preceded by its
 * length, e.g. "COMPOUND:2OR3abc3def", which CompoundPattern.fromName reads back.
 */
public class DisplayCompoundPattern implements IDisplayPattern {

    private static final long serialVersionUID = 1L;

    public static final String NAME_PREFIX = "COMPOUND:";

    private final IDisplayPattern leftDisplay;
    private final IDisplayPattern rightDisplay;
    private final PatternOperator patternOperator;

    /**
     * A saved compound shows the user's name and description; both empty means generated ones.
     */
    private final String savedName;
    private final String savedDescription;

    /**
     * Without a saved name or description, the generated display name serves as both.
     */
    public DisplayCompoundPattern(IDisplayPattern left, IDisplayPattern right, PatternOperator operator) {
        this("", "", left, right, operator);
    }

    public DisplayCompoundPattern(String savedName, String savedDescription, IDisplayPattern left,
            IDisplayPattern right, PatternOperator operator) {
        this.leftDisplay = left;
        this.rightDisplay = right;
        this.patternOperator = operator;
        // Null becomes "" so the isEmpty tests in getDisplayName and getDescription never see
        // null; empty means the generated text is shown.
        this.savedName = savedName == null ? "" : savedName;
        this.savedDescription = savedDescription == null ? "" : savedDescription;
    }

    @Override
    public String getName() {
        String op = patternOperator.toString();
        String lhs = leftDisplay.getName();
        String rhs = rightDisplay.getName();
        // The length prefixes let the parts be split back even when a name holds digits or is
        // itself a compound name, so compounds can nest. Changing this layout changes every stored
        // compound name.
        return NAME_PREFIX + op.length() + op + lhs.length() + lhs + rhs.length() + rhs;
    }

    @Override
    public String getDisplayName() {
        return savedName.isEmpty() ? getGeneratedDisplayName() : savedName;
    }

    /**
     * Example: "Credit Card Number AND Keyword secret"; a NOT compound shows only its right side,
     * "NOT Keyword secret".
     */
    private String getGeneratedDisplayName() {
        if (patternOperator.getType() == OperatorType.NOT) {
            return patternOperator.getDisplayString() + " " + rightDisplay.getDisplayName();
        }
        return leftDisplay.getDisplayName() + " " + patternOperator.getDisplayString() + " " + rightDisplay.getDisplayName();
    }

    @Override
    public String getDescription() {
        // A saved name without a saved description still gets the generated display name as its
        // description.
        return savedDescription.isEmpty() ? getGeneratedDisplayName() : savedDescription;
    }

    @Override
    public String getCountryCode() {
        // Every compound is listed under the CUSTOM group, whatever groups its two sides belong
        // to.
        return SpecialPatternGroupNames.CUSTOM;
    }

    @Override
    public Set<String> getTags() {
        // This is a new set, so adding to the result leaves both sides' sets unchanged; a tag on
        // both sides appears once.
        Set<String> ret = new HashSet<>(leftDisplay.getTags());
        ret.addAll(rightDisplay.getTags());
        return ret;
    }

    @Override
    public Set<String> getDefaultContextWords() {
        Set<String> ret = new HashSet<>(leftDisplay.getDefaultContextWords());
        ret.addAll(rightDisplay.getDefaultContextWords());
        return ret;
    }

    @Override
    public SpecialPatternType getSpecialPatternType() {
        return SpecialPatternType.COMPLEX;
    }

    /**
     * The lower of the two sides' defaults; a NOT compound takes its right side's.
     */
    @Override
    public Confidence getDefaultConfidenceLevel() {
        Confidence r = rightDisplay.getDefaultConfidenceLevel();
        if (patternOperator.getType() == OperatorType.NOT) {
            return r;
        }
        Confidence l = leftDisplay.getDefaultConfidenceLevel();
        // The comparison is by ordinal, so the order of Confidence's constants decides which is
        // lower. On a tie the left side's value is returned.
        return l.ordinal() <= r.ordinal() ? l : r;
    }
}
