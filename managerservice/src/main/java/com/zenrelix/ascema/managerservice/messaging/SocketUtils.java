package com.zenrelix.ascema.managerservice.messaging;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/**
 * Socket checks for the ports the manager listens on.
 */
public final class SocketUtils {

    private SocketUtils() {
    }

    /**
     * True when a server socket can be bound on the port on every interface now, which means
     * nothing (this manager included) listens on it. A port outside 1..65535 is never available.
     */
    public static boolean isTCPPortAvailable(int port) {
        if (port < 1 || port > 65535) {
            return false;
        }
        try (ServerSocket socket = new ServerSocket()) {
            // Reuse is off, so a port held in TIME_WAIT by a recent connection counts as taken.
            socket.setReuseAddress(false);
            // The socket closes at the end of the try, so the check releases the port straight
            // away.
            socket.bind(new InetSocketAddress(port), 1);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }
}
