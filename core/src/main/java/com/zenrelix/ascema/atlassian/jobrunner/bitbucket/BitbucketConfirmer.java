package com.zenrelix.ascema.atlassian.jobrunner.bitbucket;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest.BitBucketRest;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.NotFoundException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianRestFactory;
import com.zenrelix.ascema.core.jobrunner.BaseConfirmer;
import com.zenrelix.ascema.core.jobrunner.ConfirmResultType;
import com.zenrelix.ascema.core.jobrunner.IConfirmCallback;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmCommand;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Confirms a Bitbucket result: fetches the file again from its confirm path (its url in the REST
 * API) and matches it again. A file that is gone has nothing left to confirm.
 */
public class BitbucketConfirmer extends BaseConfirmer {

    private static final Logger LOG = Logger.getLogger(BitbucketConfirmer.class.getName());

    private final ConfirmCommand command;
    private final IConfirmCallback callback;

    public BitbucketConfirmer(ConfirmCommand command, IConfirmCallback callback) {
        this.command = command;
        this.callback = callback;
    }

    public ConfirmResultType confirm() {
        // The REST client is closed on every path, including the return for a file that is not
        // found.
        try (BitBucketRest rest = AtlassianRestFactory.getBitBucket()) {
            // The result is identified by its file path, while the content is downloaded from the
            // confirm path.
            return runConfirm(command.getFilePath(), rest.download(command.getConfirmPath()), callback, command);
        } catch (NotFoundException ex) {
            return ConfirmResultType.ALL_OK;
        } catch (Exception ex) {
            // Any other error, whether from the download or from matching, is only logged at INFO
            // and yields ALL_FAILED_RESULTS_NOT_CHANGED.
            LOG.log(Level.INFO, "Cannot confirm {0}: {1}", new Object[]{command.getFilePath(), ex.getMessage()});
        }
        return ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED;
    }
}
