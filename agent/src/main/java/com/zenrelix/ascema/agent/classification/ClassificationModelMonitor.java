/*
 * Keeps the shared classification lookup's model store in step with the server. The constructor
 * registers on the global event bus and queues a one-off background task that, after a four-second
 * delay, reports the local store timestamp to the server once a client is available. Model events
 * then replace the store, and stop detaches from the bus and halts the task.
 */
package com.zenrelix.ascema.agent.classification;

import com.zenrelix.ascema.core.events.ClassificationModelEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.jobrunner.ClassificationLookup;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.core.serverconnection.IServerConnection;
import com.google.common.eventbus.Subscribe;

import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClassificationModelMonitor {

	private static final Logger LOG = Logger.getLogger(ClassificationModelMonitor.class.getName());

	protected final ScheduledExecutorService executor;

	public ClassificationModelMonitor(IServerConnection serverConnection) {
		this.executor = Executors.newSingleThreadScheduledExecutor();

        EventBus.eventBus.register(this);

        // Wait a bit, then send our model timestamp to the server.
        this.executor.execute(() -> {
            try {
                Thread.sleep(4000);
    			Optional<IEndpointClient> connection = serverConnection.getClientOrWait();
    			// An empty result means no client, so no timestamp is reported and the task ends.
    			if (connection.isPresent()) {
    				ClassificationLookup lookup = ClassificationLookup.getInstance();
    				// Interpreted as epoch seconds; the raw value is sent, and the Instant only
    				// formats the log line.
    				long timestamp = lookup.getStoreTimestamp();
    				Instant inst = Instant.ofEpochSecond(timestamp);
                    LOG.log(Level.INFO, "Sending our model timestamp {0}", inst.toString());
    				connection.get().sendClassificationModelNumber(timestamp);
    			}
            } catch (InterruptedException e) {}
        });
	}

	@Subscribe
	public void notifyModelAvailable(ClassificationModelEvent ev) {
		LOG.log(Level.INFO, "new model event");
		ClassificationLookup.getInstance().replaceStore(ev.getModel());
	}

	public void stop() {
        EventBus.eventBus.unregister(this);
		// Interrupting the pending sleep raises the swallowed InterruptedException, ending the
		// task without sending.
		executor.shutdownNow();
	}

}
