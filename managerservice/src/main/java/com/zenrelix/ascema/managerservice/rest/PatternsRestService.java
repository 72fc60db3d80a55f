/*
 * Serves the pattern-management HTTP API under /api/patterns. It lists built-in and saved
 * patterns, creates each kind of pattern, and maintains per-pattern ignore lists, context words
 * and classification labels. Nearly every handler first turns the caller's Principal into a user
 * name, falling back to "unknown", and then delegates to PatternService, PatternIgnoreController,
 * ClassificationLabelStore or TaskManager. An empty Optional or a known exception is mapped to an
 * HTTP status, mostly 422 Unprocessable Content. initBinder registers Gson-backed editors so that
 * JSON text sent in @RequestParam fields arrives as typed command objects.
 */
package com.zenrelix.ascema.managerservice.rest;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.MIPLabel;
import com.zenrelix.ascema.managerdomain.datapoint.Match;
import com.zenrelix.ascema.managerdomain.datapoint.WebConfidenceLevel;
import com.zenrelix.ascema.managerdomain.web.CreateCompoundPattern;
import com.zenrelix.ascema.managerdomain.web.CreateMipsPatternCommand;
import com.zenrelix.ascema.managerdomain.web.CreateSpecificEmailPatternCommand;
import com.zenrelix.ascema.managerdomain.web.PatternIgnoreList;
import com.zenrelix.ascema.managerdomain.web.SetContextWordsRequest;
import com.zenrelix.ascema.managerdomain.web.TestRegexResponse;
import com.zenrelix.ascema.managerdomain.web.WebClassificationLabels;
import com.zenrelix.ascema.managerdomain.web.WebContextWords;
import com.zenrelix.ascema.managerpersistence.ClassificationLabelStore;
import com.zenrelix.ascema.managerservice.controllers.BuildVersion;
import com.zenrelix.ascema.managerservice.controllers.patterns.Pattern;
import com.zenrelix.ascema.managerservice.controllers.patterns.PatternGroups;
import com.zenrelix.ascema.managerservice.controllers.patterns.PatternService;
import com.zenrelix.ascema.managerservice.controllers.results.ignore.PatternIgnoreController;
import com.zenrelix.ascema.managerservice.controllers.tasks.TaskManager;
import com.zenrelix.ascema.managerservice.rest.requests.pattern.PatternGroup;
import com.zenrelix.ascema.managerservice.rest.requests.pattern.WebPasswordPatternConfig;
import com.zenrelix.ascema.managerservice.rest.requests.pattern.WebPattern;
import com.zenrelix.ascema.patternmatching.internal.RegexPatternInvalidException;
import com.zenrelix.ascema.patternmatching.patterns.KeywordList;
import com.google.gson.Gson;

import java.beans.PropertyEditorSupport;
import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/patterns")
public class PatternsRestService {

    /**
     * Shared logger for the regex and similar-file handlers; other handlers call Logger.getLogger
     * with the same class name, which returns this same named logger.
     */
    private static final Logger LOG = Logger.getLogger(PatternsRestService.class.getName());

    /**
     * Does the pattern creation, listing, saving, deletion and context-word storage for almost
     * every handler here.
     */
    @Autowired
    private PatternService patternService;

    /**
     * Holds the per-user ignore entries; deleteSaved also uses it to clear a pattern's ignores
     * before the pattern itself is deleted.
     */
    @Autowired
    private PatternIgnoreController ignores;

    /**
     * Receives context-word and classification-label changes so that tasks already configured with
     * a pattern pick up the new values.
     */
    @Autowired
    private TaskManager taskManager;
    
    /**
     * Supplies the build timestamp used as the ETag for the confidence-level list, so the cached
     * list is invalidated only when a new build is deployed.
     */
    @Autowired
    private BuildVersion buildVersion;
    
    /**
     * Stores the user-edited classification labels per pattern display name, separately from the
     * defaults carried on each WebPattern.
     */
    @Autowired
    private ClassificationLabelStore classificationLabelStore;

    //retrieve the confidence levels for display in UI.
    @RequestMapping("/confidencelevels")
    public ResponseEntity<List<WebConfidenceLevel>> getConfidenceLevels()
    {
        
    	// The list keeps Confidence.getDisplayOrder() order, so the UI can render it as received
    	// without sorting.
    	List<WebConfidenceLevel> ret = new ArrayList<>();
        
        for (Confidence c : Confidence.getDisplayOrder())
        {
            ret.add(WebConfidenceLevel.fromConfidence(c));
        }
        
    	// The list depends only on the build, so clients may cache it for 30 days and revalidate
    	// it with the build-time ETag.
    	return ResponseEntity
                .ok()
                .cacheControl(CacheControl.maxAge(30, TimeUnit.DAYS))
                .eTag(buildVersion.getIsoTime())
                .body(ret);
    }

