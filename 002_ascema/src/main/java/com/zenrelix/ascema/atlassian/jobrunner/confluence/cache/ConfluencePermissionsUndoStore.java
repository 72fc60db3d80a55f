package com.zenrelix.ascema.atlassian.jobrunner.confluence.cache;

/**
 * The restrictions a search's actions took off Confluence content, kept so the actions can be
 * undone. One store serves the whole agent.
 *
 * <p>Not yet done: the later Atlassian connector issue, which brings the Confluence actions,
 * gives it its storage. Nothing is put in it until then.
 */
public class ConfluencePermissionsUndoStore {

    private static final ConfluencePermissionsUndoStore STORE = new ConfluencePermissionsUndoStore();

    private ConfluencePermissionsUndoStore() {
    }

    public static ConfluencePermissionsUndoStore getStore() {
        return STORE;
    }
}
