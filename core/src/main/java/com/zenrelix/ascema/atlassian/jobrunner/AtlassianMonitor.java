/*
 * Connects to Atlassian sites (Confluence, Jira, Jira Service Management and Bitbucket) and
 * reports their connection status, spaces, projects, service desks, security levels, repositories,
 * users and groups to the server through the client from IEndpointClientFac. A non-transient
 * instance registers on the shared EventBus, so each @Subscribe handler runs when its event is
 * posted. Most handlers read the stored Atlassian credentials from SettingsFile, check them with
 * allCredentialsSet, open a REST client from AtlassianRestFactory in try-with-resources, and hand
 * the result to a send method that forwards it to the client if one exists. The volatile stop flag
 * set by stop() turns later sends into no-ops and cuts a running user listing short.
 */
package com.zenrelix.ascema.atlassian.jobrunner;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest.BitBucketRepoUserGroupCache;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest.BitBucketRest;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.UserGroupSpaceCache;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.BaseContent;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Group;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Space;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.User;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.UserCollection;
import com.zenrelix.ascema.atlassian.jobrunner.jira.rest.JiraRest;
import com.zenrelix.ascema.atlassian.jobrunner.jira.rest.JiraUserGroupSpaceCache;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.IssueSecurityLevel;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.IssueSecurityScheme;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.IssueSecuritySchemeCollection;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.rest.JiraServiceManagementRest;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.ServiceDesk;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianCloudEmailFetcher;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianRestFactory;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.events.CheckAtlassianPathEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.events.GetAtlassianSpacesEvent;
import com.zenrelix.ascema.core.events.GetBitbucketReposEvent;
import com.zenrelix.ascema.core.events.GetCloudUsersEvent;
import com.zenrelix.ascema.core.events.GetJiraProjectsEvent;
import com.zenrelix.ascema.core.events.GetJiraSecuritySchemesEvent;
import com.zenrelix.ascema.core.events.GetJiraServiceDesksEvent;
import com.zenrelix.ascema.core.events.TestConnectAppEvent;
import com.zenrelix.ascema.core.jobrunner.ICloudMonitor;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.core.serverconnection.IEndpointClientFac;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.AtlassianSpace;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.BitbucketRepo;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraIssueSecurityLevel;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraProject;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraServiceDesk;
import com.zenrelix.ascema.indexingcommon.endpoint.atlassian.ConnectAppConfiguration;
import com.zenrelix.ascema.indexingcommon.endpoint.atlassian.ConnectAppTestResults;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudGroup;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudUser;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.ConnectionStatus;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Serves as the ATLASSIAN cloud monitor; setConnection and testConnection are called directly,
 * while the listing and check methods run only as event subscribers.
 */
public class AtlassianMonitor implements ICloudMonitor {
    private static final Logger LOG = Logger.getLogger(AtlassianMonitor.class.getName());
    
    /**
     * getClient may return empty; every send below then silently skips the delivery, so handlers
     * still finish but the server receives nothing.
     */
    private final IEndpointClientFac serverConnection;
    /**
     * Volatile because stop() may run on a different thread from a handler; send methods and
     * getUsersInGroup read it at each step, so a stopped monitor sends nothing further.
     */
    private volatile boolean stop = false;
    /**
     * A transient instance never registers with the EventBus, so it receives no events and is used
     * only through its direct methods such as testConnection.
     */
    private final boolean isTransient;
    
    public AtlassianMonitor(IEndpointClientFac serverConnection, boolean isTransient) {
        this.serverConnection = serverConnection;
        this.isTransient = isTransient;
        // Registration is what connects the @Subscribe methods below to posted events; a transient
        // monitor skips it.
        if (!isTransient) {
            EventBus.eventBus.register(this);
        }
    }

    @Override
    public void stop() {
        LOG.info("stop atlassian monitor");
        // Mirrors the constructor, so only an instance that was registered is unregistered.
        if (!isTransient) {
            EventBus.eventBus.unregister(this);
        }
        // Handlers already running are not interrupted; they see the flag at their next stop check
        // and stop sending.
        stop = true;
    }

    @Override
    public MonitorType getType() {
        return MonitorType.ATLASSIAN;
    }

