/*
 * Holds fixed template names; the PERFORM_ACTIONS_TEMPLATE value is the key under which
 * LatestTaskInstanceCollection looks up perform-actions instances.
 */
package com.zenrelix.ascema.managerpersistence.tasks;

public interface BuiltInTemplateNames {
    public final String CONFIRM_JOBS_TEMPLATE = "confirmjobstemplate";
    public final String PERFORM_ACTIONS_TEMPLATE = "performactionsstemplate";
    public final String DEFERRED_ACTIONS_TEMPLATE = "deferredactionsstemplate";
    public final String PROTECT_JOBS_TEMPLATE = "realtimeprotectiontemplate";
}
