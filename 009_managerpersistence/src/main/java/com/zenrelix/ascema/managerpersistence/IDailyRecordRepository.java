package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managerdomain.domain.DailyRecordStored;

import java.time.LocalDate;
import java.util.List;

import org.springframework.data.repository.CrudRepository;

/**
 * The record date is the primary key, so there is at most one record per day.
 */
public interface IDailyRecordRepository extends CrudRepository<DailyRecordStored, LocalDate> {

    /**
     * Between is inclusive at both ends, as Spring Data derived queries are.
     */
    List<DailyRecordStored> findAllByRecordDateBetween(LocalDate startDate, LocalDate endDate);
    
    DailyRecordStored findByRecordDate(LocalDate recordDate);
    
    boolean existsByRecordDate(LocalDate recordDate);
}
