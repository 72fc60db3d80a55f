package com.zenrelix.ascema.parsers;

import java.util.Map;
import java.util.TreeMap;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;

/**
 * The Tika metadata of one parsed document, with the flat name/value view the pattern matcher
 * reads.
 */
public class ParsedMetadata extends Metadata {

    private static final long serialVersionUID = 1L;

    /** Names Tika uses for its own bookkeeping (parser used, parse time, exceptions...). */
    private static final String TIKA_INTERNAL_PREFIX = "X-TIKA:";

    /**
     * Joins the values of a name that has several (e.g. the To addresses of an e-mail); metadata
     * patterns split values on it.
     */
    static final String VALUE_SEPARATOR = ";";

    /**
     * Copies every value of the given metadata.
     */
    public ParsedMetadata(Metadata metadata) {
        // Every value of a name is kept, in the order Tika gives them.
        for (String name : metadata.names()) {
            for (String value : metadata.getValues(name)) {
                add(name, value);
            }
        }
    }

    /**
     * Names the document, as Tika does with the file name.
     */
    public void setName(String name) {
        set(TikaCoreProperties.RESOURCE_NAME_KEY, name);
    }

    /**
     * The metadata as one value per name, sorted by name. Tika's own bookkeeping entries are
     * left out, as they describe the parse and not the file.
     */
    public Map<String, String> getMetadataAsMap() {
        Map<String, String> ret = new TreeMap<>();
        for (String name : names()) {
            // The prefix match is case-sensitive.
            if (name.startsWith(TIKA_INTERNAL_PREFIX)) {
                continue;
            }
            // Values "a" and "b" of one name become "a;b". A value that itself holds ';' will be
            // split there by a pattern.
            ret.put(name, String.join(VALUE_SEPARATOR, getValues(name)));
        }
        return ret;
    }
}
