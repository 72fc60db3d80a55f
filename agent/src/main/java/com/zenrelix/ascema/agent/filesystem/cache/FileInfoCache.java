package com.zenrelix.ascema.agent.filesystem.cache;

import com.zenrelix.ascema.agent.cache.FileInfo;
import com.zenrelix.ascema.agent.jobrunner.FilePermissionHelper;
import com.zenrelix.ascema.core.fileinfo.EmailSubPartDetails;
import com.zenrelix.ascema.core.fileinfo.ExtensionMatcher;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;
import com.zenrelix.ascema.core.settings.Platform;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.parsers.IParserCallback;
import com.zenrelix.ascema.parsers.MimeType;
import com.zenrelix.ascema.parsers.ParseResult;
import com.zenrelix.ascema.parsers.exceptions.PasswordProtectedWithMetadataException;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;
import com.zenrelix.ascema.persist.CacheBase;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.UserDefinedFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Cache that stores FileInfo objects, which are
 * expensive to create since they require parsing.
 * Main method: getFileInfo - main lookup method for a FileInfo based on path
 * 
 */
public class FileInfoCache extends CacheBase<FileInfo> {
    
    private static final Logger LOG = Logger.getLogger(FileInfoCache.class.getName());
    /**
     * 
     * Create a new cache instance for testing
     * 
     * @return FileInfoCache object
     */
    public static FileInfoCache getCacheForTesting() {
        return new FileInfoCache(true);
        
    }
    private FileInfoCache(boolean forTesting){
        // Test and live caches share the same store name; the flag is passed to CacheBase.
        super("ccachecron", forTesting);
    }
    
    public FileInfoCache() {
       super("ccachecron", false);
    }
    
    private String getOwnerString(Path path) {
        try {
            UserPrincipal up = Files.getOwner(path);
            if(up == null) {
                return "";
            }
            return up.getName();
        } catch(Exception ex) {
            // An owner that cannot be read yields an empty string, which is then given to the
            // permission helper.
            System.err.println(ex.getLocalizedMessage());
            return "";
        }
    }
    
    /**
     * 
     * Main method to return a FileInfo object from cache or create the FileInfo
     * object if it is not yet in the database.  
     * This method is also responsible for updating the database if the
     * modified date or size of the filesystem path differ from the cached entry.
     * 
     * @param path path to get FileInfo object for
     * @param attrs basic attributes of the path
     * @param extensionMatcher which file extensions should actually be processed
     * @param needsXml whether xml needs to be kept
     * @param cb callback for errors etc.
     * @return the FileInfo object, or empty if the file has zero size
     */
    public Optional<FileInfo> getFileInfo(Path path, final BasicFileAttributes attrs, ExtensionMatcher extensionMatcher, boolean needsXml, final IIterationErrorsCallback cb) {
       
        final FileDates fileDates = new FileDates(attrs);
        final long filesize = attrs.size();
        
        //if file has zero size - can skip it
        if(filesize == 0) {
            // Zero-size files are never cached or parsed.
            return Optional.empty();
        }

        String key = pathToKey(path);
        
        Optional<FileInfo> value = get(key, needsXml);
        FileInfo ret;
        boolean justGetContent = false;
        
        FileInfo fromCache = null;
        if(value.isPresent()) {
            
            fromCache = value.get();

            //unsupported types are returned as cached
            if(!fromCache.supportedMimeType(extensionMatcher)) {
                // Unsupported types are returned from cache without checking date or size, so a
                // changed file of that type is not refreshed.
                return Optional.of(fromCache);
            }

            //check modified date and size and return if unchanged
            if(fromCache.getFileDates().getModified().equals(fileDates.getModified()) &&
               fromCache.getSize() == filesize) {

                //get from cache does not have content
                //still need to parse the content for this
                //but basic info will exist - mime type, filepermissions, etc.
                if(fromCache.hasContent()) {
                    return Optional.of(fromCache);
                } else {
                    // Metadata is reused as it is; only the content gets parsed again below.
                    justGetContent = true;
                }
            }
        }
        
        if(!justGetContent) {
            //either there is nothing yet or the file has changed
            MimeType type = detector.getType(path);

            String owner = getOwnerString(path);

            Set<FilePermission> permissions = FilePermissionHelper.getPermissionsFromPath(path, owner);
            
            fromCache = new FileInfo(path, 
                                                fileDates, filesize, "", 
                                                owner,
                                                type, permissions);         
        }

        
        // This can only be reached if justGetContent was set while fromCache stayed null, which
        // the branches above do not allow.
        if(fromCache == null) {
            LOG.warning("null value in cache?");
            return Optional.empty();
        }
        ret = fromCache;
        
        if(ret.supportedMimeType(extensionMatcher)) {
            try {
                final AtomicInteger totalLength = new AtomicInteger(0);
                try {
                    parseParts(path, totalLength, ret, needsXml, cb);
                    parseAlternateParts(path, totalLength, ret, needsXml, cb);
                } catch (FileNotFoundException ex) {
                    // One retry after a second covers files that briefly vanish; a second
                    // FileNotFoundException goes to the outer catch, and the file is neither
                    // cached nor reported to cb.
                    LOG.log(Level.INFO, "File not found - try again in 1 second");
                    try {
                        Thread.sleep(1000);
                        parseParts(path, totalLength, ret, needsXml, cb);
                        parseAlternateParts(path, totalLength, ret, needsXml, cb);                        
                    } catch (InterruptedException ex1) {
                    }
                }
                
                //only cache the content if below a certain length
                if(totalLength.get() < 15360) {
                    put(key, ret, needsXml);
                } else if(!justGetContent) {
                   //give the file a chance to be cached the first time 
                   //but if already exists dont block the modified check
                    put(key, ret, needsXml);
                }
            } catch (FileNotFoundException ex) {
                LOG.log(Level.WARNING, "File not found could not get file info for {0} - {1}", new Object[]{path.toString(), ex.getLocalizedMessage()});
            } catch(IOException ex) {
                LOG.log(Level.WARNING, "Failed to get file info for {0} - {1}", new Object[]{path.toString(), ex.getLocalizedMessage()});
                cb.onUnprocessable(new UnprocessableFileException(path.toString(), ex), "");
            } catch(OutOfMemoryError e) {
                LOG.log(Level.WARNING, "Out of Memory. Failed to get file info for {0} - {1}", new Object[]{path.toString(), e.getLocalizedMessage()});
                cb.onUnprocessable(new UnprocessableFileException(path.toString(), e), "");
            }
        } else{
            //cannot process it - but store so that it doesn't try re-parse (e.g. zip files)
            put(key, ret);
        }           
        return Optional.of(ret);
    }
    
