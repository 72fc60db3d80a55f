/*
 * Builds one pattern object from an entry of a fixed table of definitions, compiling that entry's
 * format and part regular expressions in the constructor. The static lookups fromName and
 * getAvailable build instances from the table, and each call compiles new objects. There are two
 * matching paths. For case-insensitive definitions, the checkToken and maybePart hooks test lower
 * case candidate terms against format and part. For case-sensitive ones those hooks report
 * nothing, and checkTok tests the original text of a single token instead. The other getters read
 * straight from the definition.
 */
package com.zenrelix.ascema.patternmatching.patterns;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternGroupNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternType;
import com.zenrelix.ascema.patternmatching.internal.IValidator;
import com.zenrelix.ascema.patternmatching.internal.RegexPatternInvalidException;
import com.zenrelix.ascema.patternmatching.internal.RegexWrapper;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.TokenSpans;
import com.zenrelix.ascema.patternmatching.internal.TokenWithConfidence;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.AuAbnValidator;
import com.zenrelix.ascema.patternmatching.validator.AuTfnValidator;
import com.zenrelix.ascema.patternmatching.validator.BitcoinAddressValidator;
import com.zenrelix.ascema.patternmatching.validator.CreditCardValidator;
import com.zenrelix.ascema.patternmatching.validator.DummyValidator;
import com.zenrelix.ascema.patternmatching.validator.GtinValidator;
import com.zenrelix.ascema.patternmatching.validator.IbanValidator;
import com.zenrelix.ascema.patternmatching.validator.UkNinoValidator;
import com.zenrelix.ascema.patternmatching.validator.UsSsnValidator;
import com.zenrelix.ascema.tokeniser.Token;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * A pattern the product ships: a regular expression for the form of the data, a validator for its
 * check digits or issuing rules, and the context words that make a match likelier. Its name is
 * the bare BuiltInPatternNames prefix.
 * <p>
 * Most are matched on lower case terms of up to maxTerms tokens joined by spaces (so
 * "4111 1111 1111 1111" is one candidate), joining only tokens that fit partRegex. Those whose
 * case matters (Base58, key ids) are matched one token at a time on the original text.
 */
public class BuiltInPattern extends StatelessPatternBase {

    private static final long serialVersionUID = 1L;

    /**
     * Everything that makes up one built-in pattern.
     */
    record Definition(BuiltInPatternNames id, String displayName, String description, String countryCode,
            Set<String> tags, Confidence confidence, String formatRegex, String partRegex, int maxTerms,
            boolean caseSensitive, boolean spacedIsWeaker, IValidator validator, Set<String> contextWords) {
    }