    //Pattern and search
    @RequestMapping("/all")
    public List<WebPattern> getPatterns() {

        // Saved patterns are fetched separately so that sortForDisplayOrder can append them after
        // every built-in group.
        List<WebPattern> saved = patternService.getAllSavedPatterns();

        List<WebPattern> all = patternService.getAllAvailablePatterns();

        return sortForDisplayOrder(all, saved);
    }

    // list of all patterns for the compound pattern search
    @RequestMapping("/allcompound")
    public List<WebPattern> getPatternsForCompound() {

        List<WebPattern> saved = patternService.getAllSavedPatterns();

        // Identical to getPatterns except for the source list: only patterns the service offers as
        // compound operands are included, while saved patterns are still appended at the end.
        List<WebPattern> all = patternService.getAllAvailablePatternsForCompound();

        return sortForDisplayOrder(all, saved);
    }

    @PostMapping("/create/keyword")
    public WebPattern createKeywordPattern(Principal principal, @RequestParam("keyword") String value, @RequestParam("saveName") String name) {

        // Falls back to "unknown" when the request is unauthenticated; every handler below repeats
        // this rule.
        String user = "unknown";

        if (principal != null) {
            user = principal.getName();
        }

        // A non-empty saveName selects the named, user-attributed overload; a null or empty name
        // uses the one-argument overload, which receives no user.
        if (name != null && !name.isEmpty()) {
            return patternService.createKeywordPattern(value, name, user);
        } else {
            return patternService.createKeywordPattern(value);
        }

    }

    @PostMapping("/create/metadata")
    public ResponseEntity<WebPattern> createMetadataPattern(Principal principal, @RequestParam("key") String key, @RequestParam("value") String value, @RequestParam("saveName") String name) {

        String user = "unknown";

        if (principal != null) {
            user = principal.getName();
        }

        Optional<WebPattern> opt;

        // Same name rule as createKeywordPattern; an empty Optional from either service call
        // becomes 422 with no body.
        if (name != null && !name.isEmpty()) {
            opt = patternService.createMetadataePatternWithName(key, value, name, user);
        } else {
            opt = patternService.createMetadataPattern(key, value);
        }

        if (opt.isPresent()) {
            return new ResponseEntity<>(opt.get(), HttpStatus.OK);
        } else {
            return ResponseEntity.unprocessableContent().build();
        }
    }

    @PostMapping("/create/mipslabel")
    public ResponseEntity<WebPattern> createMipsLabelPattern(Principal principal, @RequestParam("com") CreateMipsPatternCommand command) {

        String user = "unknown";

        if (principal != null) {
            user = principal.getName();
        }
        
        Optional<WebPattern> opt;
        // isSave() alone picks the service method; the save branch passes isSave() through, which
        // is always true there. The argument order differs between the two calls: labels come
        // first when saving and second otherwise.
        if (command.isSave())
        {
            opt = patternService.createMipsLabelPatternWithName(command.getLabels(),
            command.getDisplayName(), user, command.isSave());
        } else {
            opt = patternService.createMipsPattern(command.getDisplayName(), 
                    command.getLabels());
        }
        
        
        if (opt.isPresent()) {
            return new ResponseEntity<>(opt.get(), HttpStatus.OK);
        } else {
            return ResponseEntity.unprocessableContent().build();
        }
    }

    @PostMapping("/create/specificemails")
    public ResponseEntity<WebPattern> createSpecificEmailsPattern(Principal principal, @RequestParam("com") CreateSpecificEmailPatternCommand command) {

        String user = "unknown";

        if (principal != null) {
            user = principal.getName();
        }
        
        Optional<WebPattern> opt;
        
        // Saving passes the recipient lists first and the display name after them, while the
        // unsaved call takes the display name first, so keep the argument order in step with each
        // service signature.
        if (command.isSave())
        {
            opt = patternService.createSpecificEmailPatternAndSave(command.getFrom(), command.getTo(), command.getCc(),
            command.getBcc(), command.getDisplayName(), user, true);
        } else {
            opt = patternService.createSpecificEmailPattern(command.getDisplayName(), command.getFrom(), command.getTo(), command.getCc(),
            command.getBcc());
        }
        
        if (opt.isPresent()) {
            return new ResponseEntity<>(opt.get(), HttpStatus.OK);
        } else {
            return ResponseEntity.unprocessableContent().build();
        }
    }