    @Override
    public boolean setConnection(CloudCredentials newCreds) {
        SettingsFile settings = SettingsFile.getInstance();
        boolean changedHost = false;
        boolean haveExistingCredentials = false;
        // Empty credentials save nothing, but they still reach the cache clearing below because
        // haveExistingCredentials stays false.
        if (!newCreds.areEmptyCredentails()) {
            LOG.log(Level.INFO, "Set atlassian credentials host is {0}", newCreds.getHost());
            Optional<CloudCredentials> existingOpt = getCurrentAtlassianCredentials();
            if (existingOpt.isPresent()) {
                haveExistingCredentials = true;
                // changedHost can only become true when credentials were already stored;
                // first-time credentials are handled by the !haveExistingCredentials test further
                // down.
                if (!newCreds.getHost().equals(existingOpt.get().getHost())) {
                    changedHost = true;
                }
            }
            String host = newCreds.getHost();
            String user = newCreds.getUser();
            String pwd = newCreds.getPwd();
            boolean cloud = newCreds.isIsCloud();
            Set<PlatformSubType> subs = newCreds.getSubTypes();
            // Example: new credentials with password "" while a stored password exists keep the
            // stored password; with nothing stored, the empty password is saved as sent.
            if (pwd.isEmpty() && haveExistingCredentials) {
                pwd = existingOpt.get().getPwd();
            }
            if (subs.isEmpty() && haveExistingCredentials) {
                subs = existingOpt.get().getSubTypes();
            }
            // The cloud flag and user always come from the new credentials; only the password and
            // subtypes can fall back to the stored ones.
            CloudCredentials credentials = CloudCredentials.createForAtlassian(host, user, pwd, subs, cloud);
            settings.setCloudCredentials(credentials);
        }
        // a new host or first credentials invalidate the cached users, groups and spaces
        if (changedHost || !haveExistingCredentials) {
            // Settings are read again so the caches cleared match the subtypes just saved. If the
            // new credentials were empty, this is the old stored set; if nothing is stored, no
            // cache is cleared.
            Optional<CloudCredentials> existingOpt = getCurrentAtlassianCredentials();
            if (existingOpt.isPresent()) {
                if (isConfluenceAgent(existingOpt.get())) {
                    UserGroupSpaceCache.clearCaches();
                }
                if (isJiraAgent(existingOpt.get())) {
                    JiraUserGroupSpaceCache.clearCaches();
                }
                if (isBitBucketAgent(existingOpt.get())) {
                    BitBucketRepoUserGroupCache.clearCaches();
                }
            }
        }
        return true;
    }

    @Override
    public boolean testConnection(CloudCredentials cc) {
        if (cc.areEmptyCredentails()) { // fall back to the stored credentials when empty ones are sent
            Optional<CloudCredentials> existingOpt = getCurrentAtlassianCredentials();
            if (!existingOpt.isPresent()) {
                LOG.warning("no credentials set, and empty credentials sent in test credentials");
                return false;
            }
            cc = existingOpt.get();
        }
            
        // Incomplete credentials skip every network test; the else branch reports failure instead.
        boolean ok = allCredentialsSet(cc);
        List<ConnectionStatus> connectionStatuses = new ArrayList<>();
        boolean oneOK = false;
        if (ok) {
            if (isConfluenceAgent(cc)) {
                ConnectionStatus status = testConfluenceConnection(cc);
                connectionStatuses.add(status);
                if (status.isStatus()) {
                    oneOK = true;
                }
            }
            if (isJiraAgent(cc)) {
                ConnectionStatus status = testJiraConnection(cc);
                connectionStatuses.add(status);
                if (status.isStatus()) {
                    oneOK = true;
                }
            }
            if (isBitBucketAgent(cc)) {
                ConnectionStatus status = testBitbucketConnection(cc);
                connectionStatuses.add(status);
                if (status.isStatus()) {
                    oneOK = true;
                }
            }
            if (isJiraServiceManagementAgent(cc)) {
                ConnectionStatus status = testJiraServiceManagementConnection(cc);
                connectionStatuses.add(status);
                if (status.isStatus()) {
                    oneOK = true;
                }
            }
        }
        else {
            // One failing status is added for every PlatformSubType value, not only the configured
            // ones. Each carries the reason "No credentials".
            for(PlatformSubType t: PlatformSubType.values()) {
                connectionStatuses.add(new ConnectionStatus(
                        cc.getDisplayName(), cc.getHost(), t, "No credentials", false));
            }
        }
        // Statuses are sent even when every test failed; with no client, only the return value
        // reports the outcome.
        Optional<IEndpointClient> client = serverConnection.getClient();
        if (client.isPresent()) {
            client.get().sendMultiple3rdPartyConnectionStatus(connectionStatuses);
        }
        return oneOK;
    }
    
