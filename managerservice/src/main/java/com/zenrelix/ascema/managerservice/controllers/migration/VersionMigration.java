package com.zenrelix.ascema.managerservice.controllers.migration;

import java.util.logging.Logger;

import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

/**
 * Hook for data migrations once the context is refreshed; currently does nothing.
 */

@Component
public class VersionMigration implements ApplicationListener<ContextRefreshedEvent> {

    private static final Logger LOG = Logger.getLogger(VersionMigration.class.getName());
    
    /**
     * Runs on every context refresh, so any migration added here must be safe to repeat.
     */
    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
    }
    
}