    @PostMapping("/create/filenamepattern")
    public ResponseEntity<WebPattern> createFilenamePattern(Principal principal, @RequestParam("glob") String glob, @RequestParam("saveName") String name) {

        String user = "unknown";

        if (principal != null) {
            user = principal.getName();
        }

        // Both branches fall through to the shared 422 at the end when the service returns an
        // empty Optional.
        if (name != null && !name.isEmpty()) {
            Optional<WebPattern> opt = patternService.createFilenamePattern(glob, name, user);

            if (opt.isPresent()) {
                return new ResponseEntity<>(opt.get(), HttpStatus.OK);
            }

        } else {

            Optional<WebPattern> opt = patternService.createFilenamePattern(glob);

            if (opt.isPresent()) {
                return new ResponseEntity<>(opt.get(), HttpStatus.OK);
            }

        }

        return ResponseEntity.unprocessableContent().build();
    }

    @PostMapping("/create/keywordlist")
    public ResponseEntity<WebPattern> createKeywordListPattern(Principal principal, 
            @RequestParam("displayname") String displayname, 
            @RequestParam("save") boolean save, 
            @RequestParam("file") MultipartFile uploadfile) {

        try {

            String user = "unknown";

            if (principal != null) {
                user = principal.getName();
            }

            // When no display name is supplied, the uploaded file's original name is used instead,
            // so a pattern uploaded as "words.txt" with an empty displayname is named "words.txt".
            if(displayname == null || displayname.isEmpty())
            {
                displayname = uploadfile.getOriginalFilename();
            }
            
            // The upload stream is handed straight to the service, which reads the keyword list
            // from it; getInputStream can throw IOException, which the catch below handles.
            Optional<WebPattern> ret = patternService.createKeywordListPattern(displayname, uploadfile.getInputStream(), save, user);

            if (!ret.isEmpty()) {
                return new ResponseEntity<>(ret.get(), HttpStatus.OK);
            } else {
                return ResponseEntity.unprocessableContent().build();
            }

        } catch (IOException ex) {
            // A failure to read the upload is logged at SEVERE and the method answers 404 with a
            // null body, not 422.
            Logger.getLogger(PatternsRestService.class.getName()).log(Level.SEVERE, null, ex);
        }

        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(null);
    }

    @PostMapping("/keywordlisttwords")
    public List<String> getKeywordListWords(@RequestParam("pattern") WebPattern pattern) {

        // The lookup uses the pattern's internal name, not its display name, to fetch the keyword
        // strings.
        return KeywordList.getStringsFromName(pattern.getName());

    }
    
    @PostMapping("/create/password")
    public ResponseEntity<WebPattern> createPasswordPattern(Principal principal, @RequestParam("config") WebPasswordPatternConfig config, @RequestParam("save") boolean save) {

        String user = "unknown";

        if (principal != null) {
            user = principal.getName();
        }

        // Only RegexPatternInvalidException is mapped to 422 here; the service returns the pattern
        // directly rather than an Optional.
        try {

            WebPattern ret = patternService.createPasswordPattern(config, save, user);
            
            return new ResponseEntity<>(ret, HttpStatus.OK);
            
        } catch (RegexPatternInvalidException ex)
        {
            // The {0} placeholder is filled with the exception message, and the invalid input is
            // logged at INFO because it is caller error, not a server fault.
            LOG.log(Level.INFO, "invalid regex {0}", ex.getMessage());
            
            return ResponseEntity.unprocessableContent().build();
        }
        
    }
    
    @PostMapping("/create/regex")
    public ResponseEntity<WebPattern> createRegexPattern(Principal principal, 
            @RequestParam("name") String name, 
            @RequestParam("regex") String value,
            @RequestParam("bytoken") boolean isByToken,
            @RequestParam("save") boolean save) {

        String user = "unknown";

        if (principal != null) {
            user = principal.getName();
        }
       
        // bytoken is forwarded unchanged to the service together with the name, regex and save
        // flag; an invalid regex becomes 422 with no body.
        try
        {
        
            WebPattern ret = patternService.createRegexPattern(isByToken, name, value, save, user);
        
            return new ResponseEntity<>(ret, HttpStatus.OK);
            
        } catch (RegexPatternInvalidException ex)
        {
            LOG.log(Level.INFO, "invalid regex {0}", ex.getMessage());
            
            return ResponseEntity.unprocessableContent().build();
        }
        
    }
    