    /**
     * Opening the REST client is the test itself: the factory throws
     * NoAtlassianConnectionException when it cannot connect, and try-with-resources closes the
     * client at once. On failure the reason is the factory's last recorded error, so it depends on
     * the failing call having just set it.
     */
    private ConnectionStatus testConfluenceConnection(CloudCredentials cc) {
        String reason = ""; 
        boolean ok = true;
        try (ConfluenceRestBase rest = AtlassianRestFactory.getConfluence(cc)) {
            System.err.println("Test confluence connection OK " + rest.getHost());
        } catch (NoAtlassianConnectionException ex) {
            LOG.info(ex.getMessage());
            reason = AtlassianRestFactory.getLasterror();
            ok = false;
        }
        return new ConnectionStatus(
                        cc.getDisplayName(), cc.getHost(), PlatformSubType.CONFLUENCE, reason, ok);
    }
    
     /**
      * Same pattern as testConfluenceConnection, reporting under the JIRA subtype.
      */
     private ConnectionStatus testJiraConnection(CloudCredentials cc) {
        String reason = ""; 
        boolean ok = true;
        try (JiraRest rest = AtlassianRestFactory.getJira(cc)) {
            System.err.println("Test jira connection OK " + rest.getHost());
        } catch (NoAtlassianConnectionException ex) {
            LOG.info(ex.getMessage());
            reason = AtlassianRestFactory.getLasterror();
            ok = false;
        }
        return new ConnectionStatus(
                        cc.getDisplayName(), cc.getHost(), PlatformSubType.JIRA, reason, ok);
    }
     
    /**
     * Same pattern as testConfluenceConnection, reporting under the JIRA_SERVICE_MANAGEMENT
     * subtype.
     */
    private ConnectionStatus testJiraServiceManagementConnection(CloudCredentials cc) {
        String reason = ""; 
        boolean ok = true;
        try (JiraServiceManagementRest rest = AtlassianRestFactory.getJiraServiceManagement(cc)) {
            System.err.println("Test jira service management connection OK " + rest.getHost());
        } catch (NoAtlassianConnectionException ex) {
            LOG.info(ex.getMessage());
            reason = AtlassianRestFactory.getLasterror();
            ok = false;
        }
        return new ConnectionStatus(
                        cc.getDisplayName(), cc.getHost(), PlatformSubType.JIRA_SERVICE_MANAGEMENT, reason, ok);
    }
     
     /**
      * Same pattern as testConfluenceConnection, reporting under the BITBUCKET subtype.
      */
     private ConnectionStatus testBitbucketConnection(CloudCredentials cc) {
        String reason = ""; 
        boolean ok = true;
        try (BitBucketRest rest = AtlassianRestFactory.getBitBucket(cc)) {
            System.err.println("Test bitbucket connection OK " + rest.getHost());
        } catch (NoAtlassianConnectionException ex) {
            LOG.info(ex.getMessage());
            reason = AtlassianRestFactory.getLasterror();
            ok = false;
        }
        return new ConnectionStatus(
                        cc.getDisplayName(), cc.getHost(), PlatformSubType.BITBUCKET, reason, ok);
    }

    @Subscribe
    void getRepositories(GetBitbucketReposEvent ev) {
        if (!SettingsFile.getInstance().getPreCache()) {
            LOG.info("Not sending repositories - precache is set to false");
            return;
        }
        Optional<CloudCredentials> existingOpt = getCurrentAtlassianCredentials();
        if (existingOpt.isEmpty()) {
            LOG.info("no stored credentials in getRepositories");
            return;
        }
        CloudCredentials cc = existingOpt.get();
        LOG.info("Get repositories");
        boolean ok = allCredentialsSet(cc);
        if (!ok) {
            sendRepos(Collections.emptySet(), ""); // disconnected - still send empty values
            return;
        }
        // The no-argument factory call is used here, unlike the test methods that pass cc; the
        // host reported with the result still comes from cc.
        try (BitBucketRest rest = AtlassianRestFactory.getBitBucket()) {
            // Repositories come through BitBucketRepoUserGroupCache, which setConnection clears
            // when the host changes.
            Set<BitbucketRepo> ret = BitBucketRepoUserGroupCache.getAllRepositories(rest);
            sendRepos(ret, cc.getHost());
        } catch (NoAtlassianConnectionException ex) {
            // disconnected - still send empty values
            sendRepos(Collections.emptySet(), "");
            LOG.info(ex.getMessage());
        }
    }
    
