/*
 * Stores Schedule entities by String id, with only the inherited CRUD operations.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managerdomain.domain.Schedule;

import org.springframework.data.repository.CrudRepository;

public interface IScheduleRepository extends CrudRepository<Schedule, String> {
}
