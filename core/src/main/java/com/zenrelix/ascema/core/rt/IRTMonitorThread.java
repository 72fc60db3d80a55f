package com.zenrelix.ascema.core.rt;

import com.zenrelix.ascema.core.jobrunner.IStoppable;

/**
 * A thread of a real time protection job that watches one part of a platform until the job stops
 * it.
 */
public interface IRTMonitorThread extends Runnable, IStoppable {
}
