/*
 * Opens an SSL JMS connection to the message broker, sends agent messages to the server's two
 * inbound queues and listens on a queue named after this device for server traffic. Outgoing
 * messages are serialised to JSON by MessageSerialiser with the server's public key, then either
 * sent without waiting or registered with a ReplyFutureHandler that hands back a Future for the
 * matching reply. Incoming messages are routed by their "mtkey" property: notifications are
 * validated, turned into events and posted on the shared Guava EventBus, and replies go to the
 * future handler. connect must succeed before sending, because each send checks the connection
 * field and returns false or null while it is null. A JMS failure on most paths, or the broker's
 * exception callback, tears the connection down so a later connect can rebuild it, while stop sets
 * a flag that makes connects give up.
 */
package com.zenrelix.ascema.agent.serverconnection.messaging;

import com.zenrelix.ascema.core.events.AlertEvent;
import com.zenrelix.ascema.core.events.CancelJobEvent;
import com.zenrelix.ascema.core.events.CheckAtlassianPathEvent;
import com.zenrelix.ascema.core.events.CheckPathEvent;
import com.zenrelix.ascema.core.events.ClassificationModelEvent;
import com.zenrelix.ascema.core.events.EmailChangedOnServerEvent;
import com.zenrelix.ascema.core.events.FollowNetworkSharesEvent;
import com.zenrelix.ascema.core.events.GetAspectsEvent;
import com.zenrelix.ascema.core.events.GetAtlassianSpacesEvent;
import com.zenrelix.ascema.core.events.GetBitbucketReposEvent;
import com.zenrelix.ascema.core.events.GetCloudUsersEvent;
import com.zenrelix.ascema.core.events.GetGoogleDriveLabelsEvent;
import com.zenrelix.ascema.core.events.GetJiraProjectsEvent;
import com.zenrelix.ascema.core.events.GetJiraSecuritySchemesEvent;
import com.zenrelix.ascema.core.events.GetJiraServiceDesksEvent;
import com.zenrelix.ascema.core.events.GetMIPLabelsEvent;
import com.zenrelix.ascema.core.events.JobsAvailableEvent;
import com.zenrelix.ascema.core.events.OpenFileEvent;
import com.zenrelix.ascema.core.events.PauseJobEvent;
import com.zenrelix.ascema.core.events.SendLogEvent;
import com.zenrelix.ascema.core.events.ServerUIEvent;
import com.zenrelix.ascema.core.events.SetCloudSettingsEvent;
import com.zenrelix.ascema.core.events.TestCloudSettingsEvent;
import com.zenrelix.ascema.core.events.TestConnectAppEvent;
import com.zenrelix.ascema.core.events.TestDBQueryEvent;
import com.zenrelix.ascema.core.events.TestDatabaseSettingsEvent;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.core.settings.Version;
import com.zenrelix.ascema.endpointcommon.database.DatabaseQueryTestResults;
import com.zenrelix.ascema.endpointcommon.domain.AgentDiagnosticsLiveData;
import com.zenrelix.ascema.endpointcommon.domain.BaseResult;
import com.zenrelix.ascema.endpointcommon.domain.DeviceDetails;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.zenrelix.ascema.endpointcommon.domain.JobState;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;
import com.zenrelix.ascema.endpointcommon.domain.Progress;
import com.zenrelix.ascema.endpointcommon.domain.SyncFolder;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.AtlassianSpace;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.BitbucketRepo;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.CloudItemType;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.CloudItemsFactory;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraIssueSecurityLevel;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraProject;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraServiceDesk;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.MIPLabel;
import com.zenrelix.ascema.endpointcommon.jms.JMSCerts;
import com.zenrelix.ascema.endpointcommon.jms.KeyException;
import com.zenrelix.ascema.endpointcommon.messages.AgentDiagnosticDataMessage;
import com.zenrelix.ascema.endpointcommon.messages.AgentMessageBase;
import com.zenrelix.ascema.endpointcommon.messages.AgentMessageType;
import com.zenrelix.ascema.endpointcommon.messages.AlfrescoAspectsMessage;
import com.zenrelix.ascema.endpointcommon.messages.AlfrescoPathMessage;
import com.zenrelix.ascema.endpointcommon.messages.AtlassianPathMessage;
import com.zenrelix.ascema.endpointcommon.messages.ByeMessage;
import com.zenrelix.ascema.endpointcommon.messages.CloudItemsMessage;
import com.zenrelix.ascema.endpointcommon.messages.CloudUsersAndGroupsMessage;
import com.zenrelix.ascema.endpointcommon.messages.ConnectAppTestResultsMessage;
import com.zenrelix.ascema.endpointcommon.messages.ConnectionResponseMessage;
import com.zenrelix.ascema.endpointcommon.messages.DatabaseTestQueryResponseMessage;
import com.zenrelix.ascema.endpointcommon.messages.DeviceCapabilitesMessage;
import com.zenrelix.ascema.endpointcommon.messages.GetEmailMessage;
import com.zenrelix.ascema.endpointcommon.messages.MessageSerialiser;
import com.zenrelix.ascema.endpointcommon.messages.MultipleConnectionResponseMessage;
import com.zenrelix.ascema.endpointcommon.messages.PingMessage;
import com.zenrelix.ascema.endpointcommon.messages.RegisterMessage;
import com.zenrelix.ascema.endpointcommon.messages.RequestClassificationModelMessage;
import com.zenrelix.ascema.endpointcommon.messages.RespondToJobMessage;
import com.zenrelix.ascema.endpointcommon.messages.SendLogMessage;
import com.zenrelix.ascema.endpointcommon.messages.ServerErrorAuditLogMessage;
import com.zenrelix.ascema.endpointcommon.messages.ServerReplyMessage;
import com.zenrelix.ascema.endpointcommon.messages.UpdateEmailMessage;
import com.zenrelix.ascema.endpointcommon.messages.UpdateJobProgressMessage;
import com.zenrelix.ascema.endpointcommon.messages.UpdateJobStateMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.AlertServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.CancelJobServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.CheckAtlassianPathServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.CheckPathServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.EmailChangeServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.GetCloudItemsServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.JobsAvailableServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.OpenFileServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.PauseJobServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerNotificationBase;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerNotificationJMSFac;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerUIUrlServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.SetCloudCredentialsServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.SetFollowNetworkSharesServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.TestCloudCredentialsServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.TestConnectAppServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.TestDatabaseCredentialsServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.TestDatabaseQueryServerMessage;
import com.zenrelix.ascema.indexingcommon.endpoint.alfresco.AspectTree;
import com.zenrelix.ascema.indexingcommon.endpoint.atlassian.ConnectAppTestResults;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudGroup;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudUser;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.ConnectionStatus;
import com.zenrelix.ascema.indexingcommon.endpoint.google.GoogleDriveLabel;
import com.google.common.eventbus.EventBus;

