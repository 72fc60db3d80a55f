/*
 * Exposes the actions REST API under /api/actions by handing each request to one of three injected
 * collaborators: the immediate-action runner, the deferred-action controller and the in-flight
 * group collection. Results come back wrapped in web-facing types such as WebDeferredAction and
 * WebInFlightName, and null results become 404 or 406 responses. An init binder registers
 * Gson-backed editors, so parameters of the command and request types can arrive as JSON text in a
 * single request parameter. A bulk run returns an in-flight name, which is the same type the
 * in-flight group lookup accepts, so clients can follow a bulk run's progress.
 */
package com.zenrelix.ascema.managerservice.rest;

import com.zenrelix.ascema.indexingcommon.endpoint.google.DriveLabelModificationCommand;
import com.zenrelix.ascema.indexingcommon.endpoint.google.DriveLabelModificationSerialisation;
import com.zenrelix.ascema.indexingcommon.endpoint.o365.O365Category;
import com.zenrelix.ascema.indexingcommon.endpoint.o365.O365CategoryColour;
import com.zenrelix.ascema.indexingcommon.endpoint.o365.O365CategorySerialisation;
import com.zenrelix.ascema.managerdomain.actions.InFlightAndDeferredActionsCollection;
import com.zenrelix.ascema.managerdomain.actions.InFlightName;
import com.zenrelix.ascema.managerdomain.domain.DeferredAction;
import com.zenrelix.ascema.managerdomain.web.WebHostAndPath;
import com.zenrelix.ascema.managerdomain.web.actions.ActionableDataPointDetails;
import com.zenrelix.ascema.managerdomain.web.actions.ActionableResultsDataSliceRequest;
import com.zenrelix.ascema.managerdomain.web.actions.ActionableResultsPage;
import com.zenrelix.ascema.managerdomain.web.actions.BulkActionsCommand;
import com.zenrelix.ascema.managerdomain.web.actions.DeferredBulkActionsCommand;
import com.zenrelix.ascema.managerdomain.web.actions.DeferredHostAndPathActionsCommand;
import com.zenrelix.ascema.managerdomain.web.actions.DeviceWithActionableTasks;
import com.zenrelix.ascema.managerdomain.web.actions.SimpleActionsCommand;
import com.zenrelix.ascema.managerdomain.web.actions.WebDeferredAction;
import com.zenrelix.ascema.managerdomain.web.actions.WebInFlight;
import com.zenrelix.ascema.managerdomain.web.actions.WebInFlightName;
import com.zenrelix.ascema.managerpersistence.DeferredActionSummary;
import com.zenrelix.ascema.managerservice.controllers.tasks.actions.ActionsController;
import com.zenrelix.ascema.managerservice.controllers.tasks.actions.DeferredActionsController;
import com.google.gson.Gson;

import java.beans.PropertyEditorSupport;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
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
@RequestMapping("/api/actions")
public class ActionsRestService {

	/**
	 * Runs immediate simple and bulk actions, and serves the actionable results pages, devices and
	 * data point details.
	 */
	@Autowired
	private ActionsController actionRunner;
	/**
	 * Stores, lists, creates and deletes deferred actions; all deferred endpoints go through it.
	 */
	@Autowired
	private DeferredActionsController deferredController;
	/**
	 * Holds the in-flight action groups that the in-flight endpoints read.
	 */
	@Autowired
	private InFlightAndDeferredActionsCollection inFlightCollection;
	
	/**
	 * Wraps each stored DeferredAction in a WebDeferredAction; when nothing is stored this still
	 * answers 200 with an empty list.
	 */
	@GetMapping("/list")
    ResponseEntity< List<WebDeferredAction> > getAllDeferred() {
		List<WebDeferredAction> ret = new ArrayList<>();
        for (DeferredAction da : deferredController.getAllDeferredActions() )
        {
        	ret.add(new WebDeferredAction(da));
        }
        return new ResponseEntity<>(ret, HttpStatus.OK);
    }

	/**
	 * Summaries are returned as the controller builds them, without a web wrapper.
	 */
	@GetMapping("/listsummary")
    ResponseEntity< List<DeferredActionSummary> > getAllDeferredSummary() {
        List<DeferredActionSummary> ret = deferredController.getAllDeferredActionSummary();
        return new ResponseEntity<>(ret, HttpStatus.OK);
    }
	
