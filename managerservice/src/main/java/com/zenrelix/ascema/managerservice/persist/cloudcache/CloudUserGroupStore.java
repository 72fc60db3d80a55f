/*
 * Persists one file per host in the user-group cache folder, holding the host string followed by
 * the CloudUsersAndGroups object written with Java object streams. Host names become file names by
 * collapsing non-word characters, so distinct hosts can share a file name. The host stored at the
 * head of the file lets read reject a file that belongs to another host. Failures are logged and
 * swallowed: reads yield an empty Optional, and writes and deletes return nothing to check.
 */
package com.zenrelix.ascema.managerservice.persist.cloudcache;

import com.zenrelix.ascema.managercore.settings.WorkingFolder;
import com.zenrelix.ascema.managerservice.rest.DataValidation;
import com.zenrelix.ascema.managerservice.rest.requests.o365.CloudUsersAndGroups;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.FileSystemException;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**
 * File store of user and group names per cloud host that can be read and written,
 * so the user/group cache can be reloaded when it is empty.
 */
public class CloudUserGroupStore {

    private final static Logger LOG = Logger.getLogger(CloudUserGroupStore.class.getName());

    private final String folder;

    public CloudUserGroupStore(){
        this.folder = WorkingFolder.getUserGroupCacheFolder();
    }

    /**
     * Returns empty when the file is missing, the name cannot be made valid, or reading fails.
     */
    Optional<CloudUsersAndGroups> getForHost(String host) {
        try {
            String filename = hostNameToFileSytemSafe(host);
            String filePath = folder + File.separator + filename;
            File f = new File(filePath);
            if (f.exists()) {
                return read(f, host);
            }
        } catch (FileSystemException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        return Optional.empty();
    }

    void setForHost(String host, CloudUsersAndGroups ugs) {
        try {
            // The existing file is deleted first, so if the new file cannot be opened, no older
            // file for the host remains.
            this.clearForHost(host);
            String filename = hostNameToFileSytemSafe(host);
            String filePath = folder + File.separator + filename;
            File f = new File(filePath);
            write(f, host, ugs);
            LOG.log(Level.INFO, "Set cache for {0}", host);
        } catch (FileSystemException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    void clearForHost(String host) {
        try {
            String filename = hostNameToFileSytemSafe(host);
            String filePath = folder + File.separator + filename;
            File f = new File(filePath);
            if (f.exists()) {
                f.delete();
                LOG.log(Level.INFO, "clear usergroup cache for {0}", host);
            }
        } catch (FileSystemException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }
    
    void clearAll(){
        try {
            // Deletes everything inside the folder, not only the files this class wrote, and
            // leaves the folder itself in place.
            FileUtils.cleanDirectory(new File(this.folder));
            LOG.info("cleared all usergroup caches");
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    private String hostNameToFileSytemSafe(String in) throws FileSystemException {
        // Each run of characters outside letters, digits and underscore becomes one x. For
        // example, "example.atlassian.net" becomes "examplexatlassianxnet".
        String name = in.replaceAll("\\W+", "x");
        if (!DataValidation.isValidNameForFilesystem(name)) {
            // If DataValidation rejects the name, one retry is made with XXX appended. A second
            // rejection throws, and every caller catches and logs it.
            name += "XXX";
            if (!DataValidation.isValidNameForFilesystem(name)) {
                throw new FileSystemException(name);
            }
        }
        return name;
    }

    private Optional<CloudUsersAndGroups> read(File file, String host) {
        try {
            try (FileInputStream fi = new FileInputStream(file); ObjectInputStream in = new ObjectInputStream(fi);) {
                String h = in.readUTF();
                // The host string must match exactly, so a file written for a different host that
                // maps to the same file name is ignored.
                if (!h.equals(host)) {
                    LOG.log(Level.INFO, "file found for {0} but wrong host {1}", new Object[]{h, host});
                    return Optional.empty();
                }
                CloudUsersAndGroups ret = (CloudUsersAndGroups) in.readObject();
                return Optional.of(ret);
            }
        } catch (FileNotFoundException ex) {
            Logger.getLogger(CloudUserGroupStore.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException | ClassNotFoundException ex) {
            Logger.getLogger(CloudUserGroupStore.class.getName()).log(Level.SEVERE, null, ex);
        }
        return Optional.empty();
    }

    private void write(File file, String host, CloudUsersAndGroups ugs) {
        try (FileOutputStream f = new FileOutputStream(file); ObjectOutputStream out = new ObjectOutputStream(f);) {
            // The host goes before the object, the same order read uses, so changing the layout
            // here needs a matching change in read.
            out.writeUTF(host);
            out.writeObject(ugs);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(CloudUserGroupStore.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(CloudUserGroupStore.class.getName()).log(Level.SEVERE, null, ex);
        }

    }
}