import jakarta.jms.BytesMessage;
import jakarta.jms.Connection;
import jakarta.jms.DeliveryMode;
import jakarta.jms.ExceptionListener;
import jakarta.jms.JMSException;
import jakarta.jms.MapMessage;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageListener;
import jakarta.jms.MessageProducer;
import jakarta.jms.Queue;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import java.nio.ByteBuffer;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.activemq.ActiveMQSslConnectionFactory;

public final class JmsEndpointClient implements IEndpointClient, ExceptionListener, MessageListener {

  private static final Logger LOG = Logger.getLogger(JmsEndpointClient.class.getName());

  /**
   * Rebuilt on every connectPriv from the current endpoint and the port in settings, and cleared
   * on close.
   */
  private ActiveMQSslConnectionFactory factory = null;
  /**
   * Null means disconnected. Every send path checks it first and returns false or null instead of
   * touching the session.
   */
  private Connection connection = null;
  private Queue replyQueue;
  private MessageConsumer consumer;
  private String endpoint;
  /**
   * Passed to MessageSerialiser for outgoing messages and to the notification validator for
   * incoming ones. Until it is set, sendMessage only lets REGISTER messages through.
   */
  private PublicKey publicKey = null;
  /**
   * Used as the name of the reply queue and stamped as the "ascema-did" property on most outgoing
   * messages.
   */
  private final String deviceId;
  private Session session;
  private MessageProducer producer;
  /**
   * Second producer, for result payloads sent as raw bytes to the large-message queue rather than
   * as JSON text.
   */
  private MessageProducer largeProducer;
  /**
   * Tracks requests awaiting a reply. Each connect builds a new one from the reply queue and the
   * previous handler, and stop closes it and clears it to null.
   */
  private ReplyFutureHandler futureHandler = null;
  /**
   * Set only by stop and never reset, so once stopping, connect always ends by closing and
   * returning false.
   */
  private boolean stopping = false;
  private final SettingsFile settings;

  /**
   * Nothing is opened here; the connection only exists after connect succeeds.
   */
  public JmsEndpointClient(String endpoint, String deviceId) {
    this.endpoint = endpoint;
    this.deviceId = deviceId;
    this.producer = null;
    this.session = null;
    this.settings = SettingsFile.getInstance();
  }

  public void setPublicKey(PublicKey key) {
    this.publicKey = key;
  }

  public PublicKey getPublicKey() {
    return this.publicKey;
  }

  /**
   * Affects only later connects, since connectPriv reads this field when it builds the broker URL.
   */
  public void setEndpoint(String endpoint) {
    this.endpoint = endpoint;
    LOG.log(Level.INFO, "Set endpoint {0}", endpoint);
  }

  /**
   * The flag is set before closing, so a connect running on another thread sees it after
   * connectPriv and closes what it just opened.
   */
  public void stop() {
    this.stopping = true;
    close();
    // Closed after the connection so replies can no longer arrive for it. Nulling it means the
    // next connectPriv passes null as the previous handler.
    if (this.futureHandler != null) {
      this.futureHandler.close();
      this.futureHandler = null;
    }
  }

  public void close() {
    closeConnection();
  }