    @Subscribe
    void getSecuritySchemes(GetJiraSecuritySchemesEvent ev) {
        if (!SettingsFile.getInstance().getPreCache()) {
            LOG.info("Not sending security schemes - precache is set to false");
            return;
        }
        LOG.info("Get security schemes");
        Optional<CloudCredentials> existingOpt = getCurrentAtlassianCredentials();
        if (existingOpt.isEmpty()) {
            LOG.info("no stored credentials in getSecuritySchemes");
            return;
        }
        boolean ok = allCredentialsSet(existingOpt.get());
        if (!ok) {
            sendSecurityLevels(new IssueSecuritySchemeCollection(), 
                "", null); // disconnected - still send empty values for the security schemes
            return;
        }
        try (JiraRest rest = AtlassianRestFactory.getJira()) {
            Optional<IssueSecuritySchemeCollection> opt = Optional.empty();
            try {
                // A server error (FiveHundredException) is logged and leaves opt empty, which
                // falls into the empty-collection branch below.
                opt = rest.getIssueSecuritySchemes();
            } catch (FiveHundredException ex) {
                // Logger.getLogger with this class name returns the same named logger that LOG
                // holds.
                java.util.logging.Logger.getLogger(AtlassianMonitor.class.getName()).log(Level.WARNING, null, ex);
            }
            if (opt.isPresent()) {
                // The host here comes from the REST client, whereas most other handlers report the
                // stored credentials' host.
                sendSecurityLevels(opt.get(), rest.getHost(), rest);
            }
            else {
                LOG.info("failed to fetch security schemes");
                // rest is non-null here, but the empty collection still produces an empty level
                // set with a blank host.
                sendSecurityLevels(new IssueSecuritySchemeCollection(), "", rest);
            }
        } catch (NoAtlassianConnectionException ex) {
            // disconnected - still send empty values
            sendSecurityLevels(new IssueSecuritySchemeCollection(), "", null);
            LOG.info(ex.getMessage());
        }
    }
    
     @Subscribe
    void getJiraServiceDesks(GetJiraServiceDesksEvent ev) {
        if (!SettingsFile.getInstance().getPreCache()) {
            LOG.info("Not sending service desks - precache is set to false");
            return;
        }
        LOG.info("Get Service Desks");
        Optional<CloudCredentials> existingOpt = getCurrentAtlassianCredentials();
        if (existingOpt.isEmpty()) {
            LOG.info("no stored credentials in getJiraServiceDesks");
            return;
        }
        CloudCredentials cc = existingOpt.get();
        boolean ok = allCredentialsSet(cc);
        if (!ok) {
            sendServiceDesks(Collections.emptyList(), ""); // disconnected - still send empty values
            return;
        }
        try (JiraServiceManagementRest rest = AtlassianRestFactory.getJiraServiceManagement()) {
            // The name suggests paging beyond the first batch of desks; the whole list is sent in
            // one call.
            List<ServiceDesk> ret = rest.getAllServiceDesksIncludingMore();
            if (ret.isEmpty()) {
                java.util.logging.Logger.getLogger(AtlassianMonitor.class.getName()).log(Level.WARNING, 
                        "Failed to find any service desks in monitor");
            }
            sendServiceDesks(ret, cc.getHost());
        } catch (NoAtlassianConnectionException ex) {
            // disconnected - still send empty values
            sendServiceDesks(Collections.emptyList(), "");
            LOG.info(ex.getMessage());
        }
    }
    
    @Subscribe
    void getProjects(GetJiraProjectsEvent ev) {
        if (!SettingsFile.getInstance().getPreCache()) {
            LOG.info("Not sending projects - precache is set to false");
            return;
        }
        
        LOG.info("Get projects");
        Optional<CloudCredentials> existingOpt = getCurrentAtlassianCredentials();
        if (existingOpt.isEmpty()) {
            LOG.info("no stored credentials in getProjects");
            return;
        }
        CloudCredentials cc = existingOpt.get();
        boolean ok = allCredentialsSet(cc);
        if (!ok) {
            sendProjects(Collections.emptySet(), ""); // disconnected - still send empty values
            return;
        }
        try (JiraRest rest = AtlassianRestFactory.getJira()) {
            // service management projects are reported as service desks, not as projects
            Set<String> serviceManagementProjectIds = new HashSet<>();
            // Service desks are fetched through the Jira client's JSM API so their project ids can
            // be matched against the Jira project list.
            List<ServiceDesk> desks = rest.getJSMAPI().getAllServiceDesksIncludingMore();
            for (ServiceDesk desk:desks) {
                serviceManagementProjectIds.add(desk.getProjectId());
            }
            Set<JiraProject> projects = JiraUserGroupSpaceCache.getAllProjects(rest);
            // Example: a desk with projectId "10001" removes the project whose id is "10001";
            // projects with no matching desk remain.
            projects.removeIf(p -> serviceManagementProjectIds.contains(p.getId()));
            sendProjects(projects, cc.getHost());
        } catch (NoAtlassianConnectionException ex) {
            // disconnected - still send empty values
            sendProjects(Collections.emptySet(), "");
            LOG.info(ex.getMessage());
        }
    }
    
