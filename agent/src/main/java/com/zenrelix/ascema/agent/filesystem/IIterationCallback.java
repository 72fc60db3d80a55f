/*
 * Callback that receives file info, flagged if taken from cache, plus inherited error reporting.
 */
package com.zenrelix.ascema.agent.filesystem;

import com.zenrelix.ascema.agent.cache.FileInfo;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;

public interface IIterationCallback extends IIterationErrorsCallback {
	void callback(FileInfo path, boolean fromCache);
}