  /**
   * Drops any existing connection first, so a reconnect replaces it rather than opening a second
   * one. Returns true only when connectPriv ran without throwing and stop was not called
   * meanwhile. Failures are logged, not rethrown.
   */
  public boolean connect() {
    try {
      LOG.log(Level.INFO, "Connect jms {0}", Version.getVersion());
      close();
      connectPriv();
      // Re-checked after connecting because stop may have run while the broker handshake was in
      // progress.
      if (this.stopping) {
        close();
        return false;
      }
      return true;
    } catch (JMSException ex) {
      LOG.log(Level.WARNING, "failed to connect {0}", ex.getLocalizedMessage());
    } catch (Exception ex) {
      LOG.log(Level.WARNING, ex.getMessage());
    }
    // On failure a stop requested during the attempt still gets a close, so nothing half-built is
    // left open.
    if (this.stopping) {
      close();
    }
    return false;
  }

  /**
   * Builds the factory, connection, session, both producers and the reply consumer, in that order.
   * Its boolean is not read by connect, which looks at the stopping flag instead. When stopping is
   * already set it returns without creating anything.
   */
  private boolean connectPriv() throws JMSException, Exception {
    if (this.stopping) {
      return false;
    }
    String connectStr = "ssl://" + this.endpoint + ":" + Integer.toString(this.settings.getMessageServerPort()) + "?verifyHostName=false&daemon=true&wireFormat.maxInactivityDurationInitalDelay=60000&keepAlive=true";
    LOG.log(Level.INFO, "Connecting to jms on {0}", connectStr);
    this.factory = new ActiveMQSslConnectionFactory(connectStr);
    // Client key and trust managers come from JMSCerts, so the TLS handshake uses those
    // certificates rather than the JVM defaults.
    this.factory.setKeyAndTrustManagers(JMSCerts.getClientKeyManager(), JMSCerts.getClientTrustManager(), new SecureRandom());
    // Splits into three package prefixes: "java.lang", "java.util" and "com.zenrelix.ascema".
    // ActiveMQ limits object-message deserialisation to the classes in these packages.
    this.factory.setTrustedPackages(new ArrayList<>(Arrays.asList("java.lang,java.util,com.zenrelix.ascema".split(","))));
    // With async send on, ActiveMQ caps unacknowledged sent data at this window of 10240 bytes, so
    // a producer blocks rather than queueing without bound.
    this.factory.setProducerWindowSize(10240);
    this.factory.setUseAsyncSend(true);
    this.connection = this.factory.createConnection();
    // Registered before start so broker failures from the moment the connection is live reach
    // onException.
    this.connection.setExceptionListener(this);
    this.connection.start();
    // Non-transacted with automatic acknowledgement: a delivered message counts as consumed once
    // onMessage returns.
    this.session = this.connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    this.producer = this.session.createProducer(this.session.createQueue("AscemaServerInQueue"));
    // Non-persistent, so the broker keeps these messages in memory and does not write them to
    // disk.
    this.producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

    this.largeProducer = this.session.createProducer(this.session.createQueue("AscemaServerLargeInQueue"));
    this.largeProducer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

    // The reply queue is named by the device id, so the server addresses replies and notifications
    // to this agent by that id.
    this.replyQueue = this.session.createQueue(this.deviceId);
    this.consumer = this.session.createConsumer(this.replyQueue);
    // From here on onMessage runs on the broker client's delivery thread, in parallel with callers
    // of the send methods.
    this.consumer.setMessageListener(this);

    // Created last, once the reply queue exists. It receives the old handler, which is null on
    // first connect or after stop.
    this.futureHandler = new ReplyFutureHandler(this.replyQueue, this.futureHandler);
    return true;
  }

  /**
   * Synchronized because onException and onMessage can call it from the broker thread while
   * another thread closes or reconnects.
   */
  private synchronized void closeConnection() {
    // Cleared even when already disconnected, so the next connect always builds a fresh factory.
    this.factory = null;
    if (this.connection == null) {
      return;
    }
    LOG.info("Closing JMS connection");
    try {
      if (this.producer != null) {
        this.producer.close();
        this.producer = null;
      }
      if (this.session != null) {
        this.session.close();
        this.session = null;
      }
      // Closing the connection also closes its remaining sessions, producers and consumers under
      // the JMS rules.
      this.connection.close();
    } catch (JMSException ex) {
      LOG.log(Level.WARNING, ex.getLocalizedMessage());
    }
    // Set to null even when a close step threw, so later sends treat the client as disconnected
    // and a later connect starts clean.
    this.connection = null;
    LOG.info("Closed JMS connection");
  }

