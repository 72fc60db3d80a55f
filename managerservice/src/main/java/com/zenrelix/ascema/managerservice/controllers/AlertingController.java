/*
 * Routes sensitive-data alerts to people through two kinds of channel: messages pushed to an agent
 * through the outgoing server-message queue (popup, O365 mail, Gmail), and direct email sent by
 * MailSender using its stored settings. Each alert reads the alerting flags from SettingsFile at
 * the time it is made, so changes written by saveConfig apply to the next alert. The Atlassian
 * paths first gather recipients into a map keyed by address and then by alerting type.
 * sendMultipleEmail then sends one email per item to file owners, or a single digest per address
 * for specific or admin recipients. Each MailSender.send call is followed by an
 * AlertNotificationAuditEvent on the MessageBus that records the send status.
 */
package com.zenrelix.ascema.managerservice.controllers;

import com.zenrelix.ascema.endpointcommon.domain.AlertMsg;
import com.zenrelix.ascema.endpointcommon.domain.AlertingConfig;
import com.zenrelix.ascema.endpointcommon.domain.AlertingType;
import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.ConfiguredAlertMethods;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.IRouteableSearchConfig;
import com.zenrelix.ascema.endpointcommon.emailalerts.EmailFormatter;
import com.zenrelix.ascema.endpointcommon.emailalerts.EmailToSend;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.AlertServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerUIDetails;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudUser;
import com.zenrelix.ascema.indexingcommon.endpoint.o365.CloudEmailAlertConfig;
import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managercore.settings.SettingsFile;
import com.zenrelix.ascema.managercore.settings.WorkingFolder;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerdomain.domain.SearchResultStored;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerevents.audit.AlertNotificationAuditEvent;
import com.zenrelix.ascema.managerpersistence.CloudUserMappingStore;
import com.zenrelix.ascema.managerpersistence.EndpointStore;
import com.zenrelix.ascema.managerpersistence.TaskStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring injects the store and queue fields only after the constructor has run, so the constructor
 * can only set up emailFormatter, which needs none of them.
 */
@Service
public class AlertingController {

    private static final Logger LOG = Logger.getLogger(AlertingController.class.getName());
    
    @Autowired
    private ServerMessagesOutQueue outQueue;        // for sending alerts over the agent connectivity
    
    @Autowired
    private EndpointStore endpointStore;
    
    @Autowired
    private TaskStore taskStore;
    
    @Autowired
    private CloudUserMappingStore cloudUserMappingStore;
    
    /**
     * This is the shared settings singleton. The alerting flags are read from it on every
     * getConfigSettings call instead of being cached in this object.
     */
    private final SettingsFile settings = SettingsFile.getInstance();
    
    /**
     * Set only in the constructor. It stays null if the working folder cannot be read, because
     * that IOException is logged and not rethrown.
     */
    private EmailFormatter emailFormatter;

