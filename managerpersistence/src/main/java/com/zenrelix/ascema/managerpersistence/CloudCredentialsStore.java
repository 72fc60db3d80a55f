/*
 * Reads, exports, deletes and replaces stored cloud credentials through
 * ICloudCredentialsRepository, using a record's display name as its repository id.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managerdomain.domain.CloudCredentialStored;
import com.zenrelix.ascema.managerdomain.web.importexport.CredentialsExport;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CloudCredentialsStore {
    
    @Autowired ICloudCredentialsRepository repo;
    
    public List<CloudCredentialStored> getAll() {
        List<CloudCredentialStored> ret = new ArrayList<>();
        for(CloudCredentialStored cc : repo.findAll()) {
            ret.add(cc);
        }
        return ret;
    }    

    /**
     * The device type is exported as its enum ordinal, so reordering the DeviceType constants
     * changes the numbers written to exports.
     */
    public List<CredentialsExport> getAllForExport() {
        List<CredentialsExport> ret = new ArrayList<>();
        for(CloudCredentialStored cc : repo.findAll()) {
            ret.add(new CredentialsExport(cc.getDisplayName(), cc.getDeviceType().ordinal(), cc.jsonCredentialsString(), cc.getCreatedBy(), cc.getCreatedDate()));
        }
        return ret;
    }    
    
    public boolean existsByName(String name) {
        return repo.existsById(name);
    }
    
    public Optional<CloudCredentialStored> getByName(String name) {
        return repo.findById(name);
    }
    
    /**
     * Always returns true; the repository's delete result is not checked.
     */
    public boolean deleteByName(String name) {
        repo.deleteById(name);
        return true;
    }
    
    
    /**
     * Deletes any record with the same display name before saving, so cc takes the place of the
     * old record.
     */
    public CloudCredentialStored addOrReplace(CloudCredentialStored cc) {
        Optional<CloudCredentialStored> existing = getByName(cc.getDisplayName());
        if(existing.isPresent()) {
            deleteByName(cc.getDisplayName());
        }
        return repo.save(cc);
    }
}
