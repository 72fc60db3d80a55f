package com.zenrelix.ascema.domainmodelpublic.pattern;

/**
 * Metadata keys of e-mail senders and recipients, as the parser (Tika) names them, and the
 * separator of several addresses in one value.
 */
public final class MetadataConstants {

    public static final String FROM_EMAIL = "Message:From-Email";
    public static final String TO_EMAIL = "Message:To-Email";
    public static final String CC_EMAIL = "Message:CC-Email";
    public static final String BCC_EMAIL = "Message:BCC-Email";

    /**
     * A regular expression for String.split: a comma or semicolon with any spaces around it.
     */
    public static final String EMAIL_LIST_SEPERATOR = "\\s*[,;]\\s*";

    private MetadataConstants() {
    }
}
