/*
 * Keeps a fixed list of ten default labels and, once when the class loads, builds from it a
 * read-only lookup from each label's id to its display name. getDefaultLabels and MIPS_MAP
 * therefore hold the same entries in the same order.
 */
package com.zenrelix.ascema.domainmodelpublic.pattern;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Microsoft's default sensitivity labels. A tenant gives its labels ids of its own, so a default
 * label is known here by its internal name, which is also what files carry as the label name in
 * their MSIP_Label_..._Name metadata.
 */
public final class MIPLabelDefaults {

    /**
     * id is the key in MIPS_MAP; in display names a single backslash (written \\ in the source)
     * separates the first label from the rest, e.g. Confidential \ Anyone (unrestricted).
     */
    public record DefaultLabel(String id, String name, String tooltip) implements Serializable {
    }

    /**
     * List.of gives an immutable list, so getDefaultLabels can hand it out directly without
     * copying.
     */
    private static final List<DefaultLabel> DEFAULT_LABELS = List.of(
            new DefaultLabel("Personal", "Personal",
                    "Private data of the user, not used for business."),
            new DefaultLabel("Public", "Public",
                    "Business data prepared and approved for anyone to see."),
            new DefaultLabel("General", "General",
                    "Business data not meant for the public, which may be shared with partners."),
            new DefaultLabel("Confidential", "Confidential",
                    "Sensitive business data that would harm the business if unauthorised people saw it."),
            new DefaultLabel("Confidential_Anyone", "Confidential \\ Anyone (unrestricted)",
                    "Confidential data that may be shared with anyone who needs it, without protection."),
            new DefaultLabel("Confidential_AllEmployees", "Confidential \\ All Employees",
                    "Confidential data that all employees may read and that is protected outside the organisation."),
            new DefaultLabel("Confidential_TrustedPeople", "Confidential \\ Trusted People",
                    "Confidential data shared with trusted people, who may pass it on."),
            new DefaultLabel("Highly_Confidential", "Highly Confidential",
                    "Very sensitive business data that would seriously harm the business if unauthorised people saw it."),
            new DefaultLabel("Highly_Confidential_AllEmployees", "Highly Confidential \\ All Employees",
                    "Highly confidential data that only employees may read."),
            new DefaultLabel("Highly_Confidential_SpecifiedPeople", "Highly Confidential \\ Specified People",
                    "Highly confidential data that only the people named by its owner may read."));

    /**
     * Label name as found in file metadata to the name shown to users.
     */
    public static final Map<String, String> MIPS_MAP;

    static {
        // LinkedHashMap keeps the list's order for anyone iterating MIPS_MAP. If an id were
        // repeated, it would keep its first position but take the later name; every id here is
        // distinct, so the map has ten entries.
        Map<String, String> map = new LinkedHashMap<>();
        for (DefaultLabel l : DEFAULT_LABELS) {
            map.put(l.id(), l.name());
        }
        // The wrapper makes put or remove throw UnsupportedOperationException, so the shared map
        // cannot drift from the list.
        MIPS_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * Private, so no code outside the class can create an instance.
     */
    private MIPLabelDefaults() {
    }

    /**
     * Returns the same unmodifiable list on every call.
     */
    public static List<DefaultLabel> getDefaultLabels() {
        return DEFAULT_LABELS;
    }
}