  /**
   * Returns the server's boolean answer. It returns false when disconnected, when sendMessage
   * gives no future, when the reply says the token is invalid, or when waiting fails or exceeds 60
   * seconds.
   */
  public boolean ping(String uuid) {
    boolean ret = false;
    if (this.connection != null) {
      try {
        PingMessage msg = new PingMessage(this.deviceId);
        Future<ServerReplyMessage> fut = sendMessage(msg, Optional.empty());
        if (fut == null) {
          return ret;
        }
        // Blocks the calling thread for up to 60 seconds waiting for the reply routed by onMessage
        // through the future handler.
        ServerReplyMessage resp = fut.get(60, TimeUnit.SECONDS);
        if (resp.isInvalidTokenResponse()) {
          LOG.info("invalid token in ping");
          return false;
        } else {
          return resp.isBooleanResponse();
        }
      } catch (InterruptedException | ExecutionException | CancellationException | TimeoutException ex) {
        LOG.log(Level.SEVERE, ex.getLocalizedMessage());
      } catch (KeyException ex) {
        Logger.getLogger(JmsEndpointClient.class.getName()).log(Level.WARNING, ex.getMessage());
      }
    }
    return ret;
  }

  /**
   * Called by the broker client when the connection fails. Dropping the connection makes sends
   * return early until connect runs again.
   */
  @Override
  public void onException(JMSException jmse) {
    LOG.log(Level.WARNING, "On JMS Exception {0}", jmse.getLocalizedMessage());
    closeConnection();
  }

  /**
   * Fire-and-forget: no reply is expected and a missing connection is silently ignored.
   */
  public void bye() {
    try {
      ByeMessage bye = new ByeMessage(this.deviceId);
      sendMessageNoReply(bye);
    } catch (KeyException ex) {
      LOG.log(Level.WARNING, ex.getMessage());
    }
  }

  public void logServerError(String taskInstanceId, String host, String filepath, String errorMsg, NamedArea area) {
    try {
      ServerErrorAuditLogMessage msg = new ServerErrorAuditLogMessage(this.deviceId, host, taskInstanceId, filepath, errorMsg, area);
      sendMessageNoReply(msg);
    } catch (KeyException ex) {
      LOG.log(Level.WARNING, ex.getMessage());
    }
  }

  /**
   * Serialises the result to bytes and sends it through the large-message path, tagged with the
   * result's manager UUID. Returns false only when serialising or sending throws.
   */
  @Override
  public boolean sendResult(BaseResult res) {
    try {
      ByteBuffer bytes = res.toByteBuffer();
      RespondToJobMessage msg = new RespondToJobMessage(this.deviceId);
      msg.setManagerUUID(res.getManagerUUID());
      sendLargeMessageNoReply(bytes, msg);
      LOG.log(Level.INFO, "sent results for {0}", res.getFilePath());
      return true;
    } catch (Exception ex) {
      LOG.log(Level.WARNING, ex.getMessage());
      return false;
    }
  }

  @Override
  public void updateDeviceCapabilities(List<SyncFolder> syncFolders) {
    try {
      DeviceCapabilitesMessage msg = new DeviceCapabilitesMessage(this.deviceId, syncFolders);
      sendMessageNoReply(msg);
    } catch (KeyException ex) {
      LOG.log(Level.WARNING, ex.getMessage());
    }
  }

  @Override
  public void sendClassificationModelNumber(long timestamp) {
    try {
      RequestClassificationModelMessage msg = new RequestClassificationModelMessage(this.deviceId, timestamp);
      sendMessageNoReply(msg);
    } catch (KeyException ex) {
      LOG.log(Level.WARNING, ex.getMessage());
    }
  }

  @Override
  public void updateDeviceCapabilities(String dbDrivers) {
    try {
      DeviceCapabilitesMessage msg = new DeviceCapabilitesMessage(this.deviceId, dbDrivers);
      sendMessageNoReply(msg);
    } catch (KeyException ex) {
      LOG.log(Level.WARNING, ex.getMessage());
    }
  }

  /**
   * Copies the job's manager UUID onto the message along with the task instance id, state,
   * progress, reason and action result.
   */
  public void updateJobState(Job job, JobState jobState, Progress progress, String reason, ActionResult actionResult) {
    try {
      UpdateJobStateMessage msg = new UpdateJobStateMessage(job.getTaskInstanceId(), jobState, this.deviceId, progress, reason, actionResult);
      msg.setManagerUUID(job.getManagerUUID());
      sendMessageNoReply(msg);
    } catch (KeyException ex) {
      LOG.log(Level.WARNING, ex.getMessage());
    }
  }

  public void updateJobProgress(String managerUUID, String taskId, Progress progress) {
    try {
      UpdateJobProgressMessage msg = new UpdateJobProgressMessage(taskId, this.deviceId, progress);
      msg.setManagerUUID(managerUUID);
      sendMessageNoReply(msg);
    } catch (KeyException ex) {
      LOG.log(Level.WARNING, ex.getMessage());
    }
  }

  @Override
  public void sendLog(String deviceLog) {
    try {
      SendLogMessage msg = new SendLogMessage(deviceLog, this.deviceId);
      sendMessageNoReply(msg);
    } catch (KeyException ex) {
      LOG.log(Level.WARNING, ex.getMessage());
    }
  }

