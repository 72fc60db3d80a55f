/*
 * Abstract base for an embedded ActiveMQ broker that listens for SSL clients on one port and also
 * connects to itself as a client through a pooled connection. start(name, port, persist) builds,
 * in order, two single-thread executors, the broker, one connection, three sessions, the two
 * inbound queues and the reply producers. It then calls the subclass's setupConsumers and only
 * after that marks itself running. Any failure leaves isRunning false and keeps the exception text
 * in lastMessage. Every send method queues its work on a worker thread instead of sending on the
 * caller's thread, so each producer is only used from its own single worker.
 */
package com.zenrelix.ascema.managerservice.messaging;

import com.zenrelix.ascema.endpointcommon.jms.JMSCerts;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerNotificationBase;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerNotificationJMSFac;
import com.zenrelix.ascema.managercore.settings.WorkingFolder;
import com.zenrelix.ascema.managerservice.messaging.serverserver.BaseServerServerMessage;
import com.zenrelix.ascema.managerservice.messaging.serverserver.ServerServerMessageJMSFac;
import com.zenrelix.ascema.managerservice.persist.keys.KeyPairStore;

import jakarta.jms.BytesMessage;
import jakarta.jms.DeliveryMode;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.MapMessage;
import jakarta.jms.Message;
import jakarta.jms.MessageListener;
import jakarta.jms.MessageProducer;
import jakarta.jms.Queue;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.activemq.ActiveMQSslConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.SslBrokerService;
import org.apache.activemq.broker.region.policy.PolicyEntry;
import org.apache.activemq.broker.region.policy.PolicyMap;
import org.apache.activemq.pool.PooledConnection;
import org.apache.activemq.pool.PooledConnectionFactory;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

public abstract class JmsServerBase  implements MessageListener{

    private final static Logger LOG = Logger.getLogger(JmsServerBase.class.getName());

    /**
     * The broker's own client connection. The authorization policy compares a sender's client id
     * against this connection's id for the two server inbound queues.
     */
    private PooledConnection connection;
    protected BrokerService broker;
    /**
     * Built from the port in start. It is used both for the broker's listening connector and for
     * this class's own client connection.
     */
    private String messageBrokerUrl;

    /**
     * Creates the inbound queues, and also creates the MapMessage and BytesMessage objects that
     * the send methods fill.
     */
    private Session serverInSession;
    private Session replySession;
    private MessageProducer replyProducer;

    /**
     * Stays empty until a start attempt throws; after that it holds that exception's message for
     * health reporting.
     */
    private String lastMessage = "";
    /**
     * Becomes true only as the last step of a start that got through setupConsumers. stop clears
     * it first.
     */
    private boolean isRunning = false;

    /**
     * One worker thread with an unbounded queue, so sends submitted from any thread run one at a
     * time, in the order they were submitted, on replyProducer.
     */
    private ThreadPoolExecutor replyService;

    /**
     * Created in start; subclasses attach their consumers to it in setupConsumers.
     */
    protected Queue adminQueue;

    protected Queue largeQueue;

    /**
     * Ping replies get their own session, producer and worker, so they never wait behind queued
     * ordinary replies.
     */
    private Session pingReplySession;
    private MessageProducer pingReplyProducer;

    private ThreadPoolExecutor pingReplyService;

    /**
     * Supplies the per-device private keys used by the signed send methods on the worker thread.
     */
    private KeyPairStore kpStore;

    /**
     * The connection's exception listener calls this to restart after stop.
     */
    public abstract void start();

    public abstract void onMessage(Message message);

    /**
     * Called by start once the sessions and queues exist and before isRunning is set.
     */
    public abstract void setupConsumers();

    /**
     * Is the jms server completely functional.
     * @return true once the broker, sessions and consumers are set up
     */
    public boolean isRunning(){
        return isRunning;
    }

    public void setKpStore(KeyPairStore store){
        this.kpStore = store;
    }