    @ResponseStatus
    @PostMapping("/create/testregex")
    public ResponseEntity<TestRegexResponse> testRegexPattern(@RequestParam("bytoken") boolean isByToken,
            @RequestParam("regex") String regex, @RequestParam("testdata") String testdata) {

        
        // Test results, including any failure to match, are carried inside TestRegexResponse, so
        // this handler always answers with status 200.
        TestRegexResponse ret = patternService.testRegexPattern(isByToken, regex, testdata);
        
        return ResponseEntity.status(HttpStatus.OK).body(ret);
    }

    @PostMapping("/create/similar")
    public ResponseEntity<WebPattern> createSimilarFilePattern(Principal principal,
            @RequestParam("file") MultipartFile uploadfile,
            @RequestParam("save") boolean save,
            @RequestParam("name") String name) {

        String user = "unknown";

        if (principal != null) {
            user = principal.getName();
        }

        String displayName = name;

        // An empty or null name forces save to false whatever the caller sent, so an unnamed
        // similar-file pattern is never stored; the warning is logged whenever the name is blank.
        if (displayName == null || displayName.isEmpty()) {
            LOG.warning("Save is true but displayname is empty, set save to false");

            save = false;
        }

        try {
            
            // The upload's original filename is passed alongside the requested name; an
            // IOException while opening the stream yields 404.
            Optional<WebPattern> opt = patternService.createSimilarFilePattern(uploadfile.getInputStream(), uploadfile.getOriginalFilename(),
                    name, save, user);

            if (opt.isPresent()) {
                return new ResponseEntity<>(opt.get(), HttpStatus.OK);
            } else {
                return ResponseEntity.unprocessableContent().build();
            }
        } catch (IOException ex) {
            Logger.getLogger(PatternsRestService.class.getName()).log(Level.SEVERE, null, ex);

            return ResponseEntity.notFound().build();
        }
    }

    @PostMapping("/create/compound")
    public ResponseEntity<WebPattern> createCompoundPattern(Principal principal, @RequestParam("com") CreateCompoundPattern command) {

        // ret stays null unless one of the operator flags below matches; with no flag set the
        // method returns 500.
        WebPattern ret = null;

        String user = "unknown";

        if (principal != null) {
            user = principal.getName();
        }
        
        try {

            // The flags are tested independently, not with else-if, so if several are set the last
            // matching call wins, in the order And, Nand, Near, Or, Not. For example, isAnd and
            // isOr both true builds only the Or pattern as the final result, although the service
            // is called for each.
            if (command.isAnd()) {
                ret = patternService.createAndCompoundPattern(command.getLhs(), command.getRhs(), command.getDisplayName(),
                        command.isSavePattern(), user);
            }

            if (command.isNand()) {
                ret = patternService.createNandCompoundPattern(command.getLhs(), command.getRhs(), command.getDisplayName(),
                        command.isSavePattern(), user);
            }

            // Only the Near operator uses getDistance(), the maximum separation between the two
            // operand matches.
            if (command.isNear()) {
                ret = patternService.createNearCompoundPattern(command.getLhs(), command.getRhs(), command.getDistance(),
                        command.getDisplayName(),
                        command.isSavePattern(), user);
            }

            if (command.isOr()) {
                ret = patternService.createOrCompoundPattern(command.getLhs(), command.getRhs(), command.getDisplayName(),
                        command.isSavePattern(), user);
            }
            
            // Not is unary and uses only the right-hand operand; any lhs in the command is
            // ignored.
            if (command.isNot())
            {
                ret = patternService.createNotCompoundPattern(command.getRhs(), command.getDisplayName(),
                        command.isSavePattern(), user);
            }

        } catch (PatternService.CompoundPatternExistsException ex) {
            Logger.getLogger(PatternsRestService.class.getName()).log(Level.WARNING, null, ex);

            return ResponseEntity.status(HttpStatus.CONFLICT).body(null);
        }
        catch (PatternService.CompoundPatternInvalidException ex) {
            Logger.getLogger(PatternsRestService.class.getName()).log(Level.WARNING, null, ex);

            return ResponseEntity.unprocessableContent().build();
        }

        if (ret == null) {
            return ResponseEntity.internalServerError().build();
        } else {
            return new ResponseEntity<>(ret, HttpStatus.OK);
        }

    }

