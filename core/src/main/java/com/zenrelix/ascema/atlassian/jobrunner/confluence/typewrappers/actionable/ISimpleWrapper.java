package com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable;

/**
 * Confluence content that a search's actions can be applied to (its restrictions changed).
 *
 * <p>The actionator finds the content again by its id, so this needs no members.
 */
public interface ISimpleWrapper {
}