  public void sendTestQueryResults(DatabaseQueryTestResults ret) {
    try {
      LOG.log(Level.INFO, "Reply db results with status {0}", ret.isIsSuccess());
      DatabaseTestQueryResponseMessage msg = new DatabaseTestQueryResponseMessage(this.deviceId, ret);
      sendMessageNoReply(msg);
    } catch (KeyException ex) {
      LOG.log(Level.WARNING, ex.getMessage());
    }
  }

  public void send3rdPartyConnectionStatus(ConnectionStatus status) {
    try {
      LOG.log(Level.INFO, "Reply Connection status {0}", status);
      ConnectionResponseMessage msg = new ConnectionResponseMessage(status, this.deviceId);
      sendMessageNoReply(msg);
    } catch (KeyException ex) {
      LOG.log(Level.WARNING, ex.getMessage());
    }
  }

  public void sendMultiple3rdPartyConnectionStatus(List<ConnectionStatus> status) {
    try {
      LOG.log(Level.INFO, "Reply Multiple Connection status {0}", status);
      MultipleConnectionResponseMessage msg = new MultipleConnectionResponseMessage(status, this.deviceId);
      sendMessageNoReply(msg);
    } catch (KeyException ex) {
      LOG.log(Level.WARNING, ex.getMessage());
    }
  }

  public void sendAlfrescoPathStatus(boolean status, String reason, String path) {
    try {
      AlfrescoPathMessage msg = new AlfrescoPathMessage(status, reason, this.deviceId, path);
      sendMessageNoReply(msg);
    } catch (KeyException ex) {
      LOG.log(Level.WARNING, ex.getMessage());
    }
  }

  public void sendAtlassianPathStatus(boolean status, String reason, String path) {
    try {
      AtlassianPathMessage msg = new AtlassianPathMessage(status, reason, this.deviceId, path);
      sendMessageNoReply(msg);
    } catch (KeyException ex) {
      LOG.log(Level.WARNING, ex.getMessage());
    }
  }

  /**
   * Each cloud-item sender below wraps its collection with CloudItemsFactory, tagged by a
   * CloudItemType so the server can tell the lists apart.
   */
  public void sendAtlassianSpaces(Set<AtlassianSpace> spaces, String host) {
    try {
      CloudItemsMessage msg = CloudItemsFactory.toMessage(this.deviceId, spaces, CloudItemType.CONFLUENCE_SPACE);
      sendMessageNoReply(msg);
    } catch (KeyException ex) {
      LOG.log(Level.WARNING, ex.getMessage());
    }
  }

  public void sendGoogleLabels(List<GoogleDriveLabel> labels, String host) {
    try {
      CloudItemsMessage msg = CloudItemsFactory.toMessage(this.deviceId, labels, CloudItemType.GOOGLE_DRIVE_LABELS);
      sendMessageNoReply(msg);
    } catch (KeyException ex) {
      LOG.log(Level.WARNING, ex.getMessage());
    }
  }

  public void sendJiraProjects(Set<JiraProject> projects, String host) {
    try {
      CloudItemsMessage msg = CloudItemsFactory.toMessage(this.deviceId, projects, CloudItemType.JIRA_PROJECT);
      sendMessageNoReply(msg);
    } catch (KeyException ex) {
      LOG.log(Level.WARNING, ex.getMessage());
    }
  }

  public void sendJiraSecurityLevels(Set<JiraIssueSecurityLevel> schemes, String host) {
    try {
      CloudItemsMessage msg = CloudItemsFactory.toMessage(this.deviceId, schemes, CloudItemType.JIRA_SECURITY_LEVEL);
      sendMessageNoReply(msg);
    } catch (KeyException ex) {
      LOG.log(Level.WARNING, ex.getMessage());
    }
  }

  public void sendJiraServiceDesks(Set<JiraServiceDesk> desks, String host) {
    try {
      CloudItemsMessage msg = CloudItemsFactory.toMessage(this.deviceId, desks, CloudItemType.JIRA_SERVICE_DESK);
      sendMessageNoReply(msg);
    } catch (KeyException ex) {
      LOG.log(Level.WARNING, ex.getMessage());
    }
  }

  public void sendAtlassianRepos(Set<BitbucketRepo> repos, String host) {
    try {
      CloudItemsMessage msg = CloudItemsFactory.toMessage(this.deviceId, repos, CloudItemType.BITBUCKET_REPO);
      sendMessageNoReply(msg);
    } catch (KeyException ex) {
      LOG.log(Level.WARNING, ex.getMessage());
    }
  }

  public void sendAlfrescoAspects(AspectTree ret, String host) {
    try {
      AlfrescoAspectsMessage msg = new AlfrescoAspectsMessage(host, this.deviceId, ret);
      sendMessageNoReply(msg);
    } catch (KeyException ex) {
      LOG.log(Level.WARNING, ex.getMessage());
    }
  }

  public void sendMipLabels(List<MIPLabel> labels, String host) {
    try {
      CloudItemsMessage msg = CloudItemsFactory.toMessage(this.deviceId, labels, CloudItemType.MIP_LABEL);
      sendMessageNoReply(msg);
    } catch (KeyException ex) {
      LOG.log(Level.WARNING, ex.getMessage());
    }
  }

