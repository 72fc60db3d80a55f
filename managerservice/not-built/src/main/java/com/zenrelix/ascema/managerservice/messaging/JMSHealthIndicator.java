/*
 * Reports actuator health for the local messaging server: DOWN, with the text of the server's last
 * recorded error as the detail, when JMSManager says it is not running, and UP otherwise.
 */
package com.zenrelix.ascema.managerservice.messaging;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.stereotype.Component;

@Component("JMSHealthCheck")
public class JMSHealthIndicator implements HealthIndicator{

    @Autowired
    JMSManager manager;

    @Override
    public Health health() {
        boolean up = manager.localIsRunning();
        if(!up){
            // The detail key is fixed text. The value comes from the local server's stored last
            // error, which can be empty if no start attempt has thrown.
            return Health.down().withDetail("Agent Messaging is DOWN ", manager.localLastMessage()).build();

        }
        return Health.up().build();

    }
}
