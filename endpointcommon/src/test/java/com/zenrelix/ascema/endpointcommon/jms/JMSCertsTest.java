/*
 * Builds TLS contexts from the JMS key and trust managers and talks over a loopback socket. In one
 * test a background task on the server side reads a byte and answers it plus one. In the other, a
 * client with no JMS key material cannot complete the handshake. Each blocking step has a
 * ten-second limit, so a failed exchange ends the test instead of hanging it. Port 0 lets the
 * system pick a free port, which is read back through getLocalPort.
 */
package com.zenrelix.ascema.endpointcommon.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

/**
 * The JMS client of one side reaches the JMS server of the other over TLS on loopback, and a
 * client that does not trust the JMS identity does not.
 */
class JMSCertsTest {

    /**
     * Resolved once from a literal address, so no name lookup is involved; the checked exception
     * is wrapped because a static initialiser cannot throw it.
     */
    private static final InetAddress LOOPBACK = loopback();

    @Test
    void clientReachesServerOnLoopback() throws Exception {
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(JMSCerts.getServerKeyManager(), JMSCerts.getServerTrustManager(), new SecureRandom());
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(JMSCerts.getClientKeyManager(), JMSCerts.getClientTrustManager(), new SecureRandom());

        // A backlog of one is enough because each test connects a single client.
        try (SSLServerSocket listener = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0, 1,
                LOOPBACK)) {
            // accept blocks, so the server side runs asynchronously while this thread acts as the
            // client; the future carries back the byte the server read.
            CompletableFuture<Integer> served = CompletableFuture.supplyAsync(() -> echoPlusOne(listener));
            try (SSLSocket socket = (SSLSocket) client.getSocketFactory().createSocket()) {
                socket.connect(new InetSocketAddress(LOOPBACK, listener.getLocalPort()), 10_000);
                socket.setSoTimeout(10_000);
                // Sending 41 and expecting 42 back proves that data crossed the TLS channel in
                // both directions.
                socket.getOutputStream().write(41);
                socket.getOutputStream().flush();
                assertEquals(42, socket.getInputStream().read());
            }
            // The server must have read exactly 41; -1 would mean its side hit an IOException.
            assertEquals(41, served.get(10, TimeUnit.SECONDS));
        }
    }

    @Test
    void clientWithoutTheJmsIdentityIsRefused() throws Exception {
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(JMSCerts.getServerKeyManager(), JMSCerts.getServerTrustManager(), new SecureRandom());
        SSLContext stranger = SSLContext.getInstance("TLS");
        // With null key and trust managers the context falls back to the platform defaults, so
        // this client carries none of the JMS key material.
        stranger.init(null, null, new SecureRandom());

        try (SSLServerSocket listener = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0, 1,
                LOOPBACK)) {
            // The server task's result is not used here; its failed handshake ends inside
            // echoPlusOne as -1.
            CompletableFuture.runAsync(() -> echoPlusOne(listener));
            try (SSLSocket socket = (SSLSocket) stranger.getSocketFactory().createSocket()) {
                socket.connect(new InetSocketAddress(LOOPBACK, listener.getLocalPort()), 10_000);
                socket.setSoTimeout(10_000);
                // startHandshake is called directly so the refusal surfaces here as an IOException
                // rather than on a later read or write.
                assertThrows(IOException.class, socket::startHandshake);
            }
        }
    }

    private static InetAddress loopback() {
        try {
            return InetAddress.getByName("127.0.0.1");
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Accepts one connection, answers the byte it reads plus one and returns what it read.
     */
    private static int echoPlusOne(SSLServerSocket listener) {
        // try-with-resources closes the accepted socket once the reply has been flushed, which
        // ends the connection.
        try (SSLSocket socket = (SSLSocket) listener.accept()) {
            socket.setSoTimeout(10_000);
            int b = socket.getInputStream().read();
            socket.getOutputStream().write(b + 1);
            socket.getOutputStream().flush();
            return b;
        } catch (IOException ex) {
            // Any IO failure, including a refused handshake, returns -1, which no byte value 0 to
            // 255 can equal, so the first test tells the two apart.
            return -1;
        }
    }
}
