package com.zenrelix.ascema.atlassian.jobrunner.confluence.cache;

import java.io.Serializable;

/**
 * Where a piece of Confluence content sits: its id and path, the id of its parent, and the id of
 * the nearest ancestor the search's actions are applied to (e.g. the page of an attachment).
 */
public record ParentInfo(String id, String path, String parentId, String actionableParentId) implements Serializable {
}
