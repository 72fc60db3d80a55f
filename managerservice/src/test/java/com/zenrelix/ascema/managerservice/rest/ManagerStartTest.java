/*
 * Checks that the started manager refuses its health endpoint without a token (403), and that with
 * an admin token it answers 200 with an UP status and serves the device list.
 */
package com.zenrelix.ascema.managerservice.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.managerservice.ManagerTestBase;

import org.junit.jupiter.api.Test;

class ManagerStartTest extends ManagerTestBase {

    @Test
    void startsWithItsDatabaseAndAnswersHealthToAnAdministrator() throws Exception {
        String token = adminToken();
        assertNotNull(token);
        assertEquals(403, get("/actuator/health", null).statusCode());
        var health = get("/actuator/health", token);
        assertEquals(200, health.statusCode());
        // The body is passed as the failure message so a non-UP health report shows what the
        // manager returned.
        assertTrue(health.body().contains("\"UP\""), health.body());
        assertEquals(200, get("/api/devices/all", token).statusCode());
    }
}
