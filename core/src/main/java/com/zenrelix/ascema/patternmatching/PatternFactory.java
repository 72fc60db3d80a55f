package com.zenrelix.ascema.patternmatching;

import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.IDisplayPattern;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternType;
import com.zenrelix.ascema.patternmatching.internal.IPatternCheck;
import com.zenrelix.ascema.patternmatching.internal.RegexPatternInvalidException;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternCheck;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.internal.operator.OperatorType;
import com.zenrelix.ascema.patternmatching.internal.operator.PatternOperator;
import com.zenrelix.ascema.patternmatching.patterns.BuiltInPattern;
import com.zenrelix.ascema.patternmatching.patterns.FilenamePattern;
import com.zenrelix.ascema.patternmatching.patterns.Keyword;
import com.zenrelix.ascema.patternmatching.patterns.KeywordList;
import com.zenrelix.ascema.patternmatching.patterns.MIPLabelPattern;
import com.zenrelix.ascema.patternmatching.patterns.MIPLabelPattern.MipIdAndLabel;
import com.zenrelix.ascema.patternmatching.patterns.MetadataPattern;
import com.zenrelix.ascema.patternmatching.patterns.PasswordPattern;
import com.zenrelix.ascema.patternmatching.patterns.RegexPatternFac;
import com.zenrelix.ascema.patternmatching.patterns.RegexPatternFullText;
import com.zenrelix.ascema.patternmatching.patterns.RegexPatternPerToken;
import com.zenrelix.ascema.patternmatching.patterns.SpecificEmailPattern;
import com.zenrelix.ascema.patternmatching.patterns.TruePattern;
import com.zenrelix.ascema.patternmatching.patterns.compound.CompoundPattern;
import com.zenrelix.ascema.patternmatching.patterns.compound.DisplayCompoundPattern;
import com.zenrelix.ascema.patternmatching.patterns.similar.SimilarHashCreator;
import com.zenrelix.ascema.patternmatching.patterns.similar.SimilarPattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Makes patterns: the ones offered to users, new ones from users' settings, and (deserialisePattern)
 * a pattern ready to check text, rebuilt from its serialised name.
 * <p>
 * Text patterns built on StatelessPatternBase are handed out wrapped in a StatelessPatternCheck,
 * which runs them over a text; its context words are the user's, else the pattern's own, else
 * its defaults. Patterns keep what they found, so each text needs patterns of its own.
 */
public final class PatternFactory {

    private static final Logger LOG = Logger.getLogger(PatternFactory.class.getName());

    /**
     * Patterns whose matches have no place in the text, which a NEAR compound cannot use.
     */
    private static final Set<SpecialPatternType> WITHOUT_LOCATION = Set.of(SpecialPatternType.FILENAME,
            SpecialPatternType.METADATA, SpecialPatternType.MIPS_LABEL, SpecialPatternType.SPECIFIC_EMAILS,
            SpecialPatternType.SIMILAR_FILE);

    /**
     * Only static factory methods; no instances.
     */
    private PatternFactory() {
    }

    /**
     * The built-in patterns users can pick, and an empty one of each kind users can make.
     */
    public static List<IDisplayPattern> getAllAvailablePatterns() {
        // A new list, so the templates added below do not change the built-in list.
        List<IDisplayPattern> ret = new ArrayList<>(BuiltInPattern.getAvailable());
        ret.add(new Keyword(""));
        ret.add(new KeywordList());
        ret.add(new RegexPatternPerToken());
        ret.add(new RegexPatternFullText());
        ret.add(new PasswordPattern());
        ret.add(new FilenamePattern());
        ret.add(new MetadataPattern());
        ret.add(new MIPLabelPattern());
        ret.add(new SpecificEmailPattern());
        ret.add(new SimilarPattern());
        return ret;
    }

    /**
     * A built-in pattern by its name, including those only offered for compound patterns.
     */
    public static Optional<IPatternCheck> getBuiltInPattern(String name, PatternContextWords cw) {
        // Built-in patterns are always wrapped, so they take the given context words, else their
        // own or defaults.
        return BuiltInPattern.fromName(name).map(p -> wrap(p, cw));
    }

    public static boolean isCompound(String name) {
        // A null name is never compound.
        return name != null && name.startsWith(DisplayCompoundPattern.NAME_PREFIX);
    }

