/*
 * Holds a detection pattern built from a display-pattern source, together with two thresholds,
 * minimum confidence and minimum match count, that callers can change after creation. Identity
 * comes from the descriptive fields, so two patterns built from the same source compare equal
 * regardless of their thresholds. getCountryName turns the country code into a label, mapping
 * special group codes to fixed names and any other code to a locale country name.
 */
package com.zenrelix.ascema.managerservice.controllers.patterns;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.IDisplayPattern;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternGroupNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternType;

import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public class Pattern implements IDisplayPattern
{
    private static final long serialVersionUID = 42L;
    
    /**
     * These start as the pattern's default confidence and 1. They are mutable and left out of
     * equals and hashCode, so changing them never changes a Pattern's identity.
     */
    private Confidence minConfidence;
    private int minMatches;
    
    /**
     * These labels are public and non-final, so assigning one changes what getCountryName returns
     * for every instance.
     */
    public static String GLOBAL_PATTERN_GROUP_NAME = "Global";
    public static String CRYPTO_PATTERN_GROUP_NAME = "Crypto Currency";
    public static String CUSTOM_PATTERN_GROUP_NAME = "Custom";
    public static String CREDENTIALS_PATTERN_GROUP_NAME = "Credentials";
    public static String GTIN_PATTERN_GROUP_NAME = "Global Trade Numbers";
    public static String ICD_PATTERN_GROUP_NAME = "ICD Codes";
    
        
    private final String name;
    protected String displayName;
    protected String desc;
    private final String countryCode;
    private final Set<String> tags;
    private final Set<String> defaultContextWords;
    private final SpecialPatternType specialType;
    private final Confidence defaultConfidenceLevel;

    /**
     * Both minConfidence and defaultConfidenceLevel start from the source's default confidence;
     * only minConfidence can change later.
     */
    public Pattern(final IDisplayPattern pat) {
        minConfidence = pat.getDefaultConfidenceLevel();
        minMatches = 1;
        defaultContextWords = pat.getDefaultContextWords();
        name = pat.getName();
        displayName = pat.getDisplayName();
        desc = pat.getDescription();
        countryCode = pat.getCountryCode();
        tags = pat.getTags();
        specialType = pat.getSpecialPatternType();
        defaultConfidenceLevel = pat.getDefaultConfidenceLevel();
    }


    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getDescription() {
        return desc;
    }
    
    @Override
    public String getCountryCode() {
        return countryCode;
    }

    @Override
    public Set<String> getTags() {
        return tags;
    }

    @Override
    public SpecialPatternType getSpecialPatternType() {
        return specialType;
    }

    /**
     * Special group codes are checked first, in a fixed order. Any other code is treated as a
     * region code and named through Locale in the JVM's default locale, so "FR" gives "France"
     * under an English locale. A null country code throws NullPointerException at the first
     * equals.
     */
    public String getCountryName() {
        if (countryCode.equals(SpecialPatternGroupNames.GLOBAL)) {
            return GLOBAL_PATTERN_GROUP_NAME;
        }

        if (countryCode.equals(SpecialPatternGroupNames.CUSTOM)) {
            return CUSTOM_PATTERN_GROUP_NAME;
        }

        if (countryCode.equals(SpecialPatternGroupNames.CRYPTO)) {
            return CRYPTO_PATTERN_GROUP_NAME;
        }

        if (countryCode.equals(SpecialPatternGroupNames.CREDENTIALS)) {
            return CREDENTIALS_PATTERN_GROUP_NAME;
        }

        if (countryCode.equals(SpecialPatternGroupNames.GTIN)) {
            return GTIN_PATTERN_GROUP_NAME;
        }
        
        if (countryCode.equals(SpecialPatternGroupNames.ICD)) {
            return ICD_PATTERN_GROUP_NAME;
        }

        Locale loc = new Locale("", countryCode);
        return loc.getDisplayCountry();
    }

    @Override
    public Set<String> getDefaultContextWords() {
        return defaultContextWords;
    }


    @Override
    public Confidence getDefaultConfidenceLevel() {
        return defaultConfidenceLevel;
    }


    public Confidence getMinConfidence() {
        return minConfidence;
    }

    public void setMinConfidence(Confidence minConfidence) {
        this.minConfidence = minConfidence;
    }

    public int getMinMatches() {
        return minMatches;
    }

    public void setMinMatches(int minMatches) {
        this.minMatches = minMatches;
    }


    /**
     * Combines four fields with the usual multiply-by-67 scheme. specialType is compared in equals
     * but not hashed, which still keeps equal objects hashing alike.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 67 * hash + Objects.hashCode(this.name);
        hash = 67 * hash + Objects.hashCode(this.displayName);
        hash = 67 * hash + Objects.hashCode(this.desc);
        hash = 67 * hash + Objects.hashCode(this.countryCode);
        return hash;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison: an instance of a subclass never equals a plain Pattern, even
        // with the same fields.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Pattern other = (Pattern) obj;
        if (!Objects.equals(this.name, other.name)) {
            return false;
        }
        if (!Objects.equals(this.displayName, other.displayName)) {
            return false;
        }
        if (!Objects.equals(this.desc, other.desc)) {
            return false;
        }
        if (!Objects.equals(this.countryCode, other.countryCode)) {
            return false;
        }
        return this.specialType == other.specialType;
    }

}
