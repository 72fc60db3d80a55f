/*
 * Holds the ignore rules: for each pattern display name, a list of plain-text strings whose
 * matches count as ignored. An in-memory map, loaded from the repository at startup, answers every
 * lookup. Each add or remove changes the map under its own lock, then the repository, then queues
 * a store update on IgnoreDBUpdater, then writes an audit entry. datapointIsIgnored decrypts a
 * result's matching text with its device's encryptor and compares it, ignoring case, against the
 * pattern's list. For compound patterns it uses the inner pattern name.
 */
package com.zenrelix.ascema.managerservice.controllers.results.ignore;

import com.zenrelix.ascema.endpointcommon.discovery.encrypt.MatchingTextEncryptor;
import com.zenrelix.ascema.managerdomain.domain.PatternIgnore;
import com.zenrelix.ascema.managerdomain.web.importexport.PatternIgnoreExport;
import com.zenrelix.ascema.managerpersistence.DatabaseResultsStore;
import com.zenrelix.ascema.managerpersistence.IPatternIgnoreRepository;
import com.zenrelix.ascema.managerpersistence.results.DataPoint;
import com.zenrelix.ascema.managerpersistence.results.ResultEncryptorCache;
import com.zenrelix.ascema.managerpersistence.serviceinterfaces.IPatternIgnoreController;
import com.zenrelix.ascema.managerservice.auditlog.AuditLogService;
import com.zenrelix.ascema.parsers.ParserFactory;
import com.zenrelix.ascema.parsers.ParserSimple;
import com.zenrelix.ascema.patternmatching.PatternFactory;
import com.zenrelix.ascema.patternmatching.patterns.KeywordListCsvHelper;
import com.zenrelix.ascema.patternmatching.patterns.compound.CompoundPattern;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class PatternIgnoreController implements IPatternIgnoreController {
    private static final Logger LOG = Logger.getLogger(PatternIgnoreController.class.getName());
        
    /**
     * Keyed by pattern display name. Access is guarded by synchronizing on the map itself. Removal
     * drops keys whose list becomes empty, so a present key has at least one ignore.
     */
    private final Map<String,List<String>> patternsToIgnoreList = new HashMap<>();

    @Autowired
    private IPatternIgnoreRepository repo;
    
    @Autowired
    private DatabaseResultsStore store;
    
    @Autowired
    private AuditLogService audit;

    private final ResultEncryptorCache encCache;
    
    /**
     * Stays null until afterPropertiesSet finishes. The add and remove paths dereference it, so
     * they depend on startup having completed.
     */
    private IgnoreDBUpdater databaseUpdater=null; // the thing that sets the DbIgnore flag

    public PatternIgnoreController() {
        encCache = ResultEncryptorCache.getInstance();
    }

    @PostConstruct
    public void afterPropertiesSet() throws Exception {
        // read from the database to recreate all pattern ignores
        for (PatternIgnore ig : repo.findAll()) {
            // Startup loading uses addToIgnore directly, so nothing is saved again, audited or
            // queued, and no duplicate check is made.
            addToIgnore(ig.getPatternName(), ig.getIgnore());
        }
        
        // This is created last, because its startup full check queries this controller's map on
        // another thread.
        databaseUpdater = new IgnoreDBUpdater(store, this);
        
    }

    @PreDestroy
    public void destroy() throws Exception {
        if (databaseUpdater != null) {
            databaseUpdater.stop();
        }
    }
    
    /**
     * get the map of all ignores. The Map is unmodifiable.
     * @return unmodifiable view of pattern display name to its ignores
     */
    public Map<String,List<String>> getAll() {
        // The wrapper is unmodifiable, but it reads the live map without the lock, and the inner
        // lists are the live, modifiable lists.
        return Collections.unmodifiableMap(patternsToIgnoreList);
    }
    
    public List<PatternIgnoreExport> getAllForExport() {
        List<PatternIgnoreExport> ret = new ArrayList<>();
        // The lock is held for the whole iteration, so an add or remove cannot change the map
        // mid-loop.
        synchronized (patternsToIgnoreList) {
            for (Map.Entry<String,List<String>> e : patternsToIgnoreList.entrySet()) {
                ret.add(new PatternIgnoreExport(e.getKey(), e.getValue()));
            }
        }
        return ret;
    }
     
    public boolean addIgnoresToPattern(String actor, String patternDisplayName, List<String> ignore) {
        boolean ret = true;
        for (String ig : ignore) {
            // The call comes before the && so every ignore is attempted even after a failure. The
            // result is false if any one failed. Example: ["a","a"] adds "a" once and returns
            // false.
            ret = addIgnoreToPattern(actor, patternDisplayName, ig) && ret;
        }
        return ret;
    }
    
    public boolean addIgnoresToPatternFromFile(String actor, String patternDisplayName, InputStream is) {
        try {
            ParserSimple parser = ParserFactory.buildSimpleParser();
            String parsed = parser.parse(is, patternDisplayName);
            List<String> parts = KeywordListCsvHelper.parseCsv(parsed);
            return addIgnoresToPattern(actor, patternDisplayName, parts);
        } catch (IOException ex) {
            // An IOException is logged and gives false. It can only come from parsing, before any
            // ignore is added.
            LOG.log(Level.SEVERE, null, ex);
        }
        return false;        
    }

    public boolean addIgnoreToPattern(String actor, String patternDisplayName, String ignore) {
        synchronized (patternsToIgnoreList) {
            // check if already exists        
            if (patternsToIgnoreList.containsKey(patternDisplayName)) {
                for (String ig : patternsToIgnoreList.get(patternDisplayName)) {
                    // Duplicates are matched ignoring case, so "Foo" is rejected if "foo" exists.
                    // Removal, by contrast, uses exact equals.
                    if (ig.equalsIgnoreCase(ignore)) {
                        LOG.log(Level.WARNING, "Ignore {1} already exists on pattern {0} ", new Object[]{patternDisplayName, ignore});
                        return false;
                    }
                }
            }

            // The add happens inside the same lock as the check, so two concurrent adds of one
            // string cannot both pass.
            addToIgnore(patternDisplayName, ignore);
        }
       
        // Saving, queuing the store update and auditing happen after the lock is released.
        PatternIgnore toAdd = new PatternIgnore(patternDisplayName, ignore);
        repo.save(toAdd);
        
        databaseUpdater.addIgnore(patternDisplayName,ignore);
        
        audit.patternIgnoreCreated(actor, toAdd);
        LOG.log(Level.INFO, "{0} added ignore {1} from pattern {2}", new Object[]{actor, ignore, patternDisplayName});
        return true;
    }
    
    private void addToIgnore(String patternDisplayName, String ignore) {
        synchronized (patternsToIgnoreList) {
            if (!patternsToIgnoreList.containsKey(patternDisplayName)) {
                patternsToIgnoreList.put(patternDisplayName, new ArrayList<>());
            }
            patternsToIgnoreList.get(patternDisplayName).add(ignore);
        }
    }
    
    public void ignoreDataPoint(String actor, String patternDisplayName, String matchingText, String deviceId) {
        MatchingTextEncryptor enc = encCache.getEncryptorForDeviceId(deviceId);
        // The stored matching text is decrypted, so the rule holds plain text. The success result
        // of the add is discarded.
        String ignore = enc.dec(matchingText);
        addIgnoreToPattern(actor, patternDisplayName, ignore);
    }
    
    public void unIgnoreDataPoint(String actor, String patternDisplayName, String matchingText, String deviceId) {
        MatchingTextEncryptor enc = encCache.getEncryptorForDeviceId(deviceId);
        String ignore = enc.dec(matchingText);
        removeIgnoreFromPattern(actor, patternDisplayName, ignore);
    }
    
    public boolean removeIgnoresFromPattern(String actor, String patternDisplayName, List<String> ignores) {
        boolean ret = true;
        for (String ig : ignores) {
            // The call comes first so every ignore is tried. Any miss makes the result false.
            ret = removeIgnoreFromPattern(actor, patternDisplayName, ig) && ret;
        }
        return ret;        
    }

    public boolean removeIgnoreFromPattern(String actor, String patternDisplayName, String ignore) {
        boolean ret;
        synchronized (patternsToIgnoreList) {
            if (!patternsToIgnoreList.containsKey(patternDisplayName)) {
                LOG.log(Level.WARNING, "Pattern not found in remove ignore {0}", patternDisplayName);
                return false;
            }

            // List.remove takes the first exact-equals match, so the case must match the stored
            // string.
            ret = patternsToIgnoreList.get(patternDisplayName).remove(ignore);
            // An emptied list is dropped so the key-present rule holds.
            if (ret && patternsToIgnoreList.get(patternDisplayName).isEmpty()) {
                patternsToIgnoreList.remove(patternDisplayName);
            }
        }
        if (ret==true) {
            repo.deleteByPatternNameAndIgnore(patternDisplayName, ignore);
            
            databaseUpdater.removeIgnore(patternDisplayName, ignore);

            audit.patternIgnoreDeleted(actor, new PatternIgnore(patternDisplayName, ignore));
            LOG.log(Level.INFO, "{0} removed ignore {1} from pattern {2}", new Object[]{actor, ignore, patternDisplayName});
        } else {
            LOG.log(Level.WARNING, "Ignore {1} not found to delete on pattern {0} ", new Object[]{patternDisplayName, ignore});
        }
        return ret;
    }

    public boolean removeAllIgnoresForPattern(String actor, String patternDisplayName) {
        boolean present;
        synchronized (patternsToIgnoreList) {
            // The presence check and the map removal take the lock separately, with the repository
            // delete between them.
            present = patternsToIgnoreList.containsKey(patternDisplayName);
        }
        if (!present) {
            LOG.log(Level.WARNING, "No ignores were set for pattern {0}", patternDisplayName);
            return false;
        }

        repo.deleteByPatternName(patternDisplayName);
        synchronized (patternsToIgnoreList) {
            patternsToIgnoreList.remove(patternDisplayName);
        }
        
        databaseUpdater.removeAll(patternDisplayName);

        audit.patternIgnoreDeleted(actor, new PatternIgnore(patternDisplayName, "*"));
        LOG.log(Level.INFO, "{0} removed all ignores from pattern {1}", new Object[]{actor, patternDisplayName});
        return true;
    }
    
    public List<String> listIgnoresForPattern(String patternDisplayName) {
        synchronized (patternsToIgnoreList) {
            if (!patternsToIgnoreList.containsKey(patternDisplayName)) {
                return Collections.emptyList();
            }
            // The live list is returned, not a copy, so the caller keeps a reference that later
            // adds and removes change.
            return patternsToIgnoreList.get(patternDisplayName);
        }
    }

    
    /**
     * is this datapoint marked as ignore? Look it up against list and check if
     * is ignored.
     *
     * @param dp the data point to check
     * @return true if the data point is marked as ignore
     */
    public boolean datapointIsIgnored(DataPoint dp) {
        // The serialized name is used only to decide whether the pattern is compound.
        String patternSerializedName = dp.getResult().getPatternSerialisedName();
        
        if (PatternFactory.isCompound(patternSerializedName)) {
            // compound pattern... we ignore on the inner pattern name
            String patName = CompoundPattern.getJustMatchingPart(dp.getPatternName());
            return datapointIsIgnoredPriv(patName, dp.getDeviceId(), dp.getResult().getMatchingText(), patternsToIgnoreList);
        } else {
        
            return datapointIsIgnoredPriv(dp.getPatternName(), dp.getDeviceId(), dp.getResult().getMatchingText(), patternsToIgnoreList);
        }
    }
    
    /**
     * This overload does the same as the DataPoint one, for callers holding only the stored
     * fields, such as IgnoreDBUpdater.
     */
    public boolean datapointIsIgnored(String patternSerializedName, String patternDisplayName, String deviceId, String matchingText) {
        if (PatternFactory.isCompound(patternSerializedName)) {
            // compound pattern... we ignore on the inner pattern name
            String patName = CompoundPattern.getJustMatchingPart(patternDisplayName);
            return datapointIsIgnoredPriv(patName, deviceId, matchingText, patternsToIgnoreList);
        } else {
            return datapointIsIgnoredPriv(patternDisplayName, deviceId, matchingText, patternsToIgnoreList);
        }
    }
    
    boolean datapointIsIgnoredPriv(String patternDisplayName, String deviceId, String matchingText, Map<String,List<String>> map) {
        List<String> ignores;
        synchronized (map) {
            if (!map.containsKey(patternDisplayName)) {
                return false;
            }

            // A copy is taken under the lock so that decrypting and comparing run without holding
            // it.
            ignores = new ArrayList<>(map.get(patternDisplayName));
        }
        // This exits early before an encryptor is fetched.
        if (ignores.isEmpty()) {
            return false;
        }

        MatchingTextEncryptor enc = encCache.getEncryptorForDeviceId(deviceId);
        String dec = enc.dec(matchingText);

        for (String ignore : ignores) {
            // Matching ignores case: an ignore "Admin" matches decrypted text "admin".
            if (ignore.equalsIgnoreCase(dec)) {
                return true;
            }
        }
        return false;
    }
}
