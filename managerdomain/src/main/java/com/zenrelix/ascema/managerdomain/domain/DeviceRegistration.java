/*
 * Stores one managed device's registration as a JPA entity and keeps parsed views of its JSON and
 * comma-separated columns. Cloud credentials, quiet times and tags are stored as strings, and the
 * transient fields cache their parsed forms. The setters for credentials and quiet times parse at
 * once, while the getters parse lazily on first use and then reuse the cached object. A
 * registration is built from agent-supplied device details or copied from another registration,
 * then merged with later reports through updateFromAgent and updateFromMaster. Equality and
 * hashing rest on deviceId alone, not on the generated database key.
 */
package com.zenrelix.ascema.managerdomain.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.zenrelix.ascema.endpointcommon.database.DBDriverCollection;
import com.zenrelix.ascema.endpointcommon.domain.DeviceDetails;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;
import com.zenrelix.ascema.endpointcommon.domain.SyncFolder;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;

import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.logging.log4j.util.Strings;
import org.hibernate.annotations.DynamicUpdate;

@Entity
@DynamicUpdate
public class DeviceRegistration implements Serializable {

    private static final long serialVersionUID = 42L;

    /**
     * Key assigned by the database identity column on insert; it has no accessor here and the copy
     * constructor does not copy it, so a copy starts with a null key.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    private String displayName;

    private String deviceUserName = "";

    private String deviceDescription = "";

    private String hostname = "";

    private String deviceId = "";

    /**
     * The user email for this device
     */
    private String userEmail = "";

    private String ipaddress = "";

    private DeviceType deviceType = DeviceType.ENDPOINT;

    private String os = "";

    private String arch = "";

    /**
     * New registrations count as validated unless setValidated(false) is called.
     */
    private boolean validated = true;

    private String sessionSecret = "";

    private boolean deleted = false;

    /**
     * Identify the owning manager; updateFromMaster overwrites both on every call, even with null.
     */
    private String managerUUID;
    private String managerName;

    //cloud credentials embedded as JSON
    private String cloudCredentials;

    /**
     * Shown as the host of an O365 device by getCloudHostDisplayName.
     */
    private String tenantName = "";

    private String version;

    /**
     * Day granularity only; it is set to today on creation, on setConnected(true) and on any read
     * that finds it null.
     */
    private LocalDate lastSeen;

    /**
     * Loaded together with the registration and stored by enum name, so renaming a SyncFolder
     * constant affects existing rows while reordering the constants does not.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @Enumerated(EnumType.STRING)
    private List<SyncFolder> syncFolders;

    private boolean followNetworkShares = false;
    
    /**
     * Comma-separated tag list; getTags splits it into the cached tags array.
     */
    private String tagsStr;

    /**
     * Quiet-time configuration as JSON; expandedQuietTimes holds its parsed form.
     */
    private String quietTimes;
    
    /**
     * JSON for a DBDriverCollection, parsed again on each getDBDriverCollection call.
     */
    private String dbDrivers;

    /**
     * Transient fields are not stored and start at their defaults whenever the entity is loaded;
     * connected and isManagedOnThisNode hold runtime state, and the rest are parse caches.
     */
    @Transient
    private boolean connected;

    @Transient
    private boolean isManagedOnThisNode;

    /**
     * Cache for getTags; null means tagsStr has not been split yet.
     */
    @Transient
    private String[] tags = null;
    
    
    /**
     * Parsed cloudCredentials; it stays null until first read or until setCloudCredentials runs.
     */
    @Transient
    private CloudCredentials expandedCredentials = null;
    
    /**
     * Parsed quietTimes; null means the JSON has not been parsed yet.
     */
    @Transient
    private QuietTimeConfiguration expandedQuietTimes = null;
    
    public DeviceRegistration() {
    }

