/*
 * Callback contract for handling one service-management request: it receives the request, its file
 * info, base path, named area, a closed flag and the REST client, and gets error reporting from
 * the interface it extends.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jsm;

import com.zenrelix.ascema.atlassian.jobrunner.jsm.cache.JSMFileInfo;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.rest.JiraServiceManagementRest;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.SDRequest;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;

public interface IJSMIterationCallback extends IIterationErrorsCallback {

    public void callback(SDRequest request,
            JSMFileInfo fi,
            String basePath,
            NamedArea na,
            boolean closed,
            JiraServiceManagementRest rest);
}
