/*
 * Detects MIP labels in file metadata, accepting either any label or only labels whose ids were
 * configured. checkMetadata scans the metadata map for label-name keys and records the first
 * accepted value with a surrounding-text string in instance fields; getResults turns that record
 * into at most one result and clears it. getName encodes the display name and id-to-label pairs
 * into one string, and fromName rebuilds a pattern from such a string. The per-term hooks of the
 * base class throw.
 */
package com.zenrelix.ascema.patternmatching.patterns;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.MIPLabelDefaults;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternType;
import com.zenrelix.ascema.patternmatching.internal.IPatternCheck;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.SurroundingTextSetter;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.DummyValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Checks for the presence of various Microsoft Information Protection labels in metadata
 *
 */
public class MIPLabelPattern extends StatelessPatternBase implements IPatternCheck {

    /**
     * One configured label: id is matched against the metadata key, and label is the text shown
     * when that id is found.
     */
    public static class MipIdAndLabel {

        public String id;
        public String label;
    }

    private static final long serialVersionUID = 1L;

    /**
     * Marker stored in place of id and label pairs when every label is accepted.
     */
    private static String MIP_ALL = "MIP_ALL";
    /**
     * Metadata keys must contain this text and end with _Name to count as a label entry.
     */
    private static String MSIP_PREFIX = "MSIP_Label_";
    
    /**
     * getName separates top-level parts with ## and joins each id to its label with #; fromName
     * splits on the same strings.
     */
    private static final String PARTS_SEPARATOR = "##";
    private static final String SUB_PARTS_SEPARATOR = "#";
    
    /**
     * Configured id to label map; empty when allValues is set.
     */
    private final Map<String, String> values;
    private final boolean allValues;
    private String displayName;
    
    /**
     * Match state written by checkMetadata and consumed by getResults; valueOK stays true until
     * getResults clears it.
     */
    boolean valueOK = false;
    String matchingText;
    String surroundingText;

    public MIPLabelPattern() {
        this(Collections.emptyList(), "");
    }

