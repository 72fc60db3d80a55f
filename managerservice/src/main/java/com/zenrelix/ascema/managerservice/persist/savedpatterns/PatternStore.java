/*
 * Stores, reads and deletes named detection patterns through the saved-pattern repository, each as
 * one SavedPattern row holding a name, a byte blob and a SpecialPatternType. Each pattern kind has
 * a getter that looks the row up by name and a matching *FromSavedPattern method that decodes the
 * blob, plus an addOrUpdate method that encodes and saves. Blobs take three forms: plain UTF-8
 * text (keyword, filename), the UTF-8 bytes of a pattern object's getName() string rebuilt later
 * with fromName (metadata, MIP label, specific emails, regex, password), or serialiser output
 * (keyword list, compound, similar file). Every write goes through save, which records an audit
 * entry before saving the row.
 */
package com.zenrelix.ascema.managerservice.persist.savedpatterns;

import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.IDisplayPattern;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternType;
import com.zenrelix.ascema.managerdomain.domain.SavedCompoundPattern;
import com.zenrelix.ascema.managerdomain.domain.SavedPattern;
import com.zenrelix.ascema.managerdomain.domain.SavedSimilarFile;
import com.zenrelix.ascema.managerpersistence.savedpatterns.ISavedPatternRepository;
import com.zenrelix.ascema.managerservice.auditlog.AuditLogService;
import com.zenrelix.ascema.patternmatching.internal.RegexPatternInvalidException;
import com.zenrelix.ascema.patternmatching.patterns.MIPLabelPattern;
import com.zenrelix.ascema.patternmatching.patterns.MetadataPattern;
import com.zenrelix.ascema.patternmatching.patterns.PasswordPattern;
import com.zenrelix.ascema.patternmatching.patterns.RegexPatternFac;
import com.zenrelix.ascema.patternmatching.patterns.SpecificEmailPattern;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PatternStore {

  /**
   * Created here rather than injected, and shared by every encode and decode call that uses
   * serialiser output.
   */
  private final SavedPatternSerializationJson serialiser = new SavedPatternSerializationJson();

  @Autowired
  private AuditLogService auditLog;

  @Autowired
  private ISavedPatternRepository repo;

  @Transactional(readOnly = true) 
  public boolean patternExistsByName(String name) {
    // The lookup ignores case, so a name that differs from a stored one only in letter case counts
    // as existing, even though the getters below look rows up by exact id.
    return repo.findBySavedNameIgnoreCase(name).isPresent();
  }

  @Transactional
  public void deletePatternByName(String name, String user) {
    // The saved name is the repository id, so this removes the single row for that name whatever
    // its type; the audit entry is written only if the delete returns without throwing.
    repo.deleteById(name);
    auditLog.patternDeleted(name, user);
  }  

  @Transactional (readOnly = true)    
  public Iterable<SavedPattern> getAll() {
    return repo.findAll();
  }

  //=============================================================================
  // Keyword Lists

  @Transactional (readOnly = true)      
  public Optional<List<String>> getKeywordListsByName(String name) {
    Optional<SavedPattern> opt = repo.findById(name);
    if (!opt.isPresent()) {
      return Optional.empty();
    }
 
    // The stored type is not checked, so the caller must ask for the kind the row actually holds.
    return Optional.of(keywordListFromSavedPattern(opt.get()));
  }

  public List<String> keywordListFromSavedPattern(SavedPattern sp) {
    // new ArrayList<String>().getClass() yields the raw ArrayList class, so the element type is
    // not passed to the serialiser.
    return serialiser.asObject(sp.getPatternBlob(), new ArrayList<String>().getClass());
  }

  @Transactional 
  public boolean addOrUpdateKeywordList(String name, List<String> strings, String user) {
    byte[] bytea = serialiser.asByteArray(strings);
    // Saving under an existing name replaces that row, because the name is the id; the method
    // returns true whenever save does not throw.
    SavedPattern sp = new SavedPattern(name, bytea, SpecialPatternType.LISTKEYWORD);
    save(sp, user);
    return true;
  }

  //=============================================================================
  // Keyword 

  @Transactional (readOnly = true)      
  public Optional<String> getKeywordByName(String name) {
    Optional<SavedPattern> opt = repo.findById(name);
    if (!opt.isPresent()) {
      return Optional.empty();
    }
 
    return Optional.of(keywordFromSavedPattern(opt.get()));
  }

  public String keywordFromSavedPattern(SavedPattern sp) {
    // Keyword blobs are the plain UTF-8 bytes written by addOrUpdateKeyword, so decoding is a
    // direct string conversion.
    return new String(sp.getPatternBlob(), StandardCharsets.UTF_8);
  }

  @Transactional 
  public boolean addOrUpdateKeyword(String name, String kw, String user) {
    byte[] bytea = kw.getBytes(StandardCharsets.UTF_8);
    SavedPattern sp = new SavedPattern(name, bytea, SpecialPatternType.KEYWORD);
    save(sp, user);
    return true;
  }

  //=============================================================================
  // Filename Pattern 

  @Transactional (readOnly = true)      
  public Optional<String> getFilenamePatternByName(String name) {
    Optional<SavedPattern> opt = repo.findById(name);
    if (!opt.isPresent()) {
      return Optional.empty();
    }
 
    return Optional.of(filenamePatternFromSavedPattern(opt.get()));
  }

  public String filenamePatternFromSavedPattern(SavedPattern sp) {
    // Same plain-text encoding as keywords; only the SpecialPatternType written by
    // addOrUpdateFilenamePattern tells the two apart.
    return new String(sp.getPatternBlob(), StandardCharsets.UTF_8);
  }

  @Transactional 
  public boolean addOrUpdateFilenamePattern(String name, String kw, String user) {
    byte[] bytea = kw.getBytes(StandardCharsets.UTF_8);
    SavedPattern sp = new SavedPattern(name, bytea, SpecialPatternType.FILENAME);
    save(sp, user);
    return true;
  }

  //=============================================================================
  // Metadata

  @Transactional (readOnly = true)      
  public Optional<MetadataPattern> getMetadataPatternByName(String name) {
    Optional<SavedPattern> opt = repo.findById(name);
    if (!opt.isPresent()) {
      return Optional.empty();
    }
 
    return Optional.of(metadataFromSavedPattern(opt.get()));
  }

  public MetadataPattern metadataFromSavedPattern(SavedPattern sp) {
    var name = new String(sp.getPatternBlob(), StandardCharsets.UTF_8);
    // The blob holds the name string that addOrUpdateMetadataPattern took from
    // MetadataPattern.getName(), and fromName rebuilds the pattern from it.
    return MetadataPattern.fromName(name);
  }

  @Transactional 
  public boolean addOrUpdateMetadataPattern(String key, String val, String name, String user) {
    MetadataPattern mp = new MetadataPattern(key, val);
    // The row id is the separate name argument; key and val survive only inside the encoded
    // pattern name.
    byte[] bytea = mp.getName().getBytes(StandardCharsets.UTF_8);
    SavedPattern sp = new SavedPattern(name, bytea, SpecialPatternType.METADATA);
    save(sp, user);
    return true;
  }

  //=============================================================================
  // MIP Labels

  @Transactional (readOnly = true)      
  public Optional<MIPLabelPattern> getMipLabelPatternByName(String name) {
    Optional<SavedPattern> opt = repo.findById(name);
    if (!opt.isPresent()) {
      return Optional.empty();
    }
 
    return Optional.of(mipLabelFromSavedPattern(opt.get()));
  }

  public MIPLabelPattern mipLabelFromSavedPattern(SavedPattern sp) {
    var name = new String(sp.getPatternBlob(), StandardCharsets.UTF_8);
    // Decodes the string written by addOrUpdateMipLabelPattern back into the label pattern.
    return MIPLabelPattern.fromName(name);
  }

  @Transactional 
  public boolean addOrUpdateMipLabelPattern(String displayName, List<MIPLabelPattern.MipIdAndLabel> val, String user) {
    MIPLabelPattern mp = new MIPLabelPattern(val, displayName);
    byte[] bytea = mp.getName().getBytes(StandardCharsets.UTF_8);
    // displayName serves both as the pattern's own display name and as the row id.
    SavedPattern sp = new SavedPattern(displayName, bytea, SpecialPatternType.MIPS_LABEL);
    save(sp, user);
    return true;
  }

  //=============================================================================
  // Specific Emails

  @Transactional (readOnly = true)      
  public Optional<SpecificEmailPattern> getSpecificEmailPatternByName(String name) {
    Optional<SavedPattern> opt = repo.findById(name);
    if (!opt.isPresent()) {
      return Optional.empty();
    }
 
    return specificEmailFromSavedPattern(opt.get());
  }

  public Optional<SpecificEmailPattern> specificEmailFromSavedPattern(SavedPattern sp) {
    var name = new String(sp.getPatternBlob(), StandardCharsets.UTF_8);
    try {
      // fromName can reject the stored string with RegexPatternInvalidException; that case is
      // logged and yields an empty Optional, so callers cannot tell it from a missing row.
      return Optional.of(SpecificEmailPattern.fromName(name));
    }
    catch (RegexPatternInvalidException ex) {
      System.getLogger(PatternStore.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
      return Optional.empty();
    } 
  }

  @Transactional 
  public boolean addOrUpdateSpecificPattern(String displayName, List<String> from, List<String> to, List<String> cc, List<String> bcc, String user) {
    try {
      // If the pattern cannot be built the exception is caught below, nothing is saved or audited,
      // and the method returns false.
      SpecificEmailPattern mp = new SpecificEmailPattern(to, from, cc, bcc, displayName);
      byte[] bytea = mp.getName().getBytes(StandardCharsets.UTF_8);
      SavedPattern sp = new SavedPattern(displayName, bytea, SpecialPatternType.SPECIFIC_EMAILS);
      save(sp, user);
      return true;
    }
    catch (RegexPatternInvalidException ex) {
      System.getLogger(PatternStore.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
      return false;
    }
  }

  //=============================================================================
  // Regex

  @Transactional (readOnly = true)      
  public Optional<IDisplayPattern> getRegexByName(String name) {
    Optional<SavedPattern> opt = repo.findById(name);
    if (!opt.isPresent()) {
      return Optional.empty();
    }
    
    return regexFromSavedPattern(opt.get());
  }

  public Optional<IDisplayPattern> regexFromSavedPattern(SavedPattern sp) {
    String name = new String(sp.getPatternBlob(), StandardCharsets.UTF_8);
    // Rows whose blob begins with the REGEX prefix hold a pattern name; the prefix is cut off and
    // the rest goes to the factory, so with a prefix of length 5 the call gets substring(5).
    if (name.startsWith(BuiltInPatternNames.REGEX.toString())) {
      try {
        IDisplayPattern ret = RegexPatternFac.getDisplayPattern(name.substring(BuiltInPatternNames.REGEX.toString().length()));
        return Optional.of(ret);
      }
      catch (RegexPatternInvalidException ex) {
        System.getLogger(PatternStore.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
      }
    } else {
      // Older storage format: the blob holds the raw regex rather than the pattern name.
      try {
        // Blobs without the prefix are decoded from the row's saved name plus the whole blob text.
        IDisplayPattern ret = RegexPatternFac.getDisplayPatternDeprecated(sp.getSavedName(), 
          new String(sp.getPatternBlob(), StandardCharsets.UTF_8)); 
        return Optional.of(ret);
      }
      catch (RegexPatternInvalidException ex) {
        System.getLogger(PatternStore.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
      }            
    }

    // Reached only when either branch logged a RegexPatternInvalidException.
    return Optional.empty();
  }

  @Transactional 
  public boolean addOrUpdateRegex(boolean isByToken, String name, String regex, String user) {
    try {
      // isByToken is passed straight to the factory; the stored bytes are the built pattern's
      // getName(), which regexFromSavedPattern reads through the prefixed branch only if that name
      // begins with the REGEX prefix.
      IDisplayPattern pat = RegexPatternFac.getDisplayPattern(isByToken, name, regex);
      byte[] bytea = pat.getName().getBytes(StandardCharsets.UTF_8);
      SavedPattern sp = new SavedPattern(name, bytea, SpecialPatternType.REGEX);
      save(sp, user);
      return true;
    }
    catch (RegexPatternInvalidException ex) {
      System.getLogger(PatternStore.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
      return false;
    }
  }

  //=============================================================================
  // Saved Compound

  @Transactional (readOnly = true)      
  public Optional<SavedCompoundPattern> getCompoundByName(String name) {
    Optional<SavedPattern> scb = repo.findById(name);
    if (!scb.isPresent()) {
      return Optional.empty();
    }

    SavedCompoundPattern ret = savedCompoundPatternFromSavedPattern(scb.get()); 
    // The null check covers the serialiser returning null for this blob, which is then reported as
    // not found.
    if (ret == null) { 
      return Optional.empty();
    }
    
    return Optional.of(ret);
  }

  public SavedCompoundPattern savedCompoundPatternFromSavedPattern(SavedPattern sp) {
    return serialiser.asObject(sp.getPatternBlob(), new SavedCompoundPattern().getClass());
  }

  @Transactional
  public SavedCompoundPattern saveCompound(SavedCompoundPattern in, String user) {  
    byte[] bytea = serialiser.asByteArray(in);
    // The compound's own getName() becomes the row id, and the input object is returned unchanged.
    SavedPattern sp = new SavedPattern(in.getName(), bytea, SpecialPatternType.COMPLEX);
    save(sp, user);
    return in;
  }    

  @Transactional(readOnly = true)
  List<SavedCompoundPattern> getAllCompound() {
    List<SavedCompoundPattern> ret = new ArrayList<>();
    for(SavedPattern blob : repo.findByType(SpecialPatternType.COMPLEX)) { 
      // Unlike getCompoundByName, a null result from the serialiser is added to the list as is.
      SavedCompoundPattern s = (SavedCompoundPattern) serialiser.asObject(blob.getPatternBlob(),new SavedCompoundPattern().getClass()); 
      ret.add(s);
    }

    return ret;
  } 

  @Transactional 
  public boolean addOrUpdateSimilarFile(String filePath, String hash, String displayName, String user) {
    // The serialised object carries the display name, hash and file path; displayName is also the
    // row id.
    SavedSimilarFile in = new SavedSimilarFile(displayName, hash, filePath);  
    byte[] bytea = serialiser.asByteArray(in);
    SavedPattern sp = new SavedPattern(displayName, bytea, SpecialPatternType.SIMILAR_FILE);
    save(sp, user);  
    return true;
  }    

  //=============================================================================
  // Saved Similar File

  @Transactional (readOnly = true)      
  public Optional<SavedSimilarFile> getSimilarFileByName(String name) {
    Optional<SavedPattern> opt = repo.findById(name);
    if (!opt.isPresent()) {
      return Optional.empty();
    }
 
    return Optional.of(similarFileFromSavedPattern(opt.get()));
  }

  public SavedSimilarFile similarFileFromSavedPattern(SavedPattern sp) {
    // Decodes the object that addOrUpdateSimilarFile serialised.
    return serialiser.asObject(sp.getPatternBlob(), new SavedSimilarFile().getClass());
  }

  //=============================================================================
  // Functions

  public void save(SavedPattern sp, String user) {
    auditLog.patternCreated(sp, user);
    repo.save(sp);
  }

  @Transactional (readOnly = true)    
  public Optional<IDisplayPattern> getPasswordPatternByName(String name) {
    Optional<SavedPattern> opt = repo.findById(name);
    if (!opt.isPresent()) {
      return Optional.empty();
    }
 
    return passwordPatternFromSavedPattern(opt.get());
  }

  public Optional<IDisplayPattern> passwordPatternFromSavedPattern(SavedPattern sp) {
    String name = new String(sp.getPatternBlob(), StandardCharsets.UTF_8);
    // Blobs not starting with the PASSWORD prefix return empty without logging, while a prefixed
    // blob that fails to parse is logged first.
    if (name.startsWith(BuiltInPatternNames.PASSWORD.toString())) {
      try {
        // The same empty context words are used here and in addOrUpdatePasswordPattern, so the
        // stored name is rebuilt with matching context.
        return Optional.of(PasswordPattern.fromName(PatternContextWords.empty(), name));
      }
      catch (RegexPatternInvalidException ex) {
        System.getLogger(PatternStore.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
      }
    }

    return Optional.empty();
  }

  @Transactional 
  public boolean addOrUpdatePasswordPattern(String name, String regex, String user) {
    try {
      // An invalid regex makes build throw before anything is saved or audited, and the method
      // returns false.
      IDisplayPattern pat = PasswordPattern.build(PatternContextWords.empty(), name, regex);
      byte[] bytea = pat.getName().getBytes(StandardCharsets.UTF_8);
      SavedPattern sp = new SavedPattern(name, bytea, SpecialPatternType.PASSWORD);
      save(sp, user);
      return true;
    }
    catch (RegexPatternInvalidException ex) {
      System.getLogger(PatternStore.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
      return false;
    }
  }
}
