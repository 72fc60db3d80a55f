/*
 * Every five minutes the scheduler opens a transaction, asks the deferred-action store for the
 * actions that are due, and hands any it finds to the actions controller to run as one batch. The
 * store read and the batch run share a single transaction through TransactionTemplate, so work
 * done in both commits or rolls back together. A lock object keeps runs from overlapping inside
 * this bean.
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
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

@Service
public class DeferredActionScheduler {
    private static final Logger LOG = Logger.getLogger(DeferredActionScheduler.class.getName());

    @Autowired
    private DeferredActionStore store;
    @Autowired @Qualifier("transactionManager")
    protected PlatformTransactionManager txManager;

    @Autowired
    private DeferredActionsController actionRunner;

    private final Object mutex = new Object();

    /**
     * The cron fields are second, minute, hour, day, month and weekday, so a run fires at second 0
     * of minutes 0, 5, 10 and so on.
     */
    @Scheduled(cron = "0 */5 * * * ?")
    void process() {
        TransactionTemplate tmpl = new TransactionTemplate(txManager);
        tmpl.execute(new TransactionCallbackWithoutResult() {
            @Override
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                processDeferredActions();
            }
        });
    }

    private void processDeferredActions() {
        // The lock is held across both the read and the run, so a second trigger in the same
        // instance waits rather than fetching the same due actions again.
        synchronized (mutex) {
            List<DeferredAction> due = store.getDue();
            if (due.isEmpty()) {
                LOG.log(Level.FINE, "no deferred actions due");
            } else {
                LOG.log(Level.INFO, "{0} deferred actions due", due.size());
                actionRunner.runMultipleDeferredActions(due);
            }
        }
    }
}
