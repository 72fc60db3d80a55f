/*
 * Spring service that turns user requests and stored records into WebPattern objects for the web
 * layer. Each create method asks PatternFactory, or a related factory, for a display pattern and
 * wraps it in a Pattern and then a WebPattern. When a save flag or a non-blank name calls for it,
 * the method also writes the definition to the PatternStore. Reading goes the other way:
 * savedPatternToWebPattern rebuilds each stored record by type, and getAllSavedPatterns deletes
 * any record that can no longer be rebuilt. Compound patterns join two serialised operand names
 * with an operator, and they are saved and looked up through a lazily built CompoundPatternCache.
 * Other methods test a regex against sample text, expand stored matches, export and import saved
 * patterns, and forward context words and classification labels to their own stores, keyed by
 * pattern display name.
 */
package com.zenrelix.ascema.managerservice.controllers.patterns;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.IDisplayPattern;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.endpointcommon.domain.PatternConfig;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.MIPLabel;
import com.zenrelix.ascema.managerdomain.datapoint.Match;
import com.zenrelix.ascema.managerdomain.domain.MatchStored;
import com.zenrelix.ascema.managerdomain.domain.SavedCompoundPattern;
import com.zenrelix.ascema.managerdomain.domain.SavedPattern;
import com.zenrelix.ascema.managerdomain.domain.SavedSimilarFile;
import com.zenrelix.ascema.managerdomain.web.TestRegexResponse;
import com.zenrelix.ascema.managerdomain.web.importexport.PatternExport;
import com.zenrelix.ascema.managerpersistence.ClassificationLabelStore;
import com.zenrelix.ascema.managerpersistence.ContextWordStore;
import com.zenrelix.ascema.managerservice.persist.savedpatterns.CompoundPatternCache;
import com.zenrelix.ascema.managerservice.persist.savedpatterns.PatternStore;
import com.zenrelix.ascema.managerservice.rest.PatternsRestService;
import com.zenrelix.ascema.managerservice.rest.requests.pattern.WebPasswordPatternConfig;
import com.zenrelix.ascema.managerservice.rest.requests.pattern.WebPattern;
import com.zenrelix.ascema.parsers.ParserFactory;
import com.zenrelix.ascema.parsers.ParserSimple;
import com.zenrelix.ascema.patternmatching.Matcher;
import com.zenrelix.ascema.patternmatching.PatternFactory;
import com.zenrelix.ascema.patternmatching.internal.IPatternCheck;
import com.zenrelix.ascema.patternmatching.internal.PatternCheckCollection;
import com.zenrelix.ascema.patternmatching.internal.RegexPatternInvalidException;
import com.zenrelix.ascema.patternmatching.internal.operator.AndOperator;
import com.zenrelix.ascema.patternmatching.internal.operator.NandOperator;
import com.zenrelix.ascema.patternmatching.internal.operator.NearOperator;
import com.zenrelix.ascema.patternmatching.internal.operator.NotOperator;
import com.zenrelix.ascema.patternmatching.internal.operator.OperatorFactory;
import com.zenrelix.ascema.patternmatching.internal.operator.OrOperator;
import com.zenrelix.ascema.patternmatching.internal.operator.PatternOperator;
import com.zenrelix.ascema.patternmatching.patterns.KeywordList;
import com.zenrelix.ascema.patternmatching.patterns.KeywordListCsvHelper;
import com.zenrelix.ascema.patternmatching.patterns.MIPLabelPattern;
import com.zenrelix.ascema.patternmatching.patterns.MIPLabelPattern.MipIdAndLabel;
import com.zenrelix.ascema.patternmatching.patterns.MetadataPattern;
import com.zenrelix.ascema.patternmatching.patterns.PasswordPattern;
import com.zenrelix.ascema.patternmatching.patterns.PasswordPatternBuilder;
import com.zenrelix.ascema.patternmatching.patterns.RegexPatternFac;
import com.zenrelix.ascema.patternmatching.patterns.SpecificEmailPattern;
import com.zenrelix.ascema.patternmatching.patterns.Tags;
import com.zenrelix.ascema.patternmatching.patterns.TruePattern;
import com.zenrelix.ascema.patternmatching.patterns.similar.SimilarHashCreator;
import com.zenrelix.ascema.patternmatching.patterns.similar.SimilarPattern;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PatternService {
    
    /**
     * Injected by Spring after construction. Every save, delete, export and rebuild of a stored
     * pattern goes through this store, and the compound cache is built on top of it.
     */
    @Autowired
    private PatternStore savedPatternStore;
    
    /**
     * Holds context words keyed by pattern display name; only the context word methods near the
     * end use it.
     */
    @Autowired
    private ContextWordStore contextWordsStore;
    
    /**
     * Holds classification labels per pattern display name, plus extra labels that getTags merges
     * into the built-in tag names.
     */
    @Autowired
    private ClassificationLabelStore classificationLabelsStore;
    
    
    /**
     * Created on first use by getCompoundPatternCache rather than here, because it needs
     * savedPatternStore. Field injection only fills that field in after the constructor and field
     * initialisers have run, so an initialiser here would see null.
     */
    private CompoundPatternCache compoundPatternCache = null;
    
    private static final Logger LOG = Logger.getLogger(PatternService.class.getName());

    /**
     * Thrown by createCompound when saving is requested and the compound cache already holds a
     * pattern under the chosen name; nothing is written in that case.
     */
    public static class CompoundPatternExistsException extends Exception {
        private static final long serialVersionUID = 42L;
    }

    /**
     * Thrown by createCompound when either operand name cannot be deserialised into a pattern
     * check.
     */
    public static class CompoundPatternInvalidException extends Exception {
        private static final long serialVersionUID = 42L;
    }
    
    /**
     * Synchronized so that two first calls cannot each build and init their own cache. init runs
     * once, before the cache is handed out, and the same instance is returned for the rest of the
     * service's life.
     */
    private synchronized CompoundPatternCache getCompoundPatternCache() {
        if (compoundPatternCache == null) {

            compoundPatternCache = new CompoundPatternCache(savedPatternStore);
            compoundPatternCache.init();
        }

        return compoundPatternCache;
    }

    /**
     * Wraps each pattern the factory reports as available, in factory order, as a Pattern and then
     * a WebPattern. A new list is built on each call, so callers such as
     * getAllAvailablePatternsForCompound can append to it.
     */
    public synchronized List<WebPattern> getAllAvailablePatterns() {

        List<WebPattern> ret = new ArrayList<>();
        for( IDisplayPattern b : PatternFactory.getAllAvailablePatterns()) {
            Pattern p = new Pattern(b);

           ret.add(new WebPattern(p, this));

        }
        return ret;
    }
    
    /**
     * The ICD_9_CM, ICD_10_CM and ICD_11 built-ins are offered only for compounds. Each is
     * appended after the standard list only when the factory resolves it with empty context words;
     * one that does not resolve is left out without any message.
     */
    public List<WebPattern> getAllAvailablePatternsForCompound() {
        
        List<WebPattern> ret = this.getAllAvailablePatterns();

        Optional<IPatternCheck> opt = PatternFactory.getBuiltInPattern(BuiltInPatternNames.ICD_9_CM.toString(), PatternContextWords.empty());
        if (opt.isPresent()) {
            ret.add(new WebPattern(new Pattern((IDisplayPattern)opt.get()), this));
        }
        
        opt = PatternFactory.getBuiltInPattern(BuiltInPatternNames.ICD_10_CM.toString(), PatternContextWords.empty());
        if (opt.isPresent()) {
            ret.add(new WebPattern(new Pattern((IDisplayPattern)opt.get()), this));
        }
        
        opt = PatternFactory.getBuiltInPattern(BuiltInPatternNames.ICD_11.toString(), PatternContextWords.empty());
        if (opt.isPresent()) {
            ret.add(new WebPattern(new Pattern((IDisplayPattern)opt.get()), this));
        }
        
        return ret;
        
    }

    /**
     * Rebuilds a configured pattern from its serialised name and context words, applies the
     * configured minimum confidence and minimum match count, and shows the configured display
     * name. Returns empty when the name no longer deserialises.
     */
    public Optional<WebPattern> getWebpatternFromConfig(PatternConfig config) {
        
        Optional<IPatternCheck> optPat = PatternFactory.deserialisePattern(config.getName(), config.getContextWords());
        if (!optPat.isPresent()) {
            return Optional.empty();
        }

        Pattern p = new Pattern((IDisplayPattern)optPat.get());

        p.setMinConfidence(config.getConfidence());
        p.setMinMatches(config.getMinMatches());

        WebPattern wp = new WebPattern(p, this);
        wp.setDisplayName(config.getPatternDisplayName());
        
        // createCompound stores the generated display name as the description of a named compound.
        // Looking up the generated name by description therefore finds that saved compound, and
        // its user-given name and description replace the configured ones.
        Optional<SavedCompoundPattern> opt = this.getCompoundPatternCache().findByDescription(p.getDisplayName());
        
        if (opt.isPresent()) {
            SavedCompoundPattern scp = opt.get();

            wp.setDescription(scp.getDescription());
            wp.setDisplayName(scp.getName());
        }

        return Optional.of(wp);
    }
    
    public WebPattern createKeywordPattern(String val) {
        
        return new WebPattern(new Pattern(PatternFactory.createKeywordPattern(val)), this);
        
    }
    
    /**
     * The name decides persistence: a non-empty name marks the WebPattern saved and stores the
     * keyword under that name, while an empty name only builds it. This check uses isEmpty rather
     * than isBlank, so a name made only of spaces is still saved here, unlike in the filename and
     * metadata methods.
     */
    public WebPattern createKeywordPattern(String val, String name, String user) {
        
        WebPattern wp = new WebPattern(new Pattern(PatternFactory.createKeywordPatternWithName(name, val)), !name.isEmpty(), this);
        
        if (!name.isEmpty()) {
            
            savedPatternStore.addOrUpdateKeyword(name, val, user);
        }
        return wp;
        
    }
    
    /**
     * Returns empty when the factory rejects the value as a filename pattern; nothing is stored
     * either way.
     */
    public Optional<WebPattern> createFilenamePattern(String val) {
        
        Optional<IDisplayPattern> opt = PatternFactory.createFilenamePattern(val);
        if (!opt.isPresent()) {
            return Optional.empty();
        }
        
        return Optional.of(new WebPattern(new Pattern(opt.get()), this));
       
        
    }
    
    /**
     * The factory check comes first, so a rejected glob is never saved. Only a non-blank name
     * marks the pattern saved and stores it.
     */
    public Optional<WebPattern> createFilenamePattern(String glob, String name, String user) {
        
        Optional<IDisplayPattern> opt = PatternFactory.createFilenamePatternWithName(glob, name);
        if (!opt.isPresent()) {
            return Optional.empty();
        }
        
        boolean save = !name.isBlank();
        
        WebPattern wp =   new WebPattern(new Pattern(opt.get()), save, this);
        
        if (save) {
            savedPatternStore.addOrUpdateFilenamePattern(name, glob, user);
        }
        
        return Optional.of(wp);
    }
    
    /**
     * Always returns a present Optional and saves nothing; the Optional only keeps the shape of
     * the other create methods.
     */
    public Optional<WebPattern> createMetadataPattern(String key, String val) {
        
        IDisplayPattern idp = PatternFactory.createMetadataPattern(key, val);
        
        return Optional.of(new WebPattern(new Pattern(idp), this));
    }
    
    /**
     * Saved only when the name is not blank. The store takes key, value, name and user in that
     * order, while the factory call takes the name first.
     */
    public Optional<WebPattern> createMetadataePatternWithName(String key, String val, String name, String user) {
        
        IDisplayPattern idp  = PatternFactory.createMetadataPatternWithName(name, key, val);
        
        boolean save = !name.isBlank();
        
        WebPattern wp = new WebPattern(new Pattern(idp), save, this);
        
        if (save) {
            savedPatternStore.addOrUpdateMetadataPattern(key, val, name, user);
        }
        
        return Optional.of(wp);
    }
    
    
    /**
     * Builds without saving; returns empty when the factory rejects the display name or address
     * lists.
     */
    public Optional<WebPattern> createSpecificEmailPattern( String displayName, List<String> from, List<String> to, List<String> cc, List<String> bcc) {
        
        Optional<IDisplayPattern> idp = PatternFactory.createSpecificEmailPattern(displayName, from, to, cc, bcc);
        
        if ( idp.isEmpty()) {
            return Optional.empty();
        }
        
        return Optional.of(new WebPattern(new Pattern(idp.get()), this));
    }
    
    /**
     * Persistence follows the explicit save flag, not the name. A rejected pattern returns empty
     * before anything is stored, and the four address lists are stored under the name exactly as
     * given.
     */
    public Optional<WebPattern> createSpecificEmailPatternAndSave(List<String> from, List<String> to, List<String> cc, List<String> bcc, String name, String user, boolean save) {
        
        Optional<IDisplayPattern> idp = PatternFactory.createSpecificEmailPattern(name, from, to, cc, bcc);
        if (idp.isEmpty()) {
            return Optional.empty();
        }
        
        WebPattern wp = new WebPattern(new Pattern(idp.get()), save, this);
        
        if (save) {
            savedPatternStore.addOrUpdateSpecificPattern(name, from, to, cc, bcc, user);
        }
        
        return Optional.of(wp);
    }
    
    
    /**
     * Copies each MIP label's id and name into the matcher's label type. Any label with a null id
     * or name is logged and skipped, so three labels with one null id give a two-label pattern.
     * Always returns a present Optional and saves nothing.
     */
    public Optional<WebPattern> createMipsPattern( String displayName, List<MIPLabel> vals) {
        
        List<MipIdAndLabel> labels = new ArrayList<>();
        for( MIPLabel lab : vals) {
            
            MipIdAndLabel l = new MipIdAndLabel();
            l.id = lab.getId();
            l.label = lab.getName();
            
            if ((l.id != null) && (l.label != null)) {
                labels.add(l);
            }
            else {
                LOG.log( Level.WARNING, "not adding label {0} {1}", new Object[] { l.id, l.label } ); 
            }
        }
        
        IDisplayPattern idp = PatternFactory.createMipsLabelPattern( displayName, labels);
        
        
        return Optional.of(new WebPattern(new Pattern(idp), this));
    }
    
    
    /**
     * Unlike createMipsPattern, every label is copied, including any with a null id or name. When
     * save is set, the same list is both matched on and stored.
     */
    public Optional<WebPattern> createMipsLabelPatternWithName( List<MIPLabel> vals, String displayName, String user, boolean save) {
        
        List<MipIdAndLabel> labels = new ArrayList<>();
        for( MIPLabel lab : vals) {
            
            MipIdAndLabel l = new MipIdAndLabel();
            l.id = lab.getId();
            l.label = lab.getName();
            labels.add(l);
        }
        
        IDisplayPattern idp = PatternFactory.createMipsLabelPattern(displayName, labels);
        
        WebPattern wp = new WebPattern(new Pattern(idp), save, this);
        
        if (save) {
            savedPatternStore.addOrUpdateMipLabelPattern(displayName, labels, user);
        }
        
        return Optional.of(wp);
        
    }
    
    /**
     * Extracts the uploaded file's text with the simple parser, passing displayName as the file
     * name, and splits that text into keywords with the CSV helper. Both steps run before the
     * save, so an IOException from either is logged and returns empty with nothing stored.
     */
    public Optional<WebPattern> createKeywordListPattern(String displayName, InputStream is, boolean save, String user) {
        try {
            ParserSimple parser = ParserFactory.buildSimpleParser();

            String parsed = parser.parse(is, displayName);
            List<String> parts = KeywordListCsvHelper.parseCsv(parsed);

            if (save) {
                savedPatternStore.addOrUpdateKeywordList(displayName, parts, user);
            }
            return Optional.of(new WebPattern(new Pattern(new KeywordList(displayName, parts)), save, this));
        } catch (IOException ex) {
            Logger.getLogger(PatternService.class.getName()).log(Level.SEVERE, null, ex);
            return Optional.empty();
        }
    }

    /**
     * Parses the uploaded file to text and builds a similarity pattern from that text. A save with
     * a null or empty display name logs a warning and builds an unnamed pattern without storing
     * it. Otherwise a record is stored only when the pattern was built and a hash of the parsed
     * text could be made; it holds the file path, that hash and the display name.
     */
    public Optional<WebPattern> createSimilarFilePattern(InputStream is, String filePath, String displayName, boolean save, String user) {
        try {
            ParserSimple parser = ParserFactory.buildSimpleParser();

            String parsedText = parser.parse(is, filePath);
            IDisplayPattern ipat = null;

            if (save) {
                if ((displayName == null) || (displayName.isEmpty())) {
                    LOG.warning("display name is null or empty in save similarfile pattern");
                    ipat = PatternFactory.createSimilarFilePatternFromParsedText(filePath, parsedText);
                } else {
                    ipat = PatternFactory.createSimilarFilePatternFromParsedText(filePath, parsedText, displayName);
                    if (ipat != null) {
                        Optional<String> hash = SimilarHashCreator.createHash(parsedText);
                        if (hash.isPresent()) {
                            savedPatternStore.addOrUpdateSimilarFile(filePath, hash.get(), displayName, user);
                        }
                    }

                }

            } else {
                ipat = PatternFactory.createSimilarFilePatternFromParsedText(filePath, parsedText);
            }

            // A null from the factory on any branch becomes an empty result.
            if (ipat == null) {
                return Optional.empty();
            }

            // Built with the two-argument WebPattern constructor whatever the save flag was.
            return Optional.of(new WebPattern(new Pattern(ipat), this));
        } catch (IOException ex) {
            Logger.getLogger(PatternService.class.getName()).log(Level.SEVERE, null, ex);
            return Optional.empty();
        }
    }
    
    /**
     * Generates the password regex from the request's settings through the builder. Because
     * generation comes before the save, any failure while building propagates before the store is
     * touched. The store keeps only the display name and the generated regex string.
     */
    public WebPattern createPasswordPattern(WebPasswordPatternConfig config,  boolean save, String user) throws RegexPatternInvalidException {
        PasswordPatternBuilder builder = config.toBuilder();
        
        PasswordPattern pat = builder.generateNewPattern();

        if (save) {
            savedPatternStore.addOrUpdatePasswordPattern(pat.getDisplayName(), pat.getRegexStr(), user);
        }
        
        return new WebPattern(new Pattern(pat), save, this);
        
    }
    
    /**
     * The display pattern is built first, so an invalid regex throws RegexPatternInvalidException
     * before anything is saved. The per-token flag is stored together with the regex.
     */
    public WebPattern createRegexPattern(boolean usePerToken, String displayName, String regex, boolean save, String user) throws RegexPatternInvalidException {
        
        
        IDisplayPattern pat = RegexPatternFac.getDisplayPattern(usePerToken, displayName, regex);
        
        if (save) {
            savedPatternStore.addOrUpdateRegex(usePerToken, displayName, regex, user);
        }
        
        return new WebPattern(new Pattern(pat), save, this);
        
    }


    
    /**
     * Runs a regex over sample text without saving anything. The response carries either the
     * matches or an error message, and regex errors are never thrown to the caller.
     */
    public TestRegexResponse testRegexPattern(boolean usePerToken, String regex, String testdata)   {
        
        try {
        
            // A per-token regex is rejected early when the factory says it needs full text
            // (whitespace or multiline characters); the factory's reason text is appended to the
            // message.
            if (usePerToken) {
                if (RegexPatternFac.mustUseFullText(regex)) {
                    return new TestRegexResponse("Regex specified as per token, but contains whitespace or multiline character " + RegexPatternFac.getMustUseFullTextReason(regex));
                }
            }
            
            // The empty display name is never shown. The pattern's name is passed back through
            // deserialisePattern to get the IPatternCheck that the matcher runs.
            IDisplayPattern pat = RegexPatternFac.getDisplayPattern(usePerToken,  "", regex);

            Optional<IPatternCheck> opt = PatternFactory.deserialisePattern(pat.getName(),PatternContextWords.empty());
            if (opt.isPresent()) {
                List<Match> ret = new ArrayList<>();

                // An empty file name and an empty metadata map mean only testdata itself is
                // matched. Each result passes through MatchStored to become the Match type the
                // response carries.
                List<PatternMatchResult> pmr = Matcher.getResult("", testdata, Collections.emptyMap(), new PatternCheckCollection(Collections.singleton(opt.get())));
                for (PatternMatchResult pm : pmr) {
                    ret.add(new Match(new MatchStored(pm)));
                }

                return new TestRegexResponse(ret);

            }
        }
        catch (RegexPatternInvalidException ex) {
            LOG.log(Level.INFO, "Regex invalid {0}", ex.getMessage());
            
            // Invalid regex syntax is returned as the exception message inside the response.
            return new TestRegexResponse(ex.getMessage());
            
        }
        
        // Reached only when the newly built pattern's name fails to deserialise.
        return new TestRegexResponse("unknown error");
    }

    public WebPattern createAndCompoundPattern(String left, String right, String name, boolean save, String user) throws CompoundPatternExistsException,CompoundPatternInvalidException {
        AndOperator op = new AndOperator();
        return createCompound(left, right, op, name, save, user);
    }
    
    public WebPattern createNandCompoundPattern(String left, String right, String name, boolean save, String user) throws CompoundPatternExistsException,CompoundPatternInvalidException {
        NandOperator op = new NandOperator();
        return createCompound(left, right, op, name, save, user);
    }
    
    /**
     * distance is handed to NearOperator unchecked; its meaning is defined by that operator.
     */
    public WebPattern createNearCompoundPattern(String left, String right, int distance, String name, boolean save, String user) throws CompoundPatternExistsException,CompoundPatternInvalidException {
        NearOperator op = new NearOperator(distance);
        return createCompound(left, right, op, name, save, user);
    }
    
    public WebPattern createOrCompoundPattern(String left, String right, String name, boolean save, String user) throws CompoundPatternExistsException,CompoundPatternInvalidException {
        OrOperator op = new OrOperator();
        return createCompound(left, right, op, name, save, user);
    }
    
    /**
     * NOT has one operand, but compounds always hold two. The name of a TruePattern therefore
     * fills the left side, and the right side is the pattern being negated.
     */
    public WebPattern createNotCompoundPattern(String right, String name, boolean save, String user) throws CompoundPatternExistsException,CompoundPatternInvalidException {
        NotOperator op = new NotOperator();
        return createCompound(new TruePattern().getName(), right, op, name, save, user);
    }
    
    /**
     * Operands arrive as serialised pattern names and are deserialised with empty context words.
     * The saved record keeps the operands' names and op.toString(), which savedPatternToWebPattern
     * later turns back into an operator through OperatorFactory.fromString.
     */
    private WebPattern createCompound(String left, String right, PatternOperator op, String name, boolean save, String user) throws CompoundPatternInvalidException, CompoundPatternExistsException {
       
        Optional<IPatternCheck> leftp = PatternFactory.deserialisePattern( left, PatternContextWords.empty());
        Optional<IPatternCheck> rightp = PatternFactory.deserialisePattern( right, PatternContextWords.empty());

        if (!leftp.isPresent() || !rightp.isPresent()) {
            throw new CompoundPatternInvalidException();
        }
        
        Pattern pat = new Pattern(PatternFactory.createDisplayCompoundPattern((IDisplayPattern) leftp.get(), (IDisplayPattern) rightp.get(), op, PatternContextWords.empty()).get());

        WebPattern ret = new WebPattern(pat, this);
        
        // When a user name is given, the generated display name moves to the description and the
        // user name becomes the display name. getWebpatternFromConfig later searches by that
        // description.
        if ((name != null) && (!name.isEmpty())) {
            ret.setDescription(ret.getDisplayName());
            ret.setDisplayName(name);
        }
        
        // The saved flag is set before the duplicate check, but on a duplicate the exception is
        // thrown and this WebPattern is never returned. Saving through the compound cache means
        // later findByName and findByDescription calls query the same cache that was just updated.
        if (save) {
            ret.setIsSaved(true);
            
            Optional<SavedCompoundPattern> existing = getCompoundPatternCache().findByName(name);
            if (existing.isPresent()) {
                throw new CompoundPatternExistsException();
            }
            
            SavedCompoundPattern scp = new SavedCompoundPattern(leftp.get().getName(), rightp.get().getName(), op.toString(), name, ret.getDescription());
            getCompoundPatternCache().addOrUpdate(scp, user);
            LOG.log(Level.INFO, "saved pattern {0}", scp.getName());
        }
        
        return ret;
    }

 
    /**
     * Rebuilds every stored pattern. Any record that savedPatternToWebPattern cannot turn back
     * into a pattern is deleted from the store as user "server delete", so reading this list can
     * shrink what is stored.
     */
    public List<WebPattern> getAllSavedPatterns() {
        
        List<WebPattern> ret = new ArrayList<> ();
        
        List<SavedPattern> todelete =new ArrayList<>();
        
        for (SavedPattern sp : savedPatternStore.getAll()) {
            
            Optional<WebPattern> opt = this.savedPatternToWebPattern( sp);
            
            
            if (opt.isPresent()) {
                ret.add(opt.get());
            }
            else {
                todelete.add(sp);
            }
        }
        
        // Failures are collected first and deleted after the loop, so the store is not changed
        // while its getAll result is being iterated.
        if (!todelete.isEmpty()) {
            //some patterns failed to deserialise
            //remove them
            for (SavedPattern s : todelete) {
                // The doubled quote is MessageFormat escaping; the log shows a single apostrophe.
                LOG.log(Level.WARNING, "Deleting saved pattern {0} we can''t deserialize", s.getSavedName());
                this.savedPatternStore.deletePatternByName(s.getSavedName(), "server delete");
            }
        }
        
        return ret;
    }
    
      /**
       * Converts stored matches back into PatternMatchResult objects in the same order, copying
       * every field and the matching-text digest.
       */
      public List<PatternMatchResult> expandPatternMatches(List<MatchStored> res) {
        
        List<PatternMatchResult> ret = new ArrayList<> ();
        
        for (MatchStored pm : res) {
            
            String name = pm.getName();
            
            // For keyword-list matches, the stored name is replaced by the name of a KeywordList
            // rebuilt from the words now saved under the match's display name. If no list is
            // stored under that name, the stored name is kept as it was.
            if (name.startsWith(BuiltInPatternNames.LISTKEYWORD.toString())) {
                Optional<List<String>> opt = savedPatternStore.getKeywordListsByName( pm.getDisplayName());
                
                if (opt.isPresent()) {
                    KeywordList kw = new KeywordList(pm.getDisplayName(),  opt.get());
                    name = kw.getName();
                }

            }
            PatternMatchResult  pmr = new PatternMatchResult( name,  pm.getDisplayName(),  pm.getLocation(),  pm.getMatchingText(),  pm.getConfidenceOrdinal(),  pm.getStatus(), pm.getResultStatusReason(), pm.getCustomStatusReason());
            // The digest is not a constructor argument, so it has to be set separately.
            pmr.setMatchingTextDigest(pm.getMatchingTextDigest());
            
            ret.add(pmr);
        }
        
        return ret;
    }
    
    /**
     * Dispatches on the stored type to the store's decoder for that type, and marks every result
     * it returns as saved. It returns empty when a decoded part is missing or the type has no case
     * here, and an empty result makes getAllSavedPatterns delete the record.
     */
    private Optional<WebPattern> savedPatternToWebPattern(SavedPattern sp) {
        
        switch( sp.getType()) {
            case KEYWORD:
                
                String kw = savedPatternStore.keywordFromSavedPattern(sp);
                Pattern pat = new Pattern(PatternFactory.createKeywordPatternWithName(sp.getSavedName(), kw));
                WebPattern wp = new WebPattern(pat, true, this);
                return Optional.of(wp);
                
            case COMPLEX:
                
                SavedCompoundPattern s = savedPatternStore.savedCompoundPatternFromSavedPattern(sp);
                
                // createCompound stored the operator as text; an unknown operator string makes the
                // whole compound unloadable.
                Optional<PatternOperator> opOpt = OperatorFactory.fromString(s.getOperator());
                if (!opOpt.isPresent()) {
                    LOG.log(Level.WARNING, "Failed to deserialise operator {0}", s.getOperator());
                    return Optional.empty();
                }
                
                // Both operands must deserialise, and each failure is logged with the operand's
                // stored name.
                Optional<IPatternCheck> leftp = PatternFactory.deserialisePattern( s.getLhs(), PatternContextWords.empty());
                Optional<IPatternCheck> rightp = PatternFactory.deserialisePattern( s.getRhs(), PatternContextWords.empty());
                
                if (!leftp.isPresent()) {
                    LOG.log(Level.WARNING, "Failed to deserialise pattern {0}", s.getLhs());
                    return Optional.empty();
                }
                if (!rightp.isPresent()) {
                    LOG.log(Level.WARNING, "Failed to deserialise pattern {0}",s.getRhs());
                    return Optional.empty();
                }
                
                pat = new Pattern(PatternFactory.createDisplayCompoundPatternWithSavedName(s.getName(), s.getDescription(), 
                        (IDisplayPattern)leftp.get(), (IDisplayPattern)rightp.get(), opOpt.get(), PatternContextWords.empty()).get());
        
                wp = new WebPattern(pat, true, this);
                return Optional.of(wp);
                
            case REGEX:
                
                // REGEX, PASSWORD and FILENAME break out of the switch when decoding yields
                // nothing, which reaches the empty return at the end.
                Optional<IDisplayPattern> displayPatternOpt = savedPatternStore.regexFromSavedPattern(sp);
                if (displayPatternOpt.isPresent()) {
                    wp = new WebPattern(new Pattern(displayPatternOpt.get()), true, this);
                    return Optional.of(wp);
                }
                break;
            
            case PASSWORD:
                
                displayPatternOpt = savedPatternStore.passwordPatternFromSavedPattern(sp);
                if (displayPatternOpt.isPresent()) {
                    wp = new WebPattern(new Pattern(displayPatternOpt.get()), true, this);
                    return Optional.of(wp);
                }
                break;
                
            case METADATA:

                MetadataPattern metadataPattern = savedPatternStore.metadataFromSavedPattern(sp);
                // The stored name is applied over whatever display name the decoded metadata
                // pattern carries.
                metadataPattern.setDisplayName(sp.getSavedName());
                wp = new WebPattern(new Pattern(metadataPattern), true, this);
                return Optional.of(wp);
                
                
            case MIPS_LABEL:
                
                MIPLabelPattern mipLabelPattern = savedPatternStore.mipLabelFromSavedPattern(sp);
                wp = new WebPattern(new Pattern(mipLabelPattern), true, this);
                return Optional.of(wp);
                
            case SPECIFIC_EMAILS:
                
                Optional<SpecificEmailPattern> specificEmailOpt = savedPatternStore.specificEmailFromSavedPattern(sp);
                
                if (specificEmailOpt.isEmpty()) {
                     return Optional.empty();
                }
                
                wp = new WebPattern(new Pattern(specificEmailOpt.get()), true, this);
                return Optional.of(wp);
                
             case FILENAME:
                
                // The stored glob goes back through the same factory call that
                // createFilenamePattern uses, together with the saved name.
                Optional<IDisplayPattern> filenamePatternOpt= PatternFactory.createFilenamePatternWithName(savedPatternStore.filenamePatternFromSavedPattern(sp),
                                                                                             sp.getSavedName());
                if (filenamePatternOpt.isPresent()) {
                    wp = new WebPattern(new Pattern(filenamePatternOpt.get()), true, this);
                    return Optional.of(wp);
                }
                break;
                
            case LISTKEYWORD:
                
                List<String> words = savedPatternStore.keywordListFromSavedPattern(sp);
                wp =  new WebPattern(new Pattern(new KeywordList(sp.getSavedName(), words)), true, this);
                return Optional.of(wp);
                
            case SIMILAR_FILE:
                
                SavedSimilarFile f = savedPatternStore.similarFileFromSavedPattern(sp);
                // Rebuilt from the stored filename, text hash and name alone, so the original file
                // is not read again.
                wp =  new WebPattern(new Pattern(new SimilarPattern(f.getFilename(), f.getHash(), f.getName())), true, this);
                return Optional.of(wp);
                
                
        }
                
        return Optional.empty();
        
    }
    
    
    public boolean savedPatternNameExists(String name) {
        
       return savedPatternStore.patternExistsByName(name);
    }
    
    /**
     * Always returns true; the result does not show whether a pattern by that name existed.
     */
    public boolean deletePattern(String name, String user) {
        savedPatternStore.deletePatternByName(name, user);
        
        return true;
    }
    
    /**
     * Produces one export record per stored pattern. Compounds export their description, operands
     * and operator from the decoded record; every other type exports its saved name, its type and
     * the raw stored blob unchanged.
     */
    public List<PatternExport> getAllForExport() {
        
        List<PatternExport> ret = new ArrayList<>();
        for (SavedPattern sp : savedPatternStore.getAll()) {
            
            switch(sp.getType()) {
                    
                case COMPLEX:
                
                    SavedCompoundPattern s = savedPatternStore.savedCompoundPatternFromSavedPattern(sp);
                    
                    PatternExport ep = new PatternExport(sp.getSavedName(), s.getDescription(), sp.getType(), s.getLhs(), s.getRhs(), s.getOperator());
                    ret.add(ep);
                    break;
                    
                default:
                    
                    PatternExport eps = new PatternExport(sp.getSavedName(),sp.getType(), sp.getPatternBlob());
                    ret.add(eps);
            }
        }

        return ret;
    }   
    
    /**
     * Compound imports go through the compound cache, the same path createCompound uses when
     * saving. Always returns true.
     */
    public boolean importPattern(SavedCompoundPattern scp, String user) {
        getCompoundPatternCache().addOrUpdate(scp, user);
        
        return true;
    }
    
    /**
     * Written straight to the store without decoding or validation; always returns true.
     */
    public boolean importPattern(SavedPattern sp, String user) {
        
        savedPatternStore.save(sp, user);
        
        return true;
    }
    
    /**
     * This and the context word methods below forward to the context word store, keyed by the
     * pattern's display name.
     */
    public void revertContextWords(String patternDisplayName)  {
        contextWordsStore.revertToDefault(patternDisplayName);
    }
    
    public void setContextWords(String patternDisplayName, Set<String> words)  {
        contextWordsStore.setForPattern(patternDisplayName, words);
    }
    
    public Set<String> getContextWords(String patternDisplayName) {
        return contextWordsStore.getForPattern(patternDisplayName);
    }
    
    public boolean hasSavedContextWords(String patternDisplayName) {
        return contextWordsStore.hasForPattern(patternDisplayName);
    }
    
    /**
     * Unlike the context word revert, reverting labels needs the serialised name as well and
     * returns the resulting label set.
     */
    public Set<String> revertClassificationLabels(String patternDisplayName, String patternSerialisedName)  {
        return classificationLabelsStore.revertToDefault(patternDisplayName, patternSerialisedName);
    }
    
    public void setClassificationLabels(String patternDisplayName, Set<String> words)  {
        classificationLabelsStore.setForPattern(patternDisplayName, words);
    }
    
    public Set<String> getClassificationLabels(String patternDisplayName) {
        return classificationLabelsStore.getForPattern(patternDisplayName);
    }
    
    public boolean hasSavedClassificationLabels(String patternDisplayName) {
        return classificationLabelsStore.hasForPattern(patternDisplayName);
    }
    
    /**
     * Collects the String value of every public field of Tags except the literal "None", adds the
     * extra labels from the classification label store, and returns the union without duplicates,
     * sorted in natural string order. A field that cannot be read is logged and skipped.
     */
    public List<String> getTags() {
        
        Set<String> ret = new HashSet<>();
        
        Tags tags = new Tags();
        
        Class<? extends Tags> tagclass = tags.getClass();
        // getFields returns only public fields, including static and inherited ones. Field.get
        // ignores the instance argument for static fields, so both kinds are read.
        Field[] fields = tagclass.getFields();
        
        for (Field f : fields) {
            try {
                Object obj = f.get(tags);
               // Fields holding values that are not Strings are ignored.
               if (obj instanceof String) {

                   String s = (String)obj;
                   if (!s.equals("None")) {
                       ret.add(s);
                   }

               }
            } catch (IllegalArgumentException | IllegalAccessException ex) {
                Logger.getLogger(PatternsRestService.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        
        Set<String> words = classificationLabelsStore.getAdditionalLabels();
        
        ret.addAll(words);
        List<String> sorted = new ArrayList<>(ret);
        Collections.sort(sorted);
        
        return sorted;
        
    }
}
