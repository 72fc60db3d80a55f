/*
 * Spring Data repository looking up DeviceRegistration by device id, deleted flag and manager
 * name.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

public interface IDeviceRegistrationRepository extends CrudRepository<DeviceRegistration, Integer> {

    /**
     * Returns null when no row matches and throws if more than one does.
     */
    public DeviceRegistration findByDeviceId(String deviceId);

    public DeviceRegistration findByDeviceIdAndDeleted(String deviceId, boolean deleted);

    public List<DeviceRegistration> findByDeletedAndManagerName(boolean deleted, String managerName);
}