    /**
     * Rebuilds a pattern from its getName(), ready to check one text; empty (and logged) when the
     * name is not one this factory made or its regex no longer compiles.
     */
    public static Optional<IPatternCheck> deserialisePattern(String name, PatternContextWords cw) {
        // A null name gives empty without a log entry.
        if (name == null) {
            return Optional.empty();
        }
        try {
            return Optional.ofNullable(deserialise(name, cw));
        } catch (RegexPatternInvalidException | RuntimeException ex) {
            LOG.log(Level.WARNING, "Cannot deserialise pattern {0}: {1}", new Object[]{name, ex.getMessage()});
            return Optional.empty();
        }
    }

    private static IPatternCheck deserialise(String name, PatternContextWords givenCw) throws RegexPatternInvalidException {
        // A null cw becomes empty, so wrap can call isEmpty and falls back to the pattern's own or
        // default context words.
        PatternContextWords cw = givenCw == null ? PatternContextWords.empty() : givenCw;
        // Prefixes are tried in this order and the first that fits wins, so a prefix that begins a
        // longer one has to come after it. Compound names are checked first so none of the
        // single-pattern prefixes takes them.
        if (isCompound(name)) {
            // Compound patterns are not wrapped and get no context words here.
            return CompoundPattern.fromName(name).orElse(null);
        }
        if (name.startsWith(BuiltInPatternNames.KEYWORD.toString())) {
            return wrap(new Keyword(rest(name, BuiltInPatternNames.KEYWORD)), cw);
        }
        if (name.startsWith(BuiltInPatternNames.LISTKEYWORD.toString())) {
            // KeywordList and PasswordPattern parse the whole name; Keyword and Regex get only
            // what follows the prefix.
            return wrap(KeywordList.fromName(name), cw);
        }
        if (name.startsWith(BuiltInPatternNames.REGEX.toString())) {
            return wrap(RegexPatternFac.fromName(rest(name, BuiltInPatternNames.REGEX)), cw);
        }
        if (name.startsWith(BuiltInPatternNames.PASSWORD.toString())) {
            return wrap(PasswordPattern.fromName(cw, name), cw);
        }
        if (name.startsWith(BuiltInPatternNames.FILENAME.toString())) {
            String glob = rest(name, BuiltInPatternNames.FILENAME);
            // the empty template has no regex to check with
            return glob.isEmpty() ? null : new FilenamePattern(glob);
        }
        if (name.startsWith(BuiltInPatternNames.METADATA.toString())) {
            // These are returned unwrapped: their matches have no place in the text, so context
            // words have nothing to be near.
            return MetadataPattern.fromName(name);
        }
        if (name.startsWith(BuiltInPatternNames.MIP_LABEL.toString())) {
            return MIPLabelPattern.fromName(name);
        }
        if (name.startsWith(BuiltInPatternNames.SPECIFIC_EMAILS.toString())) {
            return SpecificEmailPattern.fromName(name);
        }
        if (name.startsWith(BuiltInPatternNames.SIMILAR_FILE.toString())) {
            return SimilarPattern.fromName(name).orElse(null);
        }
        // TRUE has to match exactly, unlike the prefixes above.
        if (name.equals(BuiltInPatternNames.TRUE.toString())) {
            return new TruePattern();
        }
        // Anything else is looked up as a built-in name; an unknown one gives null, which
        // deserialisePattern turns into empty.
        return getBuiltInPattern(name, cw).orElse(null);
    }

    private static String rest(String name, BuiltInPatternNames prefix) {
        // Everything after the prefix; empty when the name is the prefix alone.
        return name.substring(prefix.toString().length());
    }

    private static IPatternCheck wrap(StatelessPatternBase pattern, PatternContextWords cw) {
        ContextWords words;
        // The user's context words come first, then the pattern's own, then its defaults.
        if (!cw.isEmpty()) {
            words = new ContextWords(cw.getWords());
        } else if (!pattern.getContextWords().isEmpty()) {
            words = pattern.getContextWords();
        } else {
            // The defaults may be empty too; then the confidence of matches is not adjusted.
            words = new ContextWords(pattern.getDefaultContextWords());
        }
        return new StatelessPatternCheck(pattern, words);
    }

    public static Optional<IDisplayPattern> displayPatternFromName(String name, PatternContextWords cw) {
        // Every pattern deserialise returns has to also be an IDisplayPattern, or this cast throws
        // ClassCastException.
        return deserialisePattern(name, cw).map(p -> (IDisplayPattern) p);
    }

    public static IDisplayPattern createKeywordPattern(String keywords) {
        return new Keyword(keywords);
    }

