/*
 * Checks that a device registration saved through EndpointStore reaches its table and that
 * deleting it only flags the row. The test reads both through the store and through the repository
 * directly, so it can tell the table's state apart from what the store returns.
 */
package com.zenrelix.ascema.managerpersistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.endpointcommon.domain.DeviceDetails;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.managercore.settings.SettingsFile;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class EndpointStoreTest extends PersistenceTestBase {

    @Autowired
    private EndpointStore endpoints;

    @Autowired
    private IDeviceRegistrationRepository repo;

    @Test
    void registeredDeviceIsFoundAndOnlySoftDeleted() {
        String deviceId = UUID.randomUUID().toString();
        String managerName = "manager-" + deviceId;
        DeviceDetails details = new DeviceDetails();
        details.setDeviceId(deviceId);
        details.setHostname("fileserver-1");
        details.setDeviceUserName("bob");
        details.setDeviceType(DeviceType.FILESERVER);
        // The manager name is made unique from the device id, so getAllWithManagerName can be
        // expected to list exactly this one device.
        endpoints.save(new DeviceRegistration(details, SettingsFile.getInstance().getUUID(), managerName));

        // Read back from the table, not from the store's cache.
        DeviceRegistration stored = repo.findByDeviceId(deviceId);
        assertEquals("fileserver-1", stored.getHostname());
        assertEquals(DeviceType.FILESERVER, stored.getDeviceType());
        assertEquals("bob", stored.getDeviceUserName());
        // With both flags false, the lookup finds the device while it is not deleted.
        assertTrue(endpoints.getDeviceRegFromId(deviceId, false, false).isPresent());
        assertEquals(List.of(deviceId),
                endpoints.getAllWithManagerName(managerName).stream().map(DeviceRegistration::getDeviceId).toList());

        // delete keeps the row: the repository still finds it afterwards, now with isDeleted true.
        endpoints.delete(endpoints.getDeviceRegFromId(deviceId, false, false).get());

        assertTrue(repo.findByDeviceId(deviceId).isDeleted());
        assertFalse(endpoints.getDeviceRegFromId(deviceId, false, false).isPresent());
        // A true first flag lets the lookup return deleted devices too, and the test application's
        // device service calls it that way.
        assertTrue(endpoints.getDeviceRegFromId(deviceId, true, false).isPresent());
        // Deleted devices drop out of the manager name listing as well.
        assertTrue(endpoints.getAllWithManagerName(managerName).isEmpty());
    }
}
