package com.zenrelix.ascema.patternmatching.patterns;

/**
 * The tags (default classification labels) patterns carry. The manager lists every public String
 * field of this class but "None" as the tags a user can choose.
 */
public class Tags {

    /**
     * Every public String field here is offered as a tag, so a new constant becomes choosable.
     * NONE alone is excluded.
     */
    public static final String NONE = "None";
    public static final String GDPR = "GDPR";
    public static final String PCI = "PCI";
    public static final String HIPAA = "HIPAA";
    public static final String PII = "PII";
    public static final String FINANCIAL = "Financial";
    public static final String CREDENTIALS = "Credentials";
}
