/*
 * Spring service that keeps the local messaging server and the master and slave endpoints matching
 * the configured ManagerRole. One background thread re-reads the role every 30 seconds. It starts
 * the matching endpoint if that endpoint is down, and otherwise calls master.checkSlaveConnections
 * or slave.ping. Setters write SettingsFile first and then restart the affected endpoints under
 * roleLock, so they never overlap the loop's own start calls. The service registers on the
 * MessageBus when created and unregisters when destroyed.
 */
package com.zenrelix.ascema.managerservice.messaging;

import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managercore.domain.ManagerRole;
import com.zenrelix.ascema.managercore.settings.SettingsFile;
import com.zenrelix.ascema.managerdomain.web.WebSecondaryConfig;
import com.zenrelix.ascema.managerevents.ServerNameChangeEvent;
import com.zenrelix.ascema.managerevents.ServerRoleChangeEvent;
import com.zenrelix.ascema.managerservice.messaging.serverserver.MasterEnd;
import com.zenrelix.ascema.managerservice.messaging.serverserver.SlaveEnd;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JMSManager {

    private final static Logger LOG = Logger.getLogger(JMSManager.class.getName());

    @Autowired
    private LocalJMSServer server;
    @Autowired
    private MasterEnd master;
    @Autowired
    private SlaveEnd slave;

    private ExecutorService executor;

    /**
     * Volatile, so the loop thread sees the change made by stop.
     */
    private volatile boolean stopping = false;

    /**
     * Shared by the background loop, setMasterPort, setMasterUrl and onRoleChange, so only one of
     * them starts or stops endpoints at a time.
     */
    private final Object roleLock = new Object();

    @PostConstruct
    public void afterPropertiesSet() throws Exception {
        init();
    }

    @PreDestroy
    public void destroy() throws Exception {
        MessageBus.getBus().unregister(this);
        stop();
    }

    /**
     * The slave end is handed to the server before the loop starts, so callbacks can reach it from
     * the first pass.
     */
    private void init() {
        MessageBus.getBus().register(this);
        //need this for the embedded server to call back
        server.setSlaveEnd(slave);
        executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            maintainConnection();
        });
    }

    /**
     * STANDALONE matches neither branch, so in that role the loop only sleeps.
     */
    private void maintainConnection() {
        while(!stopping) {
            synchronized (roleLock) {
                ManagerRole role = SettingsFile.getInstance().getManagerRole();
                if (role.equals(ManagerRole.PRIMARY)) {
                    if (!master.isRunning()) {
                        master.start();
                    } else {
                        master.checkSlaveConnections();
                    }
                } else if (role.equals(ManagerRole.SECONDARY)) {
                    if (!slave.isRunning()) {
                        slave.start();
                    } else {
                        slave.ping();
                    }
                }
            }
            try {
                Thread.sleep(30000);
            }catch(InterruptedException ex){
                Logger.getLogger(JMSManager.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    private void stop(){
        //stop messaging
        stopping = true;
        executor.shutdownNow();
        server.stop();
        if(master.isRunning()){
            master.stop();
        }
        if(slave.isRunning()){
            //no retry
            slave.stop(false);
        }
    }

    /**
     * Stores the port first, then restarts the local server so it binds the new port. This path
     * does not take roleLock.
     */
    public void setLocalMessageServerPort(int port){
        LOG.log(Level.INFO, "Set Message Server Port {0}", port);
        SettingsFile.getInstance().setMessageServerPort(port);
        server.stop();
        server.start();
    }

    public boolean setMasterPort(int port){
        // Returns false and leaves the settings unchanged when the port is not free. Otherwise
        // only the endpoints already running are restarted.
        if(!SocketUtils.isTCPPortAvailable(port)){
            LOG.log(Level.INFO,"Port not available {0}",port);
            return false;
        }
        LOG.log(Level.INFO, "Set primary port {0}", port);
        SettingsFile.getInstance().setMasterSlavePort(port);
        synchronized(roleLock) {
            if (master.isRunning()) {
                master.stop();
                master.start();
            }

            if (slave.isRunning()) {
                slave.stop(false);//no retry
                slave.start();
            }
        }
        return true;
    }

    public boolean setManagerRole(ManagerRole role){
        LOG.log(Level.INFO, "Set manager role {0}", role);
        SettingsFile.getInstance().setManagerRole(role);
        // Endpoints are switched before the event is posted, so listeners see the new role already
        // in effect. Always returns true.
        onRoleChange(role);
        MessageBus.getBus().post(new ServerRoleChangeEvent(role));
        return true;
    }

    public boolean setMasterUrl(String url) {
        LOG.log(Level.INFO, "Set primary url {0}", url);
        SettingsFile.getInstance().setMasterHost(url);
        synchronized(roleLock) {
            // A running slave is restarted and the result is whether it came back up. When the
            // slave is not running, the new URL is only tested and nothing is started.
            if (slave.isRunning()) {
                //restart the secondary as if restored from settings
                slave.stop(true);
                slave.start();
                return slave.isRunning();
            }else{
                return slave.testConnection();
            }
        }
    }

    public boolean setServerName(String loc) {
        // Duplicate names are checked only while acting as master, against the names of attached
        // secondaries. The old name goes into the event so listeners can map old to new.
        if(master.isRunning()){
            //check duplicate if master
            for(WebSecondaryConfig conf : master.getAttachedSlaves()) {
                if(conf.getName().equals(loc)){
                    LOG.log(Level.WARNING, "Already have secondary called {0}", loc);
                    return false;
                }
            }
        }
        LOG.log(Level.INFO, "Set server name {0}", loc);
        String old = SettingsFile.getInstance().getManagerName();
        SettingsFile.getInstance().setManagerName(loc);
        //send message
        MessageBus.getBus().post(new ServerNameChangeEvent(loc, old));
        return true;
    }

    private void onRoleChange(ManagerRole newrole){
        synchronized(roleLock) {
            //start the appropriate manager
            switch (newrole) {
                case PRIMARY:
                    LOG.info("Changing role to primary");
                    // Switching roles always stops the other endpoint before starting this one, so
                    // master and slave are never started together from here.
                    if (slave.isRunning()) {
                        slave.stop(true);
                    }
                    if (!master.isRunning()) {
                        master.start();
                    }
                    break;
                case SECONDARY:
                    LOG.info("Changing role to secondary");
                    if (master.isRunning()) {
                        master.stop();
                    }
                    if (!slave.isRunning()) {
                        slave.start();
                    }
                    break;
                case STANDALONE:
                    // Leaving a master or slave role also clears the server name through
                    // setServerName("").
                    if (slave.isRunning()) {
                        LOG.info("Changing role from secondary->standalone");
                        slave.stop(true);
                        setServerName("");
                    }
                    if (master.isRunning()) {
                        LOG.info("Changing role from primary->standalone");
                        master.stop();
                        setServerName("");
                    }
                    break;
            }
        }
    }

    public List<WebSecondaryConfig> getAttachedSlaves(){
        return master.getAttachedSlaves();
    }

    public void updateToUI(){
        if(master.isRunning()){
            master.tellSlavesToUseMasterUI();
        }
    }

    public boolean deleteSlave(String name){
        return master.deleteSlaveByName(name);
    }

    public boolean localIsRunning(){
        // False when the server bean is absent, as well as when it reports not running.
        return server != null  && server.isRunning();
    }

    public String localLastMessage(){
        return server.getLastMessage();
    }

    public boolean masterIsRunning(){
        return master != null  && master.isRunning();
    }

    public String masterLastMessage(){
        return master.getLastMessage();
    }

}
