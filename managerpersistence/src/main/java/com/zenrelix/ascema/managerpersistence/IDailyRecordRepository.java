package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managerdomain.domain.DailyRecordStored;

import java.time.LocalDate;
import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.transaction.annotation.Transactional;

/**
 * The record date is the primary key, so there is at most one record per day.
 * Query methods read in a transaction: PostgreSQL cannot read the large-object column outside one.
 */
@Transactional(readOnly = true)
public interface IDailyRecordRepository extends CrudRepository<DailyRecordStored, LocalDate> {

    /**
     * Between is inclusive at both ends, as Spring Data derived queries are.
     */
    List<DailyRecordStored> findAllByRecordDateBetween(LocalDate startDate, LocalDate endDate);
    
    DailyRecordStored findByRecordDate(LocalDate recordDate);
    
    boolean existsByRecordDate(LocalDate recordDate);
}
