package com.zenrelix.ascema.alfresco.jobrunner;

import com.zenrelix.ascema.core.jobrunner.BaseConfirmJobRunner;
import com.zenrelix.ascema.core.jobrunner.BaseConfirmer;
import com.zenrelix.ascema.core.jobrunner.ConfirmResultType;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;

import java.io.IOException;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The confirm job of an Alfresco agent: fetches the document again by its node id (the result's
 * confirm path) and checks whether the earlier matches are still in it. A document that is gone
 * has all its matches resolved; one that cannot be fetched leaves them as they are.
 */
public class ConfirmAlfrescoJobRunner extends BaseConfirmJobRunner {

    private static final Logger LOG = Logger.getLogger(ConfirmAlfrescoJobRunner.class.getName());

    public ConfirmAlfrescoJobRunner(WorkPackage wp) {
        super(wp);
    }

    @Override
    public void run() {
        notifyStart();
        Optional<CloudCredentials> cc = SettingsFile.getInstance().getCloudCredentials();
        if (cc.isEmpty()) {
            notifyFailed(null, "No Alfresco credentials");
            return;
        }
        byte[] content;
        try {
            // The confirm path holds the node id, not a repository path.
            content = new AlfrescoRest(cc.get()).getContent(command.getConfirmPath());
        } catch (AlfrescoRest.AlfrescoException ex) {
            // Only 404 counts as the document being gone, so all its matches are resolved. Any
            // other status, or any other IOException, reports not OK and leaves the matches
            // unchanged.
            if (ex.getStatus() == 404) {
                LOG.log(Level.INFO, "Confirm: {0} has gone", command.getFilePath());
                setAllRedactedAndReturnOK();
            } else {
                LOG.log(Level.WARNING, "Cannot confirm {0}: {1}", new Object[] {command.getFilePath(), ex.getMessage()});
                notOK();
            }
            return;
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Cannot confirm {0}: {1}", new Object[] {command.getFilePath(), ex.getMessage()});
            notOK();
            return;
        }
        finish(new Confirmer().confirm(content));
    }

    private class Confirmer extends BaseConfirmer {
        ConfirmResultType confirm(byte[] content) {
            return runConfirm(command.getFilePath(), content, ConfirmAlfrescoJobRunner.this, command);
        }
    }
}