  /**
   * The start and end flags pass through unchanged. The device type is read from settings at send
   * time, not when connected.
   */
  public void setCloudUsers(Set<CloudUser> users, Set<CloudGroup> groups, PlatformSubType subType, String host, boolean start, boolean end) {
    try {
      CloudUsersAndGroupsMessage msg = new CloudUsersAndGroupsMessage(this.deviceId, users, groups, SettingsFile.getInstance().getDeviceType(), subType, host, start, end);
      sendMessageNoReply(msg);
    } catch (KeyException ex) {
      LOG.log(Level.WARNING, ex.getMessage());
    }
  }

  @Override
  public void sendLiveAgentDiagnostics(AgentDiagnosticsLiveData data) {
    try {
      AgentDiagnosticDataMessage msg = new AgentDiagnosticDataMessage(this.deviceId, data);
      sendMessageNoReply(msg);
    } catch (KeyException ex) {
      LOG.log(Level.WARNING, ex.getMessage());
    }
  }

  public void sendConnectAppTestResults(ConnectAppTestResults res, String host) {
    try {
      ConnectAppTestResultsMessage msg = new ConnectAppTestResultsMessage(this.deviceId, res, host);
      sendMessageNoReply(msg);
    } catch (KeyException ex) {
      LOG.log(Level.WARNING, ex.getMessage());
    }
  }

  @Override
  public Future<ServerReplyMessage> getEmail() {
    try {
      GetEmailMessage msg = new GetEmailMessage(this.deviceId);
      return sendMessage(msg, Optional.empty());
    } catch (KeyException ex) {
      LOG.log(Level.WARNING, ex.getMessage());
    }
    return CompletableFuture.completedFuture(new ServerReplyMessage());
  }

  @Override
  public boolean updateEmail(String email) {
    try {
      UpdateEmailMessage msg = new UpdateEmailMessage(email, this.deviceId);
      sendMessageNoReply(msg);
      return true;
    } catch (KeyException ex) {
      LOG.log(Level.WARNING, ex.getMessage());
    }
    return false;
  }

  /**
   * Uses the given id, not the client's own, and sends only message properties with an empty body,
   * so no serialisation or public key is needed. Returns null when disconnected or when JMS fails,
   * in which case the connection is also closed.
   */
  public Future<ServerReplyMessage> preregister(String deviceId) {
    if (this.connection == null) {
      return null;
    }
    try {
      TextMessage message = this.session.createTextMessage();
      message.setStringProperty("ascema-did", deviceId);
      message.setStringProperty("ascema-tmt", AgentMessageType.PRE_REGISTER.name());
      // Registered before sending, so the pending entry exists before any reply can come back on
      // the reply queue.
      Future<ServerReplyMessage> ret = this.futureHandler.addMessage(message);
      this.producer.send(message);
      return ret;
    } catch (JMSException ex) {
      LOG.log(Level.SEVERE, "SendMessage", ex);
      closeConnection();
      return null;
    }
  }

  /**
   * Passes the device details so sendMessage adds the host header. It may send without a public
   * key because REGISTER is exempt. Returns null on KeyException.
   */
  public Future<ServerReplyMessage> register(DeviceDetails reg) {
    try {
      RegisterMessage rm = new RegisterMessage(this.deviceId, reg);
      return sendMessage(rm, Optional.of(reg));
    } catch (KeyException ex) {
      LOG.log(Level.WARNING, ex.getMessage());
    }
    return null;
  }

  /**
   * Sends the serialised header JSON in the "TYPE" property and the payload as the message body.
   * Unlike the other send paths, a JMS failure here is only logged and the connection stays open.
   */
  private boolean sendLargeMessageNoReply(ByteBuffer bytes, AgentMessageBase base) throws KeyException {
    if (this.connection == null) {
      return false;
    }
    try {
      BytesMessage bm = this.session.createBytesMessage();
      bm.setStringProperty("ascema-did", base.getDeviceId());
      bm.setStringProperty("TYPE", MessageSerialiser.toJson(base, this.publicKey));
      // array() writes the buffer's whole backing array regardless of position and limit, and
      // throws for a buffer with no accessible array.
      bm.writeBytes(bytes.array());
      this.largeProducer.send(bm);
      return true;
    } catch (JMSException ex) {
      LOG.log(Level.WARNING, ex.getMessage());
    }
    return false;
  }

  /**
   * Returns false when disconnected or when JMS fails. A JMS failure also closes the connection,
   * so later calls return false at once until reconnect.
   */
  private boolean sendMessageNoReply(AgentMessageBase base) throws KeyException {
    if (this.connection == null) {
      return false;
    }
    try {
      TextMessage message = this.session.createTextMessage();
      message.setStringProperty("ascema-did", base.getDeviceId());
      message.setText(MessageSerialiser.toJson(base, this.publicKey));
      this.producer.send(message);
      return true;
    } catch (JMSException ex) {
      LOG.log(Level.SEVERE, "SendMessageNoReply", ex);
      closeConnection();
    }
    return false;
  }

