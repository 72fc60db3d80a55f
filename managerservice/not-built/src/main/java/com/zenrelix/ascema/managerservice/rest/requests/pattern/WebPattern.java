/*
 * Turns a Pattern into a flat, serializable view for the web layer, resolving its confidence
 * level, its pattern type id, one boolean per special pattern type, its classification labels and
 * its context-word state. Labels come from the PatternService lookup keyed by display name,
 * falling back to the pattern's own tags when that lookup is empty. The two-argument constructor
 * does the work; the three-argument one runs it first and then applies the saved flag. Setters let
 * the display name, description, min matches, labels and the saved and custom flags change
 * afterwards.
 */
package com.zenrelix.ascema.managerservice.rest.requests.pattern;

import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternType;
import com.zenrelix.ascema.managerdomain.datapoint.WebConfidenceLevel;
import com.zenrelix.ascema.managerdomain.web.PatternType;
import com.zenrelix.ascema.managerservice.controllers.patterns.Pattern;
import com.zenrelix.ascema.managerservice.controllers.patterns.PatternService;

import java.io.Serializable;
import java.util.Set;

public class WebPattern implements Serializable
{
    private static final long serialVersionUID = 1L;
    private WebConfidenceLevel confidence;
    private int patternType;
    private int minMatches;

    private String name;
    private String displayName;
    private String group;
    private String description;

    private boolean isKeyword;
    private boolean isSimilar;
    private boolean isKeywordList;
    private boolean isRegex;
    private boolean isFileName;
    private boolean isMetadata;
    private boolean isMipsLabel;

    private boolean isSaved;

    private Set<String> defaultClassificationLabels;
    private Set<String> classificationLabels;

    private Set<String> defaultContextWords;

    private boolean hasCustomContextWords;
    private boolean hasCustomClassificationLabels;

    /**
     * The delegated call sets isSaved to false, so it must run before saved is applied; a saved
     * pattern also swaps its country-based group for the fixed "Saved" group.
     */
    public WebPattern(Pattern p, boolean saved, PatternService service)
    {
        this(p, service);
        this.isSaved = saved;
        if(saved)
        {
            this.group = "Saved";
        }
    }

    public WebPattern(Pattern p, PatternService service)
    {
        this.confidence = WebConfidenceLevel.fromConfidence(p.getMinConfidence());
        this.minMatches = p.getMinMatches();

        this.name = p.getName();
        this.displayName = p.getDisplayName();
        this.group = p.getCountryName();
        this.description = p.getDescription();

        SpecialPatternType spt = p.getSpecialPatternType();
        // Derives the numeric type id from the special pattern type; the same spt value drives
        // every flag below.
        this.patternType = PatternType.fromSpecialPatternType(spt).getId();
        this.isSaved = false;

        // Each flag compares against one constant, so at most one is true, and all stay false for
        // any other type.
        this.isKeyword = spt.equals(SpecialPatternType.KEYWORD);
        this.isSimilar = spt.equals(SpecialPatternType.SIMILAR_FILE);
        this.isKeywordList = spt.equals(SpecialPatternType.LISTKEYWORD);
        this.isRegex = spt.equals(SpecialPatternType.REGEX);
        this.isFileName = spt.equals(SpecialPatternType.FILENAME);
        this.isMetadata = spt.equals(SpecialPatternType.METADATA);
        this.isMipsLabel = spt.equals(SpecialPatternType.MIPS_LABEL);

        this.defaultContextWords = p.getDefaultContextWords();
        // Labels saved in the service under this display name; an empty result means none were
        // saved.
        classificationLabels = service.getClassificationLabels(p.getDisplayName());
        // Computed before the fallback below replaces an empty set with the tags, so it reflects
        // only labels saved in the service.
        hasCustomClassificationLabels = !classificationLabels.isEmpty();
        this.defaultClassificationLabels = p.getTags();

        // No saved labels: fall back to the pattern's default tags
        if(classificationLabels.isEmpty())
        {
            classificationLabels = p.getTags();
        }

        // Asks the service only whether saved context words exist; the words themselves are not
        // loaded here, and defaultContextWords holds the pattern's own.
        hasCustomContextWords = service.hasSavedContextWords(p.getDisplayName());
    }

    /**
     * Leaves every field at its Java default: null strings and sets, false flags, zero numbers.
     */
    public WebPattern() { }

    public String getName()
    {
        return name;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getGroup()
    {
        return group;
    }

    public String getDescription()
    {
        return description;
    }

    public WebConfidenceLevel getConfidence()
    {
        return confidence;
    }

    public int getPatternType()
    {
        return patternType;
    }

    public boolean isIsFileName()
    {
        return isFileName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public boolean isIsKeyword()
    {
        return isKeyword;
    }

    public boolean isIsSimilar()
    {
        return isSimilar;
    }

    public boolean isIsKeywordList()
    {
        return isKeywordList;
    }

    public boolean isIsRegex()
    {
        return isRegex;
    }

    public boolean isIsMetadata()
    {
        return isMetadata;
    }

    public boolean isIsMipsLabel()
    {
        return isMipsLabel;
    }

    public int getMinMatches()
    {
        return minMatches;
    }

    public void setMinMatches(int minMatches)
    {
        this.minMatches = minMatches;
    }

    public Set<String> getClassificationLabels()
    {
        return classificationLabels;
    }

    /**
     * Replaces the labels without touching hasCustomClassificationLabels; that flag has its own
     * setter.
     */
    public void setClassificationLabels(Set<String> classificationLabels)
    {
        this.classificationLabels = classificationLabels;
    }

    public boolean isIsSaved()
    {
        return isSaved;
    }

    public void setIsSaved(boolean isSaved)
    {
        this.isSaved = isSaved;
    }

    public Set<String> getDefaultContextWords()
    {
        return defaultContextWords;
    }

    public boolean isHasCustomContextWords()
    {
        return hasCustomContextWords;
    }

    public void setHasCustomContextWords(boolean hasCustomContextWords)
    {
        this.hasCustomContextWords = hasCustomContextWords;
    }

    public boolean isHasCustomClassificationLabels()
    {
        return hasCustomClassificationLabels;
    }

    public void setHasCustomClassificationLabels(boolean hasCustomClassificationLabels)
    {
        this.hasCustomClassificationLabels = hasCustomClassificationLabels;
    }

    public Set<String> getDefaultClassificationLabels()
    {
        return defaultClassificationLabels;
    }
}
