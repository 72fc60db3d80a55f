package com.zenrelix.ascema.atlassian.jobrunner.confluence;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable.ISimpleWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Applies a search's actions (restrictions, labels) to Confluence content.
 *
 * <p>Not yet done: the later Atlassian connector issue completes it. Until then each action is
 * reported failed with the reason, and logged.
 */
public class ConfluenceActionator {

    private static final Logger LOG = Logger.getLogger(ConfluenceActionator.class.getName());

    public ActionResult doAction(String path, String taskInstanceId, List<Action> actions, ISimpleWrapper content,
            ConfluenceConfirmInfo confirmInfo, ConfluenceRestBase rest) {
        LOG.log(Level.WARNING, "Not applying actions to {0}: {1}",
                new Object[]{path, NoAtlassianConnectionException.NOT_YET_DONE});
        ActionResult ret = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_CONFLUENCE), true,
                actions, path);
        ret.fail(NoAtlassianConnectionException.NOT_YET_DONE);
        return ret;
    }
}
