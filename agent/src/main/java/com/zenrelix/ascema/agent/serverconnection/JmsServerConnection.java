/*
 * Manages the agent's link to a server over JMS. Candidate server URLs come from saved settings,
 * from service discovery through onServerFound, or from the UI, and wait in a queue. A
 * single-thread executor runs waitForReg, which loops through connecting, pre-registering to get
 * the server's public key, and registering, until the shared ConnectionState is OK or stop is set.
 * getClient reads that same state and hands out the client only when a recent or fresh ping shows
 * the link is alive. stop tears down the client, discovery and both executors.
 */
package com.zenrelix.ascema.agent.serverconnection;

import com.zenrelix.ascema.agent.filesystem.syncfolders.SyncFolderManager;
import com.zenrelix.ascema.agent.serverconnection.messaging.JmsEndpointClient;
import com.zenrelix.ascema.agent.servicediscovery.JmDNSClient;
import com.zenrelix.ascema.core.serverconnection.ConnectionState;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.core.serverconnection.IServerConnection;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.core.settings.deviceinfo.DeviceInfo;
import com.zenrelix.ascema.endpointcommon.domain.DeviceDetails;
import com.zenrelix.ascema.endpointcommon.jms.MessageEncryptor;
import com.zenrelix.ascema.endpointcommon.messages.ServerReplyMessage;

