package com.zenrelix.ascema.managerservice.controllers;

import java.util.Optional;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.annotation.Schedules;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

@Service
public class DailyRecordManagerScheduler {

    private static final Logger LOG = Logger.getLogger(DailyRecordManagerScheduler.class.getName());
    
    @Autowired
    @Lazy
    private DailyRecordManager manager;

    @Autowired
    @Qualifier("transactionManager")
    protected PlatformTransactionManager txManager;
    
    /**
     * This flag makes only the first run load gaps. It is read and written inside the scheduled
     * call without any lock.
     */
    private boolean startup = true;
    
    /**
     * Process the records. Triggered once on startup to put the data in place, and on a daily schedule
     * to make more daily records (per cron).
     */
    @Schedules({
        // The two schedules are a single run 5 seconds after startup and a daily run at 02:00
        // server time, so results for the previous day exist at startup.
        @Scheduled(initialDelay = 5000),
        @Scheduled( cron = "0 0 2 * * ?")
    })
    void process() {
        LOG.info("Process DailyRecords");
        
        TransactionTemplate tmpl = new TransactionTemplate(txManager);
        // Both calls share one transaction. A failure in processResults rolls back that day's
        // record, so a later run will retry it.
        tmpl.executeWithoutResult( t -> {
            if ( startup ) {
                // parse the daily record table to get all the ranges of dates where we have records
                // processing these can be done more efficiently for the first run - process the results that
                // don't have daily record data AND are in a range where the daily data is already there
                DailyRecordGaps gaps = manager.loadFinishedDailyRecords();

                // create the data
                manager.processResults( Optional.of(gaps) );
                // cleared only once the gaps are processed, so a failed first run is retried
                startup = false;
            } else {
                // just do the latest date - there's already a daily record present for the rest of the dates
                manager.processResults( Optional.empty() );
            }
        });
    }
    
}
