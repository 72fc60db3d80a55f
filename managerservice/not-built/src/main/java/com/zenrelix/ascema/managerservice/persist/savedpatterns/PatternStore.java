/*
 * Stores named patterns of several kinds as records made of the pattern name as id, a type tag and
 * a byte blob, and turns them back into usable values. Keyword, file-name and regex patterns are
 * kept as UTF-8 text. Metadata and MIP label patterns are kept as the UTF-8 text of the pattern's
 * name string. Keyword lists, compound patterns and similar-file entries go through the FST
 * serialiser. Each getXByName method looks the record up by id and hands it to the matching
 * xFromSavedPattern decoder. Each write builds a record and passes it to save, which writes an
 * audit entry and then stores the record.
 */
package com.zenrelix.ascema.managerservice.persist.savedpatterns;

import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternType;
import com.zenrelix.ascema.managerdomain.domain.SavedCompoundPattern;
import com.zenrelix.ascema.managerdomain.domain.SavedPattern;
import com.zenrelix.ascema.managerdomain.domain.SavedSimilarFile;
import com.zenrelix.ascema.managerpersistence.savedpatterns.IPatternSerialization;
import com.zenrelix.ascema.managerpersistence.savedpatterns.ISavedPatternRepository;
import com.zenrelix.ascema.managerservice.auditlog.AuditLogService;
import com.zenrelix.ascema.patternmatching.patterns.MIPLabelPattern;
import com.zenrelix.ascema.patternmatching.patterns.MetadataPattern;

