package com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable;

/**
 * Confluence content that a search's actions can be applied to (its restrictions changed).
 *
 * <p>The actions come with the later Atlassian connector issue, which gives this its members.
 */
public interface ISimpleWrapper {
}
