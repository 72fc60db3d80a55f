/*
 * Keeps per-host caches of cloud items such as spaces, projects, repos, labels, aspects and users
 * and groups, and periodically asks cloud agents to send fresh ones. Registering on the MessageBus
 * in init lets the @Subscribe handlers receive agent replies as events and store each one in the
 * matching cache. Session events start or cancel a per-device repeating task on a single-thread
 * scheduler, and that task sends request messages through the device service's out queue. A
 * credential change clears the old host's caches and reschedules the device. The cache contents
 * can also be exported to, and merged into, another manager through CloudCacheExportForPrimary.
 */
package com.zenrelix.ascema.managerservice.controllers;

import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.AtlassianSpace;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.BaseCloudItem;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.BitbucketRepo;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.CloudItemType;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.CloudItemsFactory;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraIssueSecurityLevel;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraProject;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.MIPLabel;
import com.zenrelix.ascema.endpointcommon.messages.CloudItemsMessage;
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
import com.zenrelix.ascema.managerservice.persist.cloudcache.CloudCacheExportForPrimary;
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

/**
 * Cloud items and agents:
 *
 * Keeps the caches of cloud items per host and periodically asks the cloud agents for fresh items.
 *
 * It's also responsible for clearing the caches and scheduling a new fetch when credentials have changed.
 *
 */
@Service
public class CloudItemsController {

  /**
   * java.util.logging substitutes {0} and {1} from the parameter argument, so messages are only
   * formatted when the level is enabled.
   */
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
   * One thread runs every device's refresh task, so tasks run one at a time and a slow send delays
   * the others; destroy shuts it down.
   */
  private final ScheduledExecutorService schedulerExecutor = Executors.newSingleThreadScheduledExecutor();
  /**
   * Maps a device id to its repeating refresh task. scheduleRefresh cancels and removes any
   * existing entry before adding a new one, so each device has at most one task here.
   */
  private final Map<String, ScheduledFuture<?>> agentToScheduledRefresh = new HashMap();

  /**
   * Register for incoming messages
   *
   * @throws Exception
   */
  @PostConstruct
  public void init() throws Exception {
    // Guava's EventBus finds the @Subscribe methods on this object and routes each event to the
    // method whose parameter type matches it.
    MessageBus.getBus().register(this);
  }

  /**
   * Unregister at teardown
   *
   * @throws Exception
   */
  @PreDestroy
  public void destroy() throws Exception {
    MessageBus.getBus().unregister(this);
    // Unregistering first stops new events from scheduling tasks; shutdownNow then interrupts a
    // running refresh and drops every pending one.
    schedulerExecutor.shutdownNow();
  }

  @Subscribe
  void handleAvailableUsersAndGroups(CloudUsersAndGroupsEvent ev) {
    // Each of these handlers only passes the event to its own cache; the event class alone decides
    // which cache receives it.
    usersAndGroups.add(ev);
  }

  @Subscribe
  void handleAvailableSpaces(AtlassianSpacesEvent ev) {
    spaces.add(ev);
  }

  @Subscribe
  void handleJiraProjectsAvailable(JiraProjectsEvent ev) {
    projects.add(ev);
  }

  @Subscribe
  void handleJiraSecuritySchemesAvailable(JiraSecuritySchemesEvent ev) {
    securitySchemes.add(ev);
  }

  @Subscribe
  void handleBitbucketReposAvailable(BitBucketReposEvent ev) {
    repos.add(ev);
  }

  @Subscribe
  void handleNewAspects(AlfrescoAspectsEvent ev) {
    aspects.add(ev);
  }

  @Subscribe
  void handleGoogleLabels(GoogleDriveLabelsEvent ev) {
    googleLabels.add(ev);
  }

  @Subscribe
  void handleMipLabels(O365MipLabelsEvent ev) {
    mipLabels.add(ev);
  }

