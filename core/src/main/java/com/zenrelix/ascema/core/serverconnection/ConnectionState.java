package com.zenrelix.ascema.core.serverconnection;

import java.time.Duration;
import java.time.Instant;

/**
 * Where the agent is in connecting to its manager, with a text for people, and when the manager
 * last answered. Starts as LAUNCHING; safe to read and change from several threads.
 */
public class ConnectionState {

    public enum State {
        LAUNCHING, NO_CONNECTION, CONNECTING, NOT_REGISTERED, OK
    }

    /**
     * A ping older than this is not taken as proof the manager is there.
     */
    private static final Duration PING_TRUSTED_FOR = Duration.ofSeconds(30);

    private State state = State.LAUNCHING;
    private String reason = "";
    private String server = "";
    /**
     * EPOCH makes lastGoodPingWithin30Seconds false until the first answer.
     */
    private Instant lastGoodPing = Instant.EPOCH;

    public synchronized State getConnectionState() {
        return state;
    }

    public synchronized boolean isLaunching() {
        return state == State.LAUNCHING;
    }

    public synchronized boolean isNoConnection() {
        return state == State.NO_CONNECTION;
    }

    public synchronized boolean isConnectedOK() {
        return state == State.OK;
    }

    /**
     * The server is left as it was. The display shows only the reason in this state.
     */
    public synchronized void setNoConnection(String reason) {
        this.state = State.NO_CONNECTION;
        this.reason = reason;
    }

    public synchronized void setConnecting(String reason, String server) {
        this.state = State.CONNECTING;
        this.reason = reason;
        this.server = server;
    }

    /**
     * The server from setConnecting is kept and shown in the display text.
     */
    public synchronized void setConnectedNotRegistered() {
        this.state = State.NOT_REGISTERED;
        this.reason = "";
    }

    /**
     * Registration is an answer from the manager, so it counts as a good ping.
     */
    public synchronized void setConnectedOK() {
        this.state = State.OK;
        this.reason = "";
        this.lastGoodPing = Instant.now();
    }

    public synchronized void updateLastGoodPingTime() {
        lastGoodPing = Instant.now();
    }

    public synchronized boolean lastGoodPingWithin30Seconds() {
        // Strictly less: a ping exactly 30 s old is out.
        return Duration.between(lastGoodPing, Instant.now()).compareTo(PING_TRUSTED_FOR) < 0;
    }

    /**
     * E.g. "Connected to manager1" or "No connection (failed to connect)".
     */
    public synchronized String getStateDisplayString() {
        // NO_CONNECTION falls to default, the only case that shows the reason. Before any
        // setConnecting the server is empty, giving "Connecting to ".
        switch (state) {
            case LAUNCHING:
                return "Starting";
            case CONNECTING:
                return "Connecting to " + server;
            case NOT_REGISTERED:
                return "Registering with " + server;
            case OK:
                return "Connected to " + server;
            default:
                return "No connection (" + reason + ")";
        }
    }
}
