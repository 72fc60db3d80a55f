/*
 * Receives file deletions and new or changed files from the protection manager, each tagged with
 * the named area that matched the path.
 */
package com.zenrelix.ascema.agent.rt.endpoint;

import com.zenrelix.ascema.endpointcommon.domain.NamedArea;

import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * 
 *callback for file creation / modify / delete
 */
public interface IFileEventCallback {
    
    
    public void processDelete(Path path,NamedArea area);
    
    public void processNew(Path path, BasicFileAttributes basicFileAttributes,NamedArea area);

    
    
}