  /**
   * Relevant change to session, either register/remove or allow/deny
   *
   * @param ev
   */
  @Subscribe
  void handleSessionChange(SessionChangeEvent ev) {
    LOG.log(Level.INFO, "session change {0}", ev.getReason());
    // ADDED and ALLOW start a refresh, while DENY and REMOVED stop one; any other reason falls
    // through the switch and does nothing.
    switch (ev.getReason()) {
      case ADDED:
      case ALLOW:
        Optional<DeviceRegistration> opt = devicesService.getDeviceFromId(ev.getDeviceId(), false);
        // A device id that the service does not return gets no schedule.
        if (opt.isPresent()) {
          DeviceRegistration agent = opt.get();
          LOG.log(Level.INFO, "session change to {0} fetch cloud items if needed", ev.getReason());
          scheduleRefresh(agent);
        }
        break;
      case DENY:
      case REMOVED:
        // cancel(true) interrupts a task that is running, and the entry is then removed. Cached
        // items for the host are kept, because only a credential change clears them.
        if (agentToScheduledRefresh.containsKey(ev.getDeviceId())) {
          agentToScheduledRefresh.get(ev.getDeviceId()).cancel(true);
          agentToScheduledRefresh.remove(ev.getDeviceId());
        }
        break;
    }
  }

  /**
   * Credential change for a cloud agent. Clear up the caches and fetch fresh ones. Cancel the
   * old schedule
   *
   * @param ev
   */
  @Subscribe
  void handleCloudCredentialsChange(CloudCredentialsChangeEvent ev) {
    LOG.log(Level.INFO, "credential change for {0} fetch cloud items if needed", ev.getDeviceRegistration().getDeviceId());
    // Caches are keyed by host, so only the host from the old credentials is cleared, since the
    // new credentials may name a different host. When there were no old credentials nothing is
    // cleared, and the device is still scheduled.
    if (ev.getOldCredentials().isPresent()) {
      clearCachesForHost(((CloudCredentials) ev.getOldCredentials().get()).getHost());
    }
    scheduleRefresh(ev.getDeviceRegistration());
  }

  private void scheduleRefresh(DeviceRegistration agent) {
    // Without this cancel, a second call for the same device would leave two repeating tasks, and
    // the map would lose its handle on the first one.
    if (agentToScheduledRefresh.containsKey(agent.getDeviceId())) {
      agentToScheduledRefresh.get(agent.getDeviceId()).cancel(true);
      agentToScheduledRefresh.remove(agent.getDeviceId());
      LOG.log(Level.INFO, "Cancel old schedule for {0}", agent.getHostname());
    }
    // A non-cloud device ends up with no task, although any previous task for it has already been
    // cancelled above.
    if (agent.getDeviceType().isCloud()) {
      LOG.log(Level.INFO, "Schedule cloud items for {0}", agent.getHostname());
      // The first run is 10 seconds after scheduling and later runs follow every 21600 seconds,
      // which is 6 hours. scheduleAtFixedRate stops all later runs once a run throws, so
      // RuntimeExceptions are caught and logged to keep the schedule going. The lambda uses the
      // DeviceRegistration that was passed in here.
      agentToScheduledRefresh.put(agent.getDeviceId(), schedulerExecutor.scheduleAtFixedRate(() -> {
        try {
          sendForPlatformItems(agent);
        } catch (RuntimeException e) {
          LOG.log(Level.WARNING, "Fetching cloud items failed for " + agent.getHostname(), e);
        }
      }, 10, 21600, TimeUnit.SECONDS));
    }
  }

  /**
   * @param host
   * @return null if no cached value
   */
  public CloudUsersAndGroups getUsersAndGroupsForHost(String host) {
    return usersAndGroups.getUsersAndGroupsForHost(host);
  }

  /**
   * @param host
   * @return may be empty list if no values
   */
  public List<AtlassianSpace> getSpacesForHost(String host) {
    return spaces.getForHost(host);
  }

  /**
   * may be an empty list
   *
   * @param host
   */
  public List<JiraProject> getProjectsForHost(String host) {
    return projects.getForHost(host);
  }

  /**
   * may be empty list if no values
   *
   * @param host
   * @return
   */
  public List<JiraIssueSecurityLevel> getSchemesForHost(String host) {
    return securitySchemes.getForHost(host);
  }

  /**
   * @param host
   * @return may be empty list
   */
  public List<BitbucketRepo> getReposForHost(String host) {
    return repos.getForHost(host);
  }

  /**
   * @param host
   * @return null if no value
   */
  public AspectTree getAspectsForHost(String host) {
    return aspects.getForHost(host);
  }

  /**
   * Delegates to the Google Drive labels cache, which uses the same host key that
   * clearCachesForHost clears.
   */
  public List<GoogleDriveLabel> getGoogleLabelsForHost(String host) {
    return googleLabels.getForHost(host);
  }