    @Subscribe
    void getSpaces(GetAtlassianSpacesEvent ev) {
        if (!SettingsFile.getInstance().getPreCache()) {
            LOG.info("Not sending spaces - precache is set to false");
            return;
        }
        LOG.info("get spaces");
        Optional<CloudCredentials> existingOpt = getCurrentAtlassianCredentials();
        if (existingOpt.isEmpty()) {
            LOG.info("no stored credentials in getSpaces");
            return;
        }
        CloudCredentials cc = existingOpt.get();
        boolean ok = allCredentialsSet(cc);
        if (!ok) {
            sendSpaces(Collections.emptySet(), ""); // disconnected - still send empty values
            return;
        }
        try (ConfluenceRestBase rest = AtlassianRestFactory.getConfluence()) {
            Set<AtlassianSpace> rootFolders = new HashSet<>();
            List<Space> spaces = UserGroupSpaceCache.getSpaces(rest);
            // A connected site with no spaces sends an empty set with the real host, unlike the
            // disconnected case, which sends a blank host.
            if (spaces.isEmpty()) {
                sendSpaces(Collections.emptySet(), cc.getHost());
                return;
            }
            for(Space space: spaces) {
                    // Each space keeps its id, key, name and type; the host is taken from the
                    // stored credentials, so all spaces from one call share it.
                    AtlassianSpace atlassianspace = 
                    new AtlassianSpace(space.getId(), space.getKey(), space.getName(), 
                            space.getType(), existingOpt.get().getHost());
                    rootFolders.add(atlassianspace);
            }
            LOG.log(Level.INFO, "Found {0} spaces", rootFolders.size());
            sendSpaces(rootFolders, cc.getHost());
        } catch (NoAtlassianConnectionException ex) {
            // disconnected - still send empty values
            sendSpaces(Collections.emptySet(), "");
            LOG.info(ex.getMessage());
        }
    }
    
    @Subscribe
    void checkPath(CheckAtlassianPathEvent ev) {
        if (ev.getPath().isBlank()) {
            sendPathStatus(false, "invalid path", ev.getPath());
            return;
        }
        Optional<CloudCredentials> existingOpt = getCurrentAtlassianCredentials();
        if (existingOpt.isEmpty()) {
            LOG.info("no stored credentials in getPath");
            return;
        }
        boolean ok = allCredentialsSet(existingOpt.get());
        if (!ok) {
            sendPathStatus(false, "no credentials to connect to atlassian", ev.getPath());
            return;
        }
        try (ConfluenceRestBase rest = AtlassianRestFactory.getConfluence()) {
            Optional<BaseContent> opt = Optional.empty();
            try {
                // A server error is logged and leaves opt empty, so it is reported as "Not Found",
                // the same as a missing page.
                opt = rest.getPageFromPath(ev.getPath());
            } catch (FiveHundredException ex) {
                java.util.logging.Logger.getLogger(AtlassianMonitor.class.getName()).log(Level.WARNING, null, ex);
            }
            boolean pathExists = opt.isPresent();
            String reason = "";
            if (!pathExists) {
                reason = "Not Found";
            }
            sendPathStatus(pathExists, reason, ev.getPath());
        } catch (NoAtlassianConnectionException ex) {
            // Connection failures report the factory's last recorded error as the reason, instead
            // of "Not Found".
            sendPathStatus(false, AtlassianRestFactory.getLasterror(), ev.getPath());
            LOG.info(ex.getMessage());
        }
    }