import java.nio.charset.Charset;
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
     * Built here rather than injected, so every blob this class writes or reads goes through this
     * one FST setup.
     */
    private final IPatternSerialization serialiser = new SerializationFST();
    
    @Autowired
    private AuditLogService auditLog;
    
    @Autowired
    private ISavedPatternRepository repo;
    
    @Transactional
    public boolean patternExistsByName(String name){
        
        // This check uses the repository's case-insensitive name query, while the reads and the
        // delete below pass the name unchanged to the id-based repository methods.
        return repo.findBySavedNameIgnoreCase(name).isPresent();
    }

    public void deletePatternByName(String name, String user) {
        // The record id is the pattern name, so this removes whatever kind of pattern is stored
        // under it; the audit entry is written only after deleteById returns.
        repo.deleteById(name);
        auditLog.patternDeleted(name, user);
    }

    public Iterable<SavedPattern> getAll() {
        return repo.findAll();
    }

    public Optional<List<String>> getKeywordListsByName(String name) {
        
        // As in every getXByName method here, the result is empty only when no record has this id;
        // the type tag is not checked, so any record found is decoded as a keyword list.
        Optional<SavedPattern> opt = repo.findById(name);
        
        if(!opt.isPresent()){
            return Optional.empty();
        }
        
        return Optional.of(keywordListFromSavedPattern(opt.get()));
    }

    public List<String> keywordListFromSavedPattern(SavedPattern sp) {
        
        // The cast checks only that the object is a List; wrong element types are not caught here
        // and surface later, where the strings are used.
        List<String> ret = (List<String>) serialiser.asObject(sp.getPatternBlob());
        return ret;
     
    }

    public boolean addOrUpdateKeywordList(String name, List<String> strings, String user) {
        // The whole list is one blob, so an update replaces every entry: saving [a, b] under a
        // name that held [a, c] leaves [a, b].
        byte[] bytea  = serialiser.asByteArray(strings);
        SavedPattern sp = new SavedPattern(name, bytea, SpecialPatternType.LISTKEYWORD);
        save(sp, user);
        // Returns true whenever it returns at all; a failure in save shows up as an exception,
        // never as false, and the same holds for each addOrUpdate method here.
        return true;
    }

    public Optional<String> getKeywordByName(String name) {
        
        Optional<SavedPattern> opt = repo.findById(name);
        
        if(!opt.isPresent()){
            return Optional.empty();
        }
        
        return Optional.of(keywordFromSavedPattern(opt.get()));
    }
    
    /**
     * The blob is the UTF-8 bytes of the keyword itself, so "abc" is stored as 3 bytes and reads
     * back as "abc".
     */
    public String keywordFromSavedPattern(SavedPattern sp) {
        
        byte [] bytes = sp.getPatternBlob();
        Charset charset = StandardCharsets.UTF_8;
        return new String(bytes, charset);
                
    }
    
    public boolean addOrUpdateKeyword(String name, String kw, String user) {
        Charset charset = StandardCharsets.UTF_8;
        // Must stay UTF-8 to match keywordFromSavedPattern; for example, "é" is stored as two
        // bytes and decodes back to one character.
        byte[] bytes = kw.getBytes(charset); 
        SavedPattern sp = new SavedPattern(name, bytes, SpecialPatternType.KEYWORD);
        save(sp, user);
        return true;
    }
    
     public Optional<String> getFilenamePatternByName(String name) {
        
        Optional<SavedPattern> opt = repo.findById(name);
        
        if(!opt.isPresent()){
            return Optional.empty();
        }
        
        return Optional.of(filenamePatternFromSavedPattern(opt.get()));
    }
    
    /**
     * Same UTF-8 round trip as the keyword methods; only the type tag written by
     * addOrUpdateFilenamePattern differs.
     */
    public String filenamePatternFromSavedPattern(SavedPattern sp) {
        
        byte [] bytes = sp.getPatternBlob();
        Charset charset = StandardCharsets.UTF_8;
        return new String(bytes, charset);
                
    }
    
    public boolean addOrUpdateFilenamePattern(String name, String kw, String user) {
        Charset charset = StandardCharsets.UTF_8;
        byte[] bytes = kw.getBytes(charset); 
        SavedPattern sp = new SavedPattern(name, bytes, SpecialPatternType.FILENAME);
        save(sp, user);
        return true;
    }
    
    public Optional<MetadataPattern> getMetadataPatternByName(String name) {
        
        Optional<SavedPattern> opt = repo.findById(name);
        
        if(!opt.isPresent()){
            return Optional.empty();
        }
        
        return Optional.of(metadataFromSavedPattern(opt.get()));
    }
    
    /**
     * The blob holds the pattern's name string, and MetadataPattern.fromName turns that string
     * back into a pattern, so decoding works only while getName and fromName agree on its format.
     */
    public MetadataPattern metadataFromSavedPattern(SavedPattern sp) {
        
        byte [] bytes = sp.getPatternBlob();
        Charset charset = StandardCharsets.UTF_8;
        String name = new String(bytes, charset);
        return MetadataPattern.fromName(name);
       
    }
    
    public boolean addOrUpdateMetadataPattern(String key, String val, String name, String user) {
        // The record id is the separate name argument; only mp.getName() is stored, not the
        // MetadataPattern object.
        MetadataPattern mp = new MetadataPattern(key, val);
        Charset charset = StandardCharsets.UTF_8;
        byte[] bytes = mp.getName().getBytes(charset); 
        SavedPattern sp = new SavedPattern(name, bytes, SpecialPatternType.METADATA);
        save(sp, user);
        return true;
    }
    
    public Optional<MIPLabelPattern> getMipLabelPatternByName(String name) {
        
        Optional<SavedPattern> opt = repo.findById(name);
        
        if(!opt.isPresent()){
            return Optional.empty();
        }
        
        return Optional.of(mipLabelFromSavedPattern(opt.get()));
    }
    
    /**
     * Mirrors metadataFromSavedPattern: the UTF-8 text is handed to MIPLabelPattern.fromName.
     */
    public MIPLabelPattern mipLabelFromSavedPattern(SavedPattern sp) {
        
        byte [] bytes = sp.getPatternBlob();
        Charset charset = StandardCharsets.UTF_8;
        String name = new String(bytes, charset);
        return MIPLabelPattern.fromName(name);
       
    }
    
     public boolean addOrUpdateMipLabelPattern(String displayName, List<MIPLabelPattern.MipIdAndLabel> val, String user) {
        // displayName serves both as the record id and as the pattern's display name; as with
        // metadata, only the pattern's name string is stored.
        MIPLabelPattern mp = new MIPLabelPattern(val, displayName);
        Charset charset = StandardCharsets.UTF_8;
        byte[] bytes = mp.getName().getBytes(charset); 
        SavedPattern sp = new SavedPattern(displayName, bytes, SpecialPatternType.MIPS_LABEL);
        save(sp, user);
        return true;
    }
    
    public Optional<String> getRegexByName(String name) {
        
        Optional<SavedPattern> opt = repo.findById(name);
        
        if(!opt.isPresent()){
            return Optional.empty();
        }
        
        return Optional.of(regexFromSavedPattern(opt.get()));
    }
    
    /**
     * Returned as raw text; the regex is not compiled or checked here or in addOrUpdateRegex.
     */
    public String regexFromSavedPattern(SavedPattern sp) {
        
        byte [] bytes = sp.getPatternBlob();
        Charset charset = StandardCharsets.UTF_8;
        return new String(bytes, charset);
                
    }
    
    public boolean addOrUpdateRegex(String name, String regex, String user) {
        Charset charset = StandardCharsets.UTF_8;
        byte[] bytes = regex.getBytes(charset); 
        SavedPattern sp = new SavedPattern(name, bytes, SpecialPatternType.REGEX);
        save(sp, user);
        return true;
    }

    public Optional<SavedCompoundPattern> getCompoundByName(String name) {
        Optional<SavedPattern> scb = repo.findById(name);
        
        if(!scb.isPresent()){
            return Optional.empty();
        }
        
        SavedCompoundPattern ret = savedCompoundPatternFromSavedPattern(scb.get());
        
        // Covers a blob that deserialises to null; a blob of another type throws
        // ClassCastException in the decoder instead.
        if(ret==null){
            return Optional.empty();
        }
        
        return Optional.of(ret);
    }
    
    public SavedCompoundPattern savedCompoundPatternFromSavedPattern(SavedPattern sp) {
        
        return(SavedCompoundPattern)serialiser.asObject(sp.getPatternBlob());
     
    }

    public SavedCompoundPattern saveCompound(SavedCompoundPattern in, String user) {

        byte[] bytea  = serialiser.asByteArray(in);
        // The record id comes from in.getName(), and the caller gets back the instance it passed
        // in, not an object read back from the store.
        SavedPattern sp = new SavedPattern(in.getName(), bytea, SpecialPatternType.COMPLEX);
        save(sp, user);
        return in;
    }

    /**
     * Package-private for CompoundPatternCache. Unlike the by-name reads, it filters on the
     * COMPLEX tag, so no other kind of pattern reaches the cast, and every call decodes all
     * compound blobs afresh.
     */
    List<SavedCompoundPattern> getAllCompound() {
        
        List<SavedCompoundPattern> ret = new ArrayList<>();
        
        for(SavedPattern blob : repo.findByType(SpecialPatternType.COMPLEX)){
            SavedCompoundPattern s = (SavedCompoundPattern)serialiser.asObject(blob.getPatternBlob());
            ret.add(s);
        }
        
        return ret;
    }

    public boolean addOrUpdateSimilarFile(String filePath, String hash, String displayName, String user) {
        
        // The record id is displayName, so two files saved under one display name share one
        // record; the constructor takes displayName, hash and filePath in that order.
        SavedSimilarFile in = new SavedSimilarFile(displayName, hash, filePath);
        
        byte[] bytea  = serialiser.asByteArray(in);
        SavedPattern sp = new SavedPattern(displayName, bytea, SpecialPatternType.SIMILAR_FILE);
        save(sp, user);
        return true;
    }

    public Optional<SavedSimilarFile> getSimilarFileByName(String name) {
        
        Optional<SavedPattern> opt = repo.findById(name);
    
        if(!opt.isPresent()){
            return Optional.empty();
        }

        return Optional.of(similarFileFromSavedPattern(opt.get()));
    }

    public SavedSimilarFile similarFileFromSavedPattern(SavedPattern sp) {
        
        return (SavedSimilarFile)serialiser.asObject(sp.getPatternBlob());
    }

    /**
     * Every write path ends here; the audit entry comes before repo.save, so it is recorded even
     * if the save then throws, and new and updated records log the same patternCreated entry.
     */
    public void save(SavedPattern sp, String user) {
        auditLog.patternCreated(sp, user);
        repo.save(sp);
    }


}