  /**
   * Returns null when disconnected, when a non-REGISTER message has no public key to serialise
   * with, or on JMS failure. Otherwise it returns the future the handler completes when the reply
   * arrives.
   */
  private Future<ServerReplyMessage> sendMessage(AgentMessageBase base, Optional<DeviceDetails> reg) throws KeyException {
    if (this.connection == null) {
      return null;
    }
    try {
      TextMessage message = this.session.createTextMessage();
      message.setStringProperty("ascema-did", base.getDeviceId());
      if (reg.isPresent()) {
        message.setStringProperty("ascema-host", reg.get().getHostname() + " (" + reg.get().getIpaddress() + ")");
      }
      // Only a REGISTER message may go out without a key, serialised in the unkeyed form. This
      // lets registration happen before the server's key is known.
      if (this.publicKey == null && base.getType().equals(AgentMessageType.REGISTER)) {
        message.setText(MessageSerialiser.toJson(base));
      } else if (this.publicKey == null) {
        LOG.log(Level.WARNING, "no public key when sending message {0}", base.getType());
        return null;
      } else {
        message.setText(MessageSerialiser.toJson(base, this.publicKey));
      }
      // Registered before the send, as in preregister, so a fast reply still finds its pending
      // future.
      Future<ServerReplyMessage> ret = this.futureHandler.addMessage(message);
      this.producer.send(message);
      return ret;
    } catch (JMSException ex) {
      LOG.log(Level.SEVERE, "SendMessage", ex);
      closeConnection();
      return null;
    }
  }

  /**
   * Routes by the "mtkey" property: "mtsn" messages are notifications, "mtrp" messages are replies
   * for the future handler, and anything else is logged. A JMSException while reading drops the
   * connection.
   */
  @Override
  public void onMessage(Message message) {
    try {
      switch (message.getStringProperty("mtkey")) {
        case "mtsn" -> {
          // Map notifications carry all their data in the map. Bytes notifications also carry a
          // binary body, handled separately. Other message classes with this key are ignored.
          if (message instanceof MapMessage msg) {
            // Validation uses the current public key. An empty result means the message could not
            // be deserialised or validated and is only logged.
            Optional<ServerNotificationBase> opt = ServerNotificationJMSFac.fromJMSMessageValidate(msg, this.publicKey);
            if (opt.isPresent()) {
              processServerNotificationMessage(opt.get());
            } else {
              LOG.log(Level.WARNING, "Failed to deserialise server notification {0}", msg.getString("1"));
            }
          } else if (message instanceof BytesMessage msg) {
            Optional<ServerNotificationBase> opt = ServerNotificationJMSFac.fromJMSMessageValidate(msg, this.publicKey);
            if (opt.isPresent()) {
              processServerNotificationMessageBytes(opt.get(), msg);
            } else {
              LOG.log(Level.WARNING, "Failed to deserialise bytes server notification {0}", msg.getStringProperty("1"));
            }
          }
        }
        case "mtrp" -> {
          this.futureHandler.onMessage(message);
        }
        default ->
          LOG.log(Level.WARNING, "Unknown message type sent from server {0}", message);
      }
    } catch (JMSException e) {
      LOG.log(Level.SEVERE, "onMessage", e);
      closeConnection();
    }
  }

  /**
   * Only NEW_CLASSIFICATION_MODEL is handled: the whole body is copied into an array and posted as
   * a ClassificationModelEvent. Other types are dropped.
   */
  private void processServerNotificationMessageBytes(ServerNotificationBase notify, BytesMessage bm) throws JMSException {
    EventBus bus = com.zenrelix.ascema.core.events.EventBus.eventBus;
    switch (notify.getType()) {
      case NEW_CLASSIFICATION_MODEL -> {
        long len = bm.getBodyLength();
        // The body length is cast to int, so the array size matches the body only for bodies up to
        // Integer.MAX_VALUE bytes.
        byte[] bytes = new byte[(int) len];
        bm.readBytes(bytes);
        bm.clearBody();
        ClassificationModelEvent ev = new ClassificationModelEvent(bytes);
        bus.post(ev);
      }
      default -> {
      }
    }
  }

