package com.zenrelix.ascema.managerservice.auditlog;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.Layout;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A logback appender that writes each event, formatted by its layout, as raw text over one TCP
 * connection to a syslog or SIEM receiver (for example a Splunk TCP input), optionally over TLS.
 * <br>
 * Events are queued and sent by a background thread, so logging never waits for the network.
 * The connection is opened when the first line is sent and opened again, after a pause, when it
 * fails; the line that failed is sent again on the new connection. When the queue is full, because
 * the receiver has been away for long, new lines are dropped.
 * <br>
 * With TLS the receiver's certificate must be trusted by the JVM and name the configured host.
 */
public class TcpAppender extends AppenderBase<ILoggingEvent> {

    private static final Logger LOG = Logger.getLogger(TcpAppender.class.getName());

    /**
     * At most 10000 lines wait to be sent; further lines are dropped until the queue has room.
     */
    private static final int QUEUE_SIZE = 10000;
    /**
     * Limits only the TCP connect; a failed attempt counts as a send failure and is followed by
     * the reconnect pause.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 10000;
    /**
     * After each failure the sender waits 30 seconds before it tries again.
     */
    private static final long RECONNECT_DELAY_MILLIS = 30000;

    private String remoteHost;
    private int port;
    private boolean useSSL;
    private Layout<ILoggingEvent> layout;

    private BlockingQueue<String> queue;
    private Thread sender;
    /**
     * Volatile because stop closes the socket from another thread, which makes a blocked write
     * fail and lets the loop end.
     */
    private volatile Socket socket;
    /**
     * Only touched in append, which logback calls under its own lock.
     */
    private boolean dropping = false;

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    public void setLayout(Layout<ILoggingEvent> layout) {
        this.layout = layout;
    }

    /**
     * Does not start without a layout, a host and a port; the reason goes to the log.
     */
    @Override
    public void start() {
        if (isStarted()) {
            return;
        }
        // A port must be in 1..65535.
        if (layout == null || remoteHost == null || remoteHost.isBlank() || port <= 0 || port > 65535) {
            LOG.log(Level.WARNING, "TCP audit log not started: host {0} port {1}", new Object[]{remoteHost, Integer.toString(port)});
            addError("TcpAppender needs a layout, a remote host and a port");
            return;
        }
        queue = new ArrayBlockingQueue<>(QUEUE_SIZE);
        sender = new Thread(this::sendLoop, "audit-tcp-" + remoteHost + ":" + port);
        sender.setDaemon(true);
        // Started before the sender, so isStarted is already true when the loop checks it;
        // otherwise the loop would exit at once.
        super.start();
        sender.start();
    }

    /**
     * Lines still queued are not sent.
     */
    @Override
    public void stop() {
        if (!isStarted()) {
            return;
        }
        // Stopped first, so the loop, seeing isStarted false after the close makes its write fail,
        // exits instead of pausing to reconnect.
        super.stop();
        // Wakes the sender from queue.take or from the reconnect pause.
        sender.interrupt();
        closeSocket();
    }

    /**
     * Runs inside the synchronized doAppend, so {@code dropping} needs no further guard.
     */
    @Override
    protected void append(ILoggingEvent event) {
        // Layout runs on the logging thread; offer never blocks, it returns false when the queue
        // is full.
        if (queue.offer(layout.doLayout(event))) {
            // Reset on success, so one warning is logged for each run of dropped lines.
            dropping = false;
        } else if (!dropping) {
            dropping = true;
            LOG.log(Level.WARNING, "TCP audit log queue to {0}:{1} is full, dropping lines", new Object[]{remoteHost, Integer.toString(port)});
        }
    }

    private void sendLoop() {
        String line = null;
        while (isStarted()) {
            try {
                // A line kept from a failed send is sent again before a new one is taken.
                if (line == null) {
                    line = queue.take();
                }
                // A local copy, because stop may set socket to null at any time.
                Socket s = socket;
                if (s == null) {
                    s = connect();
                    socket = s;
                }
                OutputStream out = s.getOutputStream();
                out.write(line.getBytes(StandardCharsets.UTF_8));
                out.flush();
                // Cleared only after the flush succeeded.
                line = null;
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                break;
            } catch (IOException ex) {
                if (!isStarted()) {
                    break;
                }
                LOG.log(Level.WARNING, "TCP audit log to {0}:{1} failed: {2}", new Object[]{remoteHost, Integer.toString(port), ex.getMessage()});
                closeSocket();
                try {
                    Thread.sleep(RECONNECT_DELAY_MILLIS);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // The connection is closed on every way out of the loop.
        closeSocket();
    }

    private Socket connect() throws IOException {
        Socket plain = new Socket();
        try {
            plain.connect(new InetSocketAddress(remoteHost, port), CONNECT_TIMEOUT_MILLIS);
            if (!useSSL) {
                LOG.log(Level.INFO, "TCP audit log connected to {0}:{1}", new Object[]{remoteHost, Integer.toString(port)});
                return plain;
            }
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(plain, remoteHost, port, true);
            SSLParameters params = ssl.getSSLParameters();
            // "HTTPS" makes the handshake check that the certificate names remoteHost.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(params);
            // The handshake runs here, so an untrusted certificate or a wrong name fails in
            // connect and leads to the reconnect pause.
            ssl.startHandshake();
            LOG.log(Level.INFO, "TCP audit log connected with TLS to {0}:{1}", new Object[]{remoteHost, Integer.toString(port)});
            return ssl;
        } catch (IOException ex) {
            // A failed attempt closes its socket before the error goes on.
            plain.close();
            throw ex;
        }
    }

    private void closeSocket() {
        Socket s = socket;
        // Cleared before closing, so the next send opens a new connection.
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ex) {
                LOG.log(Level.FINE, "close {0}", ex.getMessage());
            }
        }
    }
}