    /**
     * Same wrapping as /list, but limited to the deferred actions the controller matches to the
     * given name.
     */
    @PostMapping("/listfromname")
    public ResponseEntity< List<WebDeferredAction> > listFromName(@RequestParam ("name") String name) {
    	List<WebDeferredAction> ret =  new ArrayList<>();
        for (DeferredAction da : deferredController.getAllDeferredActionsFromName(name) )
        {
        	ret.add(new WebDeferredAction(da));
        }
        return new ResponseEntity<>(ret, HttpStatus.OK);
    }

    /**
     * The caller's principal name goes to the controller with the name, and the controller's long
     * result is sent back as is.
     */
    @PostMapping("/deletebyname")
    public long deleteDeferredByName(Principal principal,@RequestParam ("name") String name) {
        return deferredController.deleteDeferredByName(principal.getName(), name);
    }
    
    /**
     * Deletes one deferred action by id on behalf of the calling principal; the boolean comes
     * straight from the controller.
     */
    @PostMapping("/delete")
    public boolean deleteDeferred(Principal principal, @RequestParam ("id") Long id ) {
        return deferredController.deleteDeferred(principal.getName(), id);
    }
	    
    /**
     * Converts each group name into its web form, keeping the order the collection gives.
     */
    @GetMapping("/listinflight")
    public ResponseEntity< List<WebInFlightName> > getInFlightGroupNames( ) {
    	List<InFlightName> inf  = inFlightCollection.getGroupNames();
    	
    	List<WebInFlightName> ret = new ArrayList<>();
    	for (var n: inf) {
    		ret.add(new WebInFlightName(n));
    	}
    	return new ResponseEntity<>(ret, HttpStatus.OK);
    }
    
    /**
     * The inflight parameter is JSON text that the WebInFlightName editor below turns into an
     * object; it is converted back to the domain name before lookup, and each group entry is
     * wrapped in a WebInFlight.
     */
    @PostMapping("/getinflightgroup")
    public ResponseEntity< List<WebInFlight> > inFlightFromName(@RequestParam ("inflight") WebInFlightName inf) {
        List<WebInFlight> ret = inFlightCollection.getInFlightForGroupName(inf.toInFlightName() )
        		.stream()
        		.map( e -> new WebInFlight(e) )
        		.collect(Collectors.toList());
        
        return new ResponseEntity<>(ret, HttpStatus.OK);
    }    
	    
    /**
     * A null from the runner becomes 404 with no body; otherwise only the first string of the list
     * is returned, and an empty list would throw at get(0) instead of giving 404.
     */
    @PostMapping("/performsimple")
    public ResponseEntity<String> performActions(Principal principal, @RequestBody SimpleActionsCommand command) {
    	
    	List<String> ret = actionRunner.runSimpleActions(principal.getName(), command);
    	if (ret == null) {
    		return new ResponseEntity<>(null, HttpStatus.NOT_FOUND);
    	}
        return new ResponseEntity<>(ret.get(0), HttpStatus.OK);
    }
    
    /**
     * A null group name from the runner gives 404; otherwise the name comes back in the same form
     * that /getinflightgroup accepts.
     */
    @PostMapping("/performbulk")
    public ResponseEntity<WebInFlightName> performBulkActions(Principal principal, @RequestBody BulkActionsCommand command) {
    	InFlightName ret = actionRunner.runBulkActions(principal.getName(), command);
    	if (ret == null) {
    		return new ResponseEntity<>(null, HttpStatus.NOT_FOUND);
    	}
        return new ResponseEntity<>(new WebInFlightName(ret), HttpStatus.OK);
    }
    
    /**
     * Only creates the deferred bulk actions and returns the controller's success flag; nothing is
     * run here.
     */
    @PostMapping("/performdeferredbulk")
    public boolean performDeferredBulkActions(Principal principal, @RequestBody DeferredBulkActionsCommand command) {
    	return deferredController.createDeferredBulkActions(principal.getName(), command);
    }    
    
    /*
     * Returns the command as a string of json
     */
    @PostMapping("/drivelabelmodificationser")
    public String serializeDriveLabelModificationCommand(@RequestBody DriveLabelModificationCommand command) {
    	return DriveLabelModificationSerialisation.toJson(command);
    }
    
