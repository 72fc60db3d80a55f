/*
 * Reports whether the embedded messaging layer is up to the Spring Boot health endpoint, by asking
 * the injected JMSManager whether it is running.
 */
package com.zenrelix.ascema.managerservice.messaging;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.health.contributor.Health;
import org.springframework.boot.health.contributor.HealthIndicator;
import org.springframework.stereotype.Component;

/**
 * Actuator health check for jms
 *
 */
@Component("JMSHealthCheck")
public class JMSHealthIndicator implements HealthIndicator {

    @Autowired
    JMSManager manager;

    @Override
    public Health health() {
        boolean up = manager.localIsRunning();
        if (!up) {
            // A down status carries the manager's last recorded message as its detail, so the
            // failure reason shows in the health response.
            return Health.down().
                    withDetail("Agent Messaging is DOWN ", manager.localLastMessage()).build();
        }

        return Health.up().build();
    }

}
