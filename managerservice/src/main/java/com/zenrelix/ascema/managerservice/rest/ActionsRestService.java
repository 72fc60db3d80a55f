/*
 * Exposes REST endpoints under /api/actions that delegate to three injected collaborators.
 * Listing, creating and deleting deferred actions go to the deferred controller. Immediate simple
 * and bulk runs, actionable-result pages, device and datapoint queries go to the actions
 * controller. In-flight group names and members come from the in-flight collection. Domain objects
 * are wrapped one at a time in Web* types before being returned, and calls that change state pass
 * the authenticated principal's name as the acting user. Request parameters of custom types arrive
 * as JSON text and become objects through the Gson-backed editors registered in initBinder.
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
     * Runs simple and bulk actions immediately and answers queries about actionable results,
     * devices and datapoints.
     */
    @Autowired
    private ActionsController actionRunner;

    /**
     * Lists, creates and deletes deferred actions; its create and delete calls receive the
     * caller's principal name.
     */
    @Autowired
    private DeferredActionsController deferredController;
    
    /**
     * Holds the in-flight groups started by bulk runs, looked up by group name.
     */
    @Autowired
    private InFlightAndDeferredActionsCollection inFlightCollection;

    /**
     * Converts every DeferredAction from the controller into a WebDeferredAction; an empty
     * iterable gives an empty list with 200.
     */
    @GetMapping("/list")
    ResponseEntity<List<WebDeferredAction>> getAllDeferred() {
        List<WebDeferredAction> ret = new ArrayList<>();
        Iterable<DeferredAction> d = deferredController.getAllDeferredActions();
        for (DeferredAction da : d) {
            ret.add(new WebDeferredAction(da));
        }
        return new ResponseEntity<>(ret, HttpStatus.OK);
    }

    /**
     * Summaries are returned as the controller produces them, with no Web* wrapping.
     */
    @GetMapping("/listsummary")
    ResponseEntity<List<DeferredActionSummary>> getAllDeferredSummary() {
        List<DeferredActionSummary> ret = deferredController.getAllDeferredActionSummary();
        return new ResponseEntity<>(ret, HttpStatus.OK);
    }    
    
    /**
     * Although mapped to POST, this only reads; it wraps the controller's name-filtered actions
     * the same way /list does.
     */
    @PostMapping("/listfromname")
    public ResponseEntity<List<WebDeferredAction>> listFromName(
            @RequestParam("name") String name
    ) {
        List<WebDeferredAction> ret = new ArrayList<>();
        Iterable<DeferredAction> d = deferredController.getAllDeferredActionsFromName(name);
        for (DeferredAction da : d) {
            ret.add(new WebDeferredAction(da));
        }
        return new ResponseEntity<>(ret, HttpStatus.OK);
    }

    /**
     * The response body is the controller's long result, sent as-is.
     */
    @PostMapping("/deletebyname")
    public long deleteDeferredByName(
            Principal principal,
            @RequestParam("name") String name
    ) {
        return deferredController.deleteDeferredByName(principal.getName(), name);
    }

    /**
     * The boolean from the controller is sent as the body with the default 200 status.
     */
    @PostMapping("/delete")
    public boolean deleteDeferred(
            Principal principal,
            @RequestParam("id") Long id
    ) {
        return deferredController.deleteDeferred(principal.getName(), id);
    }
    
    /**
     * Each domain group name is wrapped so the client can send it back to /getinflightgroup.
     */
    @GetMapping("/listinflight")
    public ResponseEntity<List<WebInFlightName>> getInFlightGroupNames(
    ) {
        List<InFlightName> inf = inFlightCollection.getGroupNames();
        
        List<WebInFlightName> ret = new ArrayList<>();
        for (InFlightName n : inf) {
            ret.add(new WebInFlightName(n));
        }
        return new ResponseEntity<>(ret, HttpStatus.OK);
    }    
    
    /**
     * The inflight parameter is JSON text turned into a WebInFlightName by the editor in
     * initBinder, then converted back to the domain key used by the collection.
     */
    @PostMapping("/getinflightgroup")
    public ResponseEntity<List<WebInFlight>> inFlightFromName(
            @RequestParam("inflight") WebInFlightName inf) {
        
        List<WebInFlight> ret = inFlightCollection.getInFlightForGroupName(inf.toInFlightName())
                .stream()
                .map(e -> new WebInFlight(e)) // transform from InFlight to WebInFlight
                .collect(Collectors.toList());
        
        return new ResponseEntity<>(ret, HttpStatus.OK);
    }

    /**
     * A null or empty list from the controller (nothing to act on, e.g. an endpoint's files) becomes
     * 404; otherwise only the first string is returned.
     */
    @PostMapping("/performsimple")
    public ResponseEntity<String> performActions(
            Principal principal,
            @RequestBody SimpleActionsCommand command
    ) {
        List<String> ret = actionRunner.runSimpleActions(principal.getName(), command);
        if (ret == null || ret.isEmpty()) {
            return ResponseEntity.notFound().build();
        } else {
            return new ResponseEntity<>(ret.get(0), HttpStatus.OK);
        }
    }

    /**
     * A null group name from the runner becomes 404; otherwise the client receives the name of the
     * new in-flight group, which it can pass to /getinflightgroup to list that group's members.
     */
    @PostMapping("/performbulk")
    public ResponseEntity<WebInFlightName> performBulkActions(
            Principal principal,
            @RequestBody BulkActionsCommand command
    ) {
        InFlightName ret = actionRunner.runBulkActions(principal.getName(), command);
        if (ret == null) {
            return ResponseEntity.notFound().build();
        } else {
            return new ResponseEntity<>(new WebInFlightName(ret), HttpStatus.OK);
        }
    }

    /**
     * Only records the bulk actions for later through the deferred controller; nothing runs here,
     * and the controller's boolean becomes the body.
     */
    @PostMapping("/performdeferredbulk")
    public boolean performDeferredBulkActions(
            Principal principal,
            @RequestBody DeferredBulkActionsCommand command
    ) {
        return deferredController.createDeferredBulkActions(principal.getName(), command);
    }

    /**
     * Returns the command's JSON form without running it, so a client can build a serialised Drive
     * label change.
     */
    @PostMapping("/drivelabelmodificationser")
    public String serializeDriveLabelModificationCommand(
            @RequestBody DriveLabelModificationCommand command) {
        return DriveLabelModificationSerialisation.toJson(command);
    }

    /**
     * No method is given on this mapping, so it matches any HTTP method; colour is an index into
     * the enum's declaration order, e.g. colour 2 selects values()[2] when there are at least
     * three colours.
     */
    @RequestMapping("/o365categoryser/{name}/{colour}")
    public ResponseEntity<String> serializeO365Category(
            @PathVariable("name") String name,
            @PathVariable("colour") int colour) {
        O365CategoryColour[] allowed = O365CategoryColour.values();
        // An index equal to or above the number of colours is logged and ends in 400.
        if (colour < allowed.length) {
            O365CategoryColour convertedColour = allowed[colour];
            O365Category cat = new O365Category(name, convertedColour);
            String ret = O365CategorySerialisation.toJson(cat);
            // An empty serialisation is not returned; it falls through to the "failed to convert"
            // warning and 400.
            if (!ret.isEmpty()) {
                return new ResponseEntity<>(ret, HttpStatus.OK);
            }
        } else {
            Logger.getLogger(ActionsRestService.class.getName()).log(Level.WARNING,
                    "colour is out of bounds {0}  {1}", new Object[]{name, colour});
        }
        // Reached both for an out-of-range colour and for an empty serialisation, so an
        // out-of-range colour logs two warnings.
        Logger.getLogger(ActionsRestService.class.getName()).log(Level.WARNING,
                "failed to convert {0}  {1}", new Object[]{name, colour});
        return ResponseEntity.badRequest().build();
    }

    /**
     * The filter parameter is JSON text converted by the ActionableResultsDataSliceRequest editor;
     * the page from the runner is returned with 200 whatever it holds.
     */
    @PostMapping("/results")
    public ResponseEntity<ActionableResultsPage> getPaginatedResults(
            @RequestParam("filter") ActionableResultsDataSliceRequest filter) {
        ActionableResultsPage res = actionRunner.getPageOfActionableResults(filter);
        return ResponseEntity.ok(res);
    }

    /**
     * The runner's list goes back unchanged with 200.
     */
    @GetMapping("/actionabledevices")
    public ResponseEntity<List<DeviceWithActionableTasks>> getActionableDevices() {
        List<DeviceWithActionableTasks> ret = actionRunner.getActionableDevices();
        return new ResponseEntity<>(ret, HttpStatus.OK);
    }

    /**
     * All three identifiers are plain strings passed through to the runner in the same order.
     */
    @PostMapping("/dpdetails")
    public ResponseEntity<List<ActionableDataPointDetails>> getDatapointDetails(
            @RequestParam("deviceId") String deviceId,
            @RequestParam("taskId") String taskId,
            @RequestParam("actId") String actionableId
    ) {
        List<ActionableDataPointDetails> res = actionRunner.getDatapointDetails(deviceId, taskId, actionableId);
        return ResponseEntity.ok(res);
    }

    @InitBinder
    public void initBinder(WebDataBinder dataBinder) {
        dataBinder.registerCustomEditor(SimpleActionsCommand.class, new PropertyEditorSupport() {
            // Holds the object parsed by the latest setAsText call, which getValue hands back to
            // the binder.
            Object value;

            @Override
            public Object getValue() {
                return (value);
            }

            @Override
            public void setAsText(final String text) throws IllegalArgumentException {
                value = new Gson().fromJson(text, SimpleActionsCommand.class);
            }
        });
        // The DeferredHostAndPathActionsCommand and WebHostAndPath editors follow the same
        // pattern; no endpoint shown here takes these types as request parameters.
        dataBinder.registerCustomEditor(DeferredHostAndPathActionsCommand.class, new PropertyEditorSupport() {
            Object value;

            @Override
            public Object getValue() {
                return (value);
            }

            @Override
            public void setAsText(final String text) throws IllegalArgumentException {
                value = new Gson().fromJson(text, DeferredHostAndPathActionsCommand.class);
            }
        });
        dataBinder.registerCustomEditor(WebHostAndPath.class, new PropertyEditorSupport() {
            Object value;

            @Override
            public Object getValue() {
                return (value);
            }

            @Override
            public void setAsText(final String text) throws IllegalArgumentException {
                value = new Gson().fromJson(text, WebHostAndPath.class);
            }
        });
        dataBinder.registerCustomEditor(DriveLabelModificationCommand.class, new PropertyEditorSupport() {
            Object value;

            @Override
            public Object getValue() {
                return (value);
            }

            @Override
            public void setAsText(final String text) throws IllegalArgumentException {
                value = new Gson().fromJson(text, DriveLabelModificationCommand.class);
            }
        });
        dataBinder.registerCustomEditor(ActionableResultsDataSliceRequest.class, new PropertyEditorSupport() {
            Object value;

            @Override
            public Object getValue() {
                return (value);
            }

            @Override
            public void setAsText(final String text) throws IllegalArgumentException {
                value = new Gson().fromJson(text, ActionableResultsDataSliceRequest.class);
            }
        });
        dataBinder.registerCustomEditor(BulkActionsCommand.class, new PropertyEditorSupport() {
            Object value;

            @Override
            public Object getValue() {
                return (value);
            }

            @Override
            public void setAsText(final String text) throws IllegalArgumentException {
                value = new Gson().fromJson(text, BulkActionsCommand.class);
            }
        });
        dataBinder.registerCustomEditor(DeferredBulkActionsCommand.class, new PropertyEditorSupport() {
            Object value;

            @Override
            public Object getValue() {
                return (value);
            }

            @Override
            public void setAsText(final String text) throws IllegalArgumentException {
                value = new Gson().fromJson(text, DeferredBulkActionsCommand.class);
            }
        });
        // Used by /getinflightgroup to turn its inflight parameter from JSON into a
        // WebInFlightName.
        dataBinder.registerCustomEditor(WebInFlightName.class, new PropertyEditorSupport() {
            Object value;

            @Override
            public Object getValue() {
                return (value);
            }

            @Override
            public void setAsText(final String text) throws IllegalArgumentException {
                value = new Gson().fromJson(text, WebInFlightName.class);
            }
        });
    }   
}