    //checks whether a saved pattern with this name already exists
    @PostMapping("/exists/saved")
    public Boolean checkSavedExists(@RequestParam("com") String value) {

        // The name arrives in the "com" parameter and is checked against saved pattern names only.
        return patternService.savedPatternNameExists(value);
    }

    @PostMapping("/delete/saved")
    public boolean deleteSaved(Principal principal, @RequestParam("com") String name) {

        String user = "unknown";

        if (principal != null) {
            user = principal.getName();
        }

        // Ignores are removed first under the same user and name, even if the delete that follows
        // returns false; the returned boolean reflects only the pattern deletion.
        ignores.removeAllIgnoresForPattern(user, name);

        return patternService.deletePattern(name, user);

    }

    //pattern tags
    @RequestMapping("/tags")
    public List<String> getTags() {
        return patternService.getTags();
    }

    @RequestMapping("/groups")
    public List<PatternGroup> getGroups() {

        // Group discovery is delegated to PatternGroups, which is given the service to inspect.
        return PatternGroups.getAvailable(patternService);

    }

    //ignore controller
    @RequestMapping("/ignores")
    public List<PatternIgnoreList> getAllIgnores() {

        List<PatternIgnoreList> ret = new ArrayList<>();

        // Each map key is a pattern name and each value its ignore strings; the result keeps the
        // map's iteration order, one PatternIgnoreList per key.
        Map<String, List<String>> all = ignores.getAll();

        for (Map.Entry<String, List<String>> entry : all.entrySet()) {
            ret.add(new PatternIgnoreList(entry.getKey(), entry.getValue()));
        }

        return ret;
    }

    @RequestMapping("/ignores/{name}")
    public PatternIgnoreList getIgnoresForPattern(@PathVariable("name") String name) {

        // The pattern name comes from the URL path and is returned alongside its ignores, so an
        // empty list still names the pattern.
        List<String> igs = ignores.listIgnoresForPattern(name);

        return new PatternIgnoreList(name, igs);

    }

    @PostMapping("/addignore")
    public boolean addIgnoreToPattern(Principal principal, @RequestParam("pattern") String pattern, @RequestParam("ignore") String ignore) {

        String user = "unknown";

        if (principal != null) {
            user = principal.getName();
        }

        return ignores.addIgnoreToPattern(user, pattern, ignore);
    }

    @PostMapping("/addmultipleignores")
    public boolean addIgnoresToPattern(Principal principal, 
            @RequestParam("patList") PatternIgnoreList pat) {

        String user = "unknown";

        if (principal != null) {
            user = principal.getName();
        }

        // patList is JSON decoded into a PatternIgnoreList by the editor registered in initBinder;
        // its display name selects the pattern.
        return ignores.addIgnoresToPattern(user, pat.getPatternDisplayName(), pat.getIgnores());
    }

    @PostMapping("/addmultipleignoresfile")
    public boolean addIgnoresToPatternFromFile(Principal principal, @RequestParam("pattern") String pattern,
            @RequestParam("file") MultipartFile uploadfile) {

        String user = "unknown";

        if (principal != null) {
            user = principal.getName();
        }

        try {
            // The service reads the ignore entries from the upload stream; if the stream cannot be
            // opened, the error is logged and false is returned.
            return ignores.addIgnoresToPatternFromFile(user, pattern, uploadfile.getInputStream());
        } catch (IOException ex) {
            Logger.getLogger(PatternsRestService.class.getName()).log(Level.SEVERE, null, ex);

            return false;
        }
    }

    @PostMapping("/removeignore")
    public boolean removeIgnoreFromPattern(Principal principal,
            @RequestParam("pattern") String pattern, @RequestParam("ignore") String ignore) {

        String user = "unknown";

        if (principal != null) {
            user = principal.getName();
        }

        return ignores.removeIgnoreFromPattern(user, pattern, ignore);
    }

    @PostMapping("/removemultipleignore")
    public boolean removeMultipleIgnoreFromPattern(Principal principal,
            @RequestParam("patList") PatternIgnoreList pat) {

        String user = "unknown";

        if (principal != null) {
            user = principal.getName();
        }

        // Mirrors addIgnoresToPattern, removing each listed ignore from the named pattern for this
        // user.
        return ignores.removeIgnoresFromPattern(user, pat.getPatternDisplayName(), pat.getIgnores());
    }

