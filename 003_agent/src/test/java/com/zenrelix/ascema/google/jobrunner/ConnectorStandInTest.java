package com.zenrelix.ascema.google.jobrunner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.core.serverconnection.IEndpointClientFac;
import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.zenrelix.ascema.endpointcommon.domain.JobState;
import com.zenrelix.ascema.endpointcommon.domain.SearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.UnifiedSearchConfiguration;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * A job for a cloud platform whose connector is not written yet fails, and the manager is told,
 * instead of being left waiting.
 */
class ConnectorStandInTest {

    @Test
    void jobForPlatformNotYetSupportedFails() {
        List<JobState> states = new CopyOnWriteArrayList<>();
        IEndpointClient client = (IEndpointClient) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IEndpointClient.class}, (proxy, method, args) -> {
                    if (method.getName().equals("updateJobState")) {
                        states.add((JobState) args[1]);
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                });
        IEndpointClientFac con = new IEndpointClientFac() {
            @Override
            public Optional<IEndpointClient> getClient() {
                return Optional.of(client);
            }

            @Override
            public Optional<IEndpointClient> getClientOrWait() {
                return Optional.of(client);
            }
        };
        Job job = Job.createForUnitTests(new SearchCommand(new UnifiedSearchConfiguration()));

        new GoogleSearchJobRunner(new WorkPackage(null, job, Optional.empty(), con), null, null, null, null, null).run();

        assertEquals(List.of(JobState.FAILED), states);
    }
}
