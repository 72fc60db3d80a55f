/*
 * Declares the lookup of a device registration by its id, which may find none.
 */
package com.zenrelix.ascema.managerpersistence.serviceinterfaces;

import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;

import java.util.Optional;

public interface IDeviceService {
    Optional<DeviceRegistration> getDeviceFromId(String id, boolean complete);
}