    /**
     * Sends the groups first, then the users in batches as they are found.
     * @param ev 
     */
    @Subscribe
    void getUsersAndGroups(GetCloudUsersEvent ev) {
        // As in the other handlers, a disabled precache means no users or groups are fetched or
        // sent.
        if (!SettingsFile.getInstance().getPreCache()) {
            LOG.info("Not sending users and groups - precache is set to false");
            return;
        }

        LOG.info("Get users and groups");
        Optional<CloudCredentials> existingOpt = getCurrentAtlassianCredentials();
        if (existingOpt.isEmpty()) {
            LOG.info("no stored credentials in getUsersAndGroups");
            return;
        }
        boolean ok = allCredentialsSet(existingOpt.get());
        // Unlike the other handlers, incomplete credentials return without sending anything, not
        // even an empty result.
        if (!ok) {
            return;
        }
        CloudCredentials cc = existingOpt.get();
        if (isConfluenceAgent(cc)) {
            try (ConfluenceRestBase rest = AtlassianRestFactory.getConfluence()) {
                // Members of this group are sent before those of any other group.
                final String CONFLUENCE_USERS_GROUP = "confluence-users";
                Group confluenceUsersGroup = null;
                Set<CloudGroup> retGroup = new HashSet<>();
                List<Group> confCroups = UserGroupSpaceCache.getGroups(rest);
                for (Group g: confCroups) {
                    if (g.getName().equals(CONFLUENCE_USERS_GROUP)) {
                        confluenceUsersGroup = g;
                    }
                    // The group name is used both as the group's name and as its id; the
                    // description is left empty.
                    CloudGroup cg = new CloudGroup(g.getName(), "", g.getName(), existingOpt.get().getHost());
                    retGroup.add(cg);
                }
                LOG.log(Level.INFO, "Found {0} groups", retGroup.size());
                // Groups go out in a single batch with clear set to true; every later user batch
                // passes false.
                sendUsersAndGroups(Collections.emptySet(), retGroup, existingOpt.get(), true, false);

                // users are collected group by group, the 'confluence-users' group first, then the others
                Set<User> allUsers = new HashSet<>(); // to avoid sending a user again who belongs to several groups
                // allUsers is shared across every group, so a user in several groups is fetched
                // and sent only once, under the first group processed.
                if (confluenceUsersGroup != null) {
                    Set<CloudUser> retUserSet = new HashSet<>();
                    // getUsersInGroup sends full batches of 1000 itself and leaves the remainder
                    // in retUserSet, which is sent here.
                    getUsersInGroup(rest, confluenceUsersGroup, retUserSet, allUsers, cc);
                    if (!retUserSet.isEmpty()) {
                        LOG.log(Level.INFO, "Found last {0} users for group {1}", new Object[]{retUserSet.size(), CONFLUENCE_USERS_GROUP});
                        sendUsersAndGroups(retUserSet, Collections.emptySet(), cc, false, false);
                    }
                }
                // The remaining groups are walked in the order UserGroupSpaceCache returned them,
                // skipping the group already handled above.
                confCroups.stream().forEach((g) -> {
                    if (!g.getName().equals(CONFLUENCE_USERS_GROUP)) {
                        Set<CloudUser> retUserSet = new HashSet<>();
                        getUsersInGroup(rest, g, retUserSet, allUsers, cc);
                        if (!retUserSet.isEmpty()) {
                            LOG.log(Level.INFO, "Found last {0} users for group {1}", new Object[]{retUserSet.size(), g.getName()});
                            sendUsersAndGroups(retUserSet, Collections.emptySet(), cc, false, false);
                        }
                    }
                });
                LOG.info("done sending users");
                sendUsersAndGroups(Collections.emptySet(), Collections.emptySet(), 
                    cc, false, true); // true is for put the server into monitoring mode
            } catch (NoAtlassianConnectionException ex) {
                // disconnected - no users sent
                LOG.info(ex.getMessage());
                // Groups may already have been sent at this point, but the final monitoring-mode
                // call is not made.
                return;
            }
        }
        else { // not a confluence agent - send empty users and groups
            // Without Confluence, one empty call both clears and enters monitoring mode.
            sendUsersAndGroups(Collections.emptySet(), Collections.emptySet(), cc, true, true);
        }
    }
    
    @Subscribe
    void testConnectApp(TestConnectAppEvent ev) {
        ConnectAppConfiguration config = ev.getConfig();
        ConnectAppTestResults ret = new ConnectAppTestResults(config.getHost());
        AtlassianCloudEmailFetcher fetcher = new AtlassianCloudEmailFetcher(config);
        try {
            List<String> emails = fetcher.test();
            // The test fails only when the fetcher reports an error and found no emails; emails
            // found alongside an error still count as ok.
            if (!fetcher.getLastError().isEmpty() && emails.isEmpty()) {
                ret.fail(fetcher.getLastError());
            }
            else {
                ret.ok(emails);
            }
        } catch (NoAtlassianConnectionException | IOException ex) {
            // Both exception types fail the test with the fetcher's last error as the reason.
            ret.fail(fetcher.getLastError());
        }
        // sendEmails does not check the stop flag, so a stopped monitor still delivers this
        // result.
        sendEmails(ret, config.getHost());
    }
    