    /**
     * Copy constructor
     *
     * @param reg
     */
    public DeviceRegistration(DeviceRegistration reg) {
        // Copies every persisted column except the database key, plus the connected and
        // managed-on-this-node flags. The parse caches stay null, so the copy reparses its own
        // strings on first use.
        this.cloudCredentials = reg.cloudCredentials;
        this.quietTimes = reg.quietTimes;
        this.arch = reg.arch;
        this.connected = reg.connected;
        this.deleted = reg.deleted;
        this.deviceDescription = reg.deviceDescription;
        this.deviceId = reg.deviceId;
        this.deviceType = reg.deviceType;
        this.tenantName = reg.tenantName;
        this.deviceUserName = reg.deviceUserName;
        this.hostname = reg.hostname;
        this.ipaddress = reg.ipaddress;
        this.managerUUID = reg.managerUUID;
        this.managerName = reg.managerName;
        this.version = reg.version;
        this.os = reg.os;
        this.sessionSecret = reg.sessionSecret;
        // Gives the copy its own list, so adding or removing folders on one registration leaves
        // the other unchanged; the SyncFolder elements themselves are shared.
        this.syncFolders = new ArrayList<>();
        this.syncFolders.addAll(reg.getSyncFolders());
        this.userEmail = reg.userEmail;
        this.isManagedOnThisNode = reg.isManagedOnThisNode;
        this.validated = reg.validated;
        this.followNetworkShares = reg.followNetworkShares;
        this.lastSeen = reg.lastSeen;
        this.dbDrivers = reg.dbDrivers;
        this.tagsStr = reg.tagsStr;
        this.displayName = reg.displayName;
    }

    public DeviceRegistration(DeviceDetails dev, String managerUUID, String managerName) {
        // Marks the new registration as managed on this node and last seen today, with all-unset
        // quiet times and empty tags and display name; user email, tenant and validation keep
        // their defaults.
        this.deviceDescription = dev.getDeviceDescription();
        this.hostname = dev.getHostname();
        this.deviceId = dev.getDeviceId();
        this.deviceUserName = dev.getDeviceUserName();
        this.ipaddress = dev.getIpaddress();
        this.os = dev.getOs();
        this.arch = dev.getArch();
        this.deviceType = dev.getDeviceType();
        this.displayName = "";
        this.syncFolders = new ArrayList<>();
        this.isManagedOnThisNode = true;
        this.managerUUID = managerUUID;
        this.managerName = managerName;
        this.version = dev.getVersion();
        this.followNetworkShares = dev.isFollowNetworkShares();
        // Assigned directly rather than through setCloudCredentials, so the credentials are parsed
        // only when first read.
        this.cloudCredentials = dev.getCloudCredentails();
        this.lastSeen = LocalDate.now();
        this.quietTimes = QuietTimeConfiguration.getAllUnsetConfiguration().toJSON();
        this.tagsStr = "";
        this.dbDrivers = dev.getDbdrivers();
    }

    /**
     * Prevents overwriting set data with empty data from reconnect.
     *
     * @param dd
     */
    public void updateFromAgent(DeviceDetails dd) {
        // Description and user name are checked only for emptiness, so dd must supply non-null
        // values for them; the fields after these also check for null.
        if (!dd.getDeviceDescription().isEmpty()) {
            this.setDeviceDescription(dd.getDeviceDescription());
        }

        if (!dd.getDeviceUserName().isEmpty()) {
            this.setDeviceUserName(dd.getDeviceUserName());
        }

        if (dd.getIpaddress() != null && !dd.getIpaddress().isEmpty()) {
            this.setIpaddress((dd.getIpaddress()));
        }

        if (dd.getOs() != null && !dd.getOs().isEmpty()) {
            this.os = dd.getOs();
        }

        if (dd.getArch() != null && !dd.getArch().isEmpty()) {
            this.arch = dd.getArch();
        }

        if (dd.getHostname() != null && !dd.getHostname().isEmpty()) {
            this.hostname = dd.getHostname();
        }

        if (dd.getVersion() != null && !dd.getVersion().isEmpty()) {
            this.version = dd.getVersion();
        }

        // Unlike the fields above, an empty driver string does overwrite the stored one; only null
        // keeps the current value.
        if (dd.getDbdrivers() != null) {
            this.dbDrivers = dd.getDbdrivers();
        }


        // Credentials are taken when none are stored. Otherwise they replace the stored ones only
        // when they differ in more than the display name, so a report that changes only the
        // display name keeps the stored JSON.
        String cc = dd.getCloudCredentails();
        if (cc != null && !cc.isEmpty()) {
            if (this.getExpandedCredentials().isEmpty()) {
                this.setCloudCredentials(cc);
            } else {
                CloudCredentials existCreds = this.getExpandedCredentials().get();
                CloudCredentials newCreds = CloudCredentials.fromJSON(cc);
                //always think display name is difference so don't override existing on that alone
                if (!(existCreds.equalsApartFromDisplayName(newCreds))) {
                    this.setCloudCredentials(cc);
                }
            }
        }

        // Device type and network-share following always take the agent's values; user email,
        // tenant, tags and quiet times are left unchanged by this merge.
        this.setDeviceType(dd.getDeviceType());
        this.followNetworkShares = dd.isFollowNetworkShares();
    }