    //the key is the absolute path, whether the file exists or not
    private String pathToKey(Path p) {
        return p.toAbsolutePath().toString();
        
    }
    
    private void parseParts(final Path path, final AtomicInteger totalLength, final FileInfo ret, boolean needsXml, final IIterationErrorsCallback cb) throws IOException {
        
        getParser(needsXml).parse(ret.getParserHints(), path, new IParserCallback() {
            
            @Override
            public void callback(ParseResult res) {
                
                totalLength.addAndGet(res.getText().length());

                Optional<FileInfoSubPart> partOpt = ret.addSubPart(res);
                
                //figure out if this is an email part or not
                if(partOpt.isPresent()) {
                    FileInfoSubPart part = partOpt.get();
                    if(part.isIsEmail()) {
                        //loop backwards and match subparts to email
                        for(int count = ret.getSubParts().size() - 2; count >= 0; --count) {
                            FileInfoSubPart prev = ret.getSubParts().get(count);
                            if(prev.isIsEmail()) {
                                //stop when hitting another email
                                break;
                            }
                            
                            prev.setIsEmailAttachment(true);
                            // Every attachment gets details built from the metadata of the email
                            // that follows it.
                            prev.setEmailParts(new EmailSubPartDetails(res.getMetadata()));
                        }
                    }
                }
            
            }
            
            @Override
            public void onUnProcessable(UnprocessableFileException ex) {
                cb.onUnprocessable(ex, "");
            }
            
            @Override
            public void onPasswordProtected(PasswordProtectedWithMetadataException ex) {
                String retPath = dealWithPasswordProtected(ex, ret, "");
                cb.onPasswordProtected(retPath, "", ex.getMessage());
            }
        });
    }
    
    private void parseAlternateParts(final Path path, final AtomicInteger totalLength, final FileInfo ret,  boolean needsXml, final IIterationErrorsCallback cb) throws IOException {
        
        //alternate data streams are only read on windows
        if(!Platform.getPlatform().equals(Platform.WINDOWS)) {
            return;
        }
        
        UserDefinedFileAttributeView view =
            Files.getFileAttributeView(path, UserDefinedFileAttributeView.class);
        
        //if not user defined attributes (e.g. windows alternate streams) skip and return
        if(view == null) {
            return;
        }

        
        for (String name: view.list()) {     
            // The path:name form opens the named alternate data stream on NTFS.
            String altName = path.toAbsolutePath().toString() + ":" + name;
            try (FileInputStream stream = new FileInputStream(altName)) {
                getParser(needsXml).parse(ret.getParserHints(), stream, new IParserCallback() {
                    
                    @Override
                    public void callback(ParseResult res) {

                        totalLength.addAndGet(res.getText().length());
                        // The stream name is stored in the metadata, so subparts from alternate
                        // streams can be told apart from the main content.
                        res.getMetadata().setName(altName);
                        ret.addSubPart(res);
                    }
                    
                    @Override
                    public void onUnProcessable(UnprocessableFileException ex) {
                        cb.onUnprocessable(ex, "");
                    }
                    
                    @Override
                    public void onPasswordProtected(PasswordProtectedWithMetadataException ex) {
                        String name = dealWithPasswordProtected(ex, ret, "");
                        cb.onPasswordProtected(name, "", ex.getMessage());
                    }
                });                
                
            }
        }

    }
}
