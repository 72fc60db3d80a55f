/*
 * Caches file info for Jira Service Management attachments, keyed by issue id and filename.
 * `getFileInfo` reuses a cached entry when its type is not parsed, or when the attachment's
 * creation date is unchanged and the entry still has content. Otherwise it calls
 * `getFileInfoAndContent` to download the attachment and build fresh info. The result is then
 * parsed through the base cache's `runParser` for supported types, or stored directly for the
 * rest.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jsm.cache;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.NotFoundException;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.rest.JiraServiceManagementRest;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.JSMConfirmInfo;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.SDAttachment;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.SDRequest;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.ServiceDesk;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.fileinfo.ExtensionMatcher;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.parsers.MimeType;
import com.zenrelix.ascema.persist.CacheBase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JSMCache extends CacheBase<JSMFileInfo> {
    
    private static final Logger LOG = Logger.getLogger(JSMCache.class.getName());
    private final DateFormat dateFormat;

    /**
     * The name passed to the base cache is the same string that `getName` returns.
     */
    public JSMCache() {
        super("jiraccachecron", false);
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    }

    @Override
    public String getName() {
        return "jiraccachecron";
    }
    
    /**
     * Always returns a present Optional; only the connection and server exceptions from a fresh
     * download escape.
     */
    public Optional<JSMFileInfo> getFileInfo(SDAttachment attach, String issuePath, SDRequest issue,  ExtensionMatcher extensionMatcher, JiraServiceManagementRest rest, ServiceDesk desk, Set<FilePermission> permissions, IIterationErrorsCallback cb) throws NoAtlassianConnectionException, FiveHundredException  {
        // The key is the issue id and the filename, split by a slash, so "12" plus "3.txt" and
        // "123" plus ".txt" give different keys.
        String key = issue.getIssueId() + "/" + attach.getFilename();
        
        Optional<JSMFileInfo> value = get(key);
        if(value.isPresent()) {
            JSMFileInfo fromCache = value.get();
            // Cached entries of unsupported type are returned without checking the date or
            // content.
            if(!fromCache.supportedMimeType(extensionMatcher)) {
                return Optional.of(fromCache);
            }
            Instant cachedDate = fromCache.getFileDates().getModified();
            Instant currentDate;
            try {
                currentDate = attach.getCreated().getInstant();
            } catch(NumberFormatException ex) {
                Logger.getLogger(JSMCache.class.getName()).log(Level.WARNING, "failed to parse date {0} {1}", new Object[] { attach.getCreated(), ex.getMessage()} );  
                currentDate =  Instant.now();
            }
            
            // Both conditions must hold for reuse: a cached date equal to the attachment's
            // creation time but with no content still falls through to a fresh download.
            if(cachedDate.equals(currentDate)) {
                if(fromCache.hasContent()) {
                    return Optional.of(fromCache);
                }                
            }
        }
        

        FileInfoAndContent fic = getFileInfoAndContent(attach, issue, issuePath, rest, desk, permissions);
        JSMFileInfo ret = fic.info();
        byte[] contents = fic.content();
        // Supported types go through `runParser` with the key used for both identifiers and the
        // content URL as source, while other types only have their info stored under the key.
        if (ret.supportedMimeType(extensionMatcher)) {
            runParser(contents, key, key, cb, ret, attach.getContentUrl(), true);
        } else {
            put(key, ret);
        }
        return Optional.of(ret);
    }
    
    public record FileInfoAndContent(JSMFileInfo info, byte[] content) { };
    
    /**
     * Created and modified dates are both the attachment's creation time. A `NotFoundException`
     * leaves content null, type `INVALID` and length 0, while other REST errors propagate.
     */
    FileInfoAndContent getFileInfoAndContent(SDAttachment attach, SDRequest issue, String issuePath,  JiraServiceManagementRest rest, ServiceDesk desk, Set<FilePermission> permissions) throws NoAtlassianConnectionException, FiveHundredException   {


        Instant lastModified;
        try {
            lastModified = attach.getCreated().getInstant();
        } catch(NumberFormatException ex) {
            Logger.getLogger(JSMCache.class.getName()).log(Level.WARNING, null, ex.getMessage());
            lastModified =  Instant.now();
        }
                      
        Instant created = lastModified;        
        MimeType type = MimeType.INVALID;
        byte[] content = null;
        try {
            content =  rest.downloadFileContent(attach.getContentUrl());
            type = detector.getType(content, attach.getFilename());
        } catch(NotFoundException ex) {             
            System.getLogger(JSMCache.class.getName()).log(System.Logger.Level.ERROR, ex.getMessage());
        }

        String path = issuePath + "/" + attach.getFilename();
        FileDates filedates = new FileDates(created, lastModified, null);
        long length = (content == null) ? 0 : content.length;

        // An attachment without an author gets empty author fields.
        JSMFileInfo ret = new JSMFileInfo( attach.getAuthor().map(a -> a.getDisplayName()).orElse(""), attach.getAuthor().map(a -> a.getDisplayName()).orElse(""), new JSMConfirmInfo(attach, issue), path, filedates, length, attach.getFilename(), type,  permissions, attach.getAuthor().map(a -> a.getEmailOrUserName()).orElse(""), true  );        
        // The download link lets the search callback fetch the attachment bytes again when
        // building retrieval results.
        ret.setDownloadLink(attach.getContentUrl());
        return new FileInfoAndContent(ret, content);
                    
    }
}
