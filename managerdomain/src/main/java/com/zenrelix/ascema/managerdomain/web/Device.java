/*
 * A serializable, sortable view of a registered device for the web layer. buildFromDeviceReg
 * copies a DeviceRegistration into a new instance. Along the way it chooses a display name,
 * decodes cloud credentials for cloud devices, collects sub-types only for Atlassian devices,
 * keeps only sync-folder display names and computes the days since the device was last seen. The
 * rest is plain getters and setters. compareTo orders devices by description or cloud name, then
 * hostname, then IP address.
 */
package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;
import com.zenrelix.ascema.endpointcommon.domain.SyncFolder;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

public class Device implements Serializable, Comparable<Device> {
	private static final long		serialVersionUID	= 1L;
	
	/**
	 * Most string fields start as empty strings, so a new Device reports empty text rather than
	 * null until a setter or buildFromDeviceReg stores a null.
	 */
	private String					displayName				= "";
	private String					deviceUserName			= "";
	private String					deviceDescription			= "";
	private String					hostname					= "";
	private String					deviceDescriptionOrCloudName = "";
	private String					deviceId					= "";
	private String					userEmail					= "";
	private String					ipaddress					= "";
	/**
	 * Holds the DeviceType ordinal rather than the enum, defaulting to ENDPOINT's position, so
	 * readers must decode it by position in DeviceType.
	 */
	private int						deviceType				= DeviceType.ENDPOINT.ordinal();
	/**
	 * Null on a new Device. buildFromDeviceReg installs an empty list before adding to it, so
	 * adding through getDeviceSubTypes works only after that or after setDeviceSubTypes.
	 */
	private List<Integer>			deviceSubTypes;
	private String					os						= "";
	private String					arch						= "";
	private boolean					validated					= false;
	private boolean					connected;
	/**
	 * Starts as an empty list so that addSyncFolder works on a fresh Device. If setSyncFolders
	 * stores null, the next addSyncFolder throws.
	 */
	private List<String>			syncFolders				= new ArrayList<String>();
	private String					managerName;
	private String					managerUUID;
	private boolean					followNetworkShares;
	private LocalDate				lastSeen;
	/**
	 * Counted once, when the object is built, from lastSeen to that day. It does not change
	 * afterwards, so it falls behind if the object is kept across days.
	 */
	private int					numDaysSinceLastSeen;
	private String[]				groups;
	private String					credentialsDisplayName	= "";
	private String					credentialsHostName		= "";
	private String					agentVersion;
	private WebQuietTimeConfiguration	quietTimes;
	private List<String>			dbDrivers;


	/**
	 * Copies a registration field by field into a new Device. Order matters in one place:
	 * deviceDescriptionOrCloudName is set before the display name because it is the display name's
	 * fallback. The registration's type, sync folders, last-seen date, driver collection and
	 * expanded quiet time are all used without null checks, so the registration must supply them.
	 */
	public static Device buildFromDeviceReg(DeviceRegistration reg) {
		Device ret = new Device();
		ret.setConnected(reg.isConnected());
		ret.setDeviceDescription(reg.getDeviceDescription());
		ret.setHostname(reg.getHostname());
		ret.setDeviceDescriptionOrCloudName(reg.deviceDescriptionOrCloudName());
		// Uses the registration's own display name when it is non-null and non-empty. Otherwise it
		// uses the description or cloud name copied just above. Example: a null display name with
		// cloud name "Docs" gives displayName "Docs".
		if (reg.getDisplayName() != null && !reg.getDisplayName().isEmpty())
			ret.setDisplayName(reg.getDisplayName());
		else
			ret.setDisplayName(ret.getDeviceDescriptionOrCloudName());
		ret.setDeviceId(reg.getDeviceId());
		ret.setDeviceUserName(reg.getDeviceUserName());
		ret.setIpaddress(reg.getIpaddress());
		ret.setUserEmail(reg.getUserEmail());
		ret.setValidated(reg.isValidated());
		ret.setDeviceType(reg.getDeviceType().ordinal());
		// Every built device gets a fresh empty sub-type list. Only the Atlassian branch below
		// adds entries to it.
		ret.setDeviceSubTypes(new ArrayList<Integer>());
		ret.setAgentVersion(reg.getVersion());
		// Credentials are parsed only for cloud device types, and only when the JSON is non-null
		// and non-empty. Otherwise the credentials display name and host keep their empty-string
		// defaults.
		if (reg.getDeviceType().isCloud()) {
			String ccJson = reg.getCloudCredentials();
			if (ccJson != null && !ccJson.isEmpty()) {
				CloudCredentials cc = CloudCredentials.fromJSON(ccJson);
				ret.setCredentialsDisplayName(cc.getDisplayName());
				ret.setCredentialsHostName(cc.getHost());
			}
			if (reg.getDeviceType().equals(DeviceType.ATLASSIAN)) {
				// Null entries are skipped. The rest are stored as PlatformSubType ordinals, in
				// the collection's iteration order.
				for(PlatformSubType t : reg.getDeviceSubTypesCollection()) {
					if (t != null)
						ret.getDeviceSubTypes().add(Integer.valueOf(t.ordinal()));
				}
			}
		}
		ret.setOs(reg.getOs());
		ret.setArch(reg.getArch());
		// Keeps only each folder's display name, appended in iteration order to the list that
		// started empty.
		for(SyncFolder sf : reg.getSyncFolders()) {	
			ret.addSyncFolder(sf.getDisplayName());
		}
		ret.setManagerName(reg.getManagerName());
		ret.setManagerUUID(reg.getManagerUUID());
		ret.setFollowNetworkShares(reg.isFollowNetworkShares());
		ret.setLastSeen(reg.getLastSeen());
		// Counts whole days from lastSeen to today's date in the JVM default time zone. For
		// example, a device last seen three days ago gives 3, and a future date gives a negative
		// number. A null lastSeen throws NullPointerException. The long result is cast to int.
		long daysBetween = ChronoUnit.DAYS.between(reg.getLastSeen(), LocalDate.now());
		ret.setNumDaysSinceLastSeen((int)daysBetween);
		ret.setGroups(reg.getTags());
		ret.setQuietTimes(WebQuietTimeConfiguration.fromConfig(reg.getExpandedQuietTime()));
		// Keeps only the drivers' display names as reported by the registration's driver
		// collection.
		ret.setDbDrivers(reg.getDBDriverCollection().getDriverDisplayNames());

		return ret;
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

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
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

	public boolean isValidated() {
		return validated;
	}

	public void setValidated(boolean validated) {
		this.validated = validated;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}


	public int getDeviceType() {
		return deviceType;
	}


	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}