    /**
     * Overloads removeIgnoreFromPattern with one parameter fewer; Spring routes by path, so the
     * overload does not clash. This variant clears every ignore on the pattern.
     */
    @PostMapping("/removeallignores")
    public boolean removeIgnoreFromPattern(Principal principal,
            @RequestParam("pattern") String pattern) {

        String user = "unknown";

        if (principal != null) {
            user = principal.getName();
        }

        return ignores.removeAllIgnoresForPattern(user, pattern);
    }

    /**
     * Ignores one matched value on one device for the named pattern; this method is
     * package-private and always returns true, whatever the controller did.
     */
    @PostMapping("/ignoredatapoint")
    boolean ignore(final Principal principal,
            @RequestParam("patternDisplayName") String patternDisplayName,
            @RequestParam("matchingText") String matchingText,
            @RequestParam("deviceId") String deviceId) {

        String name = "unknown";

        if (principal != null) {
            name = principal.getName();
        }

        ignores.ignoreDataPoint(name, patternDisplayName, matchingText, deviceId);

        return true;
    }

    /**
     * The reverse of ignore, taking the same three identifying parameters; it also always returns
     * true.
     */
    @PostMapping("/unignoredatapoint")
    boolean unignore(final Principal principal,
            @RequestParam("patternDisplayName") String patternDisplayName,
            @RequestParam("matchingText") String matchingText,
            @RequestParam("deviceId") String deviceId) {

        String name = "unknown";

        if (principal != null) {
            name = principal.getName();
        }

        ignores.unIgnoreDataPoint(name, patternDisplayName, matchingText, deviceId);

        return true;
    }

    //context words
    @PostMapping("/listcontextwords")
    public WebContextWords getContextWords(@RequestParam("pattern") WebPattern pattern) {

        // The service returns the user's stored words for the display name; an empty set means
        // none have been set yet.
        Set<String> words = patternService.getContextWords(pattern.getDisplayName());

        // With nothing stored, the defaults from the posted WebPattern are returned and the final
        // flag is true to mark them as defaults; otherwise the stored words are returned with
        // false.
        if (words.isEmpty()) {
            return new WebContextWords(pattern.getDisplayName(), pattern.getDefaultContextWords(), true);
        } else {
            return new WebContextWords(pattern.getDisplayName(), words, false);
        }
    }

    @PostMapping("/revertcontextwords")
    public WebContextWords revertContextWords(@RequestParam("pattern") WebPattern pattern) {

        // After reverting in the service, the response is built from the defaults carried in the
        // request's WebPattern, not re-read from storage.
        patternService.revertContextWords(pattern.getDisplayName());

        return new WebContextWords(pattern.getDisplayName(), pattern.getDefaultContextWords(), true);

    }

    @PostMapping("/setcontextwords")
    public WebContextWords setContextWords(@RequestParam("req") SetContextWordsRequest req) {

        // The words are stored first and then pushed to existing tasks, so tasks receive only
        // values that have already been saved; the response echoes the request with the defaults
        // flag false.
        patternService.setContextWords(req.getPatternDisplayName(), req.getWords());

        taskManager.updateContextWordsOnTasks(req.getPatternDisplayName(), req.getWords());
        
        return new WebContextWords(req.getPatternDisplayName(), req.getWords(), false);
    }

    //classification labels
    @PostMapping("/listclassificationlabels")
    public WebClassificationLabels getClassificationLabels(@RequestParam("pattern") WebPattern pattern) {

        // Follows the same pattern as getContextWords, but reads from ClassificationLabelStore,
        // and the fallback is the WebPattern's own classification labels.
        Set<String> words = classificationLabelStore.getForPattern(pattern.getDisplayName());

        if (words.isEmpty()) {
            return new WebClassificationLabels(pattern.getDisplayName(), pattern.getClassificationLabels(), true);
        } else {
            return new WebClassificationLabels(pattern.getDisplayName(), words, false);
        }
    }

    @PostMapping("/revertclassificationlabels")
    public WebClassificationLabels revertClassificationLabels(@RequestParam("pattern") WebPattern pattern) {

        // The store resets the labels and returns the resulting set; it needs both the display
        // name and the internal name of the pattern.
        Set<String> words = classificationLabelStore.revertToDefault(pattern.getDisplayName(), pattern.getName());

        return new WebClassificationLabels(pattern.getDisplayName(), words, true);

    }

