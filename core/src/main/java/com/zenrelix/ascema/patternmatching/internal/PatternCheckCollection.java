package com.zenrelix.ascema.patternmatching.internal;

import com.zenrelix.ascema.endpointcommon.domain.PatternConfig;
import com.zenrelix.ascema.patternmatching.PatternFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * The patterns one text is checked against, grouped by the input they take. A pattern that takes
 * several kinds (a compound pattern) is in each of those groups. Patterns keep the state of one
 * check, so a collection serves one text.
 */
public class PatternCheckCollection {

    private static final Logger LOG = Logger.getLogger(PatternCheckCollection.class.getName());

    private final List<IPatternCheck> all = new ArrayList<>();

    /**
     * The patterns are used as they are, so they have to be fresh for this text.
     */
    public PatternCheckCollection(IPatternCheck pat) {
        all.add(pat);
    }

    public PatternCheckCollection(Collection<? extends IPatternCheck> pats) {
        all.addAll(pats);
    }

    /**
     * Builds the patterns of a search's configuration; one that cannot be rebuilt from its name is
     * logged and left out.
     *
     * @param onlyFilenamePatterns keep only patterns that look at the file name, for files whose
     * content is not searched
     */
    public PatternCheckCollection(Collection<PatternConfig> configs, boolean onlyFilenamePatterns) {
        for (PatternConfig config : configs) {
            // Context words come from each config, so the same pattern name can get different
            // words in different configs.
            Optional<IPatternCheck> opt = PatternFactory.deserialisePattern(config.getName(), config.getContextWords());
            if (opt.isEmpty()) {
                // The pattern is left out and the search goes on with the rest.
                LOG.log(Level.WARNING, "Cannot build pattern {0}", config.getName());
                continue;
            }
            // Decided by the built pattern, so a compound pattern is kept only if it reports
            // isFilenamePattern.
            if (onlyFilenamePatterns && !opt.get().isFilenamePattern()) {
                continue;
            }
            all.add(opt.get());
        }
    }

    public List<IPatternCheck> getAll() {
        // The live list, not a copy; changes through it show in every group read afterwards.
        return all;
    }

    public List<IPatternCheck> getByTokenPatterns() {
        return select(IPatternCheck::isByTokenPattern);
    }

    public List<IPatternCheck> getByFullTextPatterns() {
        return select(IPatternCheck::isByFullTextPattern);
    }

    public List<IPatternCheck> getFilenamePatterns() {
        return select(IPatternCheck::isFilenamePattern);
    }

    public List<IPatternCheck> getMetadataPatterns() {
        return select(IPatternCheck::isMetadataPattern);
    }

    public List<IPatternCheck> getByHashPatterns() {
        return select(IPatternCheck::isByHashPattern);
    }

    private List<IPatternCheck> select(Predicate<IPatternCheck> kind) {
        // Filtered anew on each call into a new list, in the order of all.
        return all.stream().filter(kind).collect(Collectors.toList());
    }
}