	public List<Integer> getDeviceSubTypes() {
		return deviceSubTypes;
	}


	public void setDeviceSubTypes(List<Integer> deviceSubTypes) {
		this.deviceSubTypes = deviceSubTypes;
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


	public String getCredentialsDisplayName() {
		return credentialsDisplayName;
	}


	public void setCredentialsDisplayName(String credentialsDisplayName) {
		this.credentialsDisplayName = credentialsDisplayName;
	}


	public String getCredentialsHostName() {
		return credentialsHostName;
	}


	public void setCredentialsHostName(String credentialsHostName) {
		this.credentialsHostName = credentialsHostName;
	}


	public String getAgentVersion() {
		return agentVersion;
	}


	public void setAgentVersion(String agentVersion) {
		this.agentVersion = agentVersion;
	}


	public List<String> getSyncFolders() {
		return syncFolders;
	}


	public void setSyncFolders(List<String> syncFolders) {
		this.syncFolders = syncFolders;
	}
	
	/**
	 * Appends without checking for duplicates, so the same folder name can appear more than once.
	 */
	public void addSyncFolder(String s) {
		syncFolders.add(s);
	}


	public String getHostname() {
		return hostname;
	}


	public void setHostname(String hostname) {
		this.hostname = hostname;
	}


	public String getDeviceDescriptionOrCloudName() {
		return deviceDescriptionOrCloudName;
	}


	public void setDeviceDescriptionOrCloudName(String deviceDescriptionOrCloudName) {
		this.deviceDescriptionOrCloudName = deviceDescriptionOrCloudName;
	}


	public String getManagerName() {
		return managerName;
	}


	public void setManagerName(String managerName) {
		this.managerName = managerName;
	}


	public String getManagerUUID() {
		return managerUUID;
	}


	public void setManagerUUID(String managerUUID) {
		this.managerUUID = managerUUID;
	}


	public boolean isFollowNetworkShares() {
		return followNetworkShares;
	}


	public void setFollowNetworkShares(boolean followNetworkShares) {
		this.followNetworkShares = followNetworkShares;
	}


	public void setLastSeen(LocalDate lastSeen) {
		this.lastSeen = lastSeen;
	}


	public void setNumDaysSinceLastSeen(int numDaysSinceLastSeen) {
		this.numDaysSinceLastSeen = numDaysSinceLastSeen;
	}


	public LocalDate getLastSeen() {
		return lastSeen;
	}


	public int getNumDaysSinceLastSeen() {
		return numDaysSinceLastSeen;
	}


	public String[] getGroups() {
		return groups;
	}


	public void setGroups(String[] groups) {
		this.groups = groups;
	}


	public WebQuietTimeConfiguration getQuietTimes() {
		return quietTimes;
	}


	public void setQuietTimes(WebQuietTimeConfiguration quietTimes) {
		this.quietTimes = quietTimes;
	}

	public List<String> getDbDrivers() {
		return dbDrivers;
	}

	public void setDbDrivers(List<String> dbDrivers) {
		this.dbDrivers = dbDrivers;
	}


	public String getDisplayName() {
		return displayName;
	}


	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Compares the first field that is non-null on both devices: description or cloud name, then
	 * hostname, then IP address, as case-sensitive string comparisons. Example: if one description
	 * is null but both hostnames are set, the hostnames decide. If no pair is non-null on both
	 * sides, the result is 0, so the devices rank equal. equals is not overridden, so two devices
	 * that compare as 0 are still distinct objects.
	 */
	@Override
	public int compareTo(Device o) {
		if (deviceDescriptionOrCloudName != null && o.deviceDescriptionOrCloudName != null) {
			return deviceDescriptionOrCloudName.compareTo(o.deviceDescriptionOrCloudName);
		} else if (hostname != null && o.hostname != null) {
			return hostname.compareTo(o.hostname);
		} else if (ipaddress != null && o.ipaddress != null) {
			return ipaddress.compareTo(o.ipaddress);
		} else {
			return 0;
		}
	}
}