    /**
     * The labels arrive in a SetContextWordsRequest, reusing the context-word request type; they
     * are stored, then propagated to tasks, then echoed back with the defaults flag false.
     */
    @PostMapping("/setclassificationlabels")
    public WebClassificationLabels setClassificationLabels(@RequestParam("req") SetContextWordsRequest req) {

        classificationLabelStore.setForPattern(req.getPatternDisplayName(), req.getWords());

        taskManager.updateClassificationLabelsOnTasks(req.getPatternDisplayName(), req.getWords());
        
        return new WebClassificationLabels(req.getPatternDisplayName(), req.getWords(), false);
    }

    /**
     * Builds the UI order for the pattern pickers: built-in patterns are partitioned by group, and
     * each group is sorted by display name. The groups are then concatenated as Global, United
     * Kingdom, United States, credentials, every other group, trade numbers (GTIN), crypto and ICD
     * codes, with the saved list last. Every pattern in the input must have a non-null group,
     * because equals is called on it. The saved list is sorted in place, so the caller's list is
     * reordered.
     */
    private List<WebPattern> sortForDisplayOrder(List<WebPattern> in,
        List<WebPattern> saved) {

        LinkedList<WebPattern> ret = new LinkedList<>();

        //first partition into groups then within groups order alphabetically
        List<WebPattern> global = new ArrayList<>();
        List<WebPattern> uk = new ArrayList<>();
        List<WebPattern> us = new ArrayList<>();
        List<WebPattern> crypto = new ArrayList<>();
        List<WebPattern> tradeNumbers = new ArrayList<>();
        List<WebPattern> icdCodes = new ArrayList<>();
        List<WebPattern> credentials = new ArrayList<>();
        // A TreeMap keeps the remaining groups in ascending String order of their names, for
        // example "France" before "Germany" before "Japan".
        TreeMap<String, List<WebPattern>> otherCountries = new TreeMap<>();

        // Each pattern is placed in exactly one bucket: the first matching group check wins, and
        // continue skips the rest.
        for (WebPattern wp : in) {
            String group = wp.getGroup();

            if (group.equals(Pattern.GLOBAL_PATTERN_GROUP_NAME)) {
                global.add(wp);
                continue;
            }

            if (group.equals("United Kingdom")) {
                uk.add(wp);
                continue;
            }

            if (group.equals("United States")) {
                us.add(wp);
                continue;
            }

            if (group.equals(Pattern.CRYPTO_PATTERN_GROUP_NAME)) {
                crypto.add(wp);
                continue;
            }

            if (group.equals(Pattern.ICD_PATTERN_GROUP_NAME)) {
                icdCodes.add(wp);
                continue;
            }

            if (group.equals(Pattern.GTIN_PATTERN_GROUP_NAME)) {
                tradeNumbers.add(wp);
                continue;
            }
            
            if (group.equals(Pattern.CREDENTIALS_PATTERN_GROUP_NAME))
            {
                credentials.add(wp);
                continue;
            }

            // Any group not named above lands here, creating its list on first sight.
            if (!otherCountries.containsKey(group)) {
                otherCountries.put(group, new ArrayList<>());
            }

            otherCountries.get(group).add(wp);

        }

        // String.compareTo orders by UTF-16 code unit and is case-sensitive, so "Beta", "Zeta" and
        // "alpha" sort in that order, with uppercase before lowercase. The same comparator is used
        // for every group.
        Collections.sort(global, (a, b) -> a.getDisplayName().compareTo(b.getDisplayName()));
        ret.addAll(global);

        Collections.sort(uk, (a, b) -> a.getDisplayName().compareTo(b.getDisplayName()));
        ret.addAll(uk);

        Collections.sort(us, (a, b) -> a.getDisplayName().compareTo(b.getDisplayName()));
        ret.addAll(us);
        
        //credentials
        Collections.sort(credentials, (a, b) -> a.getDisplayName().compareTo(b.getDisplayName()));
        ret.addAll(credentials);
        
        // The other groups are emitted after credentials and before trade numbers, in the
        // TreeMap's group-name order.
        for (List<WebPattern> other : otherCountries.values()) {
            Collections.sort(other, (a, b) -> a.getDisplayName().compareTo(b.getDisplayName()));
            ret.addAll(other);
        }

        Collections.sort(tradeNumbers, (a, b) -> a.getDisplayName().compareTo(b.getDisplayName()));
        ret.addAll(tradeNumbers);

        Collections.sort(crypto, (a, b) -> a.getDisplayName().compareTo(b.getDisplayName()));
        ret.addAll(crypto);
        
        Collections.sort(icdCodes, (a, b) -> a.getDisplayName().compareTo(b.getDisplayName()));
        ret.addAll(icdCodes);

        // Saved patterns are appended after all built-in groups, sorted by display name.
        Collections.sort(saved, (a, b) -> a.getDisplayName().compareTo(b.getDisplayName()));
        ret.addAll(saved);

        return ret;
    }

