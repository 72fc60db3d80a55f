/*
 * Keeps per-host caches of the items that cloud agents report (users and groups, Confluence
 * spaces, Jira projects and security levels, Bitbucket repos, Alfresco aspects, Google Drive
 * labels, MIP labels) and asks those agents to send the items again on a schedule. Once init has
 * registered the bean on the MessageBus, each item event goes straight into its matching cache.
 * Session and credential events start, restart or cancel one repeating refresh per device on a
 * single scheduler thread. Each refresh only sends request messages through the device service's
 * out queue, and the agents' replies come back later as the item events. The public getters read
 * only what the caches hold and never start a fetch.
 */
package com.zenrelix.ascema.managerservice.controllers;

import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.AtlassianSpace;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.BitbucketRepo;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.CloudItemType;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraIssueSecurityLevel;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraProject;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.MIPLabel;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.GetAspectsServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.GetCloudItemsServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.GetCloudUsersServerMessage;
import com.zenrelix.ascema.indexingcommon.endpoint.alfresco.AspectTree;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.indexingcommon.endpoint.google.GoogleDriveLabel;
import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerevents.AlfrescoAspectsEvent;
import com.zenrelix.ascema.managerevents.AtlassianSpacesEvent;
import com.zenrelix.ascema.managerevents.BitBucketReposEvent;
import com.zenrelix.ascema.managerevents.CloudCredentialsChangeEvent;
import com.zenrelix.ascema.managerevents.CloudUsersAndGroupsEvent;
import com.zenrelix.ascema.managerevents.GoogleDriveLabelsEvent;
import com.zenrelix.ascema.managerevents.JiraProjectsEvent;
import com.zenrelix.ascema.managerevents.JiraSecuritySchemesEvent;
import com.zenrelix.ascema.managerevents.O365MipLabelsEvent;
import com.zenrelix.ascema.managerevents.SessionChangeEvent;
import com.zenrelix.ascema.managerservice.controllers.devices.DeviceService;
import com.zenrelix.ascema.managerservice.persist.cloudcache.AlfrescoAspectCache;
import com.zenrelix.ascema.managerservice.persist.cloudcache.BitbucketRepoCache;
import com.zenrelix.ascema.managerservice.persist.cloudcache.CloudUserGroupCache;
import com.zenrelix.ascema.managerservice.persist.cloudcache.ConfluenceSpaceCache;
import com.zenrelix.ascema.managerservice.persist.cloudcache.GoogleDriveLabelsCache;
import com.zenrelix.ascema.managerservice.persist.cloudcache.JiraProjectCache;
import com.zenrelix.ascema.managerservice.persist.cloudcache.JiraSecuritySchemeCache;
import com.zenrelix.ascema.managerservice.persist.cloudcache.O365MipLabelsCache;
import com.zenrelix.ascema.managerservice.rest.requests.o365.CloudUsersAndGroups;
import com.google.common.eventbus.Subscribe;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CloudItemsController {

    private static final Logger LOG = Logger.getLogger(CloudItemsController.class.getName());

    @Autowired
    private DeviceService devicesService;
    @Autowired
    private AlfrescoAspectCache aspects;
    @Autowired
    private BitbucketRepoCache repos;
    @Autowired
    private CloudUserGroupCache usersAndGroups;
    @Autowired
    private ConfluenceSpaceCache spaces;
    @Autowired
    private JiraProjectCache projects;
    @Autowired
    private JiraSecuritySchemeCache securitySchemes;
    @Autowired
    private GoogleDriveLabelsCache googleLabels;
    @Autowired
    private O365MipLabelsCache mipLabels;

    /**
     * One thread runs the refreshes for all devices, so two refreshes never overlap; destroy shuts
     * it down.
     */
    private final ScheduledExecutorService schedulerExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Maps a device id to its pending repeating refresh; scheduleRefresh cancels any existing
     * entry before adding one, so each device has at most one.
     */
    private final Map<String, ScheduledFuture<?>> agentToScheduledRefresh = new HashMap<>();

    @PostConstruct
    public void init() throws Exception {
        MessageBus.getBus().register(this);
    }

    /**
     * Unregistering comes before the shutdown so no further event can schedule work on the closing
     * executor; shutdownNow interrupts a running refresh and drops all pending ones.
     */
    @PreDestroy
    public void destroy() throws Exception {
        MessageBus.getBus().unregister(this);
        schedulerExecutor.shutdownNow();
    }

    /**
     * Each item event is handed unchanged to its cache, and the cache's add decides what is kept
     * or replaced for that host.
     */
    @Subscribe
    void handleAvailableUsersAndGroups(final CloudUsersAndGroupsEvent ev) {
        usersAndGroups.add(ev);
    }

    @Subscribe
    void handleAvailableSpaces(final AtlassianSpacesEvent ev) {
        spaces.add(ev);
    }

    @Subscribe
    void handleJiraProjectsAvailable(final JiraProjectsEvent ev) {
        projects.add(ev);
    }

    @Subscribe
    void handleJiraSecuritySchemesAvailable(final JiraSecuritySchemesEvent ev) {
        securitySchemes.add(ev);
    }


    @Subscribe
    void handleBitbucketReposAvailable(final BitBucketReposEvent ev) {
        repos.add(ev);
    }

    @Subscribe
    void handleNewAspects(final AlfrescoAspectsEvent ev) {
        aspects.add(ev);
    }

    @Subscribe
    void handleGoogleLabels(final GoogleDriveLabelsEvent ev) {
        googleLabels.add(ev);
    }

    @Subscribe
    void handleMipLabels(final O365MipLabelsEvent ev) {
        mipLabels.add(ev);
    }


    /**
     * Agent has come and gone - send/fetch cloud items on session change if needed
     *
     * @param ev
     */
    @Subscribe
    void handleSessionChange(final SessionChangeEvent ev) {
        LOG.log(Level.INFO, "session change {0}", ev.getReason());
        // ADDED and ALLOW start or restart the refresh, but only for a device that the lookup
        // finds; DENY and REMOVED cancel it; any other reason is only logged.
        switch (ev.getReason()) {
            case ADDED:
            case ALLOW: {
                final Optional<DeviceRegistration> opt = devicesService.getDeviceFromId(ev.getDeviceId(), false);
                if (opt.isPresent()) {
                    final DeviceRegistration agent = opt.get();
                    LOG.log(Level.INFO, "session change to {0} fetch cloud items if needed", ev.getReason());
                    scheduleRefresh(agent);
                }
                break;
            }
            case DENY:
            case REMOVED:
                // cancel(true) also interrupts a refresh that is running. Removing the entry lets
                // a later ADDED schedule a new one. The device's cached items are left in place.
                if (agentToScheduledRefresh.containsKey(ev.getDeviceId())) {
                    agentToScheduledRefresh.get(ev.getDeviceId()).cancel(true);
                    agentToScheduledRefresh.remove(ev.getDeviceId());
                }
                break;
            default:
                // don't care
                break;
        }
    }

    /**
     * Cloud credentials have changed, send/fetch cloud items
     *
     * @param ev
     */
    @Subscribe
    void handleCloudCredentialsChange(final CloudCredentialsChangeEvent ev) {
        LOG.log(Level.INFO, "credential change for {0} fetch cloud items if needed", ev.getDeviceRegistration().getDeviceId());
        // The cast requires the old credentials to be CloudCredentials. Clearing by the old host
        // stops items from the previous host being served once the device points somewhere else.
        if (ev.getOldCredentials().isPresent()) {
            clearCachesForHost(((CloudCredentials) ev.getOldCredentials().get()).getHost());
        }
        // The refresh is scheduled even when there were no old credentials, for example when a
        // device's credentials are set for the first time.
        scheduleRefresh(ev.getDeviceRegistration());
    }

    /**
     * Chooses which requests to send from the device type and returns once they are queued; the
     * replies arrive separately as the item events handled above.
     */
    private void sendForItems(final DeviceRegistration agent) {
        LOG.log(Level.INFO, "Send for items {0} of type {1}", new Object[]{agent.getHostname(), agent.getDeviceType()});
        switch (agent.getDeviceType()) {
            case ALFRESCO:
                devicesService.getOutQueue().sendMessage(agent.getDeviceId(), new GetAspectsServerMessage(), false);
                break;
            case ATLASSIAN: {
                // One Atlassian agent can have several subtypes, and each subtype adds its own
                // requests.
                final Set<PlatformSubType> types = agent.getDeviceSubTypesCollection();
                for (final PlatformSubType sub : types) {
                    // getUsers is reset for each subtype. With subtypes {CONFLUENCE, JIRA} the
                    // agent is sent the space request, a users request, the project and
                    // security-level requests and a second users request, in the set's iteration
                    // order. Bitbucket alone sends no users request.
                    boolean getUsers = false;
                    switch (sub) {
                        case BITBUCKET:
                            devicesService.getOutQueue().sendMessage(agent.getDeviceId(), new GetCloudItemsServerMessage(CloudItemType.BITBUCKET_REPO), false);
                            break;
                        case CONFLUENCE:
                            devicesService.getOutQueue().sendMessage(agent.getDeviceId(), new GetCloudItemsServerMessage(CloudItemType.CONFLUENCE_SPACE), false);
                            getUsers = true;
                            break;
                        case JIRA:
                            devicesService.getOutQueue().sendMessage(agent.getDeviceId(), new GetCloudItemsServerMessage(CloudItemType.JIRA_PROJECT), false);
                            devicesService.getOutQueue().sendMessage(agent.getDeviceId(), new GetCloudItemsServerMessage(CloudItemType.JIRA_SECURITY_LEVEL), false);
                            getUsers = true;
                            break;
                        default:
                            break;
                    }
                    if (getUsers) {
                        // Stored users and groups are loaded into the cache, when it is empty,
                        // before the fresh request goes out.
                        usersAndGroups.loadFromStoreIfEmpty(agent);
                        devicesService.getOutQueue().sendMessage(agent.getDeviceId(), new GetCloudUsersServerMessage(DeviceType.ATLASSIAN), false);
                    }
                }
                break;
            }
            // Google and O365 agents always get a users request as well as their label request.
            case GOOGLE:
                usersAndGroups.loadFromStoreIfEmpty(agent);
                devicesService.getOutQueue().sendMessage(agent.getDeviceId(), new GetCloudUsersServerMessage(DeviceType.GOOGLE), false);
                devicesService.getOutQueue().sendMessage(agent.getDeviceId(), new GetCloudItemsServerMessage(CloudItemType.GOOGLE_DRIVE_LABELS), false);
                break;
            case O365:
                usersAndGroups.loadFromStoreIfEmpty(agent);
                devicesService.getOutQueue().sendMessage(agent.getDeviceId(), new GetCloudUsersServerMessage(DeviceType.O365), false);
                devicesService.getOutQueue().sendMessage(agent.getDeviceId(), new GetCloudItemsServerMessage(CloudItemType.MIP_LABEL), false);
                break;
            // Any other device type is only logged, so such a schedule sends nothing.
            default:
                // don't care
                LOG.log(Level.INFO, "nothing to do for {0}", agent.getDeviceType());
                break;
        }
    }

    /**
     * Force a cache refresh out of schedule for the specified device
     *
     * @param deviceId
     * @return true if the device was found
     */
    public boolean forceCacheRefreshNow(final String deviceId) {
        // Sends the requests at once on the caller's thread and leaves the device's repeating
        // schedule as it is. An unknown device returns false and sends nothing.
        LOG.info("Force refresh");
        final Optional<DeviceRegistration> opt = devicesService.getDeviceFromId(deviceId, false);
        if (opt.isPresent()) {
            final DeviceRegistration agent = opt.get();
            sendForItems(agent);
            return true;
        }
        return false;
    }

    /**
     * Empties every cache type for the host, whatever kind of device used it; credential changes
     * call this with the old host.
     */
    public void clearCachesForHost(final String host) {
        usersAndGroups.clearForHost(host);
        spaces.clearForHost(host);
        projects.clearForHost(host);
        securitySchemes.clearForHost(host);
        repos.clearForHost(host);
        aspects.clearForHost(host);
        googleLabels.clearForHost(host);
        mipLabels.clearForHost(host);
    }

    /**
     * These getters return whatever the caches hold now, which may be empty or out of date until
     * an agent's reply arrives.
     */
    public CloudUsersAndGroups getUsersAndGroupsForHost(final String host) {
        return usersAndGroups.getUsersAndGroupsForHost(host);
    }

    public List<AtlassianSpace> getSpacesForHost(final String host) {
        return spaces.getForHost(host);
    }

    public List<JiraProject> getProjectsForHost(final String host) {
        return projects.getForHost(host);
    }

    public List<JiraIssueSecurityLevel> getSchemesForHost(final String host) {
        return securitySchemes.getForHost(host);
    }

    public List<BitbucketRepo> getReposForHost(final String host) {
        return repos.getForHost(host);
    }

    public AspectTree getAspectsForHost(final String host) {
        return aspects.getForHost(host);
    }

    public List<GoogleDriveLabel> getGoogleLabelsForHost(final String host) {
        return googleLabels.getForHost(host);
    }

    public List<MIPLabel> getO365MipLabelsForHost(final String host) {
        return mipLabels.getForHost(host);
    }

    /**
     * These MIP labels come from the cache's default set rather than from any host.
     */
    public List<MIPLabel> getDefaultMipLabels() {
        return mipLabels.getDefault();
    }

    /**
     * Always cancels the device's current schedule first. A device whose type is not cloud
     * therefore ends up with no schedule at all, because nothing new is added.
     */
    private void scheduleRefresh(final DeviceRegistration agent) {
        if (agentToScheduledRefresh.containsKey(agent.getDeviceId())) {
            agentToScheduledRefresh.get(agent.getDeviceId()).cancel(true);
            agentToScheduledRefresh.remove(agent.getDeviceId());
            LOG.log(Level.INFO, "Cancel old schedule for {0}", agent.getHostname());
        }
        if (agent.getDeviceType().isCloud()) {
            LOG.log(Level.INFO, "Schedule cloud items for {0}", agent.getHostname());
            // The first run comes 10 seconds after scheduling and then every 6 × 60 × 60 = 21600
            // seconds, which is six hours, at a fixed rate.
            agentToScheduledRefresh.put(agent.getDeviceId(), schedulerExecutor.scheduleAtFixedRate(() -> {
                // If a run threw, scheduleAtFixedRate would suppress every later run. Catching
                // RuntimeException keeps the device's six-hourly refresh alive after one failure.
                try {
                    sendForItems(agent);
                } catch (final RuntimeException e) {
                    LOG.log(Level.WARNING, "Scheduled cloud items request failed for " + agent.getHostname(), e);
                }
            }, 10L, 6L * 60L * 60L, TimeUnit.SECONDS));
        }
    }

}