    /**
     * Pages through a group's members with getMore while hasNext is true. It skips users whose
     * account type is null or "app", and adds each user not yet in allUsers, looking up their
     * email and adding them to UserGroupSpaceCache. Errors stop the paging and are logged, leaving
     * the users gathered so far in retUserSet for the caller.
     */
    private void getUsersInGroup(ConfluenceRestBase rest, Group g, 
            Set<CloudUser> retUserSet, Set<User> allUsers, CloudCredentials cc) {
        if (stop) {
            return;
        }
        try {
            Optional<UserCollection> userOpt = rest.getUsersInGroup(g);
            while (userOpt.isPresent()) {
                for (User u : userOpt.get().getUsers()) {
                    if (stop) {
                        return;
                    }
                    // Users with no account type and "app" accounts are skipped and are never
                    // added to allUsers.
                    if (u.getAccountType() == null || "app".equals(u.getAccountType())) {
                        continue;
                    }
                    if (!allUsers.contains(u)) {
                        // A failed email lookup gives an empty string, so the user is still sent.
                        Optional<String> emailOpt = UserGroupSpaceCache.getEmailFromUser(rest, u, Optional.empty());
                        String email = emailOpt.isEmpty() ? "" : emailOpt.get();
                        CloudUser cu = new CloudUser(u.getDisplayName(), email, u.getAccountId(), cc.getHost());
                        UserGroupSpaceCache.addUserToCache(u);
                        retUserSet.add(cu);
                        allUsers.add(u);
                    }
                    // The check runs after every user, including skipped duplicates. Because the
                    // set is cleared after each send, it never exceeds 1000. Example: 2500 new
                    // users cause two sends of 1000 here, leaving 500 for the caller.
                    if (!retUserSet.isEmpty() && retUserSet.size() % 1000 == 0) {
                        LOG.log(Level.INFO, "Found {0} users", retUserSet.size());
                        sendUsersAndGroups(retUserSet, Collections.emptySet(), cc, false, false);
                        retUserSet.clear();
                    }
                }
                // Paging stops when hasNext is false; a getMore call that returns empty also ends
                // the loop.
                if (userOpt.get().hasNext()) {
                    userOpt = rest.getMore(userOpt.get());
                } else {
                    userOpt = Optional.empty();
                }
            }
        } catch (NoAtlassianConnectionException | FiveHundredException ex) {
            // Logged under UserGroupSpaceCache's logger name, not LOG's.
            java.util.logging.Logger.getLogger(UserGroupSpaceCache.class.getName()).log(Level.WARNING, null, ex);
        }
    }

    /**
     * Every user and group batch is tagged with the CONFLUENCE subtype, whichever products are
     * enabled.
     */
    private void sendUsersAndGroups(Set<CloudUser> users, Set<CloudGroup> groups, 
            CloudCredentials credentials, boolean clear, boolean enterMonitoringMode) {
        // Once stop is set, no batch is delivered, including the final monitoring-mode call.
        if (stop) {
            return;
        }
        Optional<IEndpointClient> opt = serverConnection.getClient();
        if (opt.isPresent()) {
            opt.get().setCloudUsers(users, groups, 
                    PlatformSubType.CONFLUENCE,
                    credentials.getHost(), clear, enterMonitoringMode);
        }
    }
    
    private void sendPathStatus(boolean ok, String reason, String path) {
        if (stop) {
            return;
        }
        LOG.log(Level.INFO, "Check Path {0} ok={1} {2}", new Object[]{path, ok, reason});
        Optional<IEndpointClient> client = serverConnection.getClient();
        if (client.isPresent()) {
            client.get().sendAtlassianPathStatus(ok, reason, path);
        }
    }
    
    /**
     * Each ServiceDesk becomes a JiraServiceDesk built from its key, its project name and the
     * given host.
     */
    private void sendServiceDesks(List<ServiceDesk> serviceDesks, String host) {
        if (stop) {
            return;
        }
        LOG.log(Level.INFO, "found {0} service desks", serviceDesks.size());
        Set<JiraServiceDesk> ret = new HashSet<>();
        for(ServiceDesk sd: serviceDesks) {
            ret.add(new JiraServiceDesk(sd.getKey(), sd.getProjectName(), host));
        }
        Optional<IEndpointClient> client = serverConnection.getClient();
        if (client.isPresent()) {
            client.get().sendJiraServiceDesks(ret, host);
        }
    }
     
