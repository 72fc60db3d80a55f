/*
 * Spring Data repository for EventHistory, finding entries whose device, file path and sub-path
 * all equal the given values.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managerdomain.domain.EventHistory;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

public interface IEventHistoryRepository extends CrudRepository<EventHistory, Long> {

    List<EventHistory> findByDeviceIdAndFilePathAndSubPath( String deviceId, String filePath, String subPath);

}
