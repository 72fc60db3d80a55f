package com.zenrelix.ascema.agent.jobrunner;

import com.zenrelix.ascema.agent.quarantine.QuarantineManager;
import com.zenrelix.ascema.core.jobrunner.BaseJobRunner;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.endpointcommon.domain.QuarantineResult;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Quarantines, reverts or deletes one file as the manager asks, and sends the outcome as the
 * job's result: the job is done when the action succeeded, failed with the reason otherwise.
 */
public class QuarantineJobRunner extends BaseJobRunner {

    private static final Logger LOG = Logger.getLogger(QuarantineJobRunner.class.getName());

    private final QuarantineManager qManager;

    public QuarantineJobRunner(WorkPackage wp, QuarantineManager qManager) {
        super(wp);
        this.qManager = qManager;
    }

    @Override
    public void run() {
        notifyStart();
        QuarantineResult res = qManager.doAction(job);
        // getClientOrWait may block until a connection exists. A missing client or a refused send
        // is only logged.
        Optional<IEndpointClient> client = con.getClientOrWait();
        if (client.isEmpty() || !client.get().sendResult(res)) {
            LOG.log(Level.WARNING, "Cannot send quarantine result for {0}", res.getFilePath());
        }
        // The job's outcome follows the quarantine action, not whether the result reached the
        // manager.
        if (res.isSuccess()) {
            notifyDone(null);
        } else {
            notifyFailed(null, res.getFailureReason());
        }
    }
}