    private void sendProjects(Set<JiraProject> projects, String host) {
        if (stop) {
            return;
        }
        LOG.log(Level.INFO, "found {0} projects", projects.size());
        Optional<IEndpointClient> client = serverConnection.getClient();
        if (client.isPresent()) {
            client.get().sendJiraProjects(projects, host);
        }
    }
    
    /**
     * Flattens every level of every scheme into endpoint-format levels for the host. A null rest
     * means no connection, so an empty set is sent even if col holds schemes.
     */
    private void sendSecurityLevels(IssueSecuritySchemeCollection col, String hostname, JiraRest rest) {
        if (stop) {
            return;
        }
        // The count logged is of schemes, not levels, and is logged even when rest is null.
        LOG.log(Level.INFO, "found {0} schemes", col.getSchemes().size());
        Set<JiraIssueSecurityLevel> ret = new HashSet<>();
        if (rest != null) { // no connection - we will disconnect all the security levels
            for (IssueSecurityScheme is : col.getSchemes()) {
                for (IssueSecurityLevel level : is.getLevels()) {
                    ret.add(level.toEndpointCommonFormat(hostname));
                }
            }
        }
        Optional<IEndpointClient> client = serverConnection.getClient();
        if (client.isPresent()) {
            client.get().sendJiraSecurityLevels(ret, hostname);
        }
    }
    
    /**
     * Spaces are forwarded as given; an empty set with a blank host is what the handlers send when
     * disconnected.
     */
    private void sendSpaces(Set<AtlassianSpace> spaces, String host) {
        if (stop) {
            return;
        }
        Optional<IEndpointClient> client = serverConnection.getClient();
        if (client.isPresent()) {
            client.get().sendAtlassianSpaces(spaces, host);
        }
    }
    
    /**
     * Repositories are forwarded as given; the handlers send an empty set with a blank host when
     * disconnected.
     */
    private void sendRepos(Set<BitbucketRepo> repos, String host) {
        if (stop) {
            return;
        }
        LOG.log(Level.INFO, "found {0} repos", repos.size());
        Optional<IEndpointClient> client = serverConnection.getClient();
        if (client.isPresent()) {
            client.get().sendAtlassianRepos(repos, host);
        }
    }
    
    /**
     * Unlike the other send methods, this has no stop check.
     */
    private void sendEmails(ConnectAppTestResults ret, String host) {
        Optional<IEndpointClient> client = serverConnection.getClient();
        if (client.isPresent()) {
            client.get().sendConnectAppTestResults(ret, host);
        }
    }
    
    /**
     * Credentials are complete only when user, password and host are all non-null and non-empty
     * and the type is ATLASSIAN.
     */
    private boolean allCredentialsSet(CloudCredentials cc) {
        return !Strings.isNullOrEmpty(cc.getUser()) && 
                !Strings.isNullOrEmpty(cc.getPwd()) &&
                !Strings.isNullOrEmpty(cc.getHost()) &&
                cc.getType().equals(DeviceType.ATLASSIAN);
    }
    
    /**
     * Each of these product checks only looks at the subtype set, so a credential with an empty
     * set enables no product.
     */
    private boolean isConfluenceAgent(CloudCredentials cc) {
        return cc.getSubTypes().contains(PlatformSubType.CONFLUENCE);
    }
    
    private boolean isJiraAgent(CloudCredentials cc) {
        return cc.getSubTypes().contains(PlatformSubType.JIRA);
    }
    
    private boolean isJiraServiceManagementAgent(CloudCredentials cc) {
        return cc.getSubTypes().contains(PlatformSubType.JIRA_SERVICE_MANAGEMENT);
    }
    
    private boolean isBitBucketAgent(CloudCredentials cc) {
        return cc.getSubTypes().contains(PlatformSubType.BITBUCKET);
    }
        
    /**
     * SettingsFile holds one cloud credential set; a non-Atlassian one is treated here as no
     * credentials at all.
     */
    private Optional<CloudCredentials> getCurrentAtlassianCredentials() {
        Optional<CloudCredentials> opt = SettingsFile.getInstance().getCloudCredentials();
        if (opt.isPresent() && opt.get().getType().equals(DeviceType.ATLASSIAN)) {
            return opt;
        }
        return Optional.empty();
    }
}
