/*
 * Delivers notifications to devices on a four-thread pool. Each send first tries the device's
 * registered local listener, then routing through MasterEnd when it is running. Failing both, it
 * can buffer the message per device id until registerCallback flushes it. Server-server messages
 * skip the listener and use only MasterEnd or their own buffer. Each send returns a Future of
 * Status, and the pending buffers are changed under the instance's lock.
 */
package com.zenrelix.ascema.managerservice.controllers;

import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerNotificationBase;
import com.zenrelix.ascema.managerservice.messaging.serverserver.BaseServerServerMessage;
import com.zenrelix.ascema.managerservice.messaging.serverserver.MasterEnd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;
import org.springframework.stereotype.Service;

@Service
public class ServerMessagesOutQueue {

    private static final Logger LOG = Logger.getLogger(ServerMessagesOutQueue.class.getName());

    /**
     * SENT means handed to a listener or routed by MasterEnd, PENDING means buffered for later,
     * and NOT_SENT means dropped.
     */
    public enum Status {

        SENT,
        PENDING,
        NOT_SENT,
    };

    @Autowired
    private MasterEnd master;

    /**
     * All three maps are keyed by device id.
     */
    private final Map<String, ServerOutToDeviceListener> listeners;
    private final Map<String, List<ServerNotificationBase>> pendingToDevices;
    private final Map<String, List<BaseServerServerMessage>> pendingToServer;
    private final ExecutorService executor;

    public ServerMessagesOutQueue() {
        this.listeners = new HashMap<>();
        this.pendingToDevices = new HashMap<>();
        this.pendingToServer = new HashMap<>();
        // Tasks run on four threads, so two sends to the same device can complete in either order.
        this.executor = Executors.newFixedThreadPool(4, new CustomizableThreadFactory("ServerMessagesOutQueue-"));
    }

    /**
     * Replaces any earlier listener for the id and flushes its buffer in stored order on the
     * caller's thread. Server-server messages stay buffered if MasterEnd is not running.
     */
    public synchronized void registerCallback(ServerOutToDeviceListener cb, String deviceId) {
        listeners.put(deviceId, cb);
        // do we have any pending messages?
        var pendingDeviceMessages = pendingToDevices.get(deviceId);
        if (pendingDeviceMessages != null) {
            for (var n : pendingDeviceMessages) {
                cb.notify(n);
                LOG.log(Level.INFO, "send deferred message {1} to {0}", new Object[]{deviceId, n.getType()});
            }
            pendingToDevices.remove(deviceId);
        }

        if (master.isRunning()) {
            var pendingServerMessages = pendingToServer.get(deviceId);
            if (pendingServerMessages != null) {
                for (var n : pendingServerMessages) {
                    master.routeMessage(deviceId, n);
                    LOG.log(Level.INFO, "send deferred server server message {1} to {0}", new Object[]{deviceId, n.getType()});
                }
                pendingToServer.remove(deviceId);
            }
        }
    }

    /**
     * After removal, later sends for this id fall back to MasterEnd or the buffer.
     */
    public void deRegisterCallback(String deviceId) {
        listeners.remove(deviceId);
    }

    public void stop() {
        // Tasks already queued still run; submissions after shutdown are rejected by the executor.
        executor.shutdown();
    }

    /**
     * Has no routing or buffering fallback: without a local listener the result is NOT_SENT.
     */
    public synchronized Future<Status> sendMessageByte(String deviceId, ServerNotificationBase message, byte[] bytes) {
        return executor.submit(() -> {
            var listener = listeners.get(deviceId);
            if (listener != null) {
                listener.notifyByte(message, bytes);
                return Status.SENT;
            }

            return Status.NOT_SENT;
        });
    }

    /**
     * The lock covers only the submit; delivery happens later on a pool thread.
     */
    public synchronized Future<Status> sendMessage(String deviceId, ServerNotificationBase message, boolean saveForLater) {
        return executor.submit(() -> {
            var listener = listeners.get(deviceId);
            if (listener != null) {
                listener.notify(message);
                return Status.SENT;
            }

            if (master.isRunning()) {
                boolean sent = master.routeMessage(deviceId, message);
                if (sent) {
                    return Status.SENT;
                }
            }

            // Buffered only when both the listener and routing failed; the next registerCallback
            // for this id delivers it.
            if (saveForLater) {
                // Runs on a pool thread, so it takes the same lock as registerCallback.
                synchronized (this) {
                    var list = pendingToDevices.getOrDefault(deviceId, new ArrayList<>());
                    list.add(message);
                    pendingToDevices.put(deviceId, list);
                }
                return Status.PENDING;
            }
            return Status.NOT_SENT;
        });
    }

    /**
     * The device id serves as the routing key for MasterEnd and as the buffer key.
     */
    public synchronized Future<Status> sendServerServerMessage(String deviceId, BaseServerServerMessage message, boolean saveForLater) {
        return executor.submit(() -> {
            if (master.isRunning()) {
                boolean sent = master.routeMessage(deviceId, message);
                if (sent) {
                    return Status.SENT;
                }
            }

            if (saveForLater) {
                synchronized (this) {
                    var list = pendingToServer.getOrDefault(deviceId, new ArrayList<>());
                    list.add(message);
                    pendingToServer.put(deviceId, list);
                }
                return Status.PENDING;
            }
            return Status.NOT_SENT;
        });
    }

}
