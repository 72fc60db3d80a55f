package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managerdomain.actions.InFlightAndDeferredActionsCollection;
import com.zenrelix.ascema.managerpersistence.serviceinterfaces.IDeviceService;
import com.zenrelix.ascema.managerpersistence.serviceinterfaces.ILicenseManager;
import com.zenrelix.ascema.managerpersistence.serviceinterfaces.IPatternIgnoreController;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.persistence.autoconfigure.EntityScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Import;

/**
 * The persistence module as the manager wires it: every store and repository of
 * com.zenrelix.ascema.managerpersistence over the entities of com.zenrelix.ascema.managerdomain.
 * The services the stores call back into, which live in the manager service, are stood in for
 * here. DatabaseCleaner is left out: it runs Derby maintenance, not a store job.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@ComponentScan(basePackages = "com.zenrelix.ascema.managerpersistence",
        excludeFilters = @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, classes = DatabaseCleaner.class))
@EntityScan("com.zenrelix.ascema.managerdomain")
@Import(InFlightAndDeferredActionsCollection.class)
public class PersistenceTestApplication {

    /**
     * Devices come from the endpoint store, deleted and remote ones included, as the manager's
     * device service does for result lookups.
     */
    @Bean
    IDeviceService deviceService(EndpointStore endpoints) {
        // The complete flag callers pass is not used here.
        return (id, complete) -> endpoints.getDeviceRegFromId(id, true, true);
    }

    @Bean
    ILicenseManager licenseManager() {
        // Always licensed, so DataPointManager passes every request on unchanged.
        return () -> true;
    }

    @Bean
    IPatternIgnoreController patternIgnoreController() {
        // No data point is ever ignored, so ignored counts in slices stay zero.
        return dp -> false;
    }
}