    public void updateFromMaster(DeviceRegistration req) {
        if(req.getUserEmail() != null && !req.getUserEmail().isEmpty()) {
            // An asterisk clears the stored email to an empty string, null or empty leaves it
            // unchanged, and any other value replaces it.
            if(req.getUserEmail().equals("*")) {
                this.setUserEmail("");
            } else {
                this.setUserEmail(req.getUserEmail());
            }
        }

        // Same rule as in updateFromAgent: copy the credentials when none are stored, otherwise
        // only when they differ beyond the display name. Reading req's credentials also fills
        // req's own cache.
        Optional<CloudCredentials> agentCreds = req.getExpandedCredentials();
        if(agentCreds.isPresent()) {
            if(this.getExpandedCredentials().isEmpty()) {
                this.setCloudCredentials(req.cloudCredentials);
            } else {
                CloudCredentials existCreds = this.getExpandedCredentials().get();
                //always think display name is difference so don't override existing on that alone
                if(!(existCreds.equalsApartFromDisplayName(agentCreds.get()))) {
                    this.setCloudCredentials(req.cloudCredentials);
                }
            }  
        }

        // Manager identity is copied unconditionally, so a null in req clears it here.
        this.managerUUID = req.getManagerUUID();
        this.managerName = req.getManagerName();
  
        this.setDeviceType(req.getDeviceType());
        this.followNetworkShares = req.isFollowNetworkShares();
        // Copies the raw tag string and drops the cached array, so the next getTags call splits
        // the new value.
        this.tagsStr = req.tagsStr;
        this.tags = null;
    }
    
    /**
     * Parsed once and cached; updateFromMaster clears the cache when it replaces tagsStr. For
     * example, "a,b" gives ["a","b"], and null or empty gives
     * an empty array.
     */
    public String[] getTags() {
        if(tags == null) {
            if(tagsStr != null && !tagsStr.isEmpty()) {
                tags =  tagsStr.split(",");
            } else {
                tags = new String[0];
            }
        }
        return tags;
    }

    /**
     * Keeps both forms in step: the array becomes the cache and is joined with commas for storage,
     * so ["a","b"] is stored as "a,b".
     */
    public void setTags(String[] tags) {
        this.tags = tags;
        this.tagsStr = Strings.join(Arrays.asList(tags), ',');
    }

