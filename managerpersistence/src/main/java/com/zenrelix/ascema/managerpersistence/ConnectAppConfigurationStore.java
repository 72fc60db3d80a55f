/*
 * Keeps per-host connect-app settings, a host and pwd plus an enabled flag, through
 * IConnectAppConfigRepository, using the host as the repository id. getForCredentials is the read
 * path for cloud credentials: it turns a stored, enabled entry into a ConnectAppConfiguration.
 * setEnabled and setPwd update an existing row in place, while createOrReplace deletes any old row
 * and saves a fresh one.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.indexingcommon.endpoint.atlassian.ConnectAppConfiguration;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.managerdomain.domain.ConnectAppConfigurationStored;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConnectAppConfigurationStore {
    
    @Autowired IConnectAppConfigRepository repo;
    
    public List<ConnectAppConfigurationStored> getAll() {
        List<ConnectAppConfigurationStored> ret = new ArrayList<>();
        for(ConnectAppConfigurationStored cc : repo.findAll()) {
            ret.add(cc);
        }
        return ret;
    }
    
    public boolean existsForHost(String name) {
        return repo.existsById(name);
    }
    
    /**
     * Returns a configuration only when all checks pass: credentials are present, marked as cloud
     * and of DeviceType.ATLASSIAN, a row exists for their host, and that row is enabled. Any
     * failed check gives empty.
     */
    public Optional<ConnectAppConfiguration> getForCredentials(Optional<CloudCredentials> opt) {
        if(opt.isPresent()) {
            CloudCredentials creds = opt.get();
            if(creds.isIsCloud() && creds.getType().equals(DeviceType.ATLASSIAN)) {
                Optional<ConnectAppConfigurationStored> optStored = getByHost(creds.getHost());
                if(optStored.isPresent()) {
                    ConnectAppConfigurationStored ret = optStored.get();
                    if(ret.isEnabled()) {
                        return Optional.of(new ConnectAppConfiguration(ret.getHost(), ret.getPwd()));
                    }
                }
            }
        }
        return Optional.empty();
    }
    
    public Optional<ConnectAppConfigurationStored> getByHost(String name) {
        return repo.findById(name);
    }
    
    /**
     * Always returns true; the repository's delete result is not checked.
     */
    public boolean deleteByHost(String name) {
        repo.deleteById(name);
        return true;
    }
    
    
    /**
     * Returns false and creates nothing when no row exists for the host; setPwd follows the same
     * rule.
     */
    public boolean setEnabled(String host, boolean enabled) {
        Optional<ConnectAppConfigurationStored> existing = getByHost(host);
        if(existing.isPresent()) {
            existing.get().setEnabled(enabled);
            repo.save(existing.get());
            return true;
        }
        return false;
    }
    
    public boolean setPwd(String host, String pwd) {
        Optional<ConnectAppConfigurationStored> existing = getByHost(host);
        if(existing.isPresent()) {
            existing.get().setPwd(pwd);
            repo.save(existing.get());
            return true;
        }
        return false;
    }    
    
    /**
     * Deletes any existing row for the host first, so the enabled flag and other fields of the old
     * row are not carried over to the new one.
     */
    public ConnectAppConfigurationStored createOrReplace(String host, String pwd) {
        Optional<ConnectAppConfigurationStored> existing = getByHost(host);
        if(existing.isPresent()) {
            deleteByHost(host);
        }
        return repo.save(new ConnectAppConfigurationStored(host,pwd));
    }
}
