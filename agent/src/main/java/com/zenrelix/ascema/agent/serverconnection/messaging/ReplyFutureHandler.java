package com.zenrelix.ascema.agent.serverconnection.messaging;

import com.zenrelix.ascema.endpointcommon.messages.MessageResponseSerialiser;
import com.zenrelix.ascema.endpointcommon.messages.ServerReplyMessage;

import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.Queue;
import jakarta.jms.TextMessage;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Pairs the manager's replies with the messages the agent sent. Each message sent is given the
 * agent's reply queue and a correlation id of its own, which the manager's reply carries back; the
 * future returned for the message completes with the reply.
 *
 * <p>A handler made on a new connection takes over the replies still awaited by the handler of the
 * connection before, so a wait started before a reconnect still ends with the manager's answer
 * (or its own time-out).
 */
public class ReplyFutureHandler {

    private static final Logger LOG = Logger.getLogger(ReplyFutureHandler.class.getName());

    private final Queue replyQueue;
    private final Map<String, CompletableFuture<ServerReplyMessage>> waiting = new ConcurrentHashMap<>();

    /**
     * @param previous the handler of the connection before, or null
     */
    public ReplyFutureHandler(Queue replyQueue, ReplyFutureHandler previous) {
        this.replyQueue = replyQueue;
        if (previous != null) {
            // The futures themselves move over, so a caller still holding one from before the
            // reconnect sees it completed by this handler. Clearing the old map makes a late reply
            // on the old connection get logged and dropped there.
            waiting.putAll(previous.waiting);
            previous.waiting.clear();
        }
    }

    /**
     * Marks the message, about to be sent, as waiting for a reply.
     */
    public Future<ServerReplyMessage> addMessage(Message message) throws JMSException {
        // A fresh random id for each message, so ids stay distinct in a map that outlives
        // reconnects.
        String id = UUID.randomUUID().toString();
        message.setJMSReplyTo(replyQueue);
        message.setJMSCorrelationID(id);
        CompletableFuture<ServerReplyMessage> ret = new CompletableFuture<>();
        // Registered before the message goes out, so a quick reply still finds its future.
        waiting.put(id, ret);
        return ret;
    }

    /**
     * Completes the future of the message the reply answers. A reply nobody waits for any more
     * is dropped.
     */
    public void onMessage(Message message) throws JMSException {
        // The entry is removed, not just read, so each id is answered once and a repeated reply is
        // dropped.
        CompletableFuture<ServerReplyMessage> fut = waiting.remove(message.getJMSCorrelationID());
        if (fut == null) {
            LOG.log(Level.INFO, "Reply to no message awaited {0}", message.getJMSCorrelationID());
            return;
        }
        // A non-text reply and text the serialiser cannot parse both fail the future rather than
        // leave the caller waiting.
        Optional<ServerReplyMessage> reply = message instanceof TextMessage tm
                ? MessageResponseSerialiser.fromJson(tm.getText()) : Optional.empty();
        if (reply.isPresent()) {
            fut.complete(reply.get());
        } else {
            fut.completeExceptionally(new JMSException("Unreadable reply from the manager"));
        }
    }

    /**
     * Cancels every wait.
     */
    public void close() {
        // Cancelling makes every waiter's get() throw CancellationException at once.
        waiting.values().forEach(f -> f.cancel(true));
        waiting.clear();
    }
}
