/*
 * Declares what a secondary offers for reporting work: sending a result with a boolean outcome,
 * recording a job's state on a device with progress, details and an action result, and updating
 * progress alone.
 */
package com.zenrelix.ascema.managerservice.messaging.serverserver;

import com.zenrelix.ascema.endpointcommon.domain.BaseResult;
import com.zenrelix.ascema.endpointcommon.domain.JobState;
import com.zenrelix.ascema.endpointcommon.domain.Progress;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;

public interface ISlave {
    boolean sendResult(BaseResult r); 
    void updateJobState(String job, String device, JobState state, Progress progress, String details, ActionResult cmdResult);
    void updateJobProgress(String job, String device, Progress progress);
}