  /**
   * Turns each notification type into the matching EventBus event. Each case casts to the concrete
   * message class for that type, relying on the factory having built that class. Types with no
   * case are ignored.
   */
  private void processServerNotificationMessage(ServerNotificationBase notify) {
    EventBus bus = com.zenrelix.ascema.core.events.EventBus.eventBus;
    switch (notify.getType()) {
      case JOB_AVAILABLE -> {
        JobsAvailableServerMessage msg = (JobsAvailableServerMessage) notify;
        bus.post(new JobsAvailableEvent(msg.getJobs(), msg.getUidetails()));
      }
      case CANCEL_JOB -> {
        CancelJobServerMessage msg = (CancelJobServerMessage) notify;
        bus.post(new CancelJobEvent(msg.getInstanceId()));
      }
      case PAUSE_JOB -> {
        PauseJobServerMessage msg = (PauseJobServerMessage) notify;
        bus.post(new PauseJobEvent(msg.getInstanceId(), msg.isForQuietTime()));
      }
      case EMAIL_CHANGE -> {
        EmailChangeServerMessage msg = (EmailChangeServerMessage) notify;
        bus.post(new EmailChangedOnServerEvent(msg.getEmail()));
      }
      case ALERT -> {
        AlertServerMessage msg = (AlertServerMessage) notify;
        bus.post(new AlertEvent(msg.getAlertMsg(), msg.getDetails(), msg.getCloudConfig()));
      }
      case SERVER_UI_PORT -> {
        ServerUIUrlServerMessage msg = (ServerUIUrlServerMessage) notify;
        bus.post(new ServerUIEvent(msg.getDetails()));
      }
      case FOLLOW_NETWORK_SHARES -> {
        SetFollowNetworkSharesServerMessage msg = (SetFollowNetworkSharesServerMessage) notify;
        bus.post(new FollowNetworkSharesEvent(msg.isFollow()));
      }
      case SEND_LOG ->
        bus.post(new SendLogEvent());
      case CHECK_PATH -> {
        CheckPathServerMessage msg = (CheckPathServerMessage) notify;
        bus.post(new CheckPathEvent(msg.getPath()));
      }
      case GET_ASPECTS ->
        bus.post(new GetAspectsEvent());
      case GET_CLOUD_USERS ->
        bus.post(new GetCloudUsersEvent());
      case SET_CLOUD_CREDENTIALS -> {
        SetCloudCredentialsServerMessage msg = (SetCloudCredentialsServerMessage) notify;
        raiseCloudCredentialsChanging(msg, bus);
      }
      case TEST_CLOUD_CREDENTIALS -> {
        TestCloudCredentialsServerMessage msg = (TestCloudCredentialsServerMessage) notify;
        bus.post(new TestCloudSettingsEvent(msg.getCredentials()));
      }
      case TEST_DATABASE_CREDENTIALS -> {
        TestDatabaseCredentialsServerMessage msg = (TestDatabaseCredentialsServerMessage) notify;
        bus.post(new TestDatabaseSettingsEvent(msg.getCredentials()));
      }
      case TEST_DATABASE_QUERY -> {
        TestDatabaseQueryServerMessage msg = (TestDatabaseQueryServerMessage) notify;
        bus.post(new TestDBQueryEvent(msg.getCredentials(), msg.getQuery(), msg.getRows()));
      }
      case CHECK_ATLASSIAN_PATH -> {
        CheckAtlassianPathServerMessage msg = (CheckAtlassianPathServerMessage) notify;
        bus.post(new CheckAtlassianPathEvent(msg.getPath()));
      }
      case TEST_CONNECT_APP -> {
        TestConnectAppServerMessage msg = (TestConnectAppServerMessage) notify;
        bus.post(new TestConnectAppEvent(msg.getConfig()));
      }
      // One notification type fans out into a separate request event for each kind of cloud item.
      // Unknown kinds are only logged.
      case GET_CLOUD_ITEMS -> {
        GetCloudItemsServerMessage msg = (GetCloudItemsServerMessage) notify;
        switch (msg.getItemType()) {
          case BITBUCKET_REPO ->
            bus.post(new GetBitbucketReposEvent());
          case CONFLUENCE_SPACE ->
            bus.post(new GetAtlassianSpacesEvent());
          case JIRA_PROJECT ->
            bus.post(new GetJiraProjectsEvent());
          case JIRA_SECURITY_LEVEL ->
            bus.post(new GetJiraSecuritySchemesEvent());
          case JIRA_SERVICE_DESK ->
            bus.post(new GetJiraServiceDesksEvent());
          case GOOGLE_DRIVE_LABELS ->
            bus.post(new GetGoogleDriveLabelsEvent());
          case MIP_LABEL ->
            bus.post(new GetMIPLabelsEvent());
          default ->
            LOG.log(Level.WARNING, "unknown cloud item type {0}", msg.getItemType());
        }
      }
      case OPEN_FILE -> {
        OpenFileServerMessage msg = (OpenFileServerMessage) notify;
        bus.post(new OpenFileEvent(msg.getFilepath(), msg.getLink()));
      }
      default -> {
      }
    }
  }

  /**
   * isNewHost is false only when stored credentials exist and their host equals the incoming one.
   * For example, a stored host "a" with incoming "a" gives false, while no stored credentials, or
   * "a" versus "b", gives true. The current device type is read before the event is posted, so
   * subscribers get the type in force before the change.
   */
  private void raiseCloudCredentialsChanging(SetCloudCredentialsServerMessage msg, EventBus bus) {
    DeviceType currentType = this.settings.getDeviceType();
    Optional<CloudCredentials> opt = this.settings.getCloudCredentials();
    boolean isNewHost = true;
    if (opt.isPresent() && opt.get().getHost().equals(msg.getCredentials().getHost())) {
      isNewHost = false;
    }
    bus.post(new SetCloudSettingsEvent(msg.getCredentials(), isNewHost, currentType));
  }
}