    // converts JSON request parameters into their typed objects
    @InitBinder
    public void initBinder(WebDataBinder dataBinder) {

        // Each registration below follows one shape: an anonymous PropertyEditorSupport parses the
        // request parameter's text as JSON with Gson into the target class, and getValue returns
        // that object, letting a @RequestParam declare a typed command. Malformed JSON makes Gson
        // throw, so binding fails before the handler runs.
        dataBinder.registerCustomEditor(
                WebPasswordPatternConfig.class,
                new PropertyEditorSupport() {
            // Holds the object parsed by the most recent setAsText call; getValue is overridden to
            // return it instead of the superclass's stored value.
            Object value;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {

                // A new Gson instance is built for every parse, using default settings, so field
                // names in the JSON must match the class's field names.
                value = new Gson().fromJson(text, WebPasswordPatternConfig.class);
            }
        });

        // Used by createCompoundPattern's "com" parameter; the decoded flags decide which operator
        // is built.
        dataBinder.registerCustomEditor(
                CreateCompoundPattern.class,
                new PropertyEditorSupport() {
            Object value;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {

                value = new Gson().fromJson(text, CreateCompoundPattern.class
                );

            }
        });

        // Lets a MIPLabel parameter be sent as JSON text; no handler in this class declares one
        // directly.
        dataBinder.registerCustomEditor(
                MIPLabel.class,
                new PropertyEditorSupport() {
            Object value;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {

                value = new Gson().fromJson(text, MIPLabel.class
                );
            }
        });

        // Used by addIgnoresToPattern and removeMultipleIgnoreFromPattern for their "patList"
        // parameter.
        dataBinder.registerCustomEditor(
                PatternIgnoreList.class,
                new PropertyEditorSupport() {
            Object value;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {

                value = new Gson().fromJson(text, PatternIgnoreList.class
                );
            }
        });

        // Lets a Match parameter be sent as JSON text; no handler in this class declares one
        // directly.
        dataBinder.registerCustomEditor(
                Match.class,
                new PropertyEditorSupport() {
            Object value;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {

                value = new Gson().fromJson(text, Match.class
                );
            }
        });

        dataBinder.registerCustomEditor(
                WebContextWords.class,
                new PropertyEditorSupport() {
            Object value;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {

                value = new Gson().fromJson(text, WebContextWords.class
                );
            }
        });

        dataBinder.registerCustomEditor(
                WebClassificationLabels.class,
                new PropertyEditorSupport() {
            Object value;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {

                value = new Gson().fromJson(text, WebClassificationLabels.class
                );
            }
        });

        // Decodes the "pattern" parameter used by the keyword-list, context-word and
        // classification-label handlers, which read its name, display name and default values.
        dataBinder.registerCustomEditor(
                WebPattern.class,
                new PropertyEditorSupport() {
            Object value;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {

                value = new Gson().fromJson(text, WebPattern.class
                );
            }
        });

        // Serves both setContextWords and setClassificationLabels, which share this request type.
        dataBinder.registerCustomEditor(
                SetContextWordsRequest.class,
                new PropertyEditorSupport() {
            Object value;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {

                value = new Gson().fromJson(text, SetContextWordsRequest.class
                );
            }
        });
        
        // Decodes the "com" command for createMipsLabelPattern, including its save flag, display
        // name and labels.
        dataBinder.registerCustomEditor(
                CreateMipsPatternCommand.class,
                new PropertyEditorSupport() {
            Object value;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {

                value = new Gson().fromJson(text, CreateMipsPatternCommand.class
                );
            }
        });
        
        // Decodes the "com" command for createSpecificEmailsPattern, carrying the from, to, cc and
        // bcc lists and the save flag.
        dataBinder.registerCustomEditor(
                CreateSpecificEmailPatternCommand.class,
                new PropertyEditorSupport() {
            Object value;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {

                value = new Gson().fromJson(text, CreateSpecificEmailPatternCommand.class
                );
            }
        });
    }
}
