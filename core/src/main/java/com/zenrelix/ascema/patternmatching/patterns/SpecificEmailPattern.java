/*
 * Matches email sender and recipient metadata against configured lists of glob-style address
 * patterns, one list each for To, From, Cc and Bcc. The constructors compile each glob into a
 * case-insensitive regex wrapper once. checkMetadata then splits each relevant metadata value into
 * single addresses and records a high-confidence result for every address that any wrapper of the
 * matching list accepts. Results build up in an instance list across calls and are read back
 * through hasResults and getResults. getName packs the display name and the raw address lists into
 * one string, which fromName parses back into a new pattern.
 */
package com.zenrelix.ascema.patternmatching.patterns;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.MetadataConstants;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternType;
import com.zenrelix.ascema.patternmatching.internal.IPatternCheck;
import com.zenrelix.ascema.patternmatching.internal.RegexHelpers;
import com.zenrelix.ascema.patternmatching.internal.RegexPatternInvalidException;
import com.zenrelix.ascema.patternmatching.internal.RegexWrapper;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.SurroundingTextSetter;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.DummyValidator;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SpecificEmailPattern extends StatelessPatternBase implements IPatternCheck {

    private static final long serialVersionUID = 1L;

    /**
     * Divides the display name from the JSON in getName's output. fromName needs exactly one
     * occurrence: a display name or address containing "##" gives more than two parts, and the
     * pattern falls back to empty lists and the default display name.
     */
    private static final String SEPARATOR = "##";

    private String displayName;

    /**
     * Raw glob strings as supplied. Gson serialises this record in getName, so its component names
     * are part of the persisted name format.
     */
    private record Addresses(List<String> to, List<String> from, List<String> cc, List<String> bcc) {}

    /**
     * Compiled counterparts of Addresses, in the same order within each list.
     */
    private record RegexWrappersRec(List<RegexWrapper> to, List<RegexWrapper> from, List<RegexWrapper> cc, List<RegexWrapper> bcc) {}

    /**
     * Grows with every matching checkMetadata call and is never cleared here. getResults hands out
     * this same list.
     */
    private final List<PatternMatchResult> results = new ArrayList<>();

    private final Addresses addresses;

    private final RegexWrappersRec addressesWrapped;

    /**
     * With all lists empty, checkMetadata can never match, and getDescription returns the generic
     * helper text.
     */
    public SpecificEmailPattern() {
        super(new ContextWords(), new DummyValidator(), 0, "");
        this.addresses = new Addresses(Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
        this.addressesWrapped = new RegexWrappersRec(Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
        this.displayName = "Specific Emails";
    }

    /**
     * Every glob is compiled eagerly, so one invalid glob makes construction throw
     * RegexPatternInvalidException. All four lists must be non-null because generateWrappers
     * iterates each of them. A null or empty display name falls back to "Specific Emails".
     */
    public SpecificEmailPattern(List<String> to, List<String> from, List<String> cc, List<String> bcc, String displayName) throws RegexPatternInvalidException {
        super(new ContextWords(), new DummyValidator(), 0, "");
        this.addresses = new Addresses(to, from, cc, bcc);
        addressesWrapped = generateWrappers(addresses);
        if (displayName != null && !displayName.isEmpty()) {
            this.displayName = displayName;
        } else {
            this.displayName = "Specific Emails";
        }
    }

    /**
     * Used by fromName, which already holds a built Addresses record. It keeps the same
     * display-name defaulting as the public constructor.
     */
    private SpecificEmailPattern(Addresses addresses, String displayName) throws RegexPatternInvalidException {
        super(new ContextWords(), new DummyValidator(), 0, "");
        this.addresses = addresses;
        addressesWrapped = generateWrappers(addresses);
        if (displayName != null && !displayName.isEmpty()) {
            this.displayName = displayName;
        } else {
            this.displayName = "Specific Emails";
        }
    }

    /**
     * Converts each glob with createRegexFromGlob and wraps it case-insensitively, so an address
     * matches regardless of letter case.
     */
    private RegexWrappersRec generateWrappers(Addresses addr) throws RegexPatternInvalidException {
        List<RegexWrapper> tow = new ArrayList<>();
        List<RegexWrapper> fromw = new ArrayList<>();
        List<RegexWrapper> ccw = new ArrayList<>();
        List<RegexWrapper> bccw = new ArrayList<>();
        for (String s : addr.to) {
            tow.add(RegexWrapper.buildCaseInsensitive(RegexHelpers.createRegexFromGlob(s)));
        }
        for (String s : addr.from) {
            fromw.add(RegexWrapper.buildCaseInsensitive(RegexHelpers.createRegexFromGlob(s)));
        }
        for (String s : addr.cc) {
            ccw.add(RegexWrapper.buildCaseInsensitive(RegexHelpers.createRegexFromGlob(s)));
        }
        for (String s : addr.bcc) {
            bccw.add(RegexWrapper.buildCaseInsensitive(RegexHelpers.createRegexFromGlob(s)));
        }
        return new RegexWrappersRec(tow, fromw, ccw, bccw);
    }

    /**
     * Unlike the constructors, this applies no default, so null or empty is stored as given. The
     * new value changes getName and the display names of later results.
     */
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

    @Override
    public String getName() {
        StringBuilder builder = new StringBuilder();
        builder.append(BuiltInPatternNames.SPECIFIC_EMAILS.toString()).append(displayName);
        builder.append(SEPARATOR);
        Gson gson = new Gson();
        String json = gson.toJson(addresses);
        builder.append(json);
        return builder.toString();
    }

    /**
     * Strips the prefix by its length without checking that it is present, so a shorter name
     * throws StringIndexOutOfBoundsException.
     */
    public static SpecificEmailPattern fromName(String name) throws RegexPatternInvalidException {
        String parts = name.substring(BuiltInPatternNames.SPECIFIC_EMAILS.toString().length());
        String displayName = "";
        String[] partsArr = parts.split(SEPARATOR);
        String json = "";
        if (partsArr.length == 2) {
            displayName = partsArr[0];
            json = partsArr[1];
        }
        Gson gson = new Gson();
        // When the split did not yield two parts, json stays empty and fromJson returns null,
        // which the next check replaces with empty lists.
        Addresses addr = gson.fromJson(json, Addresses.class);
        if (addr == null) {
            addr = new Addresses(Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
        }
        return new SpecificEmailPattern(addr, displayName);
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Lists non-empty sections separated by spaces, with addresses inside a section joined by ";".
     * For example, to ["a@x","b@x"] and cc ["c@x"] give "Email To:a@x;b@x Cc:c@x". Bcc is the last
     * section, so it does not update sep.
     */
    @Override
    public String getDescription() {
        String sep = "";
        String preamble = "Email ";
        StringBuilder ret = new StringBuilder(preamble);
        if (addresses.to != null && !addresses.to.isEmpty()) {
            ret.append("To:");
            sep = " ";
            String subSep = "";
            for (String s : addresses.to) {
                ret.append(subSep).append(s);
                subSep = ";";
            }
        }
        if (addresses.from != null && !addresses.from.isEmpty()) {
            ret.append(sep).append("From:");
            sep = " ";
            String subSep = "";
            for (String s : addresses.from) {
                ret.append(subSep).append(s);
                subSep = ";";
            }
        }
        if (addresses.cc != null && !addresses.cc.isEmpty()) {
            ret.append(sep).append("Cc:");
            sep = " ";
            String subSep = "";
            for (String s : addresses.cc) {
                ret.append(subSep).append(s);
                subSep = ";";
            }
        }
        if (addresses.bcc != null && !addresses.bcc.isEmpty()) {
            ret.append(sep).append("Bcc:");
            String subSep = "";
            for (String s : addresses.bcc) {
                ret.append(subSep).append(s);
                subSep = ";";
            }
        }
        String str = ret.toString();
        // No section was appended, so the text still equals the preamble.
        if (str.equals(preamble)) {
            return "Helper pattern to search for sender and recipients in email headers";
        } else {
            return str;
        }
    }

    @Override
    public SpecialPatternType getSpecialPatternType() {
        return SpecialPatternType.SPECIFIC_EMAILS;
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.HIGH;
    }

    @Override
    public boolean isSpecial() {
        return true;
    }

    /**
     * Null or empty input gives an empty list. Otherwise String.split treats the separator as a
     * regex and drops trailing empty strings.
     */
    private List<String> splitEmails(String value) {
        List<String> ret = new ArrayList<>();
        if (value == null || value.isEmpty()) {
            return ret;
        }
        String[] parts = value.split(MetadataConstants.EMAIL_LIST_SEPERATOR);
        ret.addAll(Arrays.asList(parts));
        return ret;
    }

    /**
     * Keys are matched by substring containment. A key containing more than one of the header
     * constants is therefore checked against more than one address list.
     */
    @Override
    public void checkMetadata(Map<String, String> md) {
        for (var entry : md.entrySet()) {
            String name = entry.getKey();
            String val = entry.getValue();
            // A null key or value ends the whole scan, so entries after it are not examined.
            if (name == null || val == null) {
                return;
            }
            if (addressesWrapped.from != null && !addressesWrapped.from.isEmpty()) {
                if (name.contains(MetadataConstants.FROM_EMAIL)) {
                    List<String> values = splitEmails(val);
                    for (String value : values) {
                        if (contains(addressesWrapped.from, value)) {
                            // Offset is 0 because metadata has no text position. The display name
                            // is suffixed with the field that matched. The same address appearing
                            // again in a later call or entry produces another result.
                            PatternMatchResult res = new PatternMatchResult(getName(), displayName + "(From)", 0, value, Confidence.HIGH.ordinal());
                            this.results.add(res);
                        }
                    }
                }
            }
            if (addressesWrapped.to != null && !addressesWrapped.to.isEmpty()) {
                if (name.contains(MetadataConstants.TO_EMAIL)) {
                    List<String> values = splitEmails(val);
                    for (String value : values) {
                        if (contains(addressesWrapped.to, value)) {
                            PatternMatchResult res = new PatternMatchResult(getName(), displayName + "(To)", 0, value, Confidence.HIGH.ordinal());
                            this.results.add(res);
                        }
                    }
                }
            }
            if (addressesWrapped.cc != null && !addressesWrapped.cc.isEmpty()) {
                if (name.contains(MetadataConstants.CC_EMAIL)) {
                    List<String> values = splitEmails(val);
                    for (String value : values) {
                        if (contains(addressesWrapped.cc, value)) {
                            PatternMatchResult res = new PatternMatchResult(getName(), displayName + "(Cc)", 0, value, Confidence.HIGH.ordinal());
                            this.results.add(res);
                        }
                    }
                }
            }
            if (addressesWrapped.bcc != null && !addressesWrapped.bcc.isEmpty()) {
                if (name.contains(MetadataConstants.BCC_EMAIL)) {
                    List<String> values = splitEmails(val);
                    for (String value : values) {
                        if (contains(addressesWrapped.bcc, value)) {
                            PatternMatchResult res = new PatternMatchResult(getName(), displayName + "(Bcc)", 0, value, Confidence.HIGH.ordinal());
                            this.results.add(res);
                        }
                    }
                }
            }
        }
    }

    /**
     * True as soon as one wrapper matches. An empty list gives false.
     */
    private boolean contains(final List<RegexWrapper> wraps, final String value) {
        for (RegexWrapper wrap : wraps) {
            if (wrap.reusableMatches(value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isMetadataPattern() {
        return true;
    }

    /**
     * The setter is ignored because results do not depend on surrounding text.
     */
    @Override
    public boolean hasResults(SurroundingTextSetter ts) {
        return !this.results.isEmpty();
    }

    @Override
    public List<PatternMatchResult> getResults(SurroundingTextSetter ts) {
        return this.results;
    }

    @Override
    public int getCountTokensPassRegexFailValidation() {
        return 0;
    }

    /**
     * This pattern works only through checkMetadata; the token hooks throw if called.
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