    /**
     * Soft delete: only the flag changes, and the row stays in the database.
     */
    public void delete() {
        deleted = true;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public String getSessionSecret() {
        return sessionSecret;
    }

    public void setSessionSecret(String sessionSecret) {
        this.sessionSecret = sessionSecret;
    }

    public String getDeviceUserName() {
        return deviceUserName;
    }

    public void setDeviceUserName(String deviceUserName) {
        this.deviceUserName = deviceUserName;
    }

    public String getDeviceDescription() {
        return deviceDescription;
    }

    public void setDeviceDescription(String deviceDescription) {
        this.deviceDescription = deviceDescription;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public boolean isValidated() {
        return validated;
    }

    public void setValidated(boolean validated) {
        this.validated = validated;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getIpaddress() {
        return ipaddress;
    }

    public void setIpaddress(String ipaddress) {
        this.ipaddress = ipaddress;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
        // Connecting stamps lastSeen with today's date; disconnecting leaves the last date in
        // place.
        if(connected) {
            this.lastSeen = LocalDate.now();
        }
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
    

    public String getDbDrivers() {
        return dbDrivers;
    }

    public void setDbDrivers(String dbDrivers) {
        this.dbDrivers = dbDrivers;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    
    
    @JsonIgnore
    public DBDriverCollection getDBDriverCollection() {
        if(dbDrivers != null && !dbDrivers.isEmpty())
            try {
                return DBDriverCollection.fromJSON(dbDrivers);
            } catch (JsonProcessingException ex) {
                Logger.getLogger(DeviceRegistration.class.getName()).log(Level.SEVERE, null, ex);
                return new DBDriverCollection();
            }
        else {
            return new DBDriverCollection();
        }
    }

    @JsonIgnore
    public Set<PlatformSubType> getDeviceSubTypesCollection() {
        // Returns the subtypes of the stored cloud credentials, or an empty set when no credential
        // JSON is stored.
        CloudCredentials cc = expandCredentials();
        if(cc != null) {
            return cc.getSubTypes();
        }
        return Collections.emptySet();
    }
    
    
    

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getArch() {
        return arch;
    }

    public void setArch(String arch) {
        this.arch = arch;
    }

    public String getCloudCredentials() {
        return cloudCredentials;
    }

    @JsonIgnore
    public Optional<CloudCredentials> getExpandedCredentials() {
        // Returns the cached credentials when present, otherwise parses through expandCredentials;
        // the result is empty only when nothing is cached and the JSON string is null or empty.
        if(this.expandedCredentials != null) {
            return Optional.of(expandedCredentials);
        }
            
        CloudCredentials cc = expandCredentials();
        if(cc != null) {
            return Optional.of(cc);
        }
        return Optional.empty();
    }

    public void setCloudCredentials(String cloudCredentials) {
        // Parses eagerly so the cache matches the new string; null clears both the string and the
        // cache.
        this.cloudCredentials = cloudCredentials;
        if(cloudCredentials != null) {
            this.expandedCredentials = CloudCredentials.fromJSON(cloudCredentials);
        } else {
            this.expandedCredentials = null;
        }
    }

    public void setSyncFolders(List<SyncFolder> syncFolders) {
        // Stores a copy, so later changes to the caller's list do not reach this registration.
        this.syncFolders = new ArrayList<>(syncFolders);
    }

    public List<SyncFolder> getSyncFolders() {
        // Returns the live list, so changes made through it alter this registration.
        return syncFolders;
    }

    public String deviceDescriptionOrCloudName() {
        // Cloud devices show the credential-derived host name instead of the description.
        if (deviceType.isCloud()) {
            return getCloudHostDisplayName();
        } else {
            return deviceDescription;
        }
    }

    public String hostNameOrCloudHost() {
        // Same choice as above, except that non-cloud devices fall back to hostname.
        if (deviceType.isCloud()) {
            return getCloudHostDisplayName();
        } else {
            return hostname;
        }
    }

    /**
     * Lazy parse shared by the getters. With a null or empty string it returns null without
     * looking at the cache; otherwise it reuses the cached object, or parses the string and caches
     * the result.
     */
    private CloudCredentials expandCredentials() {
        if (cloudCredentials != null && !cloudCredentials.isEmpty()) {
            if(this.expandedCredentials != null) {
                return this.expandedCredentials;
            }
            this.expandedCredentials = CloudCredentials.fromJSON(cloudCredentials);
            return this.expandedCredentials;
        }

        return null;
    }

    /**
     * For cloud devices return the name we display for the host
     * @return 
     */
    @JsonIgnore
    public String getCloudHostDisplayName() {
        CloudCredentials cc = expandCredentials();
        // A name is returned only when the credentials' type equals deviceType: an O365 device
        // shows tenantName and any other type shows the credential host. Mismatched or missing
        // credentials give an empty string.
        if (cc != null && this.deviceType.equals(cc.getType())) {
            if (this.deviceType.equals(DeviceType.O365)) {
                return tenantName;
            } else {
                return cc.getHost();
            }
        }
        return "";
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getManagerUUID() {
        return managerUUID;
    }

    public void setManagerUUID(String managerUUID) {
        this.managerUUID = managerUUID;
    }

    public String getManagerName() {
        return managerName;
    }

    public void setManagerName(String managerName) {
        this.managerName = managerName;
    }

    public boolean isIsManagedOnThisNode() {
        return isManagedOnThisNode;
    }

    public void setIsManagedOnThisNode(boolean isManagedOnThisNode) {
        this.isManagedOnThisNode = isManagedOnThisNode;
    }

    public boolean isFollowNetworkShares() {
        return followNetworkShares;
    }

    public void setFollowNetworkShares(boolean followNetworkShares) {
        this.followNetworkShares = followNetworkShares;
    }

    public String getTenantName() {
        return tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public String getQuietTimes() {
        return quietTimes;
    }

    public void setQuietTimes(String quietTimes) {
        // Parses eagerly. Null input, JSON that yields no configuration, or a parse error (logged
        // as SEVERE) each set the cache to the all-unset configuration.
        this.quietTimes = quietTimes;
        if(quietTimes != null) {
            try {
                Optional<QuietTimeConfiguration> opt = QuietTimeConfiguration.fromJSON(quietTimes);
                if(opt.isPresent()) {
                    this.expandedQuietTimes = opt.get();
                } else {
                    this.expandedQuietTimes = QuietTimeConfiguration.getAllUnsetConfiguration();
                }
            } catch (JsonProcessingException ex) {
                Logger.getLogger(DeviceRegistration.class.getName()).log(Level.SEVERE, null, ex);
                this.expandedQuietTimes = QuietTimeConfiguration.getAllUnsetConfiguration();
            } 
        } else {
            this.expandedQuietTimes = QuietTimeConfiguration.getAllUnsetConfiguration();
        }
    }
    
    
    
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Synchronized on this registration, so concurrent callers of this method parse one at a time
     * and later calls return the cached configuration; null or empty JSON and parse errors cache
     * the all-unset configuration.
     */
    @JsonIgnore
    public synchronized QuietTimeConfiguration getExpandedQuietTime() {
        if(expandedQuietTimes != null) {
            return expandedQuietTimes;
        }
        if(quietTimes != null && !quietTimes.isEmpty()) {
            try {
                Optional<QuietTimeConfiguration> opt = QuietTimeConfiguration.fromJSON(quietTimes);
                if(opt.isPresent()) {
                    this.expandedQuietTimes = opt.get();
                }
            } catch (JsonProcessingException ex) {
                Logger.getLogger(DeviceRegistration.class.getName()).log(Level.SEVERE, null, ex);
                this.expandedQuietTimes = QuietTimeConfiguration.getAllUnsetConfiguration();
            }
        } else { //so we don't attempt reparse above
            this.expandedQuietTimes = QuietTimeConfiguration.getAllUnsetConfiguration();
        }
        
        return this.expandedQuietTimes;
    }

    public LocalDate getLastSeen() {
        // A read that finds no date stores today's date, so a row loaded with a null lastSeen
        // reports today from then on.
        if(lastSeen == null) {
            this.lastSeen = LocalDate.now();
        }
        return lastSeen;
    }

    public void setLastSeen(LocalDate lastSeen) {
        this.lastSeen = lastSeen;
    }

    /**
     * Short form for logs; both this and toFullString leave out the session secret, credentials
     * and quiet times.
     */
    @Override
    public String toString() {
        return "DeviceRegistration{" +
                "deviceDescription=" + deviceDescription +
                ", deviceId=" + deviceId +
                ", ipaddress=" + ipaddress +
                ", deviceType=" + deviceType +
                ", lastSeen=" + lastSeen +
                '}';
    }


    public String toFullString() {
        return "DeviceRegistration{" +
                "deviceUserName=" + deviceUserName +
                ", deviceDescription=" + deviceDescription +
                ", hostname=" + hostname +
                ", deviceId=" + deviceId +
                ", userEmail=" + userEmail +
                ", ipaddress=" + ipaddress +
                ", deviceType=" + deviceType +
                ", os=" + os +
                ", arch=" + arch +
                ", validated=" + validated +
                ", deleted=" + deleted +
                ", managerUUID=" + managerUUID +
                ", managerName=" + managerName +
                ", lastSeen=" + lastSeen +
                ", followNetworkShares=" + followNetworkShares +
                ", connected=" + connected +
                ", isManagedOnThisNode=" + isManagedOnThisNode +
                '}';
    }

    
    /**
     * Hashes only the id, as equals compares only the id, so equal registrations get equal
     * hashes in hash-based collections.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 37 * hash + Objects.hashCode(this.deviceId);
        return hash;
    }

    /**
     * Compares deviceId only and requires the exact same class, so two registrations with
     * different database keys but the same deviceId are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DeviceRegistration other = (DeviceRegistration) obj;
        if (!Objects.equals(this.deviceId, other.deviceId)) {
            return false;
        }
        return true;
    }


    
}
