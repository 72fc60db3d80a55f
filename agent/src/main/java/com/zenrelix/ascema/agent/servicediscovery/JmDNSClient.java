package com.zenrelix.ascema.agent.servicediscovery;

import com.zenrelix.ascema.core.serverconnection.IServerConnection;
import com.zenrelix.ascema.core.settings.SettingsFile;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

/**
 * Looks for a manager on the local network, for an agent that has none set, and hands each one
 * found to the server connection.
 *
 * <p>Two ways, as the manager offers them: the mDNS service {@value #SERVICE_NAME} of type
 * {@value #SERVICE_TYPE}, and, where multicast does not reach, a UDP broadcast of
 * {@value #UDP_REQUEST} to the discovery port (the agent's setting UDP_DISCOVERY_PORT), which the
 * manager answers with {@code ASCEMA-MANAGER <port>} from its own address.
 *
 * <p>The search starts when the connection asks for it ({@link #reset()}, after a failed
 * connect) and only while the agent's settings name no manager: an agent given a server URL
 * keeps to it and sends nothing onto the network.
 */
public class JmDNSClient {

    private static final Logger LOG = Logger.getLogger(JmDNSClient.class.getName());

    static final String SERVICE_TYPE = "_http._tcp.local.";
    static final String SERVICE_NAME = "ascemajmdns";
    static final String UDP_REQUEST = "ASCEMA-DISCOVER-MANAGER";
    static final String UDP_REPLY = "ASCEMA-MANAGER";

    private final IServerConnection serverConnection;
    private JmDNS jmdns = null;

    public JmDNSClient(IServerConnection serverConnection) {
        this.serverConnection = serverConnection;
    }

    /**
     * Starts the search anew.
     */
    public synchronized void reset() {
        // Only one mDNS instance and listener exist at a time. A UDP search from an earlier call
        // ends on its own time-out.
        stop();
        // A configured server URL turns off both searches, so nothing is sent onto the network.
        if (!SettingsFile.getInstance().getServerUrl().isEmpty()) {
            return;
        }
        try {
            jmdns = JmDNS.create();
            jmdns.addServiceListener(SERVICE_TYPE, new ServiceListener() {
                @Override
                public void serviceAdded(ServiceEvent event) {
                    // An added event carries no addresses yet. Asking for the service info leads
                    // to a later serviceResolved with them.
                    event.getDNS().requestServiceInfo(event.getType(), event.getName());
                }

                @Override
                public void serviceRemoved(ServiceEvent event) {
                }

                @Override
                public void serviceResolved(ServiceEvent event) {
                    // Among all _http._tcp services on the network, only the manager's name
                    // counts. Each of its addresses is offered, so the connection may hear of the
                    // same manager more than once.
                    if (SERVICE_NAME.equals(event.getName())) {
                        for (InetAddress addr : event.getInfo().getInetAddresses()) {
                            serverConnection.onServerFound(addr.getHostAddress());
                        }
                    }
                }
            });
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "mDNS discovery not available: {0}", ex.getMessage());
        }
        // UDP runs whether or not mDNS started. The daemon thread never keeps the JVM alive.
        Thread udp = new Thread(this::udpDiscover, "udp-discovery-client");
        udp.setDaemon(true);
        udp.start();
    }

    public synchronized void stop() {
        if (jmdns != null) {
            try {
                jmdns.close();
            } catch (IOException ex) {
                LOG.log(Level.FINE, "mDNS close {0}", ex.getMessage());
            }
            jmdns = null;
        }
    }

    /**
     * One broadcast, then the answers that come within a few seconds.
     */
    private void udpDiscover() {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            // Each receive waits at most 3 s. Any 3 s without an answer ends the search, so
            // several managers can be reported before then.
            socket.setSoTimeout(3000);
            byte[] req = UDP_REQUEST.getBytes(StandardCharsets.US_ASCII);
            // The limited broadcast address stays on the local segment.
            socket.send(new DatagramPacket(req, req.length, InetAddress.getByName("255.255.255.255"),
                    SettingsFile.getInstance().getUdpDiscoveryPort()));
            // The buffer is reused for every answer, since each answer is turned into a String
            // before the next receive.
            byte[] buf = new byte[512];
            while (true) {
                DatagramPacket answer = new DatagramPacket(buf, buf.length);
                socket.receive(answer);
                String text = new String(answer.getData(), 0, answer.getLength(), StandardCharsets.US_ASCII);
                // Only the prefix is checked and the port after it is not read. The sender's
                // address is what goes to the connection.
                if (text.startsWith(UDP_REPLY)) {
                    serverConnection.onServerFound(answer.getAddress().getHostAddress());
                }
            }
        } catch (SocketTimeoutException ex) {
            LOG.log(Level.FINE, "UDP discovery done");
        } catch (IOException ex) {
            LOG.log(Level.INFO, "UDP discovery failed: {0}", ex.getMessage());
        }
    }
}
