package com.zenrelix.ascema.core.settings.deviceinfo;

import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.core.settings.Version;
import com.zenrelix.ascema.endpointcommon.domain.DeviceDetails;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What the agent tells the manager about its machine.
 */
public class DeviceInfo {

    private static final Logger LOG = Logger.getLogger(DeviceInfo.class.getName());

    /**
     * The details sent when registering, read afresh on each call so a changed address, device
     * type or credentials reach the manager at the next registration. The database drivers are
     * left empty here; they are reported as a capability of their own.
     */
    public static DeviceDetails getDeviceDetails() {
        SettingsFile settings = SettingsFile.getInstance();
        DeviceDetails ret = new DeviceDetails();
        ret.setDeviceId(settings.getUUID());
        ret.setHostname(getHostname());
        ret.setDeviceDescription(getDeviceDescription());
        ret.setDeviceUserName(System.getProperty("user.name", ""));
        ret.setIpaddress(getIpAddress());
        ret.setOs(System.getProperty("os.name", ""));
        ret.setArch(System.getProperty("os.arch", ""));
        ret.setVersion(Version.getVersion());
        ret.setDeviceType(settings.getDeviceType());
        ret.setFollowNetworkShares(settings.getFollowNetworkShares());
        ret.setCloudCredentails(settings.getCloudCredentialsJson());
        // The static diagnostics go with every registration.
        ret.setDiagnostics(AgentDiagnostics.getStaticData());
        return ret;
    }

    /**
     * The machine as people know it, e.g. "laptop42 - Windows 11. V10.0"; the manager reads the
     * operating system version from what follows ". V".
     */
    public static String getDeviceDescription() {
        return getHostname() + " - " + System.getProperty("os.name", "") + ". V" + System.getProperty("os.version", "");
    }

    /**
     * Returns an empty string rather than null, so the description and the details can still be
     * built.
     */
    static String getHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ex) {
            LOG.log(Level.WARNING, "No host name: {0}", ex.getMessage());
            return "";
        }
    }

    /**
     * The first IPv4 address of an interface that is up and not loopback, or else the address
     * the host name resolves to.
     */
    static String getIpAddress() {
        try {
            // Interfaces are taken in the platform's listing order, and the first match is
            // returned.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    // IPv6 addresses and link-local addresses (169.254.x.x) are skipped.
                    if (addr instanceof Inet4Address && !addr.isLinkLocalAddress()) {
                        return addr.getHostAddress();
                    }
                }
            }
            // Reached when no interface has a usable IPv4 address; this may give a loopback
            // address such as 127.0.0.1.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (SocketException | UnknownHostException ex) {
            LOG.log(Level.WARNING, "No ip address: {0}", ex.getMessage());
            return "";
        }
    }
}