    public MIPLabelPattern(List<MipIdAndLabel> vals, String displayName) {
        super(new ContextWords(), new DummyValidator(), 0, "");

        // A null or empty list means every label is accepted.
        if (vals == null || vals.isEmpty()) {
            this.values = Collections.emptyMap();
            allValues = true;
        } else {
            this.values = new HashMap<>();
            allValues = false;
            // Duplicate ids keep the label of the last entry.
            for (MipIdAndLabel l : vals) {
                this.values.put(l.id, l.label);
            }
        }

        
        // A missing display name falls back to "MIP Label".
        if(displayName == null || displayName.isEmpty()){
            this.displayName = "MIP Label";
        } else{
            this.displayName = displayName;
        }

    }
    
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }


    @Override
    public Set<String> getDefaultContextWords() {
        return new HashSet<>();
    }

    @Override
    public Set<String> getTags() {
        return new HashSet<>();
    }

    @Override
    public String redact(String match, char redactChar) {
        return match;
    }

    @Override
    public boolean willCheckToken() {
        return true;
    }

    /**
     * Example: display name Secret accepting any label gives prefix + "Secret##MIP_ALL"; with id
     * abc labelled Confidential it gives prefix + "Secret##abc#Confidential". Pairs follow HashMap
     * iteration order.
     */
    @Override
    public String getName() {
        if (this.allValues) {
            return BuiltInPatternNames.MIP_LABEL.toString() + displayName + PARTS_SEPARATOR + MIP_ALL;
        }

        StringBuilder builder = new StringBuilder();
        builder.append(BuiltInPatternNames.MIP_LABEL.toString()).append(displayName);
        for (Map.Entry<String, String> entry : values.entrySet()) {
            builder.append(PARTS_SEPARATOR);
            builder.append(entry.getKey()).append(SUB_PARTS_SEPARATOR).append(entry.getValue());
        }

        return builder.toString();
    }

    public static MIPLabelPattern fromName(String name) {
        // Strips the built-in prefix and splits on ##; with at least two parts the first is the
        // display name and the second is compared, ignoring case, with the MIP_ALL marker.
        String parts = name.substring(BuiltInPatternNames.MIP_LABEL.toString().length());
        String displayName = "";
        String value = "";

        String[] partsArr = parts.split(PARTS_SEPARATOR);
        if(partsArr.length >= 2){
            displayName = partsArr[0];
            value = partsArr[1];
        }
        
        if (value.equalsIgnoreCase(MIP_ALL)) {
            return new MIPLabelPattern(Collections.emptyList(), displayName);
        }

        // Each part that splits on # into exactly two pieces becomes an id and label, so a
        // display-name part without # is skipped. With fewer than two parts the display name stays
        // empty and the constructor substitutes the default.
        List<MipIdAndLabel> labels = new ArrayList<>();
        for (String s : partsArr) {
            String[] subparts = s.split(SUB_PARTS_SEPARATOR);
            if (subparts.length == 2) {
                MipIdAndLabel l = new MipIdAndLabel();
                l.id = subparts[0];
                l.label = subparts[1];
                labels.add(l);
            }
        }

        return new MIPLabelPattern(labels, displayName);
    }

    @Override
    public String getDisplayName() {
        return this.displayName;
    }

    @Override
    public String getDescription() {
        // The constructor never leaves displayName empty, so this generic text appears only after
        // setDisplayName empties it.
        if (displayName.isEmpty()) {
            return "Detects Microsoft Information Protection Labels in file metadata";
        } else {
            if (allValues) {
                return "All MIPS Labels";
            }

            StringBuilder ret = new StringBuilder();
            ret.append("MIPS Labels:");
            for (String s : values.values()) {
                ret.append(" ").append(s);
            }

            return ret.toString();
        }

    }

    @Override
    public SpecialPatternType getSpecialPatternType() {
        return SpecialPatternType.MIPS_LABEL;
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.HIGH;
    }

    @Override
    public boolean isSpecial() {
        return true;
    }

    @Override
    public void checkMetadata(Map<String, String> md) {
        for (Map.Entry<String, String> entry : md.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            // Label entries are keys containing MSIP_Label_ and ending in _Name; matchingText
            // takes the raw value of every such entry, even one whose id is not configured.
            if (name.contains(MSIP_PREFIX) && name.endsWith("_Name")) {
                matchingText = value;
                if (allValues) {
                    valueOK = true;
                    // In accept-all mode a value known to MIPS_MAP is translated for the
                    // surrounding text; an unknown one is shown as is.
                    if (MIPLabelDefaults.MIPS_MAP.containsKey(value)) {
                        value = MIPLabelDefaults.MIPS_MAP.get(value);
                    }

                } else {

                    // The id is the key text after the prefix with _Name removed, so
                    // "MSIP_Label_abc_Name" yields "abc"; if it is configured, its label replaces
                    // the raw value in the surrounding text.
                    int offset = name.indexOf(MSIP_PREFIX) + MSIP_PREFIX.length();
                    String uid = name.substring(offset);
                    uid = uid.replace("_Name", "");
                    if (values.containsKey(uid)) {
                        valueOK = true;
                        value = values.get(uid);
                    }
                }

                // Built for every label entry, so when none is accepted it describes the last
                // entry seen.
                surroundingText = this.displayName + " (" + value + ")";
            }

            // Scanning stops at the first accepted entry, leaving its values in place for
            // getResults.
            if (valueOK) {
                return;
            }
        }
    }

    @Override
    public boolean isMetadataPattern() {
        return true;
    }

    @Override
    public boolean hasResults(SurroundingTextSetter ts) {
        return valueOK;
    }

    @Override
    public List<PatternMatchResult> getResults(SurroundingTextSetter ts) {
        // One-shot: the flag is cleared before returning, so a second call without a new accepted
        // checkMetadata gives an empty list; the result has position 0 and HIGH confidence.
        if (valueOK) {
            valueOK = false;
            PatternMatchResult res = new PatternMatchResult(this.getName(),
                    displayName, 0, matchingText, Confidence.HIGH.ordinal());
            res.setSurroundingText(surroundingText);
            return Collections.singletonList(res);
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public int getCountTokensPassRegexFailValidation() {
        return 0;
    }

    /**
     * Labels come only from metadata, so the per-term hooks throw.
     */
    @Override
    protected Confidence checkToken(String term) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected boolean maybePart(String term, List<String> past) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
