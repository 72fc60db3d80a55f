/*
 * Takes a snapshot of four ports from the SettingsFile singleton, each paired with its default, so
 * both can be shown together. Values are read once in the constructor, and the final fields do not
 * follow later settings changes.
 */
package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.managercore.settings.SettingsFile;

import java.io.Serializable;

public class PortsInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int jmDnsPort;
    private final int defaultJmDnsPort;
    private final int udpPort;
    private final int defaultUdpPort;
    private final int messageServerPort;
    private final int defaultMessageServerPort;

    /**
     * This port and its default are grouped apart from the others but are read the same way.
     */
    private final int masterSlavePort;
    private final int defaultMasterSlavePort;

    public PortsInfo() {
        // The constructor takes no arguments; all eight values come from this one SettingsFile
        // instance, and any failure while reading it propagates out of the constructor.
        SettingsFile settings = SettingsFile.getInstance();
        this.jmDnsPort = settings.getJMSDNPort();
        this.defaultJmDnsPort = settings.getJmdnsDefault();
        this.udpPort = settings.getUDPDiscoveryPort();
        this.defaultUdpPort = settings.getUdpPortDefault();
        this.messageServerPort = settings.getMessageserverPort();
        this.defaultMessageServerPort = settings.getMsPortDefault();
        this.masterSlavePort = settings.getMasterSlavePort();
        this.defaultMasterSlavePort = settings.getMasterSlaveDefault();
    }

    public int getJmDnsPort() {
        return jmDnsPort;
    }

    public int getDefaultJmDnsPort() {
        return defaultJmDnsPort;
    }

    public int getUdpPort() {
        return udpPort;
    }

    public int getDefaultUdpPort() {
        return defaultUdpPort;
    }

    public int getMessageServerPort() {
        return messageServerPort;
    }

    public int getDefaultMessageServerPort() {
        return defaultMessageServerPort;
    }

    public int getMasterSlavePort() {
        return masterSlavePort;
    }

    public int getDefaultMasterSlavePort() {
        return defaultMasterSlavePort;
    }
}
