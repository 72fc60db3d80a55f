/*
 * Matches file metadata against one configured key, one configured value, or both, and reports at
 * most one finding per check. The constructors lowercase and trim the key and value, and they
 * record whether each one was given. A side that was not given matches any entry. checkMetadata
 * walks the metadata map and sets the keyOK and valueOK flags. hasResults then reads those flags,
 * and getResults turns them into a single PatternMatchResult and clears them. getName packs the
 * display name, key and value into one string, and fromName rebuilds an equal pattern from that
 * string.
 */
package com.zenrelix.ascema.patternmatching.patterns;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternType;
import com.zenrelix.ascema.patternmatching.internal.IPatternCheck;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.SurroundingTextSetter;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.DummyValidator;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MetadataPattern extends StatelessPatternBase implements IPatternCheck {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final String value;
    private final boolean keySpecified;
    private final boolean valueSpecified;
    private String displayName;

    /**
     * These flags hold the outcome of the last checkMetadata call until getResults reads them, so
     * the calls must run in the order checkMetadata, hasResults, getResults; getResults sets both
     * back to false once it reports a match.
     */
    boolean keyOK = false;
    boolean valueOK = false;

    public MetadataPattern() {
        super(new ContextWords(), new DummyValidator(), 0, "");
        this.key = "";
        this.value = "";
        this.displayName = "";
        this.keySpecified = false;
        this.valueSpecified = false;
    }

    /**
     * 
     * @param key eg. "creator" or "title"
     * @param val eg. a creator's name or a document title
     */
    public MetadataPattern(String key, String val) {
        
        // A null or empty argument leaves that side unspecified, so checkMetadata accepts any
        // entry on that side; given values are lowercased with Locale.ROOT and then trimmed.
        super(new ContextWords(), new DummyValidator(), 0, "");
        
        if(key == null || key.isEmpty()) {
            this.key = "";
            this.keySpecified = false;
        }
        else {
            this.key = key.toLowerCase(Locale.ROOT).trim();
            this.keySpecified = true;
        }

        if(val == null || val.isEmpty()) {
            this.value = "";
            this.valueSpecified = false;
        }
        else {
            this.value = val.toLowerCase(Locale.ROOT).trim();
            this.valueSpecified = true;
        }
        
        String dn;
        // For example, ("creator", "Alice") gives "Metadata creator=alice", a key alone gives
        // "Metadata Key creator", and every other case, including neither side given, falls to the
        // "Metadata Value " form.
        if(this.keySpecified && this.valueSpecified) {
            dn = "Metadata "+key+"="+value;
        }
        else if(this.keySpecified) {
            dn = "Metadata Key "+key;
        }
        else {
            dn = "Metadata Value "+value;
        }
        
        this.displayName = dn;
    }
    
    public MetadataPattern(String displayName, String key, String val) {

        super(new ContextWords(), new DummyValidator(), 0, "");

        if(key == null || key.isEmpty()) {
            this.key = "";
            this.keySpecified = false;
        }
        else {
            this.key = key.toLowerCase(Locale.ROOT).trim();
            this.keySpecified = true;
        }

        if(val == null || val.isEmpty()) {
            this.value = "";
            this.valueSpecified = false;
        }
        else {
            this.value = val.toLowerCase(Locale.ROOT).trim();
            this.valueSpecified = true;
        }
        
        // Unlike the two-argument constructor, this one derives no name and keeps the display name
        // exactly as passed.
        this.displayName = displayName;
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
        // Redaction leaves metadata text unchanged.
        return match;
    }

    @Override
    public boolean willCheckToken(){
        return true;
    }

    @Override
    public String getName() {
        // The layout is prefix, display name, ";", key, "##", value; for example, display name
        // "Author", key "creator" and value "alice" give prefix + "Author;creator##alice", which
        // fromName parses back.
        return BuiltInPatternNames.METADATA.toString() + displayName + ";" + key+"##"+value;
    }

    public static MetadataPattern fromName(String name) {
        // The display name is taken only when the ";" split yields exactly two parts; otherwise
        // the whole remainder is parsed as key and value with an empty display name.
        String parts = name.substring(BuiltInPatternNames.METADATA.toString().length());
        String[] displayNameAndRest = parts.split(";");
        String displayName = "";
        if(displayNameAndRest.length == 2) {
            displayName = displayNameAndRest[0];
            parts = displayNameAndRest[1];
        }
        
        // A leading "##" means the key is empty, so "Title;##report" gives a value-only pattern
        // for "report".
        if(parts.startsWith("##")) {
            String v = parts.substring(2);
            return new MetadataPattern(displayName, "", v);
        }
        else {
            // String.split drops trailing empty strings, so "creator##" yields one part and
            // becomes a key-only pattern.
            String[] partsArr = parts.split("##");
            if (partsArr.length == 1) {
                return new MetadataPattern(displayName, partsArr[0], "");
            }
            else {
                return new MetadataPattern(displayName, partsArr[0], partsArr[1]);
            }
        }
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getDescription() {
        return (!displayName.isEmpty()) ? displayName : "Metadata pattern, matches keys or values or both, in file metadata";
    }

    @Override
    public SpecialPatternType getSpecialPatternType() {
        return SpecialPatternType.METADATA;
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
        // Each entry overwrites both flags, and the loop stops at the first entry where both hold;
        // with no such entry, the flags describe the last entry, and an empty map leaves them as
        // they were.
        for(Map.Entry<String, String> entry : md.entrySet()) {
            String name = entry.getKey();
            String val = entry.getValue();

            if(this.keySpecified) {
                // key can be OR-ed with ":" chars
                String[] arr = name.split(":");
                boolean found = false;
                if(arr.length > 0) {
                    for(String beforeMultiple : arr) {

                        // then any of those can be OR-ed with "/" chars
                        String[] arr2 = beforeMultiple.split("/");
                        for(String s : arr2) {
                            if(s.trim().equalsIgnoreCase(this.key)) {
                                found = true;
                                break;
                            }
                        }
                    }
                }
                this.keyOK = found;
            }
            else {
                this.keyOK = true;
            }

            if(this.valueSpecified) {
                // value can be OR-ed with ";" chars
                String[] arr = val.split(";");
                boolean found = false;
                if(arr.length > 0) {
                    for(String s : arr) {
                        String s2 = s.trim();
                        found = (this.value.trim().equalsIgnoreCase(s2));
                        
                        if(found) {
                            break;
                        }
                    }
                }
                this.valueOK = found;
            }
            else {
                this.valueOK = true;
            }

            // Stopping here keeps both flags true for hasResults and getResults; a later entry
            // would otherwise overwrite them.
            if(this.keyOK && this.valueOK) {
                // this is the finding
                break;
            }
        }
    }

    @Override
    public boolean isMetadataPattern() {
        return true;
    }

    @Override
    public boolean hasResults(SurroundingTextSetter ts) {
        // The answer comes only from the flags set by checkMetadata; the surrounding-text setter
        // plays no part.
        return (this.keyOK && this.valueOK);
    }

    @Override
    public List<PatternMatchResult> getResults(SurroundingTextSetter ts) {

        // The result always has offset 0 and HIGH confidence; its text is "key=value", the key
        // alone, or the value alone, chosen by which sides were configured.
        if(this.keyOK && this.valueOK) {
            // Reset for next time File processed
            this.keyOK = false;
            this.valueOK = false;
            
            String matchingText;
            if(this.keySpecified && this.valueSpecified) {
                matchingText = this.key+"="+this.value;
            }
            else if(this.keySpecified) {
                matchingText = this.key;
            }
            else {
                matchingText = this.value;
            }

            PatternMatchResult res = new PatternMatchResult(this.getName(), this.displayName, 0, matchingText, Confidence.HIGH.ordinal());
            return Collections.singletonList(res);
        }
        return Collections.emptyList();
    }

    @Override
    public int getCountTokensPassRegexFailValidation() {
        return 0;
    }

    @Override
    protected Confidence checkToken(String term) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected boolean maybePart(String term, List<String> past) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
