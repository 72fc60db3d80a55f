package com.zenrelix.ascema.atlassian.jobrunner;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.BitbucketConfirmer;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.ConfluenceConfirmer;
import com.zenrelix.ascema.atlassian.jobrunner.jira.JiraConfirmer;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.JSMConfirmer;
import com.zenrelix.ascema.core.jobrunner.BaseConfirmJobRunner;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The confirm job of an Atlassian agent: checks whether the matches found in an item are still
 * there, with the confirmer of the item's product.
 *
 * <p>Jira Service Management items are confirmed by {@link JSMConfirmer}, Confluence's by
 * {@link ConfluenceConfirmer}, Jira's by {@link JiraConfirmer} and Bitbucket's by
 * {@link BitbucketConfirmer}.
 */
public class AtlassianConfirmJobRunner extends BaseConfirmJobRunner {

    private static final Logger LOG = Logger.getLogger(AtlassianConfirmJobRunner.class.getName());

    public AtlassianConfirmJobRunner(WorkPackage wp) {
        super(wp);
    }

    @Override
    public void run() {
        // Start is reported before dispatch, so an unsupported area still shows a start followed
        // by a failure.
        notifyStart();
        CloudPlatformAreaType area = command.getArea().getCloudAreaType();
        if (area == CloudPlatformAreaType.ATLASSIAN_SERVICE_MANAGEMENT) {
            // Each confirmer gets this runner as its callback, and finish takes the confirmer's
            // result.
            finish(new JSMConfirmer(command, this).confirm());
        } else if (area == CloudPlatformAreaType.ATLASSIAN_CONFLUENCE) {
            finish(new ConfluenceConfirmer(command, this).confirm());
        } else if (area == CloudPlatformAreaType.ATLASSIAN_JIRA) {
            finish(new JiraConfirmer(command, this).confirm());
        } else if (area == CloudPlatformAreaType.ATLASSIAN_BITBUCKET) {
            finish(new BitbucketConfirmer(command, this).confirm());
        } else {
            // Any other area fails the job instead of confirming nothing.
            LOG.log(Level.WARNING, "Cannot confirm {0} in {1}", new Object[]{command.getFilePath(), command.getArea()});
            notifyFailed(null, "Cannot confirm items of " + command.getArea());
        }
    }
}