    /**
     * Synchronized with stop, so a restart triggered by the exception listener cannot interleave
     * with an ongoing start or stop on this object.
     */
    protected synchronized void start(String name,int port,boolean persist){

        LOG.log(Level.INFO,"Starting jms {0}", name);

        try {
            // Core and maximum size are both 1 and core threads do not time out by default, so the
            // 100-second keep-alive has no effect and the thread lives until shutdownNow.
            replyService = new ThreadPoolExecutor(1, 1, 100, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(),
                    new CustomizableThreadFactory("replyService-"));

            pingReplyService = new ThreadPoolExecutor(1, 1, 100, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(),
                    new CustomizableThreadFactory("pingReplyService-"));

            messageBrokerUrl = "nio+ssl://0.0.0.0:"+port+"?daemon=true";

            //for the ssl connector
            TrustManager[] trustmanagers = JMSCerts.getServerTrustManager();
            KeyManager[] keymanagers = JMSCerts.getServerKeyManager();
            SecureRandom sr = new SecureRandom();
            // The context is built from the server's key and trust managers and then installed as
            // the JVM-wide default, so later code that uses the default SSL context gets these
            // managers too.
            SSLContext ctx = SSLContext.getInstance("SSL");
            ctx.init(keymanagers, trustmanagers , sr);
            SSLContext.setDefault(ctx);

            broker = new SslBrokerService();
            ((SslBrokerService) broker).addSslConnector(messageBrokerUrl,keymanagers,trustmanagers,sr);

            ActiveMQSslConnectionFactory connectionFactoryInner = new ActiveMQSslConnectionFactory(messageBrokerUrl+"&verifyHostName=false");
            // When persistent, broker data goes under the working folder's message-queue folder;
            // otherwise the broker keeps no store.
            if(persist) {
                broker.setDataDirectory(WorkingFolder.getMessageQFolder());
            }else{
                broker.setPersistent(false);
            }

            PolicyMap policies = new PolicyMap();
            PolicyEntry policy = new PolicyEntry();
            policy.setGcInactiveDestinations(true);
            // 2 * 60 * 1000 = 120000 ms. As the default entry, this lets any destination idle for
            // two minutes be garbage-collected.
            policy.setInactiveTimeoutBeforeGC(2 * 60 * 1000);
            policies.setDefaultEntry(policy);
            broker.setDestinationPolicy(policies);

            // Messages to the two server inbound queues are allowed only when the sending
            // connection's client id equals this class's own connection's id. Messages to any
            // other destination are allowed, and a JMSException denies the message. connection is
            // read each time a message is checked, so it refers to the connection created below.
            broker.setMessageAuthorizationPolicy((context, message) -> {
                try {
                    String qname = message.getDestination().getPhysicalName();
                    //any queue apart from these can be connected
                    if (qname.equals("AscemaServerInQueue") || qname.equals("AscemaServerLargeInQueue")) {
                        return context.getClientId().equals(connection.getClientID());
                    } else {
                        return true;
                    }
                }catch(JMSException ex){
                    Logger.getLogger(JmsServerBase.class.getName()).log(Level.SEVERE,null,ex);
                    return false;
                }
            });

            broker.setUseJmx(false);
            broker.setAdvisorySupport(false);
            broker.setEnableStatistics(false);
            broker.setBrokerName(name);

            LOG.log(Level.INFO, "broker startup...");
            broker.start();
            // Blocks until the broker is up, so the client connection created below has a listener
            // to reach.
            broker.waitUntilStarted();
            LOG.log(Level.INFO, "broker started");

            connectionFactoryInner.setKeyAndTrustManagers(keymanagers,trustmanagers,sr);
            // Splitting the string gives three package prefixes: java.lang, java.util and
            // com.zenrelix.ascema.
            connectionFactoryInner.setTrustedPackages(new ArrayList<>(Arrays.asList("java.lang,java.util,com.zenrelix.ascema".split(","))));
            // With copying off, a message object goes to the broker as is, so it should not be
            // changed after send.
            connectionFactoryInner.setCopyMessageOnSend(false);
            connectionFactoryInner.setOptimizeAcknowledge(true);
            connectionFactoryInner.setUseAsyncSend(true);

            PooledConnectionFactory connectionFactory = new PooledConnectionFactory(connectionFactoryInner);
            // Allows up to 32 pooled connections, but start takes only one.
            connectionFactory.setMaxConnections(32);
            connection  = (PooledConnection)connectionFactory.createConnection();

            // When the connection reports an error while the server is running, the listener calls
            // stop and then the subclass's no-arg start. During start, or after stop, isRunning is
            // false, so the listener only logs.
            connection.setExceptionListener(ex->{
                LOG.log(Level.SEVERE, "Exception in JMS {0}", ex.getMessage());
                LOG.info("Attempt restart");
                if(isRunning) {
                    stop();
                    start();
                }
            });

            connection.start();

            // All three sessions are non-transacted and auto-acknowledge. Separate sessions let
            // the inbound consumers, replies and ping replies each work on their own thread.
            serverInSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            replySession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            pingReplySession =  connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

            adminQueue = serverInSession.createQueue("AscemaServerInQueue");
            largeQueue = serverInSession.createQueue("AscemaServerLargeInQueue");

            // A producer with no fixed destination, so every send names its own replyTo.
            replyProducer = replySession.createProducer(null);
            pingReplyProducer = pingReplySession.createProducer(null);
            // Only replyProducer follows persist. pingReplyProducer keeps the JMS default delivery
            // mode, which is PERSISTENT.
            if(persist) {
                replyProducer.setDeliveryMode(DeliveryMode.PERSISTENT);
            }else{
                replyProducer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
            }

            setupConsumers();

            isRunning = true;
            LOG.log(Level.INFO, "broker running is {0}", isRunning);
        }catch(Exception ex){
            LOG.log(Level.SEVERE, null, ex);
            lastMessage = ex.getMessage();
        }
    }

