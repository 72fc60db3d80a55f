package com.zenrelix.ascema.atlassian.jobrunner;

import com.zenrelix.ascema.atlassian.jobrunner.jsm.JSMConfirmer;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.jobrunner.BaseConfirmJobRunner;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The confirm job of an Atlassian agent: checks whether the matches found in an item are still
 * there, with the confirmer of the item's product.
 *
 * <p>Jira Service Management items are confirmed by {@link JSMConfirmer}. Confluence, Jira and
 * Bitbucket items are not yet done: the later Atlassian connector issue completes them. Until
 * then such a job fails, with a log line, and the manager is told why.
 */
public class AtlassianConfirmJobRunner extends BaseConfirmJobRunner {

    private static final Logger LOG = Logger.getLogger(AtlassianConfirmJobRunner.class.getName());

    public AtlassianConfirmJobRunner(WorkPackage wp) {
        super(wp);
    }

    @Override
    public void run() {
        notifyStart();
        if (NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_SERVICE_MANAGEMENT).equals(command.getArea())) {
            finish(new JSMConfirmer(command, this).confirm());
            return;
        }
        LOG.log(Level.WARNING, "Cannot confirm {0} in {1}: {2}",
                new Object[]{command.getFilePath(), command.getArea(), NoAtlassianConnectionException.NOT_YET_DONE});
        notifyFailed(null, NoAtlassianConnectionException.NOT_YET_DONE);
    }
}
