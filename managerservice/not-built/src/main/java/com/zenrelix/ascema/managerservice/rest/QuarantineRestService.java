/*
 * Exposes HTTP endpoints under /api/quarantine for quarantining, reverting and deleting files on
 * devices, paging quarantine results, and running and tracking bulk actions, passing each call to
 * the quarantine controller or the in-flight action collection. Job completion reaches clients
 * through the message bus. After startup the instance registers itself, receives
 * QuarantineJobDoneEvent in handleJobChange and completes any future a client left through the
 * wait endpoint for that job id. The latest result is also kept so that a wait arriving after its
 * job finished can still get an answer. Gson editors set up in initBinder turn request parameters
 * that carry JSON text into domain objects.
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

/**
 * REST access to file quarantine and bulk actions.
 *
 */
@RestController
@RequestMapping("/api/quarantine")
public class QuarantineRestService {
    
    @Autowired
    private CompletableManager completeMgr;

    @Autowired
    QuarantineController quarantineManager;
    
    @Autowired
    private InFlightAndDeferredActionsCollection inFlightCollection;
    
    /**
     * Most recent job result seen on the bus. It is written by the event handler and read by
     * waitNotify, so a wait for a job that has already finished can be answered at once.
     */
    private QuarantineResult lastResult = null;
    /**
     * Pending waits keyed by job id. It is created in afterPropertiesSet, filled by waitNotify and
     * completed by handleJobChange.
     */
    private NamedCompletableCollection<String, QuarantineJobUpdate> futures;

    /**
     * The collection is created before bus registration because handleJobChange dereferences
     * futures as soon as events can be delivered.
     */
    @PostConstruct
    public void afterPropertiesSet() throws Exception {
        futures = completeMgr.newNamedCollection();
        MessageBus.getBus().register(this);
    }
    
    @PreDestroy
    public void destroy() throws Exception {
        // Unregistering stops the bus from delivering events to an instance that is being
        // destroyed.
        MessageBus.getBus().unregister(this);
    }

    /**
     * Runs for each finished quarantine job posted to the bus. It stores the result, converts it
     * to the web update type and completes the waiting future for that job id if one is
     * registered. If no future is registered for that id, nothing is completed and only lastResult
     * changes.
     */
    @Subscribe
    public void handleJobChange(QuarantineJobDoneEvent ev) {
        QuarantineResult res = ev.getResult();
        lastResult = res;
        QuarantineJobUpdate ret = new QuarantineJobUpdate(
                                            res.getJobId(), res.getDeviceId(), 
                                            res.getFilePath(), res.isSuccess(), 
                                            res.getFailureReason());
        futures.completeIfContains(res.getJobId(), ret);
    }
    
    @PostMapping("/revertrequest")
    public boolean revertrequest(@RequestBody QuarantineCommand command) {
        return quarantineManager.requestRevert(
                command.getDeviceId(), command.getFilePath(), 
                command.getQuarantinePath(), command.isAlertWhenDone());
    }

