/*
 * Links HTTP clients to Alfresco work that finishes later on the message bus. Requests to
 * /getaspects or /checkPath start work through DeviceService, and clients then wait on futures
 * from /aspectstatus or /status. Those futures are completed by the @Subscribe handlers when
 * AlfrescoAspectsEvent or AlfrescoPathStatusEvent arrives. The two waiter collections are created
 * in @PostConstruct before the bean registers on the bus, so a handler never sees them null. The
 * class also supplies a license filter bean that covers every URL under /api/alfresco.
 */
package com.zenrelix.ascema.managerservice.rest;

import com.zenrelix.ascema.indexingcommon.endpoint.alfresco.AspectTree;
import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managerevents.AlfrescoAspectsEvent;
import com.zenrelix.ascema.managerevents.AlfrescoPathStatusEvent;
import com.zenrelix.ascema.managerservice.controllers.devices.DeviceService;
import com.zenrelix.ascema.managerservice.license.LicenseManager;
import com.zenrelix.ascema.managerservice.rest.requests.alfresco.WebAspect;
import com.zenrelix.ascema.managerservice.rest.requests.alfresco.WebConnectionStatus;
import com.zenrelix.ascema.managerservice.rest.security.AlfrescoLicenseFilter;
import com.google.common.eventbus.Subscribe;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.Async;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/alfresco")
public class AlfrescoRestService {
    /**
     * Waiters keyed by string; /status registers under the deviceId, and a path event completes
     * only the entry whose key equals the event path.
     */
    private NamedCompletableCollection<String, WebConnectionStatus> deviceToFuture;
        
    private CompletableCollection<List<WebAspect>> waitingForAspectsCollection;
    /**
     * Holds the most recent aspect tree; each aspects event overwrites it.
     */
    private AspectTree allAspects = null;
    
    @Autowired
    private DeviceService endpointController;
    @Autowired
    private LicenseManager mgr;
    @Autowired
    private CompletableManager completeMgr;

    /**
     * The filter receives the injected license manager, and its URL pattern matches this
     * controller's whole prefix.
     */
    @Bean
    public FilterRegistrationBean<AlfrescoLicenseFilter> licenseFilter() {
        FilterRegistrationBean<AlfrescoLicenseFilter> registrationBean
          = new FilterRegistrationBean<>();
         
        registrationBean.setFilter(new AlfrescoLicenseFilter(mgr));
        
        /*
        Add the urls that will need to be protected by the license filter
        */
        registrationBean.addUrlPatterns( new String [] {"/api/alfresco/*"} );
 
        return registrationBean;    
    }    
    

    
    @PostConstruct
    public void afterPropertiesSet() throws Exception 
    {
        // Both collections must exist before register below, because the bus may deliver events to
        // the handlers right away.
        waitingForAspectsCollection = completeMgr.newCompletableCollection(Collections.emptyList());
        
        deviceToFuture = completeMgr.newNamedCollection();
        MessageBus.getBus().register(this);             
    }
    
    @PreDestroy
    public void destroy() throws Exception 
    {
        MessageBus.getBus().unregister(this);
    }
    
    
    /**
     * Converts the whole tree and completes every pending /aspectstatus future with it; only the
     * roots are sorted.
     */
    @Subscribe
    public void handleNewAspects(AlfrescoAspectsEvent ev)
    {
        allAspects = ev.getAspects();
        
        List<WebAspect> ret = new ArrayList<>();
        
        List<AspectTree.Node> roots = allAspects.getRoots();
        // String.compareTo is case-sensitive, so a root named "alpha" sorts after "Zeta" because
        // uppercase letters have lower codes.
        roots.sort( (a,b) -> a.getData().getDisplayName().compareTo(b.getData().getDisplayName()) );
        for (AspectTree.Node node: roots)
        {
            WebAspect wa = new WebAspect(node.getData(), allAspects.getHostname());
            ret.add(wa);
            
            addChildNodes (wa, node.getChildren() );
        }
        waitingForAspectsCollection.completeAll(ret);
    }
    /**
     * Depth-first copy of the subtree; each child takes its hostname from its parent WebAspect,
     * not from the node data.
     */
    private void addChildNodes(WebAspect parent, List<AspectTree.Node> children) {
    
         for (AspectTree.Node node: children)
        {
            WebAspect wa = new WebAspect(node.getData() , parent.getHostname());
            parent.addChild(wa);
            
            addChildNodes(wa, node.getChildren() );
        }
    }

    @Subscribe
    public void handlePathStatusChange(AlfrescoPathStatusEvent ev)
    {
        String path = ev.getPath();
                
        // A path with no registered waiter is ignored, so a status event that arrives before
        // /status is called is lost.
        deviceToFuture.completeIfContains(path, 
                new WebConnectionStatus(ev.getPath(), ev.isOk(), ev.getReason()));
    }
    
    /**
     * Answers any HTTP method and returns true as soon as the request is started; the aspects come
     * later through handleNewAspects.
     */
    @RequestMapping("/getaspects")
    public boolean  getAspects() {
        
        endpointController.getAspects(); 
        return true;
    }
    
    @PostMapping("/checkPath")
    public boolean checkPath(@RequestParam ("path") String path) {
        // The path is trimmed, so surrounding whitespace from the form does not reach the check.
        return endpointController.checkAlfrescoPath(path.trim() );
    }
    
    @Async
    @PostMapping("/status")
    public CompletableFuture<WebConnectionStatus> getStatus(@RequestParam ("deviceId") String deviceId) throws InterruptedException {
        return deviceToFuture.putOrUpdate(deviceId, 10 );        
    }    
    
    /**
     * Each call adds a new future that the next aspects event completes; it overloads getStatus
     * with no parameters.
     */
    @Async
    @RequestMapping("/aspectstatus")
    public CompletableFuture<List<WebAspect>> getStatus() throws InterruptedException {
        TimedCompletableFuture<List<WebAspect>> f =  new TimedCompletableFuture<>(
                new CompletableFuture<>(), 60);        
        waitingForAspectsCollection.add(f);
        
        return f.getFuture();
    }
}
