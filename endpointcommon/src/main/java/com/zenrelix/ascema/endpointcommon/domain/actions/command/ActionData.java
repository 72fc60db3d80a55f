package com.zenrelix.ascema.endpointcommon.domain.actions.command;

import com.zenrelix.ascema.endpointcommon.domain.NamedArea;

import java.io.Serializable;

/**
 * The found item an action is performed on: its path, the confirm path the agent uses to find it
 * again, the platform id it is acted on by, and its area.
 */
public record ActionData(String filePath, String confirmPath, String actionableId, NamedArea area)
        implements Serializable {
}