    protected synchronized void stop(){
        try {
            // Cleared first, so the exception listener does not try a restart while things are
            // being closed.
            isRunning = false;
            serverInSession.close();
            // shutdownNow interrupts the worker and drops any sends still queued. If an earlier
            // close throws, the remaining steps are skipped and the error is logged.
            replyService.shutdownNow();
            pingReplyService.shutdownNow();
            replySession.close();
            pingReplySession.close();
            connection.close();
            broker.stop();
        } catch (JMSException ex) {
            LOG.log(Level.SEVERE, null, ex);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, null, e);
        }
    }

    protected Session getServerInSession(){
        return serverInSession;
    }

    /**
     * Consumers of the large queue share the same session as those of the admin queue.
     */
    protected Session getServerLargeInSession(){
        //use same session
        return serverInSession;
    }

    public String getLastMessage(){
        return lastMessage;
    }

    protected boolean sendMessageFromAnyThread(Destination replyTo,BaseServerServerMessage ev){
        // A null replySession means start never got as far as creating the sessions. True means
        // only that the send was queued; failures on the worker are logged, not returned.
        if(null != replySession){
            replyService.submit(() -> {
                try {
                    MapMessage toSend = getServerInSession().createMapMessage();
                    ServerServerMessageJMSFac.toJMSMessage(ev,toSend);
                    replyProducer.send(replyTo,toSend);
                } catch (JMSException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * This is used to sending to a specific deviceId routed via the master and possibly a slave
     */
    protected boolean sendMessageFromAnyThreadMasterSlave(Destination replyTo, String deviceId, ServerNotificationBase ev){
        if(null != replySession){
            replyService.submit(() -> {
                try {
                    MapMessage toSend = getServerInSession().createMapMessage();
                    // The target device id travels as a map entry next to the notification fields;
                    // this variant adds no signature.
                    toSend.setString("deviceId", deviceId);

                    ServerNotificationJMSFac.toJMSMessage(ev,toSend);
                    replyProducer.send(replyTo,toSend);
                } catch (JMSException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * The model bytes become the message body. Because a BytesMessage cannot carry map entries,
     * the device id goes in as a string property instead.
     */
    protected boolean sendByteMessage(Destination replyTo, String deviceId, ServerNotificationBase ev,byte[] model){
        if(null != replySession){
            replyService.submit(() -> {
                try {
                    //cant add map to bytesmessage
                    BytesMessage bm = getServerInSession().createBytesMessage();
                    bm.setStringProperty("deviceId", deviceId);
                    bm.writeBytes(model);

                    Optional<KeyPair> opt = kpStore.getKeyPairForDevice(deviceId);
                    // With no key pair for the device, the notification is dropped with a warning,
                    // even though the caller has already been told true.
                    if(!opt.isPresent()){
                        LOG.log(Level.WARNING,"no keys to sign notification to {0}",deviceId);
                        return;
                    }
                    KeyPair kp = opt.get();

                    // Signs the notification with the device's private key and adds it to the byte
                    // message before the send.
                    ServerNotificationJMSFac.toJMSMessageWithSignatureBytes(ev,bm,kp.getPrivate());
                    replyProducer.send(replyTo,bm);
                } catch (JMSException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
            });
            return true;
        }
        return false;
    }


    /**
     * The signed counterpart of the map send: it looks up the device's key pair on the worker
     * thread and drops the message with a warning if there is none.
     */
    protected boolean sendMessageFromAnyThread(Destination replyTo,String deviceId, ServerNotificationBase ev){
        if(null != replySession){
            replyService.submit(() -> {
                try {
                    MapMessage toSend = getServerInSession().createMapMessage();
                    toSend.setString("deviceId", deviceId);

                    Optional<KeyPair> opt = kpStore.getKeyPairForDevice(deviceId);
                    if(!opt.isPresent()){
                        LOG.log(Level.WARNING,"no keys to sign notification to {0}",deviceId);
                        return;
                    }
                    KeyPair kp = opt.get();
                    ServerNotificationJMSFac.toJMSMessageWithSignature(ev,toSend,kp.getPrivate());
                    replyProducer.send(replyTo,toSend);
                } catch (JMSException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Returns the Future, so a caller can wait until the reply has actually been handed to the
     * producer. The reply is correlated by correlationId and tagged with the property mtkey=mtrp.
     */
    protected Optional<Future<?>> sendReplyAsync(Destination replyTo, String correlationId, String text){
        if(null != replySession){
            Future<?> f= replyService.submit(() -> {
                try {
                    TextMessage message = replySession.createTextMessage();
                    message.setJMSCorrelationID(correlationId);
                    message.setStringProperty("mtkey", "mtrp");
                    message.setText(text);
                        replyProducer.send(replyTo, message);
                } catch (JMSException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
            });
            return Optional.of(f);
        }

        return Optional.empty();
    }

    /**
     * Same as sendReplyAsync, but runs on the ping worker, session and producer, so a backlog of
     * ordinary replies does not delay it.
     */
    protected Optional<Future<?>> sendPingReplyAsync(Destination replyTo, String correlationId, String text){
        if(null != pingReplySession){
            Future<?> f= pingReplyService.submit(() -> {
                try {
                    TextMessage message = pingReplySession.createTextMessage();
                    message.setJMSCorrelationID(correlationId);
                    message.setStringProperty("mtkey", "mtrp");
                    message.setText(text);
                    pingReplyProducer.send(replyTo, message);
                } catch (JMSException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
            });
            return Optional.of(f);
        }

        return Optional.empty();
    }


}