    /**
     * Thirteen definitions. Every entry whose partRegex is null also has maxTerms 1, so maybePart
     * never lets it join tokens. For credit cards, the groups of "4111 1111 1111 1111" each fit
     * \d{3,6}, and the four joined terms (within maxTerms 5) fit the format's 13 to 19 digits.
     * Case-sensitive entries spell out both cases in their regexes, so an AWS key id must start
     * with upper case AKIA or ASIA.
     */
    private static final List<Definition> DEFINITIONS = List.of(
            new Definition(BuiltInPatternNames.CREDIT_CARD, "Credit Card Number",
                    "Payment card numbers of the major issuers, checked with the Luhn algorithm",
                    SpecialPatternGroupNames.GLOBAL, Set.of(Tags.PCI, Tags.FINANCIAL), Confidence.HIGH,
                    "(\\d[ -]?){12,18}\\d", "\\d{3,6}", 5, false, false, new CreditCardValidator(),
                    Set.of("card", "credit card", "card number", "visa", "mastercard", "amex", "american express",
                            "expiry", "expires", "cvv", "cvc")),
            new Definition(BuiltInPatternNames.IBAN, "IBAN",
                    "International Bank Account Numbers, checked with their country length and mod-97 check digits",
                    SpecialPatternGroupNames.GLOBAL, Set.of(Tags.GDPR, Tags.FINANCIAL), Confidence.HIGH,
                    "[a-z]{2}\\d{2}( ?[a-z0-9]){11,30}", "[a-z0-9]{1,4}", 9, false, false, new IbanValidator(),
                    Set.of("iban", "bank", "account", "bic", "swift")),
            new Definition(BuiltInPatternNames.EMAIL_ADDRESS, "Email Address",
                    "E-mail addresses", SpecialPatternGroupNames.GLOBAL, Set.of(Tags.GDPR, Tags.PII), Confidence.HIGH,
                    "[a-z0-9._%+\\-]+@[a-z0-9\\-]+(\\.[a-z0-9\\-]+)*\\.[a-z]{2,}", null, 1, false, false,
                    new DummyValidator(), Set.of()),
            new Definition(BuiltInPatternNames.BITCOIN_ADDRESS, "Bitcoin Address",
                    "Legacy and script Bitcoin addresses, checked with their Base58 checksum",
                    SpecialPatternGroupNames.CRYPTO, Set.of(Tags.FINANCIAL), Confidence.HIGH,
                    "[13][1-9A-HJ-NP-Za-km-z]{25,34}", null, 1, true, false, new BitcoinAddressValidator(),
                    Set.of("bitcoin", "btc", "wallet")),
            new Definition(BuiltInPatternNames.AWS_ACCESS_KEY, "AWS Access Key Id",
                    "Amazon Web Services access key ids", SpecialPatternGroupNames.CREDENTIALS,
                    Set.of(Tags.CREDENTIALS), Confidence.HIGH, "(AKIA|ASIA)[A-Z0-9]{16}", null, 1, true, false,
                    new DummyValidator(), Set.of("aws", "access key", "aws_access_key_id", "secret")),
            new Definition(BuiltInPatternNames.GTIN, "Global Trade Item Number",
                    "GTIN-8, UPC-A, EAN-13 and GTIN-14 product numbers, checked with their check digit",
                    SpecialPatternGroupNames.GTIN, Set.of(), Confidence.LOW, "\\d{8}|\\d{12,14}", null, 1, false,
                    false, new GtinValidator(), Set.of("gtin", "ean", "upc", "barcode", "product")),
            new Definition(BuiltInPatternNames.US_SSN, "US Social Security Number",
                    "US Social Security numbers as issued: no area 000, 666 or 900-999, group 00 or serial 0000",
                    "US", Set.of(Tags.PII), Confidence.HIGH, "\\d{3}-\\d{2}-\\d{4}|\\d{3} \\d{2} \\d{4}", "\\d{2,4}", 3,
                    false, true, new UsSsnValidator(), Set.of("ssn", "social security", "social security number")),
            new Definition(BuiltInPatternNames.UK_NINO, "UK National Insurance Number",
                    "UK National Insurance numbers, checked against the prefixes that are never issued",
                    "GB", Set.of(Tags.PII, Tags.GDPR), Confidence.HIGH, "[a-z]{2} ?\\d{2} ?\\d{2} ?\\d{2} ?[a-d]",
                    "[a-z]{2}|\\d{2}|[a-d]", 5, false, false, new UkNinoValidator(),
                    Set.of("national insurance", "nino", "ni number", "ni no")),
            new Definition(BuiltInPatternNames.AU_TFN, "Australian Tax File Number",
                    "Australian Tax File Numbers, checked with their weighted mod-11 check",
                    "AU", Set.of(Tags.PII), Confidence.LOW, "\\d{3} ?\\d{3} ?\\d{2,3}", "\\d{3}", 3, false, false,
                    new AuTfnValidator(), Set.of("tfn", "tax file number", "tax file")),
            new Definition(BuiltInPatternNames.AU_ABN, "Australian Business Number",
                    "Australian Business Numbers, checked with their weighted mod-89 check",
                    "AU", Set.of(), Confidence.HIGH, "\\d{2} ?\\d{3} ?\\d{3} ?\\d{3}", "\\d{2,3}", 4, false, false,
                    new AuAbnValidator(), Set.of("abn", "business number")),
            new Definition(BuiltInPatternNames.ICD_9_CM, "ICD-9-CM Code",
                    "ICD-9-CM diagnosis codes (e.g. 250.00, V45.81, E880.9)", SpecialPatternGroupNames.ICD,
                    Set.of(Tags.HIPAA), Confidence.LOW, "\\d{3}\\.\\d{1,2}|v\\d{2}(\\.\\d{1,2})?|e\\d{3}(\\.\\d)?",
                    null, 1, false, false, new DummyValidator(), Set.of("icd", "icd-9", "diagnosis", "dx", "patient")),
            new Definition(BuiltInPatternNames.ICD_10_CM, "ICD-10-CM Code",
                    "ICD-10-CM diagnosis codes (e.g. E11.9, S72.001A)", SpecialPatternGroupNames.ICD,
                    Set.of(Tags.HIPAA), Confidence.LOW, "[a-tv-z]\\d[0-9a-z](\\.[0-9a-z]{1,4})?", null, 1, false,
                    false, new DummyValidator(), Set.of("icd", "icd-10", "diagnosis", "dx", "patient")),
            new Definition(BuiltInPatternNames.ICD_11, "ICD-11 Code",
                    "ICD-11 stem codes (e.g. 5A11, BA00.0)", SpecialPatternGroupNames.ICD, Set.of(Tags.HIPAA),
                    Confidence.LOW, "[0-9a-hj-np-z][a-hj-np-z]\\d[0-9a-hj-np-z](\\.[0-9a-hj-np-z]{1,2})?", null, 1,
                    false, false, new DummyValidator(), Set.of("icd", "icd-11", "diagnosis", "dx", "patient")));

