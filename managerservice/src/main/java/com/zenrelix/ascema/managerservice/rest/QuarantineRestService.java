/*
 * Serves the /api/quarantine endpoints, which pass quarantine, revert, delete and bulk requests to
 * QuarantineController and read pending action groups from InFlightAndDeferredActionsCollection.
 * Job completions arrive separately, as QuarantineJobDoneEvent on the MessageBus. handleJobChange
 * turns each one into a QuarantineJobUpdate and passes it, keyed by job id, to the futures
 * collection that waitNotify fills. So a client starts a job, then calls /wait/{taskId} for its
 * outcome. lastResult and futures are the state shared between the bus thread and request threads,
 * and both are set up in afterPropertiesSet before any event can be delivered.
 */
package com.zenrelix.ascema.managerservice.rest;

import com.zenrelix.ascema.endpointcommon.domain.QuarantineResult;
import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managerdomain.actions.InFlightAndDeferredActionsCollection;
import com.zenrelix.ascema.managerdomain.actions.InFlightName;
import com.zenrelix.ascema.managerdomain.web.QuarantineBulkCommand;
import com.zenrelix.ascema.managerdomain.web.QuarantineCommand;
import com.zenrelix.ascema.managerdomain.web.QuarantineJobUpdate;
import com.zenrelix.ascema.managerdomain.web.QuarantinedDataSliceRequest;
import com.zenrelix.ascema.managerdomain.web.QuarantinedResultsPage;
import com.zenrelix.ascema.managerdomain.web.actions.DeviceWithActionableTasks;
import com.zenrelix.ascema.managerdomain.web.actions.WebInFlight;
import com.zenrelix.ascema.managerdomain.web.actions.WebInFlightName;
import com.zenrelix.ascema.managerevents.QuarantineJobDoneEvent;
import com.zenrelix.ascema.managerservice.controllers.tasks.actions.QuarantineController;
import com.google.common.eventbus.Subscribe;
import com.google.gson.Gson;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.beans.PropertyEditorSupport;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Async;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/quarantine")
public class QuarantineRestService
{        
    @Autowired
    private CompletableManager completeMgr;
    
    @Autowired 
    QuarantineController quarantineManager;
    
    @Autowired
    private InFlightAndDeferredActionsCollection inFlightCollection;
    
    /**
     * Holds only the latest completed result, so a waiter that asks after its job's event has
     * already been handled can still be answered in waitNotify.
     */
    private QuarantineResult lastResult = null;
    
    /**
     * Maps job ids to the futures handed out by waitNotify. It stays null until afterPropertiesSet
     * runs.
     */
    private NamedCompletableCollection<String, QuarantineJobUpdate> futures;
    
    @PostConstruct
    public void afterPropertiesSet() throws Exception
    {
        // The collection is created before the bean registers on the bus, so handleJobChange never
        // sees a null futures field.
        futures = completeMgr.newNamedCollection();
        MessageBus.getBus().register(this);
    }
    
    @PreDestroy
    public void destroy() throws Exception
    {
        // Unregistering stops the bus from delivering events to a bean that is being destroyed.
        MessageBus.getBus().unregister(this);
    }
    
    @Subscribe
    public void handleJobChange(QuarantineJobDoneEvent ev)
    {
        QuarantineResult res = ev.getResult();
        // Recorded before the collection is touched, so a waitNotify call for this job that comes
        // later can be completed from lastResult.
        lastResult = res;
        QuarantineJobUpdate ret = new QuarantineJobUpdate(res.getJobId(), res.getDeviceId(), res.getFilePath(), res.isSuccess(), res.getFailureReason());
        // Passes the update under its job id to the collection that waitNotify fills. When no
        // waiter is registered for that id, lastResult is the only record left.
        futures.completeIfContains(
            res.getJobId(), 
            ret);
    } 
    
    @PostMapping(value = "/revertrequest")
    public boolean revertrequest(@RequestBody QuarantineCommand command)
    {
        // The controller's boolean is returned as the response body unchanged.
        return quarantineManager.requestRevert(command.getDeviceId(), command.getFilePath(), command.getQuarantinePath(), command.isAlertWhenDone());
    }    
        