    public AlertingController() {
        try {
            // The formatter is given the working folder, and every plain-text and HTML email body
            // built below goes through it.
            emailFormatter = new EmailFormatter(WorkingFolder.getWorkingFolder()); 
        } catch (IOException ex) {
            Logger.getLogger(AlertingController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Read fresh on every call, so a changed default subject is used by the next alert.
     */
    private String getGenericTitle() {
        return settings.getDefaultAlertSubject();
    }
    
    /**
     * Endpoint alerting from automation
     * Determines the email body
     * @param taskId
     * @param deviceId
     */
    public void sendAutomatedAlertToEndpoint(String taskId, String deviceId) {
        // The UI details give the report URL for the device. The fixed endpoint text and the
        // default subject are wrapped by alertEndpoint with the current config, so doAction
        // decides which channels fire.
        ServerUIDetails uidetails = ProxySettings.getUIDetails(deviceId);    // URL for email response
        String body = getAlertBodyText(DeviceType.ENDPOINT);
        alertEndpoint(taskId, deviceId, new AlertMsg(getGenericTitle(), body), uidetails);
    }
    
    /**
     * Alerting from automation for Alfresco
     * Determines the email body
     * @param taskId
     * @param deviceId
     */
    public boolean sendAutomatedAlertForAlfresco(String taskId, String deviceId) {
        // Alfresco alerts use only the email channel. The method returns false when email alerting
        // is off, when the device has no registration, or when the registration has no user email.
        // Otherwise it returns MailSender's send status.
        String emailbody = getAlertBodyText(DeviceType.ALFRESCO);
        ConfiguredAlertMethods config = this.getConfigSettings();
        if (config.isAlertByEmail()) {
            Optional<DeviceRegistration> opt = endpointStore.getDeviceRegFromId(deviceId, false, true);
            if (!opt.isPresent()) {
                LOG.log(Level.INFO, "Not sending email to user - no registration {0}", deviceId);
                return false;
            }

            DeviceRegistration dr = opt.get();
            String email = dr.getUserEmail();
            if (email == null || email.isEmpty()) { 
                LOG.log(Level.INFO, "Not sending email to user - no email address {0}", dr.getDeviceDescription());
                return false;
            } else {
                ServerUIDetails details = ProxySettings.getUIDetails(deviceId);    //URL for email response
                // The link points at the Alfresco report, not the device report that doAction
                // uses.
                return this.sendEmail(taskId, deviceId, email, this.getGenericTitle(), emailbody, details.getUrlForAlfrescoReport());
            }
        } else {
            return false;
        }
    }
    
    /**
     * The message takes a snapshot of the current alert flags, and doAction later reads that
     * snapshot. taskId may be null, and it is then passed as null into the audit events.
     */
    public void alertEndpoint(String taskId, String deviceId, AlertMsg alert, ServerUIDetails uidetails) {
        ConfiguredAlertMethods config = this.getConfigSettings();
        this.alertEndpoint(taskId, deviceId, new AlertServerMessage(config, alert, uidetails));
    }
    
    /**
     * Same as the four-argument form but without a task, so the audit events carry a null task id.
     */
    public void alertEndpoint(String deviceId, AlertMsg alert, ServerUIDetails uidetails) {
        this.alertEndpoint(null, deviceId, alert, uidetails);      
    }
    
    /**
     * The message already carries its own config, so the flags captured when it was built are
     * used, not the current settings.
     */
    public void alertEndpoint(String deviceId, AlertServerMessage msg) {
        this.doAction(deviceId, msg);
    }

    public void alertEndpoint(String taskId, String deviceId, AlertServerMessage msg) {
        this.doAction(taskId, deviceId, msg);
    }

    public void alertMultipleEndpoint(List<String> deviceIds, AlertMsg alert) {
        this.alertMultipleEndpoint(null, deviceIds, alert);
    }
    
    /**
     * The config is read once, so every device in the list uses the same flags. Each device still
     * gets a message with its own UI details. An empty list sends nothing.
     */
    public void alertMultipleEndpoint(String taskId, List<String> deviceIds, AlertMsg alert) {
                
        ConfiguredAlertMethods config = this.getConfigSettings();

        // TODO: Better to do this in the queue
        for (String deviceId : deviceIds) {   
            this.doAction(taskId, deviceId, new AlertServerMessage(config, alert, ProxySettings.getUIDetails(deviceId)));
        }
    }
    
    /**
     * The O365 and Gmail flags are checked on their own. With both on, the same device gets two
     * agent messages, one per cloud type. With neither on, nothing is sent, even if plain email is
     * enabled.
     */
    public void alertMultipleCloudUsers(String deviceId, AlertMsg alert, List<String> userids) {
        ConfiguredAlertMethods config = this.getConfigSettings();
        if (config.isAlertByO365Email()) {
            this.alertMultipleViaAgentEmail(config, deviceId, alert, userids, DeviceType.O365);
        }
        if (config.isAlertByGmail()) {
            this.alertMultipleViaAgentEmail(config, deviceId, alert, userids, DeviceType.GOOGLE);
        }
    }

    /**
     * Send an email automatically to users with sensitive data in their O365 or Google areas
     * TODO: Abstract this
     * @param deviceId
     * @param userIds
     * @param type
     * @return 
     */
    public boolean sendAutomatedAlertForCloud(String deviceId, Set<String> userIds, DeviceType type) {
        // Cloud mail takes precedence: if either the O365 or the Gmail flag is on, only the agent
        // path runs and plain email is skipped even when enabled. In that case the result is
        // alertViaAgent's, which is always true. The email branch returns true even if no user had
        // an address or every send failed. The method returns false when no channel applies or the
        // device is unregistered.
        ConfiguredAlertMethods config = this.getConfigSettings();
        if (config.isAlertByO365Email() || config.isAlertByGmail()) {     // O365 or gmail
            return this.sendAutomatedAlertViaAgentEmail(config, deviceId, userIds, type);
        } else if (config.isAlertByEmail()) {      // Email method
            
            String emailbody = getAlertBodyText(type);
            
            // The registration is only checked for presence. Its user email is not used, because
            // the recipients come from the cloud user mapping.
            Optional<DeviceRegistration> opt = endpointStore.getDeviceRegFromId(deviceId, false, true);
            if (!opt.isPresent()) {
                LOG.log(Level.INFO, "Not sending email to user - no registration {0}", deviceId);
                return false;
            }

            Set<CloudUser> userEmails = new HashSet<>();
                        
            // userIds is a Set, so each id is looked up once. Blank ids and ids that map to a
            // value that is not an email are skipped, and the other ids are still processed.
            for (String userId : userIds) {
                if (userId == null || userId.isEmpty()) {
                    continue;
                }
                Optional<CloudUserMappingStore.PossibleEmail> email = this.cloudUserMappingStore.getEmailForUUID(userId);
                if (!email.isEmpty() && email.get().isEmail()) {
                    userEmails.add(new CloudUser("", email.get().email(), userId, ""));
                } else {
                    LOG.log(Level.WARNING, "No email for user id {0}", userId);
                }
            }
            
            ServerUIDetails details = ProxySettings.getUIDetails(deviceId);
            for (CloudUser cu : userEmails) {
                // Each user gets a link built from their own id and the cloud type, so every
                // recipient is sent to their own report.
                String link = details.getLink(cu.getId(), type);
                this.sendEmail(null, deviceId, cu.getEmail(), this.getGenericTitle(), emailbody, link);
            }
            return true;
        }       
        
        return false;
    }
    
    /**
     * 
     * Send an email automatically to Atlassian users with sensitive data
     * @param taskId
     * @param deviceId
     * @param stored
     * @param searchConfigOpt
     * @return 
     */
    public boolean sendAutomatedAlertForAtlassian(String taskId, String deviceId, List<SearchResultStored> stored, Optional<AtlassianSearchConfiguration> searchConfigOpt) {
        // Returns false only when email alerting is off. Otherwise it returns true after the send
        // attempts, whatever their outcome.
        ConfiguredAlertMethods config = this.getConfigSettings();
                        
        if (!config.isAlertByEmail()) {
            return false;
        }
        
        AlertingType atype;

        // User configged alerting type
        AlertingConfig alertConfig = new AlertingConfig(AlertingType.FILE_OWNER, "");
        // Without a search configuration, the alerts go to file owners, which is the FILE_OWNER
        // default set just above.
        if (searchConfigOpt.isPresent()) {
            alertConfig = searchConfigOpt.get().getAlertConfig();
        }
        
        ServerUIDetails uidetails = ProxySettings.getUIDetails(deviceId);

        // Who to send emails to, and what they need to be about
        String email;
        // Recipient address, then alerting type, then the items to report. sendMultipleEmail picks
        // its sending style from the type key. In this method one alertConfig covers all results,
        // so each address has a single type key.
        Map<String, Map<AlertingType, Set<EmailToSend>>> emails = new HashMap<>();
        for (SearchResultStored sr : stored) {
            email = null;
            // Results without a user id cannot be mapped to an email or a report link, so they are
            // skipped.
            if (sr.getUserId() == null || sr.getUserId().isEmpty()) {
                continue;
            }
           
            Optional<CloudUserMappingStore.PossibleEmail> emailOpt = this.cloudUserMappingStore.getEmailForUUID(sr.getUserId());
            // && binds tighter than ||, so a result goes ahead when its user has a mapped email,
            // or when the alerting type is not FILE_OWNER. For SPECIFIC_EMAIL and TOP_LEVEL_ADMIN
            // the recipient is replaced below, so the affected user does not need an email.
            if (!emailOpt.isEmpty() && emailOpt.get().isEmail() ||
                    !alertConfig.getType().equals(AlertingType.FILE_OWNER)) {

                // For SPECIFIC_EMAIL and TOP_LEVEL_ADMIN, getAtlassianBodyText returns this
                // address itself as the item text. Each digest line then names the affected user,
                // or is empty when no mapping exists.
                email = emailOpt.isEmpty() ? null : emailOpt.get().email();
               
                String bodytext = this.getAtlassianBodyText(alertConfig.getType(), email, sr.getNamedArea().getDisplayName());
                String link = uidetails.getUrlForAtlassian(sr.getUserId());
                atype = alertConfig.getType();
                // The switch has no case for NONE. With NONE the recipient stays the owner's
                // mapped email (or null), and sendMultipleEmail later has no case for NONE either.
                switch (atype) {
                    case FILE_OWNER:
                        break;  // Nothing to do
                    case SPECIFIC_EMAIL:
                        email = alertConfig.getValue();
                        break;
                    case TOP_LEVEL_ADMIN:
                        email = sr.getTopLevelAlertingEmail();
                        break;
                }

                if (email != null) {
                    // A configured value such as "a@x,b@y" becomes two separate recipient keys,
                    // each with its own type map. The parts are not trimmed, so a space after a
                    // comma stays in the key.
                    String[] arr = email.split(",");
                    for (String em : arr) {
                        if (!emails.containsKey(em)) {
                            emails.put(em, new HashMap<>());
                        }
                        Map<AlertingType, Set<EmailToSend>> byTypeMap = emails.get(em);
                        if (!byTypeMap.containsKey(atype)) {
                            byTypeMap.put(atype, new HashSet<>());
                        }
                        // Each item records the split address, the per-user report link and the
                        // area display name. The digest wrapper later uses the area of the first
                        // item only.
                        byTypeMap.get(atype).add(new EmailToSend(em, link, this.getGenericTitle(), bodytext, sr.getNamedArea().getDisplayName()));
                    }
                } else {
                    LOG.warning("No email found for search result");
                }
            } else {
                LOG.log(Level.WARNING, "No email for user {0}", sr.getUserId());
            }
        }
        // Sending starts only after every result has been grouped, so an address that appears for
        // many results receives one digest instead of many separate emails.
        this.sendMultipleEmail(taskId, deviceId, emails);
        return true;
    }
    
    /**
     * UI feedback requires alert to specific user or admins, so do individual emails 
     * @param deviceId
     * @param alert
     * @param results
     */
    public void alertMultipleAtlassianUsers(String deviceId, AlertMsg alert, List<SearchResultStored> results) {
                
        // Unlike the automated path, every item uses the caller's alert title and body. The
        // alerting type comes from the task that produced each result.
        AlertingType atype;
        
        ConfiguredAlertMethods config = this.getConfigSettings();
        if (!config.isAlertByEmail()) {
            return;
        }
        
        // Pre-existing alerting configuration for this task type
        
        AlertingConfig alertConfig = new AlertingConfig(AlertingType.FILE_OWNER, "");

        // Who to send emails to, and what they need to be about
        String email;
        Map<String, Map<AlertingType, Set<EmailToSend>>> emails = new HashMap<>();
        
        // Get per task ID alerting types
        Map<String, List<SearchResultStored>> byTaskId = results.stream().collect(Collectors.groupingBy(s ->s.getTaskInstanceId()));
        // Results were grouped by task instance id so that each task's alert config is looked up
        // once. Collectors.groupingBy throws NullPointerException if any result has a null task
        // id.
        for (Map.Entry<String, List<SearchResultStored>> entry : byTaskId.entrySet()) {
            String taskId = entry.getKey();
            List<SearchResultStored> srs = entry.getValue();
            // The config is reset for each task group, so one task's routing never carries over to
            // the next group.
            alertConfig = new AlertingConfig(AlertingType.FILE_OWNER, "");
            Optional<TaskInstance> tiOpt = this.taskStore.getTaskInstanceFromId(taskId);
            if (tiOpt.isPresent()) {
                TaskInstance ti = tiOpt.get();
                BaseCommand bc = ti.getCommand();
                if (bc.getRoutableConfig().isPresent()) {
                   // The cast throws ClassCastException if the task's routable config does not
                   // implement IRouteableSearchConfig. A task without an Atlassian config keeps
                   // the FILE_OWNER default.
                   Optional<AtlassianSearchConfiguration> searchConfig =  ((IRouteableSearchConfig)bc.getRoutableConfig().get()).getAtlassianConfig();
                   if (searchConfig.isPresent()) {
                       alertConfig = searchConfig.get().getAlertConfig();
                   }
                }
            }
            
            LOG.log(Level.INFO, "{0} events alert for {1}", new Object[]{results.size(), alertConfig});
            // The UI details depend only on deviceId, so every group gets the same value.
            ServerUIDetails uidetails = ProxySettings.getUIDetails(deviceId);
            for (SearchResultStored sr : srs) {
                email = null;
                if (sr.getUserId() == null || sr.getUserId().isEmpty()) {
                    continue;
                }
                // Send custom message if user or top-level private, otherwise standard
                
                // If not enough data to send alert, and user alerting... just don't
                // if the alert is for specific user or admin, still send alert
                Optional<CloudUserMappingStore.PossibleEmail> emailOpt = this.cloudUserMappingStore.getEmailForUUID(sr.getUserId());
                // The same rule as the automated path: with non-owner routing, a user without a
                // mapped email is still reported to the configured or admin recipient.
                if (!emailOpt.isEmpty() && emailOpt.get().isEmail() ||
                        !alertConfig.getType().equals(AlertingType.FILE_OWNER)) {

                    email = emailOpt.isEmpty() ? null : emailOpt.get().email();
                    String title = alert.getTitle();
                    String bodytext = alert.getBody();
                    String link = uidetails.getUrlForAtlassian(sr.getUserId());
                    atype = alertConfig.getType();
                    switch (atype) {
                        case FILE_OWNER:
                            break;  // Nothing to do
                        case SPECIFIC_EMAIL:
                            email = alertConfig.getValue();
                            break;
                        case TOP_LEVEL_ADMIN:
                            email = sr.getTopLevelAlertingEmail();
                            break;
                    }

                    if (email != null) {
                        String[] arr = email.split(",");
                        for (String em : arr) {
                            // All task groups fill the same map, so an admin who is named by two
                            // tasks gets one digest covering both.
                            if (!emails.containsKey(em)) {
                                emails.put(em, new HashMap<>());
                            }
                            Map<AlertingType, Set<EmailToSend>> byTypeMap = emails.get(em);
                            if (!byTypeMap.containsKey(atype)) {
                                byTypeMap.put(atype, new HashSet<>());
                            }
                            byTypeMap.get(atype).add(new EmailToSend(email, link, title, bodytext, sr.getNamedArea().getDisplayName()));
                        }
                    
                    } else {
                        LOG.warning("No email found for search result");
                    }
                } else {
                    LOG.log(Level.WARNING, "No userId {0}", sr.getUserId());
                }
            }
        }
        // Audit events from this path carry a null task id, even though the results were grouped
        // by task.
        this.sendMultipleEmail(null, deviceId, emails);
    }
    
    
    /**
     * Take an email and possible sets of emails to be sent
     * Work out according to alerting type what to do
     * @param taskId
     * @param deviceId
     * @param emailsToUsers 
     */
    private void sendMultipleEmail(String taskId, String deviceId, Map<String, Map<AlertingType, Set<EmailToSend>>> emailsToUsers) {
        // For a FILE_OWNER key, every item is sent as its own email. For SPECIFIC_EMAIL or
        // TOP_LEVEL_ADMIN, the items are folded into one email. For example, an admin with three
        // items gets one message that opens "3 users have sensitive data in an X account you
        // administer", with the three report links listed. Keys of any other type send nothing.
        AlertingType atype;
        
        for (String email : emailsToUsers.keySet()) {
            
            Map<AlertingType, Set<EmailToSend>> byTypeMap = emailsToUsers.get(email);
            
            for (Map.Entry<AlertingType, Set<EmailToSend>> entry : byTypeMap.entrySet()) {
                atype = entry.getKey();
                Set<EmailToSend> toSend = entry.getValue();
            
                // Without this check, iterator().next() below would throw NoSuchElementException
                // on an empty set.
                if (toSend.isEmpty()) {
                    continue;
                }

                switch (atype) {
                    case FILE_OWNER:
                        for (EmailToSend e : toSend) {
                            this.sendEmail(taskId, deviceId, email, e.getTitle(), e.getBodytext(), e.getLink());
                        }
                        break;
                    case SPECIFIC_EMAIL:
                    case TOP_LEVEL_ADMIN:
                        // The title and area come from whichever item the HashSet yields first. In
                        // both callers all items in a set share one title, but the area shown
                        // belongs to that first item only.
                        EmailToSend first = toSend.iterator().next();
                        String title = first.getTitle();
                        String bodywrap = getAtlassianTopLevelText(atype, toSend.size(), first.getArea());

                        String body = emailFormatter.getPlainTextEmailBodyMultiple(bodywrap, toSend);
                        String htmlbody = emailFormatter.getHtmlEmailBodyMultiple(bodywrap, toSend);
                        boolean emailSendStatus = MailSender.send(MailSender.getStoredSettings(), email, title, body, htmlbody);
                        // The digest is audited once for the whole address, not once per item.
                        MessageBus.getBus().post(new AlertNotificationAuditEvent(taskId, deviceId, email, emailSendStatus));
                        break;
                }
            }
        }
    }
    
    /**
     * The plain-text and HTML bodies both embed the link. The audit event is posted whether or not
     * the send worked, and the send status is returned to the caller.
     */
    private boolean sendEmail(String taskId, String deviceId, String email, String title, String bodytext, String link) {
        String body = emailFormatter.getPlainTextEmailBody(bodytext, link);
        String htmlbody = emailFormatter.getHtmlEmailBody(bodytext, link);
        boolean emailSendStatus = MailSender.send(MailSender.getStoredSettings(), email, title, body, htmlbody);
        MessageBus.getBus().post(new AlertNotificationAuditEvent(taskId, deviceId, email, emailSendStatus));
        return emailSendStatus;
    }
    
    /**
     * The repeat-alerts flag is stored as the continue-to-alert setting. getConfigSettings maps it
     * back the other way.
     */
    public void saveConfig(ConfiguredAlertMethods b) {
        settings.setAlertByEmail(b.isAlertByEmail());
        settings.setAlertByPopup(b.isAlertByPopup());
        settings.setAlertByO365Email(b.isAlertByO365Email());
        settings.setAlertByGmail(b.isAlertByGmail());
        settings.setContinueToAlert(b.isRepeatAlerts());
    }   
    
    /**
     * A new object is built on each call, so a caller that changes it does not affect the stored
     * settings or other callers.
     */
    public ConfiguredAlertMethods getConfigSettings() {
        ConfiguredAlertMethods config = new ConfiguredAlertMethods();
        config.setAlertByEmail(settings.getAlertByEmail());
        config.setAlertByPopup(settings.getAlertByPopup());
        config.setAlertByO365Email(settings.getAlertByO365Email());
        config.setAlertByGmail(settings.getAlertByGmail());
        config.setRepeatAlerts(settings.getContinueToAlert());
        return config;
    }
    
    /**
     * The channels are checked independently and can all fire. An O365 or Google message whose
     * cloud flag is on, with popup also enabled, is queued to the agent twice. Email is checked
     * last, so its early returns for a missing registration or email skip nothing else.
     */
    private void doAction(String taskId, String deviceId, AlertServerMessage message) {
        // This is the config captured in the message, the same object that
        // message.getAlertConfig() returns below.
        ConfiguredAlertMethods config = message.getAlertConfig();
        
        if (message.isIsO365() && message.getAlertConfig().isAlertByO365Email()) {
            this.alertViaAgent(deviceId, message);
        }
        
        if (message.isIsGoogle() && message.getAlertConfig().isAlertByGmail()) {
            this.alertViaAgent(deviceId, message);
        }

        if (config.isAlertByPopup()) {
            this.alertViaAgent(deviceId, message);
        }
        
        if (config.isAlertByEmail()) {
            Optional<DeviceRegistration> opt = endpointStore.getDeviceRegFromId(deviceId, false, true);
            if (!opt.isPresent()) {
                LOG.log(Level.INFO, "Not sending email to user - no registration {0}", deviceId);
                return;
            }

            DeviceRegistration dr = opt.get();
            String email = dr.getUserEmail();
            if (email == null || email.isEmpty()) {
                LOG.log(Level.INFO, "Not sending email to user - no email address {0}", dr.getDeviceDescription());
                return;
            }
            ServerUIDetails details = ProxySettings.getUIDetails(deviceId);
            // Endpoint alerts link to the device report, using the address stored on the device
            // registration.
            String link = details.getUrlForDeviceReport();
            
            this.sendEmail(taskId, deviceId, email, message.getAlertMsg().getTitle(), message.getAlertMsg().getBody(), link);
        }
    }
    
    private void doAction(String deviceId, AlertServerMessage message) {
        this.doAction(null, deviceId, message);
    }
    
    /**
     * Builds the opening line of a digest. The SPECIFIC_EMAIL and TOP_LEVEL_ADMIN cases switch
     * wording on the count: count 1 gives "A user has…", and count 3 gives "3 users have…". The
     * FILE_OWNER and NONE cases never reach a digest and return "".
     */
    private String getAtlassianTopLevelText(AlertingType type, int count, String area) {
        switch (type) {
            case FILE_OWNER:
            case NONE:
                return "";   // Not used 
            case SPECIFIC_EMAIL:
                // dependent on number of users to alert on
                if (count == 1) {
                    return "A user has sensitive data in their " + area + " account. Their report is linked.";
                }
                return count + " users have sensitive data in their " + area + "  account. Their reports are linked.";
            case TOP_LEVEL_ADMIN:
                // dependent on number of users to alert on
                if (count == 1) {
                    return "A user has sensitive data in an " + area + "  account you administer. Their report is linked.";
                }
                return count + " users have sensitive data in an " + area + "  account you administer. Their reports are linked.";
        }
        return "";
    }
    
    /**
     * A null address becomes "", so a non-owner alert for a user with no mapping gets empty item
     * text.
     */
    private String getAtlassianBodyText(AlertingType type, String email, String area) {
        if (email == null) {
            email = "";
        }
        switch (type) {
            case FILE_OWNER:
            case NONE:
                return "You have sensitive data in your " + area + "  account. Please view your report for further details.";
            case SPECIFIC_EMAIL:
                return email;
            case TOP_LEVEL_ADMIN:
                return email;
        }
        return "";
    }
    
    /**
     * Any device type without a case here gets an empty body.
     */
    private String getAlertBodyText(DeviceType type) {
        switch (type) {
            case O365:
                return "You have sensitive data in your O365 account. Please view your report for further details.";
            case GOOGLE:
                return "You have sensitive data in your GSuite account. Please view your report for further details.";
            case ALFRESCO:
                return "You have sensitive data in Alfresco. Please view your report for further details";
            case ENDPOINT:
            case FILESERVER:
                return "You have sensitive data on your device. Please view your report for further details";
            case ATLASSIAN:
                return "You have sensitive data in your Atlassian account. Please view your report for further details.";    // Should be dynamic text
        }
        return "";
    }
    
    /**
     * Alert via O365 or Gmail
     * @param config
     * @param deviceId
     * @param userIds
     * @param type
     * @return 
     */
    private boolean sendAutomatedAlertViaAgentEmail(ConfiguredAlertMethods config, String deviceId, Set<String> userIds, DeviceType type) {
        // Repeats the caller's check, so the method also returns false when it is called with both
        // cloud flags off.
        if (!config.isAlertByO365Email() && !config.isAlertByGmail()) {  // Sanity check
            return false;
        }
        
        ServerUIDetails uidetails = ProxySettings.getUIDetails(deviceId);
        
        Set<CloudUser> userEmails = new HashSet<>();
        
        for (String userId : userIds) {
            if (userId == null || userId.isEmpty()) {
                continue;
            }
            Optional<CloudUserMappingStore.PossibleEmail> email = this.cloudUserMappingStore.getEmailForUUID(userId);
            if (!email.isEmpty() && email.get().isEmail()) {
                userEmails.add(new CloudUser("", email.get().email(), userId, ""));
            } else {
                LOG.log(Level.WARNING, "No email for user id {0}", userId);
            }
        }
        
        // The body text and sender settings follow the type, not the enabled flag. An O365 request
        // is sent with O365 settings even if only Gmail alerting is on.
        String body = getAlertBodyText(type);
        CloudEmailAlertConfig cloudConfig = new CloudEmailAlertConfig();
        cloudConfig.setUsers(new ArrayList<>(userEmails));
        // Only O365 and GOOGLE set the from and CC addresses. For any other type the cloud config
        // keeps only the user list.
        switch (type) {
            case O365:
                cloudConfig.setFromEmail(settings.getO365AlertFrom());
                cloudConfig.setCcEmail(settings.getO365AlertCC());
                break;
            case GOOGLE:
                cloudConfig.setFromEmail("dummy");
                cloudConfig.setCcEmail(settings.getGmailAlertCC());
                break;
        }
        
        // Send in O365 and gmail methods
        return this.alertViaAgent(deviceId, new AlertServerMessage(config, new AlertMsg(this.getGenericTitle(), body), uidetails, cloudConfig));
    }
    
    /**
     * Alert via O365 or Gmail. Do not determine email bodies here
     * @param config
     * @param deviceId
     * @param alert
     * @param userids 
     */
    private void alertMultipleViaAgentEmail(ConfiguredAlertMethods config, String deviceId, AlertMsg alert, List<String> userids, DeviceType type) {
        // Users are collected in a List, so an id that appears twice in userids is mapped and sent
        // twice.
        if (config.isAlertByO365Email() || config.isAlertByGmail()) {
            List<CloudUser> users = new ArrayList<>();
        
            for (String id : userids) {
                if (id == null || id.isEmpty()) {
                    continue;
                }
                Optional<CloudUserMappingStore.PossibleEmail> email = this.cloudUserMappingStore.getEmailForUUID(id);
                if (!email.isEmpty() && email.get().isEmail()) {
                    users.add(new CloudUser("", email.get().email(), id, ""));
                } else {
                    LOG.log(Level.WARNING, "No email for userId {0}", id);
                }
            }
            CloudEmailAlertConfig cloudConfig = new CloudEmailAlertConfig();
            cloudConfig.setUsers(users);
            switch (type) {
                case O365:
                    cloudConfig.setFromEmail(settings.getO365AlertFrom());
                    cloudConfig.setCcEmail(settings.getO365AlertCC());
                    break;
                case GOOGLE:
                    cloudConfig.setFromEmail("dummy");
                    cloudConfig.setCcEmail(settings.getGmailAlertCC());
                    break;
            }
        
            // Send in O365 and gmail methods
            this.alertViaAgent(deviceId, new AlertServerMessage(config, alert, ProxySettings.getUIDetails(deviceId), cloudConfig));
        }
    }        
    
    /**
     * Send the alert message to the agent
     * TODO: Have a callback here to log successes (default to true presently)
     * @param deviceId
     * @param msg
     * @return 
     */
    private boolean alertViaAgent(String deviceId, AlertServerMessage msg) {
        // The message is only queued. Delivery is not checked, so the result is always true, which
        // callers pass on as their own success.
        outQueue.sendMessage(deviceId, msg, false);
        return true;
    }
}