    /**
     * ICD code patterns are left out of getAvailable, but fromName still finds them because it
     * searches all of DEFINITIONS.
     */
    private static final Set<BuiltInPatternNames> ONLY_FOR_COMPOUND = Set.of(
            BuiltInPatternNames.ICD_9_CM, BuiltInPatternNames.ICD_10_CM, BuiltInPatternNames.ICD_11);

    /**
     * The definition is shared with the static table, and every getter reads from it.
     */
    private final Definition def;
    /**
     * Compiled from formatRegex in the definition's case mode and tested against a candidate term
     * or token.
     */
    private final RegexWrapper format;
    /**
     * Null when the definition has no partRegex, which makes maybePart answer false.
     */
    private final RegexWrapper part;

    BuiltInPattern(Definition def) {
        // Context words and the validator come straight from the definition; maxTerms limits how
        // many tokens are joined into one candidate, e.g. 5 for credit cards and 3 for US_SSN.
        super(new ContextWords(def.contextWords()), def.validator(), def.maxTerms(), 1, def.countryCode());
        this.def = def;
        try {
            // Both regexes are compiled here, once per instance, so a malformed entry fails when
            // the pattern is built rather than when it is matched.
            this.format = build(def.formatRegex(), def.caseSensitive());
            this.part = def.partRegex() == null ? null : build(def.partRegex(), def.caseSensitive());
        } catch (RegexPatternInvalidException ex) {
            // The table is fixed, so a bad regex is reported as an unchecked exception naming the
            // pattern id, and callers of fromName and getAvailable do not have to handle a checked
            // exception.
            throw new IllegalStateException("built-in pattern " + def.id() + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * The case mode applies to both the format and the part regex, so in case-insensitive entries
     * lower case classes such as IBAN's [a-z]{2} also accept upper case letters.
     */
    private static RegexWrapper build(String regex, boolean caseSensitive) throws RegexPatternInvalidException {
        return caseSensitive ? RegexWrapper.buildCaseSensitive(regex) : RegexWrapper.buildCaseInsensitive(regex);
    }

    /**
     * The built-in pattern of that name (a BuiltInPatternNames prefix), if there is one.
     */
    public static Optional<BuiltInPattern> fromName(String name) {
        // Linear search comparing the id's string form exactly; a null or unknown name falls
        // through to empty.
        for (Definition d : DEFINITIONS) {
            if (d.id().toString().equals(name)) {
                // A new instance is built on each call, which recompiles its regexes.
                return Optional.of(new BuiltInPattern(d));
            }
        }
        return Optional.empty();
    }

    /**
     * Those offered to users; ICD codes are offered only for building compound patterns.
     */
    public static List<BuiltInPattern> getAvailable() {
        // Of the thirteen definitions, ten are returned, in table order.
        List<BuiltInPattern> ret = new ArrayList<>();
        for (Definition d : DEFINITIONS) {
            if (!ONLY_FOR_COMPOUND.contains(d.id())) {
                ret.add(new BuiltInPattern(d));
            }
        }
        return ret;
    }

    @Override
    protected Confidence checkToken(String term) {
        // Terms reaching this hook are lower case and would never fit a case-sensitive format such
        // as the upper case AKIA prefix, so these entries match only through checkTok on the
        // original text.
        if (def.caseSensitive()) {
            return Confidence.NONE;
        }
        // A term that fits the format gets the definition's level, e.g. HIGH for IBAN and LOW for
        // GTIN or AU_TFN; otherwise the result is NONE.
        return format.reusableMatches(term) ? def.confidence() : Confidence.NONE;
    }

    @Override
    protected boolean maybePart(String term, List<String> past) {
        // The past terms are ignored and each term is judged alone; for UK_NINO, the tokens "ab",
        // "12" and "d" of "ab 12 34 56 d" each fit one alternative of the part regex.
        return part != null && part.reusableMatches(term);
    }

    @Override
    protected boolean decrementConfidenceForSpaceSeparatedMatches() {
        // Returns the definition's flag, which is set only for US_SSN; its format accepts both
        // "123-45-6789" and the space-separated "123 45 6789".
        return def.spacedIsWeaker();
    }

    @Override
    public boolean willCheckToken() {
        // True exactly for the case-sensitive definitions, Bitcoin addresses and AWS key ids,
        // which are the ones checkToken skips.
        return def.caseSensitive();
    }

    @Override
    public TokenWithConfidence checkTok(Token tok, LinkedList<Token> lastNWords) {
        // The single token goes through TokenSpans.of, the same call ContextWords uses to merge
        // the tokens of a phrase into one.
        Token cleaned = TokenSpans.of(List.of(tok));
        // Original case and punctuation are tested here against the case-sensitive regex, so a
        // lower case "akia..." key id does not match.
        if (!format.reusableMatches(cleaned.termWithOriginalCaseAndPunct)) {
            return null;
        }
        // The match reports the definition's confidence unchanged, HIGH for both Bitcoin and AWS,
        // and its redacted text comes from redact with 'X'.
        return new TokenWithConfidence(cleaned, def.confidence(), redact(cleaned.termWithOriginalCaseAndPunct, 'X'));
    }

    @Override
    public String getName() {
        // The bare id string, which fromName accepts back.
        return def.id().toString();
    }

    @Override
    public String getDisplayName() {
        return def.displayName();
    }

    @Override
    public String getDescription() {
        return def.description();
    }

    @Override
    public Set<String> getTags() {
        // A new mutable copy on each call, because the definition holds an immutable Set.of.
        return new HashSet<>(def.tags());
    }

    @Override
    public Set<String> getDefaultContextWords() {
        // Also a new copy, so callers editing the context words cannot change the shared
        // definition.
        return new HashSet<>(def.contextWords());
    }

    @Override
    public SpecialPatternType getSpecialPatternType() {
        // Built-ins are ordinary patterns, so their special type is NONE.
        return SpecialPatternType.NONE;
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        // The same level that checkToken and checkTok report on a match.
        return def.confidence();
    }
}
