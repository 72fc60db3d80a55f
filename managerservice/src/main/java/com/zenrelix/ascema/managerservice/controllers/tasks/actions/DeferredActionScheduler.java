/*
 * Every five minutes, on a cron schedule, opens a transaction through the bean named
 * "transactionManager", takes a private lock, fetches the due deferred actions from the store and
 * passes them all in one list to the controller's batch runner. The lock makes overlapping calls
 * on this bean run one after another, and an empty due list is only logged at FINE.
 */
package com.zenrelix.ascema.managerservice.controllers.tasks.actions;

import com.zenrelix.ascema.managerdomain.domain.DeferredAction;
import com.zenrelix.ascema.managerpersistence.DeferredActionStore;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

@Service
public class DeferredActionScheduler {
    private static final Logger LOG = Logger.getLogger( DeferredActionScheduler.class.getName() );
    
    @Autowired
    private DeferredActionStore store;      
    @Autowired
    @Qualifier("transactionManager")
    protected PlatformTransactionManager txManager;
    
    @Autowired
    private DeferredActionsController actionRunner;
    /**
     * Guards the fetch-and-run step so two scheduled calls never read and run the same due list at
     * once within this bean.
     */
    private final Object mutex = new Object();
    
    /**
     * Fires at second zero of every fifth minute, so a due time is acted on up to five minutes
     * late.
     */
    @Scheduled(cron = "0 */5 * * * ?")
    void process() {      
        TransactionTemplate tmpl = new TransactionTemplate(txManager);
        // Wraps the fetch and the run in one transaction; the controller's @Transactional method
        // uses the default propagation and joins it rather than starting its own.
        tmpl.executeWithoutResult(t -> {processDeferredActions();});             
    }
    
    private void processDeferredActions() {  
        synchronized (mutex){
            List<DeferredAction> due = store.getDue();
            if(due.isEmpty()){
                LOG.log(Level.FINE, "no deferred actions due");
            } else {
                // process them.
                LOG.log( Level.INFO, "{0} deferred actions due", due.size());    
                actionRunner.runMultipleDeferredActions(due); 
            }
        } 
    }    
}