  /**
   * @param host
   * @return may be empty or null
   */
  public List<MIPLabel> getO365MipLabelsForHost(String host) {
    return mipLabels.getForHost(host);
  }

  /**
   * Return O365 defaults
   *
   * @return
   */
  public List<MIPLabel> getDefaultMipLabels() {
    // These labels come from the cache's default set and are not tied to any host.
    return mipLabels.getDefault();
  }

  /**
   * Ask the first device with credentials for the host to fetch the given item type now
   *
   * @param host
   * @param type
   * @return true if a device for the host was found
   */
  public boolean forceCacheRefreshNow(String host, CloudItemType type) {
    LOG.log(Level.INFO, "Force refresh for {0}", host);
    // The first device in getAllDevices order whose credential host equals the argument exactly is
    // the only one asked, even when several devices share the host. Devices without expanded
    // credentials are skipped, and the item type is not checked against the device's platform.
    for (DeviceRegistration reg : devicesService.getAllDevices(false)) {
      if (reg.getExpandedCredentials().isPresent()) {
        CloudCredentials creds = (CloudCredentials) reg.getExpandedCredentials().get();
        if (creds.getHost().equals(host)) {
          sendForItemsByType(type, reg.getDeviceId());
          // True means a request was queued; the items arrive later as events through the handlers
          // above.
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Manually force a refresh of users and groups
   *
   * @param host
   * @return true if a device for the host was found
   */
  public boolean forceUserGroupCacheRefreshNow(String host) {
    LOG.log(Level.INFO, "Force user group refresh for {0}", host);
    // Uses the same first-match lookup on the exact host string as forceCacheRefreshNow.
    for (DeviceRegistration reg : devicesService.getAllDevices(false)) {
      if (reg.getExpandedCredentials().isPresent()) {
        CloudCredentials creds = (CloudCredentials) reg.getExpandedCredentials().get();
        if (creds.getHost().equals(host)) {
          sendForUsers(reg);
          return true;
        }
      }
    }
    return false;
  }

  private void sendForUsers(DeviceRegistration agent) {
    // Runs before every users request so that the cache can be filled from its store while it is
    // empty, ahead of the agent's reply.
    usersAndGroups.loadFromStoreIfEmpty(agent);
    // The device type is sent with the request so the agent knows which platform's users and
    // groups to return.
    devicesService.getOutQueue().sendMessage(agent.getDeviceId(), new GetCloudUsersServerMessage(agent.getDeviceType()), false);
  }

  private void sendForItemsByType(CloudItemType itemType, String deviceId) {
    devicesService.getOutQueue().sendMessage(deviceId, new GetCloudItemsServerMessage(itemType), false);
  }

  /**
   * Run on the refresh schedule. Send for the items we need and can use
   * from the cloud.
   *
   * @param agent
   */
  private void sendForPlatformItems(DeviceRegistration agent) {
    LOG.log(Level.INFO, "Send for items {0} of type {1}", new Object[]{agent.getHostname(), agent.getDeviceType()});
    // Each device type is mapped to the item requests it supports. For ATLASSIAN the subtypes
    // decide the requests: with JIRA and CONFLUENCE one run sends JIRA_PROJECT,
    // JIRA_SECURITY_LEVEL, CONFLUENCE_SPACE and two users requests, which is five messages, in the
    // set's iteration order.
    switch (agent.getDeviceType()) {
      case ALFRESCO:
        devicesService.getOutQueue().sendMessage(agent.getDeviceId(), new GetAspectsServerMessage(), false);
        break;
      case ATLASSIAN:
        Set<PlatformSubType> types = agent.getDeviceSubTypesCollection();
        // A subtype other than these three sends nothing.
        for (PlatformSubType sub : types) {
          switch (sub) {
            case BITBUCKET:
              sendForItemsByType(CloudItemType.BITBUCKET_REPO, agent.getDeviceId());
              break;
            case CONFLUENCE:
              sendForItemsByType(CloudItemType.CONFLUENCE_SPACE, agent.getDeviceId());
              sendForUsers(agent);
              break;
            case JIRA:
              sendForItemsByType(CloudItemType.JIRA_PROJECT, agent.getDeviceId());
              sendForItemsByType(CloudItemType.JIRA_SECURITY_LEVEL, agent.getDeviceId());
              sendForUsers(agent);
              break;
          }
        }
        break;
      case GOOGLE:
        usersAndGroups.loadFromStoreIfEmpty(agent);
        sendForItemsByType(CloudItemType.GOOGLE_DRIVE_LABELS, agent.getDeviceId());
        sendForUsers(agent);
        break;
      case O365:
        sendForUsers(agent);
        sendForItemsByType(CloudItemType.MIP_LABEL, agent.getDeviceId());
        break;
      // Any other device type, including a cloud type that is not listed, only logs, although its
      // refresh keeps running every six hours.
      default:
        LOG.log(Level.INFO, "nothing to do for {0}", agent.getDeviceType());
        break;
    }
  }

  /**
   * All eight caches are cleared for the host, whichever platform the host served.
   */
  private void clearCachesForHost(String host) {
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
   * Export items in the cache for the primary manager
   *
   * @return
   */
  public CloudCacheExportForPrimary requestAllObjectsForPrimaryManager() {
    // Aspects and users and groups each go into their own map, while the other six caches are
    // exported as CloudItemsMessage entries through addOther.
    CloudCacheExportForPrimary ret = new CloudCacheExportForPrimary();
    ret.setHostToAspect(aspects.requestAllObjectsForPrimaryManager());
    ret.addOther(repos.requestAllObjectsForPrimaryManager());
    ret.addOther(spaces.requestAllObjectsForPrimaryManager());
    ret.addOther(projects.requestAllObjectsForPrimaryManager());
    ret.addOther(googleLabels.requestAllObjectsForPrimaryManager());
    ret.addOther(mipLabels.requestAllObjectsForPrimaryManager());
    ret.addOther(securitySchemes.requestAllObjectsForPrimaryManager());
    ret.setHostToUgs(usersAndGroups.requestAllObjectsForPrimaryManager());
    return ret;
  }

  /**
   * Use a message to indicate updates for the cache objects
   *
   * @param ex
   */
  public void updatePrimaryCacheFromSecondary(CloudCacheExportForPrimary ex) {
    // The import mirrors requestAllObjectsForPrimaryManager: aspects first, then each item
    // message, then users and groups.
    aspects.addAll(ex.getHostToAspect());

    // Create events and add them
    for (CloudItemsMessage msg : ex.getOther()) {
      // CloudItemsFactory rebuilds typed items from the message. Wrapping them in a new event lets
      // each cache use the same add path it uses for live agent replies.
      List<? extends BaseCloudItem> list = CloudItemsFactory.fromMessage(msg);
      // An empty list is skipped because the host is read from its first element, and that one
      // host is applied to the whole list.
      if (!list.isEmpty()) {
        // A platform type with no case here is ignored.
        switch (msg.getPlatformType()) {
          case BITBUCKET_REPO:
            // The cast goes through a raw List because the factory returns a wildcard list; the
            // element type follows from the message's platform type.
            List<BitbucketRepo> rList = (List<BitbucketRepo>) (List) list;
            repos.add(new BitBucketReposEvent(rList.get(0).getHostname(), "", rList));
            break;
          case CONFLUENCE_SPACE:
            List<AtlassianSpace> sList = (List<AtlassianSpace>) (List) list;
            spaces.add(new AtlassianSpacesEvent(sList.get(0).getHostname(), "", sList));
            break;
          case GOOGLE_DRIVE_LABELS:
            List<GoogleDriveLabel> gList = (List<GoogleDriveLabel>) (List) list;
            googleLabels.add(new GoogleDriveLabelsEvent(gList.get(0).getHostName(), "", gList));
            break;
          case JIRA_PROJECT:
            List<JiraProject> projectList = (List<JiraProject>) (List) list;
            projects.add(new JiraProjectsEvent(projectList.get(0).getHostname(), "", projectList));
            break;
          case JIRA_SECURITY_LEVEL:
            List<JiraIssueSecurityLevel> securityLevelList = (List<JiraIssueSecurityLevel>) (List) list;
            securitySchemes.add(new JiraSecuritySchemesEvent(securityLevelList.get(0).getHostname(), "", securityLevelList));
            break;
          case MIP_LABEL:
            List<MIPLabel> lList = (List<MIPLabel>) (List) list;
            mipLabels.add(new O365MipLabelsEvent(lList.get(0).getHostname(), "", lList));
            break;
        }
      }
    }

    usersAndGroups.addAll(ex.getHostToUgs());
  }
}
