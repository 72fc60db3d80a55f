/*
 * Spring component that registers for the context-refreshed event and has the task store and a
 * logger at hand; the handler body is empty, so each refresh of the application context triggers
 * no action.
 */
package com.zenrelix.ascema.managerservice.controllers.migration;

import com.zenrelix.ascema.managerpersistence.TaskStore;

import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

@Component
public class VersionMigration implements ApplicationListener<ContextRefreshedEvent> {
    private static final Logger LOG = Logger.getLogger(VersionMigration.class.getName());
    
    @Autowired
    private TaskStore taskStore;
    
    @Override
    public void onApplicationEvent(final ContextRefreshedEvent event) {
    }
}
