/*
 * Combines the Connect and Forge lookups for one set of cloud credentials into a single optional
 * configuration. Both stores are queried; when each finds a result they are merged with
 * createForBoth, otherwise whichever is present, or empty, is returned.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.indexingcommon.endpoint.atlassian.ConnectAppConfiguration;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AtlassianAppAppConfigurationStore {
	
	@Autowired
	ConnectAppConfigurationStore connectAppConfigStore;
	@Autowired
	private ForgeAppConfigurationStore forgeAppConfigStore;

	public Optional<ConnectAppConfiguration> getForCredentials(Optional<CloudCredentials> opt) {
		// Empty credentials return before either store is queried.
		if(opt.isEmpty())
			return Optional.empty();
		
		Optional<ConnectAppConfiguration> c = connectAppConfigStore.getForCredentials(opt);
		Optional<ConnectAppConfiguration> f = forgeAppConfigStore.getForCredentials(opt);
		if(c.isPresent() && f.isPresent())
			return Optional.of(
					ConnectAppConfiguration.createForBoth(c.get(), f.get())
					);
		else if(c.isPresent())
			return c;
		else 
			return f;
	}

}
