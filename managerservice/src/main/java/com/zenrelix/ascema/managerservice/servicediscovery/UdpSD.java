package com.zenrelix.ascema.managerservice.servicediscovery;

import com.zenrelix.ascema.managercore.settings.SettingsFile;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * UDP service discovery, the fallback for networks where mDNS does not reach: agents that cannot
 * find the manager broadcast a request on the discovery port and the manager answers each one.
 * <br><br>
 * The protocol, which the agent's discovery client follows:
 * <ul>
 * <li>The agent sends a datagram holding exactly the US-ASCII text {@value #REQUEST} to UDP port
 * {@code DP} of the manager's settings (default 49223), as a broadcast or to a known host.</li>
 * <li>The manager answers, to the address and port the request came from, with the text
 * {@value #REPLY} followed by one space and the port of its agents' message server (for example
 * {@code ASCEMA-MANAGER 61618}).</li>
 * <li>The agent takes the address the answer came from as the manager's host (what it hands to
 * {@code onServerFound}).</li>
 * </ul>
 * Anything else that arrives is ignored, and an answer is never longer than the request, so the
 * port cannot be used to amplify traffic.
 */
public class UdpSD {

    private static final Logger LOG = Logger.getLogger(UdpSD.class.getName());

    public static final String REQUEST = "ASCEMA-DISCOVER-MANAGER";
    public static final String REPLY = "ASCEMA-MANAGER";

    private static final int MAX_PACKET = 512;

    private final DatagramSocket socket;
    private final Thread listener;

    /**
     * Starts listening on the discovery port on every interface. If the port cannot be bound the
     * failure is logged and there is no UDP discovery.
     */
    public UdpSD() {
        int port = SettingsFile.getInstance().getUDPDiscoveryPort();
        DatagramSocket s = null;
        try {
            s = new DatagramSocket(null);
            s.setBroadcast(true);
            s.bind(new InetSocketAddress(port));
            LOG.log(Level.INFO, "UDP discovery listening on port {0}", Integer.toString(port));
        } catch (SocketException ex) {
            LOG.log(Level.SEVERE, "UDP discovery cannot use port {0}: {1}", new Object[]{Integer.toString(port), ex.getMessage()});
            if (s != null) {
                s.close();
            }
            s = null;
        }
        socket = s;
        if (socket != null) {
            listener = new Thread(this::listen, "udp-discovery");
            listener.setDaemon(true);
            listener.start();
        } else {
            listener = null;
        }
    }

    public void stop() {
        if (socket != null) {
            socket.close();   // ends the blocking receive
            listener.interrupt();
            LOG.info("UDP discovery stopped");
        }
    }

    private void listen() {
        byte[] buf = new byte[MAX_PACKET];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                String text = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.US_ASCII);
                if (!REQUEST.equals(text.trim())) {
                    continue;
                }
                byte[] reply = (REPLY + " " + SettingsFile.getInstance().getMessageserverPort())
                        .getBytes(StandardCharsets.US_ASCII);
                if (reply.length <= packet.getLength()) {
                    socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    LOG.log(Level.FINE, "Answered discovery from {0}", packet.getSocketAddress());
                }
            } catch (IOException ex) {
                if (!socket.isClosed()) {
                    LOG.log(Level.WARNING, "UDP discovery: {0}", ex.getMessage());
                }
            }
        }
    }
}
