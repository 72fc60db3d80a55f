/*
 * Advertises this service over multicast DNS as an _http._tcp.local. instance on the port from
 * SettingsFile, alongside a UdpSD fallback. The constructor builds everything and hands the
 * registration to a single background thread, so construction does not wait for it. destroy tears
 * down the executor, then the fallback, then the JmDNS instance.
 */
package com.zenrelix.ascema.managerservice.servicediscovery;

import com.zenrelix.ascema.managercore.settings.SettingsFile;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class JMDNSServer 
{
    private static final Logger LOG = Logger.getLogger(JMDNSServer.class.getName());
    
    private JmDNS jmdns = null;
    private UdpSD udpFallback = null;
    
    private ExecutorService background = null;
    
    public JMDNSServer()
    {
        try
        {
            // If a step here throws, the catch below leaves every field not yet assigned as null,
            // and destroy skips each null field.
            jmdns = JmDNS.create();
            
            udpFallback = new UdpSD();
            
            final int port = SettingsFile.getInstance().getJMSDNPort();

            LOG.log(Level.INFO,"Inet addr {0}",jmdns.getInetAddress());
            ServiceInfo serviceInfo = ServiceInfo.create("_http._tcp.local.", 
                "ascemajmdns", port, "ascemaendpointagent-dns");
            background = Executors.newSingleThreadExecutor();
            
            // registerService runs off the constructing thread. Its IOException is logged inside
            // the task because nothing reads the returned Future.
            background.submit(() -> {
                try
                {                 
                    LOG.info("Register JMDNS..");
                    jmdns.registerService(serviceInfo);
                    LOG.info("Registered JMDNS");
                }
                catch (IOException regEx)
                {
                    Logger.getLogger(JMDNSServer.class.getName()).log(Level.SEVERE, null, regEx);
                }
            });
        }
        catch (UnknownHostException ex)
        {
            LOG.log(Level.SEVERE, ex.getMessage());
        }
        catch (IOException ex)
        {
            LOG.log(Level.SEVERE, ex.getMessage());
        }        
    }
    
    public void destroy()
    {
        LOG.info("Closing JMDNS..");
        
        if(background != null)
        {
            // Interrupts a registration still in progress before the services are unregistered and
            // the instance is closed below.
            background.shutdownNow();
            background = null;
        }
        
        if(udpFallback != null)
        {
            udpFallback.stop();
            udpFallback = null;
        }
        
        if(jmdns != null)
        {
            try
            {
                jmdns.unregisterAllServices();
                jmdns.close();
            }
            catch (IOException ex)
            {
                Logger.getLogger(JMDNSServer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        LOG.info("JMDNS Closed");
    }
}