    public static IDisplayPattern createKeywordPatternWithName(String displayName, String keywords) {
        return new Keyword(displayName, keywords);
    }

    /**
     * Empty when the glob does not make a valid regex.
     */
    public static Optional<IDisplayPattern> createFilenamePattern(String glob) {
        try {
            return Optional.of(new FilenamePattern(glob));
        } catch (RegexPatternInvalidException ex) {
            LOG.log(Level.INFO, "Invalid filename glob {0}", glob);
            return Optional.empty();
        }
    }

    /**
     * A blank display name gives the generated one.
     */
    public static Optional<IDisplayPattern> createFilenamePatternWithName(String glob, String displayName) {
        // A blank name falls back to the generated one.
        if (displayName == null || displayName.isBlank()) {
            return createFilenamePattern(glob);
        }
        try {
            return Optional.of(new FilenamePattern(glob, displayName));
        } catch (RegexPatternInvalidException ex) {
            LOG.log(Level.INFO, "Invalid filename glob {0}", glob);
            return Optional.empty();
        }
    }

    public static IDisplayPattern createMetadataPattern(String key, String value) {
        return new MetadataPattern(key, value);
    }

    /**
     * A blank display name gives the generated one.
     */
    public static IDisplayPattern createMetadataPatternWithName(String displayName, String key, String value) {
        if (displayName == null || displayName.isBlank()) {
            return new MetadataPattern(key, value);
        }
        return new MetadataPattern(displayName, key, value);
    }

    /**
     * Missing lists count as empty; empty when an address glob does not make a valid regex.
     */
    public static Optional<IDisplayPattern> createSpecificEmailPattern(String displayName, List<String> from,
            List<String> to, List<String> cc, List<String> bcc) {
        try {
            // The constructor takes the "to" list before the "from" list, so the arguments are
            // reordered here.
            return Optional.of(new SpecificEmailPattern(orEmpty(to), orEmpty(from), orEmpty(cc), orEmpty(bcc), displayName));
        } catch (RegexPatternInvalidException ex) {
            // The message is logged because the failing glob may be in any of the four lists.
            LOG.log(Level.INFO, "Invalid e-mail address glob {0}", ex.getMessage());
            return Optional.empty();
        }
    }

    private static List<String> orEmpty(List<String> list) {
        // Null becomes an empty list; any other list is passed as it is, not copied.
        return list == null ? Collections.emptyList() : list;
    }

    /**
     * No labels means any label.
     */
    public static IDisplayPattern createMipsLabelPattern(String displayName, List<MipIdAndLabel> labels) {
        // The constructor takes the labels first, then the display name.
        return new MIPLabelPattern(labels, displayName);
    }

    /**
     * Null when the text cannot be hashed (too short or too uniform).
     */
    public static IDisplayPattern createSimilarFilePatternFromParsedText(String filePath, String text) {
        return createSimilarFilePatternFromParsedText(filePath, text, "");
    }

    public static IDisplayPattern createSimilarFilePatternFromParsedText(String filePath, String text, String displayName) {
        // Empty when the text cannot be hashed; this gives null, not an empty Optional, so callers
        // have to check for null.
        Optional<String> hash = SimilarHashCreator.createHash(text);
        if (hash.isEmpty()) {
            return null;
        }
        return new SimilarPattern(filePath, hash.get(), displayName);
    }

    /**
     * Empty for a NEAR of a pattern whose matches have no place in the text.
     */
    public static Optional<DisplayCompoundPattern> createDisplayCompoundPattern(IDisplayPattern left,
            IDisplayPattern right, PatternOperator operator, PatternContextWords cw) {
        // No saved name and no description, so the compound shows its generated name.
        return createDisplayCompoundPatternWithSavedName("", "", left, right, operator, cw);
    }

    /**
     * Shown under the user's name and description, still named (serialised) by its sides.
     */
    public static Optional<DisplayCompoundPattern> createDisplayCompoundPatternWithSavedName(String savedName,
            String description, IDisplayPattern left, IDisplayPattern right, PatternOperator operator,
            PatternContextWords cw) {
        // Only NEAR is refused; other operators take patterns without location.
        if (operator.getType() == OperatorType.NEAR
                && (WITHOUT_LOCATION.contains(left.getSpecialPatternType())
                || WITHOUT_LOCATION.contains(right.getSpecialPatternType()))) {
            return Optional.empty();
        }
        return Optional.of(new DisplayCompoundPattern(savedName, description, left, right, operator));
    }
}
