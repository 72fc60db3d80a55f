/*
 * Turns a pattern-matching Pattern into a serializable view for the web layer, asking
 * PatternService for per-pattern customizations keyed by display name. The special pattern type
 * becomes a numeric pattern type id plus nine type flags. At most one of those flags is true, and
 * none is true for NONE. Classification labels come from the service's saved set and fall back to
 * the pattern's tags; hasCustomClassificationLabels records which case applied. The three-argument
 * constructor runs the two-argument one first, then marks the pattern saved and moves it into the
 * "Saved" group.
 */
package com.zenrelix.ascema.managerservice.rest.requests.pattern;

import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternType;
import com.zenrelix.ascema.managerdomain.datapoint.WebConfidenceLevel;
import com.zenrelix.ascema.managerdomain.web.PatternType;
import com.zenrelix.ascema.managerservice.controllers.patterns.Pattern;
import com.zenrelix.ascema.managerservice.controllers.patterns.PatternService;

import java.io.Serializable;
import java.util.Set;

public class WebPattern implements Serializable{
    private static final long serialVersionUID = 1L;
    private WebConfidenceLevel confidence;
    /**
     * Holds the id from PatternType.fromSpecialPatternType as an int, not the enum.
     */
    private int patternType;
    private int minMatches;
    private String name;
    private String displayName;
    /**
     * Holds the pattern's country name, replaced by "Saved" for saved patterns.
     */
    private String group;
    private String description;
    private boolean isKeyword;
    private boolean isSimilar;
    private boolean isKeywordList;
    private boolean isRegex;
    private boolean isFileName;
    private boolean isMetadata;
    private boolean isMipsLabel;
    private boolean isSpecificEmails; 
    private boolean isPassword;
    private boolean isSaved;
    private boolean isSpecialPattern;
    private Set<String> defaultClassificationLabels;
    private Set<String> classificationLabels;
    private Set<String> defaultContextWords;
    private boolean hasCustomContextWords;
    private boolean hasCustomClassificationLabels;
    
    
    /**
     * Delegating first lets the saved flag and group overwrite the values the other constructor
     * set. With saved false, the country-name group stays.
     */
    public WebPattern(Pattern p, boolean saved,
            PatternService service) {
        this(p, service);
        this.isSaved = saved;
        if (this.isSaved) {
            group = "Saved";
        }
    }
    public WebPattern(Pattern p,PatternService service) {
        confidence = WebConfidenceLevel.fromConfidence(p.getMinConfidence());
        minMatches = p.getMinMatches();
        name = p.getName();
        displayName = p.getDisplayName();
        group = p.getCountryName();
        description = p.getDescription();
        
        SpecialPatternType spt = p.getSpecialPatternType();        
        // A null special pattern type makes this equals call throw NullPointerException, so
        // construction fails.
        isSpecialPattern = !spt.equals(SpecialPatternType.NONE);
        patternType = PatternType.fromSpecialPatternType(spt).getId();
       
        // Set explicitly because this constructor also serves the saved variant, which overwrites
        // the flag afterwards.
        isSaved = false;
        isKeyword = spt.equals(SpecialPatternType.KEYWORD);
        isSimilar = spt.equals(SpecialPatternType.SIMILAR_FILE);
        isKeywordList = spt.equals(SpecialPatternType.LISTKEYWORD);
        isRegex = spt.equals(SpecialPatternType.REGEX);
        isFileName = spt.equals(SpecialPatternType.FILENAME);
        isMetadata = spt.equals(SpecialPatternType.METADATA);
        isMipsLabel = spt.equals(SpecialPatternType.MIPS_LABEL);
        isSpecificEmails = spt.equals(SpecialPatternType.SPECIFIC_EMAILS);
        isPassword = spt.equals(SpecialPatternType.PASSWORD);
        this.defaultContextWords = p.getDefaultContextWords();
        this.classificationLabels = service
                .getClassificationLabels(p.getDisplayName());
        // Computed before the fallback below replaces an empty set, so it records whether saved
        // labels existed. For example, with no saved labels it is false and the labels become the
        // pattern's tags.
        this.hasCustomClassificationLabels = !this.classificationLabels.isEmpty();
        this.defaultClassificationLabels = p.getTags();
        if(this.classificationLabels.isEmpty()) {
            this.classificationLabels = p.getTags();
        }        
        // Context words are kept only as the pattern's defaults; the service is asked only whether
        // saved ones exist, not for the words themselves.
        this.hasCustomContextWords = service.hasSavedContextWords(p.getDisplayName());
                
    }
    /**
     * Leaves every field at its Java default: null strings and sets, zero numbers and false flags.
     */
    public WebPattern(){}

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getGroup() {
        return group;
    }
    public String getDescription() {
        return description;
    }
    public WebConfidenceLevel getConfidence() {
        return confidence;
    }
    public int getPatternType() {
        return patternType;
    }

    public boolean isIsFileName() {
        return isFileName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isIsKeyword() {
        return isKeyword;
    }

    public boolean isIsSimilar() {
        return isSimilar;
    }

    public boolean isIsKeywordList() {
        return isKeywordList;
    }

    public boolean isIsRegex() {
        return isRegex;
    }

    public boolean isIsMetadata() {
        return isMetadata;
    }

    public boolean isIsMipsLabel() {
        return isMipsLabel;
    }

    public boolean isIsPassword() {
        return isPassword;
    }

    public boolean isIsSpecificEmails() {
        return isSpecificEmails;
    }

    public int getMinMatches() {
        return minMatches;
    }

    public void setMinMatches(int minMatches) {
        this.minMatches = minMatches;
    }

    public Set<String> getClassificationLabels() {
        return classificationLabels;
    }

    /**
     * Does not update hasCustomClassificationLabels, so the two stay consistent only if the caller
     * sets both.
     */
    public void setClassificationLabels(Set<String> classificationLabels) {
        this.classificationLabels = classificationLabels;
    }

    public boolean isIsSaved() {
        return isSaved;
    }

    public void setIsSaved(boolean isSaved) {
        this.isSaved = isSaved;
    }

    public Set<String> getDefaultContextWords() {
        return defaultContextWords;
    }
    
    public boolean isHasCustomContextWords() {
        return hasCustomContextWords;
    }

    public void setHasCustomContextWords(boolean hasCustomContextWords) {
        this.hasCustomContextWords = hasCustomContextWords;
    }

    public boolean isHasCustomClassificationLabels() {
        return hasCustomClassificationLabels;
    }

    public void setHasCustomClassificationLabels(boolean hasCustomClassificationLabels) {
        this.hasCustomClassificationLabels = hasCustomClassificationLabels;
    }

    public Set<String> getDefaultClassificationLabels() {
        return defaultClassificationLabels;
    }

    public boolean isIsSpecialPattern() {
        return isSpecialPattern;
    }

    public void setIsSpecialPattern(boolean isSpecialPattern) {
        this.isSpecialPattern = isSpecialPattern;
    }
    
}