    @PostMapping(value = "/quarantine")
    public ResponseEntity<String> quarantine(Principal principal, @RequestBody QuarantineCommand command)
    {        
        // Used when the request has no authenticated principal, so the action is still attributed
        // to someone.
        String user = "User on Device";
        if(principal != null)
        {
            user = principal.getName();
        }
        String ret = quarantineManager.runQuarantine(user, command.getDeviceId(), command.getFilePath(), command.getQuarantinePath(), command.isAlertWhenDone());
        
        // A null from the controller becomes an empty 500 response. Any other string is sent back
        // with 200.
        if(ret == null)
        {
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<String>(ret, HttpStatus.OK);
    }
    
    @PostMapping(value = "/revert")
    public ResponseEntity<String> revert(Principal principal, @RequestBody QuarantineCommand command)
    {
        // Unlike quarantine and delete, this calls principal.getName() with no fallback label, so
        // it needs an authenticated principal.
        String ret = quarantineManager.runRevert(principal.getName(), command.getDeviceId(), command.getFilePath(), command.getQuarantinePath(), command.isAlertWhenDone());
        
        if(ret == null)
        {
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<String>(ret, HttpStatus.OK);
    }    
    
    @PostMapping(value = "/delete")
    public ResponseEntity<String> delete(Principal principal, @RequestBody QuarantineCommand command)
    {
        String user = "User on Device";
        if(principal != null)
        {
            user = principal.getName();
        }
        // Same user fallback and null-to-500 mapping as quarantine, but it goes to runDelete.
        String ret = quarantineManager.runDelete(user, command.getDeviceId(), command.getFilePath(), command.getQuarantinePath(), command.isAlertWhenDone());
        
        if(ret == null)
        {
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<String>(ret, HttpStatus.OK);
    }
    
    /**
     * Returns a future right away. Spring writes the response only when that future is completed,
     * either here or later by handleJobChange.
     */
    @Async 
    @RequestMapping(value="/wait/{taskId}")
    public CompletableFuture<QuarantineJobUpdate> waitNotify(@PathVariable("taskId") String taskId) throws InterruptedException 
    {
        CompletableFuture<QuarantineJobUpdate> cf = new CompletableFuture<>();
        // Locking on futures makes the lastResult check and the registration one step with respect
        // to other waitNotify calls.
        synchronized(futures)
        {
            // Example: the event for job "A" was handled before the client called /wait/A.
            // lastResult then holds "A", so the future completes at once instead of waiting for an
            // event that has already passed.
            if(lastResult != null && lastResult.getJobId().equals(taskId))
            {
                QuarantineJobUpdate ret = new QuarantineJobUpdate(lastResult.getJobId(), lastResult.getDeviceId(), lastResult.getFilePath(), lastResult.isSuccess(), lastResult.getFailureReason());
                cf.complete(ret);
            }
            // The future is registered even when it is already complete. The value 20 is passed to
            // the collection as is.
            futures.put(taskId, cf, 20);
        } 
        
        return cf;
    } 
    
    @PostMapping("/results")
    public ResponseEntity<QuarantinedResultsPage> getPaginatedResults(@RequestParam("filter") QuarantinedDataSliceRequest filter)    
    {
        QuarantinedResultsPage res = quarantineManager.getPageOfQuarantineResults(filter);
        return ResponseEntity.ok(res);
    }      
    
    @PostMapping(value = "/performbulk")
    public ResponseEntity<WebInFlightName> performBulkActions(Principal principal, @RequestBody QuarantineBulkCommand command)
    {
        // Needs an authenticated principal, because getName is called directly.
        InFlightName ret = quarantineManager.runBulkActions(principal.getName(), command);
        
        if(ret == null)
        {
            // A null group name from the controller is reported as 404, not 500.
            return ResponseEntity.notFound().build();
        }
        return new ResponseEntity<WebInFlightName>(new WebInFlightName(ret), HttpStatus.OK);
    }      
    
    @GetMapping(value="/listinflight")
    public ResponseEntity<List<WebInFlightName>> getInFlightGroupNames() 
    {
        // Each domain name is wrapped in its web form. An empty list gives an empty 200 response.
        List<InFlightName> inf = inFlightCollection.getGroupNamesQuarantine();
        List<WebInFlightName> ret = new ArrayList<>();
        for(InFlightName n : inf)
        {
            ret.add(new WebInFlightName(n));
        }
        return new ResponseEntity<List<WebInFlightName>>(ret, HttpStatus.OK);
    }    
    
    @PostMapping(value="/getinflightgroup")
    public ResponseEntity<List<WebInFlight>> inFlightFromName(@RequestParam("inflight") WebInFlightName inf)
    {
        List<WebInFlight> ret = inFlightCollection
            .getInFlightForGroupNameQuarantine(inf.toInFlightName())
            .stream()
            .map(e -> new WebInFlight(e))
            .collect(Collectors.toList());
        return new ResponseEntity<List<WebInFlight>>(ret, HttpStatus.OK);
    }    
    
    @GetMapping(value="/actionabledevices")
    public ResponseEntity<List<DeviceWithActionableTasks>> getActionableDevices()
    {
        List<DeviceWithActionableTasks> ret = quarantineManager.getActionableDevices();
        return new ResponseEntity<List<DeviceWithActionableTasks>>(ret, HttpStatus.OK);
    }    
    
    @InitBinder
    public void initBinder(final WebDataBinder dataBinder) 
    {
        dataBinder.registerCustomEditor(QuarantineCommand.class, new PropertyEditorSupport() {
            // Each editor keeps its parsed object in its own field and returns that from getValue,
            // instead of using PropertyEditorSupport's stored value.
            Object value;
            @Override
            public Object getValue() { return value; }
            @Override
            public void setAsText(final String text) throws IllegalArgumentException 
            {
                // A new Gson is built on every call. Malformed JSON makes Gson throw, and that
                // exception is not caught here.
                value = new Gson().fromJson(text, QuarantineCommand.class);
            }
        });    
        dataBinder.registerCustomEditor(QuarantinedDataSliceRequest.class, new PropertyEditorSupport() {
            Object value;
            @Override
            public Object getValue() { return value; }
            @Override
            public void setAsText(final String text) throws IllegalArgumentException 
            {
                value = new Gson().fromJson(text, QuarantinedDataSliceRequest.class);
            }
        });  
        dataBinder.registerCustomEditor(QuarantineBulkCommand.class, new PropertyEditorSupport() {
            Object value;
            @Override
            public Object getValue() { return value; }
            @Override
            public void setAsText(final String text) throws IllegalArgumentException 
            {
                value = new Gson().fromJson(text, QuarantineBulkCommand.class);
            }
        });         
        dataBinder.registerCustomEditor(WebInFlightName.class, new PropertyEditorSupport() {
            Object value;
            @Override
            public Object getValue() { return value; }
            @Override
            public void setAsText(final String text) throws IllegalArgumentException 
            {
                value = new Gson().fromJson(text, WebInFlightName.class);
            }
        });          
    }    
}