    /**
     * With no method restriction this answers any HTTP verb; colour is an index into the colour
     * enum's declaration order, not a colour value.
     */
    @RequestMapping("/o365categoryser/{name}/{colour}")
    public ResponseEntity<String> serializeO365Category(@PathVariable("name") String name, @PathVariable("colour") int colour) 
    {
        O365CategoryColour[] allowed = O365CategoryColour.values();
        
        // Bounds check on the index: with five constants, 0 to 4 are accepted and 5 or -1 fall to
        // the else branch.
        if (colour >= 0 && colour < allowed.length)
        {
	        O365CategoryColour convertedColour = allowed[colour];
	        
	        O365Category cat = new O365Category(name, convertedColour);
	        String ret =  O365CategorySerialisation.toJson(cat);
	        // An empty serialisation is treated as a failure and falls through to the 406 path
	        // below.
	        if (!ret.isEmpty()) 
	        {
	        	return new ResponseEntity<>(ret, HttpStatus.OK);
	        }	        
        }
        else 
        {
        	Logger.getLogger(ActionsRestService.class.getName()).log(Level.WARNING, "colour is out of bounds {0}  {1}", new Object [] {name, colour} );
        }
        // Reached on both failure paths, so an out-of-range colour logs two warnings before the
        // 406 response.
        Logger.getLogger(ActionsRestService.class.getName()).log(Level.WARNING, "failed to convert {0}  {1}", new Object [] {name, colour} );
        return new ResponseEntity<>(  null, HttpStatus.NOT_ACCEPTABLE);
    }
    
    /**
     * The filter arrives as JSON text in a request parameter and is parsed by the
     * ActionableResultsDataSliceRequest editor; the page is returned with 200 whatever its
     * contents.
     */
    @PostMapping("/results")
    public ResponseEntity<ActionableResultsPage> getPaginatedResults(
            @RequestParam("filter") ActionableResultsDataSliceRequest filter) {
        ActionableResultsPage res = actionRunner.getPageOfActionableResults(filter);
        return ResponseEntity.ok(res);
    }
    
    @GetMapping("/actionabledevices")
    public ResponseEntity< List<DeviceWithActionableTasks> > getActionableDevices() {
    	// The device list from the runner is returned as is, with no wrapping or filtering.
    	List<DeviceWithActionableTasks> ret = actionRunner.getActionableDevices();
    	
      	return new ResponseEntity<>(ret, HttpStatus.OK);
    }
    
    
    /**
     * The actId parameter feeds the actionableId argument; the three ids go to the runner in
     * device, task, actionable order.
     */
    @PostMapping("/dpdetails")
    public ResponseEntity<List<ActionableDataPointDetails>> getDatapointDetails(
            @RequestParam("deviceId") String deviceId,
            @RequestParam("taskId")  String taskId,
            @RequestParam("actId")  String actionableId
            ) {
    	List<ActionableDataPointDetails> res = actionRunner.getDatapointDetails(deviceId, taskId, actionableId);
        return ResponseEntity.ok(res);
    }
    
    // Convert json in request into POJO
    @InitBinder
    public void initBinder(WebDataBinder dataBinder) {
        // Every editor here follows one pattern: setAsText parses the text with a new Gson
        // instance and keeps the result in its own value field instead of calling setValue, so
        // getValue has to be overridden to hand that field back to the binder.
        dataBinder.registerCustomEditor(SimpleActionsCommand.class, new PropertyEditorSupport() {

            Object value;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                value = new Gson().fromJson(text, SimpleActionsCommand.class);
            }
        });
        dataBinder.registerCustomEditor(DeferredHostAndPathActionsCommand.class, new PropertyEditorSupport() {

            Object value;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                value = new Gson().fromJson(text, DeferredHostAndPathActionsCommand.class);
            }
        });
        dataBinder.registerCustomEditor(WebHostAndPath.class, new PropertyEditorSupport() {

            Object value;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                value = new Gson().fromJson(text, WebHostAndPath.class);
            }
        });
        dataBinder.registerCustomEditor(DriveLabelModificationCommand.class, new PropertyEditorSupport() {

            Object value;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                value = new Gson().fromJson(text, DriveLabelModificationCommand.class);
            }
        });        
        // This editor is what lets the /results filter parameter be sent as one JSON string.
        dataBinder.registerCustomEditor(ActionableResultsDataSliceRequest.class, new PropertyEditorSupport() {

            Object value;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                value = new Gson().fromJson(text, ActionableResultsDataSliceRequest.class);
            }
        });    
        dataBinder.registerCustomEditor(BulkActionsCommand.class, new PropertyEditorSupport() {

            Object value;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                value = new Gson().fromJson(text, BulkActionsCommand.class);
            }
        });     
        dataBinder.registerCustomEditor(DeferredBulkActionsCommand.class, new PropertyEditorSupport() {

            Object value;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                value = new Gson().fromJson(text, DeferredBulkActionsCommand.class);
            }
        }); 
        // This editor is what lets /getinflightgroup accept its inflight parameter as JSON.
        dataBinder.registerCustomEditor(WebInFlightName.class, new PropertyEditorSupport() {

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