import java.security.PublicKey;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JmsServerConnection implements IServerConnection {

	private static final Logger LOG = Logger.getLogger(JmsServerConnection.class.getName());

	/**
	 * FIFO of candidate URLs: addServerURL appends at the tail and skips duplicates, and
	 * popServerURL takes from the head.
	 */
	private final LinkedBlockingDeque<String> seenservers;

	private volatile ConnectionState state;

	private final ExecutorService exService = Executors.newSingleThreadExecutor();
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

	private final JmsEndpointClient jmsClient;

	private final SettingsFile settings;

	/**
	 * Volatile so the worker loops in waitForReg and waitForConnection see stop() at their next
	 * check.
	 */
	private volatile boolean stop = false;

	private final JmDNSClient dnsClient;

	public JmsServerConnection() {
		super();

		state = new ConnectionState();
		settings = SettingsFile.getInstance();
		jmsClient = new JmsEndpointClient(settings.getServerUrl(), settings.getUUID());
		dnsClient = new JmDNSClient(this);

		seenservers = new LinkedBlockingDeque<>();

		// Seeds the queue with the saved URL so the first connection attempt tries it.
		addLastKnownGoodServerURL();
	}

	@Override
	public void changeServerManually(String s) {

		// Clearing drops discovered URLs so the UI choice is the only candidate. Closing the
		// client and marking no connection sends the worker back into its connect branch. The
		// returned future is not waited on.
		seenservers.clear();
		addServerURL(s);
		jmsClient.close();
		state.setNoConnection("reset from UI");
		LOG.log(Level.INFO, "Try {0}", s);
		waitReady();
	}

	private void addLastKnownGoodServerURL() {
		if (!settings.getServerUrl().isEmpty()) {
			addServerURL(settings.getServerUrl());
		}
	}

	/**
	 * When the queue is empty, it is refilled from the saved URL; empty is returned only if both
	 * are empty.
	 */
	private Optional<String> popServerURL() {
		if (seenservers.isEmpty()) {
			if (!settings.getServerUrl().isEmpty()) {
				seenservers.add(settings.getServerUrl());
			}
			if (seenservers.isEmpty()) {
				return Optional.empty();
			}
		}

		return Optional.of(seenservers.pop());
	}

	private void addServerURL(String url) {
		if (!seenservers.contains(url)) {
			seenservers.addLast(url);

			LOG.log(Level.INFO, "push {0}({1})", new Object[]{url, seenservers.size()});
		}
	}

	@Override
	public void onServerFound(String s) {
		// Discovery results are taken only while unconnected or launching; later announcements are
		// ignored.
		if (state.isNoConnection() || state.isLaunching()) {
			LOG.log(Level.INFO, "Server found at {0}", s);
			if (!s.isEmpty()) {
				addServerURL(s);
			}
		}
	}

	@Override
	public Future<Boolean> waitReady() {
		// The single-thread executor runs these calls one after another; a later call sees OK and
		// returns true at once.
		return exService.submit(() -> waitForReg());
	}

	@Override
	public ConnectionState getState() {
		return state;
	}

	@Override
	public Optional<IEndpointClient> getClientOrWait() {
		Optional<IEndpointClient> ret = getClient();
		if (!ret.isPresent()) {
			try {
				// Blocks until the worker finishes, then checks again; the result can still be
				// empty if registration failed or stop was called.
				this.waitReady().get();
			} catch (InterruptedException | ExecutionException ex) {
				Logger.getLogger(JmsServerConnection.class.getName()).log(Level.WARNING, null, ex);
			}
			return getClient();
		}
		return ret;
	}

	@Override
	public Optional<IEndpointClient> getClient() {
		if (state.isLaunching()) {
			return Optional.empty();
		}

		// Fast path that skips the network round trip while the state reports a recent good ping.
		if (state.isConnectedOK() && state.lastGoodPingWithin30Seconds()) {
			return Optional.of(jmsClient);
		}
		if (state.isConnectedOK()) {
			// A failed ping marks the connection lost, so the next waitReady reconnects from
			// scratch.
			if (jmsClient.ping(settings.getUUID())) {
				state.updateLastGoodPingTime();
				return Optional.of(jmsClient);
			} else {
				state.setNoConnection("Connection Lost");
			}
		}

		return Optional.empty();
	}

	@Override
	public void stop() {
		stop = true;
		// Says goodbye only when fully registered.
		if (state.isConnectedOK()) {
			jmsClient.bye();
		}

		jmsClient.stop();
		dnsClient.stop();

		// shutdownNow interrupts a running waitForReg; an interrupted sleep in its retry ends in
		// the outer catch, which returns false.
		exService.shutdownNow();
		scheduler.shutdownNow();
		try {
			exService.awaitTermination(5, TimeUnit.SECONDS);
			scheduler.awaitTermination(1, TimeUnit.SECONDS);
		} catch (InterruptedException ex) {
			LOG.log(Level.WARNING, "stop {0}", ex.getLocalizedMessage());
		}
	}

	private boolean waitForReg() {
		try {
			String server = "";
			while (!stop) {
				LOG.log(Level.INFO, "Wait Ready {0}", state.getStateDisplayString());

				// The labelled breaks leave only the switch, so the while loop reads the state
				// again.
				state:
				switch (state.getConnectionState()) {

					case NO_CONNECTION:
					case LAUNCHING:
					case CONNECTING:
						// server is kept across iterations so register can save it as the last
						// good URL.
						server = waitForConnection();
						break state;

					case NOT_REGISTERED:
						if (!register(server)) {
							//Retry once after a random delay
							int randomNum = ThreadLocalRandom.current().nextInt(1000, 3000 + 1);
							Thread.sleep(2000 + randomNum);

							if (!register(server)) {
								// After two failed attempts the state drops to no connection, so
								// the next pass reconnects.
								state.setNoConnection("Failed to register");
								break state;
							}
						}
						//registered: fall through

					case OK:
						return true;
				}
			}
		} catch (Exception ex) {
			LOG.log(Level.WARNING, "Wait ready {0}", ex.getLocalizedMessage());
			return false;
		}

		return false;
	}

	private String connect() {
		// Re-queues the saved URL, unless it is already queued, so the last good server stays in
		// rotation.
		addLastKnownGoodServerURL();

		Optional<String> connection = popServerURL();

		if (!connection.isPresent()) {
			LOG.info("No server to connect to");
			return "";
		}

		state.setConnecting("Wait for connection start", connection.get());

		jmsClient.setEndpoint(connection.get());
		boolean ret = jmsClient.connect();

		if (ret) {
			return connection.get();
		}

		// An empty string tells waitForConnection that the attempt failed.
		return "";
	}

	private String waitForConnection() {
		int i = 1;
		String server = "";
		while (!stop && server.isEmpty()) {

			if ((i % 10) == 0) {
				LOG.log(Level.INFO, "Waiting for Connection");
			}

			server = connect();

			if (server.isEmpty()) {
				state.setNoConnection("failed to connect");
				LOG.log(Level.INFO, "Wait {0}", state.getStateDisplayString());

				// Discovery is reset only from the second failure on.
				if (i > 1) //after 1st time only...
				{
					dnsClient.reset();
				}

				int randomNum = ThreadLocalRandom.current().nextInt(1000, 3000 + 1);
				if (!stop) {
					try {
						// Linear backoff capped at two minutes: with i=3 and random 2000 this
						// sleeps 6000 ms, and from i=120 the cap always applies. An interrupt is
						// only logged, and the loop goes on.
						Thread.sleep(Math.min(120000, i * randomNum));
					} catch (InterruptedException ex) {
						Logger.getLogger(JmsServerConnection.class.getName()).log(Level.WARNING, null, ex);
					}
				}
				LOG.info("Wait done");
			}

			++i;
		}

		// Once connected, discovery is stopped, since no more candidates are needed.
		if (!stop) {
			state.setConnectedNotRegistered();

			LOG.log(Level.INFO, "Connected");
			dnsClient.stop();
		}

		return server;
	}

	private boolean preRegister(String deviceId) {
		try {
			String existingKey = settings.getPKey();
			Optional<PublicKey> pkOpt = Optional.empty();
			if (!existingKey.isEmpty()) {
				pkOpt = MessageEncryptor.stringToPublicKey(existingKey);
				// A saved key with the lock set is reused without asking the server; otherwise the
				// key is cleared and fetched again.
				if (pkOpt.isPresent() && settings.getLockPKey()) {
					jmsClient.setPublicKey(pkOpt.get());
					return true;
				}

				jmsClient.setPublicKey(null);
			}

			Future<ServerReplyMessage> sessionSecretFuture = jmsClient.preregister(deviceId);
			if (sessionSecretFuture == null) {
				LOG.warning("no future in prereg");
				return false;
			}

			// Waits up to 60 seconds; a timeout is caught below and returns false.
			ServerReplyMessage mr = sessionSecretFuture.get(60, TimeUnit.SECONDS);
			if (mr.isInvalidTokenResponse()) {
				LOG.warning("invalid token response in preregister");
				return false;
			}

			String keyStr = mr.getStringResponse();
			if (keyStr.isEmpty()) {
				LOG.warning("no public key");
				return false;
			}

			pkOpt = MessageEncryptor.stringToPublicKey(keyStr);
			if (pkOpt.isPresent()) {
				// Saved so later runs can reuse the key when it is locked.
				SettingsFile.getInstance().setPKey(keyStr);
				jmsClient.setPublicKey(pkOpt.get());
				return true;
			}

			LOG.warning("Public Key not valid?");

		} catch (InterruptedException | ExecutionException | TimeoutException ex) {
			Logger.getLogger(JmsServerConnection.class.getName()).log(Level.SEVERE, null, ex);
		}
		return false;
	}

	private boolean register(String server) throws InterruptedException {
		try {
			DeviceDetails reg = DeviceInfo.getDeviceDetails();

			if (!preRegister(reg.getDeviceId())) {
				return false;
			}

			Future<ServerReplyMessage> sessionSecretFuture = jmsClient.register(reg);
			if (sessionSecretFuture == null) {
				LOG.warning("no future");
				return false;
			}

			ServerReplyMessage mr = sessionSecretFuture.get(60, TimeUnit.SECONDS);
			if (mr.isInvalidTokenResponse()) {
				LOG.warning("invalid token response in register");
				return false;
			}

			String msgreply = mr.getStringResponse();
			// An empty reply means the manager has not yet allowed this device.
			if (msgreply.isEmpty()) {
				LOG.warning("Registration refused: the device waits to be allowed on the manager");
				return false;
			}

			LOG.log(Level.INFO, "Registered reply {0}", msgreply);
			LOG.log(Level.INFO, "Registered {0}", reg);

			state.setConnectedOK();
			// The URL is saved only after successful registration, making it the one the queue is
			// seeded with.
			SettingsFile.getInstance().setServerUrl(server);
			// The manager keeps a device's sync folders from what the agent reports, after each
			// registration and on each change (ManagerRequestHandler).
			jmsClient.updateDeviceCapabilities(SyncFolderManager.getInstance().getInstalledSyncFolders());
			return true;
		} catch (TimeoutException ex) {
			Logger.getLogger(JmsServerConnection.class.getName()).log(Level.WARNING, "timeout", ex);
			state.setNoConnection("Registration Timeout");
		} catch (ExecutionException | CancellationException ex) {
			Logger.getLogger(JmsServerConnection.class.getName()).log(Level.SEVERE, null, ex);
			LOG.log(Level.WARNING, "other exception {0}", ex.getLocalizedMessage());
		}

		return false;
	}

}
