/*
 * Wraps the Forge configuration repository, keyed by host name. getForCredentials yields a Forge
 * configuration only for cloud Atlassian credentials whose stored host entry exists and is
 * enabled. The setters load the entry by host, change one field and save it, returning false when
 * none exists.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.indexingcommon.endpoint.atlassian.ConnectAppConfiguration;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.managerdomain.domain.ForgeAppConfigurationStored;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ForgeAppConfigurationStore {
	
	@Autowired
	IForgeAppConfigRepository repo;
	
	public List<ForgeAppConfigurationStored> getAll() {
		List<ForgeAppConfigurationStored> ret = new ArrayList<>();
		// Copies the repository's Iterable into a list.
		for (ForgeAppConfigurationStored cc : repo.findAll()) {
			ret.add(cc);
		}
		return ret;
	}
	
	public boolean existsForHost(String name) {
		return repo.existsById(name);
	}
	
	public Optional<ConnectAppConfiguration> getForCredentials(Optional<CloudCredentials> opt) {
		if(opt.isPresent()) {
			CloudCredentials creds = opt.get();
			// Non-cloud or non-Atlassian credentials return empty without a repository lookup.
			if(creds.isIsCloud() && creds.getType().equals(DeviceType.ATLASSIAN)) {
				Optional<ForgeAppConfigurationStored> optStored = getByHost(creds.getHost());
				if(optStored.isPresent()) {
					ForgeAppConfigurationStored ret = optStored.get();
					// A stored but disabled entry also yields empty, so the combined store then
					// returns the Connect result alone.
					if(ret.isEnabled()) {
						return Optional.of(
									ConnectAppConfiguration.createForForge(ret.getHost(), ret.getUrl())
								);
					}
				}
			}
		}
		return Optional.empty();
	}
	
	public Optional<ForgeAppConfigurationStored> getByHost(String name) {
		return repo.findById(name);
	}
	public boolean deleteByHost(String name) {
		repo.deleteById(name);
		// Returns true even when no entry existed for the host.
		return true;
	}
	
	public boolean setEnabled(String host, boolean enabled) {
		Optional<ForgeAppConfigurationStored> existing = this.getByHost(host);
		if(existing.isPresent()) {
			existing.get().setEnabled(enabled);
			repo.save(existing.get());
			return true;
		}
		return false;
		
	}
	
	public boolean setUrl(String host, String url) {
		Optional<ForgeAppConfigurationStored> existing = this.getByHost(host);
		if(existing.isPresent()) {
			existing.get().setUrl(url);
			repo.save(existing.get());
			return true;
		}
		return false;
	}
	
	/**
	 * The saved record is a new entity built only from host and url, so other fields of a previous
	 * entry are not carried over.
	 */
	public ForgeAppConfigurationStored createOrReplace(String host, String url) {
		Optional<ForgeAppConfigurationStored> existing = this.getByHost(host);
		if(existing.isPresent()) {
			deleteByHost(host);
		}
		return repo.save(new ForgeAppConfigurationStored(host, url));
	}
	
}
