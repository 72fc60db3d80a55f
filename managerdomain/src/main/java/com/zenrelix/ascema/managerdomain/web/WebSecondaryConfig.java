/*
 * Describes a secondary configuration for the web layer: its uuid and name, allocation counts for
 * endpoints, fileservers, Alfresco, O365, Atlassian and Google sources, an expiry time as
 * formatted text, and connection status. Both constructors format the expiry with the same pattern
 * and start disconnected with an empty IP address; one takes the counts directly, the other reads
 * them from a SecondaryConfig's allocation. Apart from uuid and name, every field can be changed
 * later through its setter.
 */
package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.managerdomain.domain.SecondaryConfig;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WebSecondaryConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    /**
     * The total number of endpoints being monitored.
     */
    private int numEndpoints;

    /**
     * The total number of filesystems being monitored.
     */
    private int numFileservers;

    /**
     * The total number of Alfresco nodes being monitored.
     */
    private int numAlfresco;

    private int numO365;
    private int numGoogle;

    private int numAtlassian;

    /**
     * Expiry as text: the constructors fill it from a Date, while setExpires accepts any string
     * without checking its format.
     */
    private String expires;

    /**
     * Connection state and address start as false and empty in both constructors; only the setters
     * change them.
     */
    private boolean connected;

    private String ipaddress;

    private final String uuid;

    /**
     * Parameter order puts numAtlassian before numGoogle, which differs from the field order, so
     * positional callers must match the signature exactly.
     */
    public WebSecondaryConfig (String uuid, String name, int numEndpoints,
                               int numFileservers, int numAlfresco, int numO365, int numAtlassian, int numGoogle, Date expires) {

        // No time zone is set on the formatter, so the hours follow the JVM's default zone and the
        // trailing Z is only a literal letter in the output.
        DateFormat fmt = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss'Z'");

        this.uuid = uuid;
        this.name = name;
        this.numEndpoints = numEndpoints;
        this.numFileservers = numFileservers;
        this.numAlfresco = numAlfresco;
        this.numO365 = numO365;
        this.numGoogle = numGoogle;
        this.numAtlassian = numAtlassian;

        this.connected = false;
        this.ipaddress = "";
        this.expires = fmt.format (expires);

    }

    /**
     * Copies uuid, name and all six counts from the SecondaryConfig and its allocation; the expiry
     * comes from the separate argument, not from mgr.
     */
    public WebSecondaryConfig (SecondaryConfig mgr,
                               Date expires) {
        DateFormat fmt = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss'Z'");
        this.name = mgr.getName ();
        this.numAlfresco = mgr.getAllocation ().getNumAlfresco ();
        this.numEndpoints = mgr.getAllocation ().getNumEndpoints ();
        this.numFileservers = mgr.getAllocation ().getNumFileservers ();
        this.numO365 = mgr.getAllocation ().getNumO365 ();
        this.numAtlassian = mgr.getAllocation ().getNumAtlassian ();
        this.numGoogle = mgr.getAllocation ().getNumGoogle ();
        this.uuid = mgr.getUuid ();
        this.connected = false;
        this.ipaddress = "";
        this.expires = fmt.format (expires);
    }

    public String getName () {
        return name;
    }

    public boolean isConnected () {
        return connected;
    }

    public void setConnected (boolean connected) {
        this.connected = connected;
    }

    public String getIpaddress () {
        return ipaddress;
    }

    public void setIpaddress (String ipaddress) {
        this.ipaddress = ipaddress;
    }

    public int getNumEndpoints () {
        return numEndpoints;
    }

    public void setNumEndpoints (int numEndpoints) {
        this.numEndpoints = numEndpoints;
    }

    public int getNumFileservers () {
        return numFileservers;
    }

    public void setNumFileservers (int numFileservers) {
        this.numFileservers = numFileservers;
    }

    public int getNumAlfresco () {
        return numAlfresco;
    }

    public void setNumAlfresco (int numAlfresco) {
        this.numAlfresco = numAlfresco;
    }

    public int getNumAtlassian () {
        return numAtlassian;
    }

    public void setNumAtlassian (int numAtlassian) {
        this.numAtlassian = numAtlassian;
    }

    public String getExpires () {
        return expires;
    }

    public void setExpires (String expires) {
        this.expires = expires;
    }

    public String getUuid () {
        return uuid;
    }

    public int getNumO365 () {
        return numO365;
    }

    public void setNumO365 (int numO365) {
        this.numO365 = numO365;
    }

    public int getNumGoogle () {
        return numGoogle;
    }

    public void setNumGoogle (int numGoogle) {
        this.numGoogle = numGoogle;
    }

    /**
     * Lists name, the counts for endpoints, fileservers, Alfresco and Atlassian, the expiry and
     * connection details; uuid, numO365 and numGoogle are not included.
     */
    @Override
    public String toString () {
        return "WebSecondaryConfig{"
               + "name=" + name
               + ", numEndpoints=" + numEndpoints
               + ", numFileservers=" + numFileservers
               + ", numAlfresco=" + numAlfresco
               + ", numAtlassian=" + numAtlassian
               + ", expires=" + expires
               + ", connected=" + connected
               + ", ipaddress=" + ipaddress
               + '}';
    }

}