    /**
     * With no logged-in principal, the action is recorded under the fixed name "User on Device". A
     * null result from the controller becomes a 500 response with an empty body; otherwise the
     * controller's string is returned with 200.
     */
    @PostMapping("/quarantine")
    /**
     * Quarantine the file.
     * @param command details of file and where to
     * @return result string from quarantining
     */
    public ResponseEntity<String> quarantine(Principal principal, 
                                             @RequestBody QuarantineCommand command) {
        String user = "User on Device";
        if (principal != null) {
            user = principal.getName();
        }
        String ret = quarantineManager.runQuarantine(user,
                command.getDeviceId(), command.getFilePath(),
                command.getQuarantinePath(), command.isAlertWhenDone());
        if (ret == null) {
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<>(ret, HttpStatus.OK);
    }
    
    @PostMapping("/revert")
    /**
     * Revert the file from quarantine.
     * @param command details of file to restore
     * @return result string from restoring
     */
    public ResponseEntity<String> revert(Principal principal,
                                         @RequestBody QuarantineCommand command) {
        // Unlike quarantine and delete, this uses the principal's name directly, with no fallback
        // name.
        String ret = quarantineManager.runRevert(principal.getName(),
                command.getDeviceId(), command.getFilePath(), 
                command.getQuarantinePath(), command.isAlertWhenDone());
        if (ret == null) {
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<>(ret, HttpStatus.OK);
    }
    
    @PostMapping("/delete")
    /** 
     * Delete the file from quarantine.
     * @param command details of file to delete
     * @return result string from deleting
     */
    public ResponseEntity<String> delete(Principal principal,
                                         @RequestBody QuarantineCommand command) {
        // The user fallback and the null-to-500 mapping are the same as in quarantine.
        String user = "User on Device";
        if (principal != null) {
            user = principal.getName();
        }
        String ret = quarantineManager.runDelete(user, 
                command.getDeviceId(), command.getFilePath(), 
                command.getQuarantinePath(), command.isAlertWhenDone());
        if (ret == null) {
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<>(ret, HttpStatus.OK);
    }

    /**
     * Returns a future that the async machinery holds open until the job's done event completes
     * it. If the job id matches lastResult, the future completes at once, which covers a job that
     * finished before the client started waiting. In both cases the future is still put into
     * futures under the job id, with the value 20.
     */
    @Async
    @RequestMapping("/wait/{taskId}")
    /**
     * Log in a future, to be notified when the quarantine job completes.
     * @param taskId job id.
     * @throws InterruptedException 
     * @return When it does complete
     */
    public CompletableFuture<QuarantineJobUpdate> waitNotify(
            @PathVariable("taskId") String taskId) throws InterruptedException {

        CompletableFuture<QuarantineJobUpdate> cf = new CompletableFuture<>();
        // The lastResult check and the registration happen together while futures is locked.
        synchronized(futures) {
            if (lastResult != null && lastResult.getJobId().equals(taskId)) {
                QuarantineJobUpdate ret = new QuarantineJobUpdate(
                                            lastResult.getJobId(), lastResult.getDeviceId(), 
                                            lastResult.getFilePath(), lastResult.isSuccess(), 
                                            lastResult.getFailureReason());
                cf.complete(ret);
            }
            futures.put(taskId, cf, 20);
        }
        return cf;
    }
    
    /**
     * The filter arrives as a JSON request parameter and is parsed by the
     * QuarantinedDataSliceRequest editor in initBinder before this method runs.
     */
    @PostMapping("/results")
    /**
     * Retrieve a page of quarantine results.
     * @param filter filter for results
     * @return Page containing relevant results
     */
    public ResponseEntity<QuarantinedResultsPage> getPaginatedResults(
           @RequestParam("filter") QuarantinedDataSliceRequest filter) {
        QuarantinedResultsPage res = 
                quarantineManager.getPageOfQuarantineResults(filter);
        return ResponseEntity.ok(res);
    }
    
    @PostMapping("/performbulk")
    /**
     * Request to run bulk actions.
     * @param command A set of bulk actions
     * @return result - the name of this action, or not found if invalid
     */
    public ResponseEntity<WebInFlightName> performBulkActions(
                        Principal principal,
                        @RequestBody QuarantineBulkCommand command) {
        // The controller returns null when the bulk request cannot be run. That case is sent as
        // 404 with a null body; otherwise the name of the new in-flight group is wrapped for the
        // web layer.
        InFlightName ret = quarantineManager.runBulkActions(
                                principal.getName(), command);
        
        if (ret == null) {
            return new ResponseEntity<>((WebInFlightName) null, HttpStatus.NOT_FOUND);
        }
        
        return new ResponseEntity<>(new WebInFlightName(ret), HttpStatus.OK);
    }
    
    @GetMapping("/listinflight")
    /**
     * Get list of in-flight bulk actions
     * @return Set of group names currently active
     */
    public ResponseEntity<List<WebInFlightName>> getInFlightGroupNames() {
        // Each in-flight group name is converted to its web form, and the controller's list order
        // is kept; an empty list gives an empty 200 response.
        List<InFlightName> inf = inFlightCollection.getGroupNamesQuarantine();
        List<WebInFlightName> ret = new ArrayList<>();
        for(InFlightName n: inf) {
            ret.add(new WebInFlightName(n));
        }
        return new ResponseEntity<>(ret, HttpStatus.OK);
    }
    
    @PostMapping("/getinflightgroup")
    /**
     * Get progress of in-flight action
     * @param inf in-flight group name
     * @return The in-flight actions in the group
     */
    public ResponseEntity<List<WebInFlight>> inFlightFromName(@RequestParam("inflight")
                                              WebInFlightName inf) {
        // The web name, parsed from JSON by its editor, is converted back to an InFlightName for
        // the lookup. Each in-flight entry of that group is then wrapped for the response.
        List<WebInFlight> ret = inFlightCollection.
                getInFlightForGroupNameQuarantine(inf.toInFlightName()).
                stream().map(e -> new WebInFlight(e)).collect(Collectors.toList());
        return new ResponseEntity<>(ret, HttpStatus.OK);
    }
    
    @GetMapping("/actionabledevices")
    /**
     * Get devices that have actionable tasks.
     * @return Devices with actionable tasks
     */
    public ResponseEntity<List<DeviceWithActionableTasks>> getActionableDevices() {
        List<DeviceWithActionableTasks> ret = quarantineManager.getActionableDevices();
        return new ResponseEntity<>(ret, HttpStatus.OK);
    }
    
    @InitBinder
    public void initBinder(WebDataBinder dataBinder) {
        
        dataBinder.registerCustomEditor(
                QuarantineCommand.class,
                new PropertyEditorSupport() {

            // Holds the object parsed by the last setAsText call. getValue is overridden to return
            // this field instead of the value stored by the base class.
            Object value;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                // A new Gson instance parses the text on each call; JSON that does not parse makes
                // Gson throw, and binding of the parameter then fails.
                value = new Gson().fromJson(text, QuarantineCommand.class);
            }
        });
        
        dataBinder.registerCustomEditor(
                QuarantinedDataSliceRequest.class,
                new PropertyEditorSupport() {

            Object value;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                value = new Gson().fromJson(text, QuarantinedDataSliceRequest.class);
            }
        });
        
        dataBinder.registerCustomEditor(
                QuarantineBulkCommand.class,
                new PropertyEditorSupport() {

            Object value;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                value = new Gson().fromJson(text, QuarantineBulkCommand.class);
            }
        });
        
        dataBinder.registerCustomEditor(
                WebInFlightName.class,
                new PropertyEditorSupport() {

            Object value;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                value = new Gson().fromJson(text, WebInFlightName.class);
            }
        });
    }
}
