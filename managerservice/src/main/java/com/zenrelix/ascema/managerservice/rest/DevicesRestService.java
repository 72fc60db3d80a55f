/*
 * Exposes device management over HTTP under /api/devices. It turns DeviceRegistration records from
 * DeviceService into sorted Device views, and forwards access, tag, quiet-time, alert and email
 * changes to DeviceService, AlertingController, SettingsFile or the MessageBus. Request parameters
 * that carry JSON, such as alerts and quiet-time settings, are turned into objects by the Gson
 * editors registered in initBinder before the handlers run. Fetching a device log takes two steps:
 * getLog asks DeviceService for the log and returns a future from deviceToFuture keyed by device
 * id, and handleDeviceLogReceived later passes the log from a DeviceLogAvailableEvent on the
 * MessageBus into that same collection. The bus subscription starts and ends with the bean's
 * lifecycle.
 */
package com.zenrelix.ascema.managerservice.rest;

import com.zenrelix.ascema.endpointcommon.domain.AlertMsg;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerUIDetails;
import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managercore.settings.SettingsFile;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerdomain.domain.QuietTimeConfiguration;
import com.zenrelix.ascema.managerdomain.web.Device;
import com.zenrelix.ascema.managerdomain.web.DevicePickerPreset;
import com.zenrelix.ascema.managerdomain.web.WebAgentDiagnosticData;
import com.zenrelix.ascema.managerdomain.web.WebQuietTime;
import com.zenrelix.ascema.managerdomain.web.WebQuietTimeConfiguration;
import com.zenrelix.ascema.managerevents.DeviceLogAvailableEvent;
import com.zenrelix.ascema.managerevents.EmailChangeEvent;
import com.zenrelix.ascema.managerservice.controllers.AlertingController;
import com.zenrelix.ascema.managerservice.controllers.ProxySettings;
import com.zenrelix.ascema.managerservice.controllers.devices.DeviceCounts;
import com.zenrelix.ascema.managerservice.controllers.devices.DeviceService;
import com.zenrelix.ascema.managerservice.license.LicenseManager;
import com.zenrelix.ascema.managerservice.messaging.serverserver.MasterEnd;
import com.google.common.eventbus.Subscribe;
import com.google.gson.Gson;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.beans.PropertyEditorSupport;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Async;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/devices")
public class DevicesRestService {
    /**
     * Supplies every device registration read here and receives most of the write requests.
     */
    @Autowired
    private DeviceService controller;
    /**
     * licMgr and master are read only by getCounts, which passes them with controller to
     * DeviceCounts.
     */
    @Autowired
    private LicenseManager licMgr;
    @Autowired
    private MasterEnd master;
    @Autowired
    AlertingController alertingController;
    @Autowired
    private CompletableManager completeMgr;
    /**
     * Keyed by device id, it holds the log requests that getLog adds and that
     * handleDeviceLogReceived feeds. It stays null until afterPropertiesSet runs.
     */
    private NamedCompletableCollection<String, String> deviceToFuture;

    @PostConstruct
    public void afterPropertiesSet() throws Exception {
        // The collection is created before the bean registers on the bus, so a
        // DeviceLogAvailableEvent delivered right after registration never finds deviceToFuture
        // null.
        deviceToFuture = completeMgr.newNamedCollection();
        MessageBus.getBus().register(this);
    }

    @PreDestroy
    public void destroy() throws Exception {
        // Unregistering stops the bus from delivering log events to a bean that is being torn
        // down.
        MessageBus.getBus().unregister(this);
    }

    @Subscribe
    public void handleDeviceLogReceived(DeviceLogAvailableEvent ev) {
        // Uses the event's device id as the key, the same key getLog used, and hands over the log
        // text for that entry.
        deviceToFuture.completeIfContains(ev.getDeviceId(), ev.getLog());
    }
    
    @RequestMapping("all")
    public List<Device> getAllDevices() {
        List<Device> ret = new ArrayList<>();
        // The false flag is passed to DeviceService unchanged. The result is then sorted by
        // Device's natural order, whatever order the service returned.
        for (DeviceRegistration reg : controller.getAllDevices(false)) {
            ret.add(Device.buildFromDeviceReg(reg));
        }
        Collections.sort(ret);
        return ret;
    }
    @RequestMapping("/types/{types}/{connectedonly}")
    public List<Device> getAllDevicesOfTypes(
            @PathVariable("types") int types,
            @PathVariable("connectedonly") boolean connectedonly) {
        List<DeviceType> deviceTypes = new ArrayList<>();
        // The two all-devices presets take precedence: if types matches either one, every
        // DeviceType is queried and the single-type presets below are ignored.
        if (DevicePickerPreset.contains(DevicePickerPreset.All_DEVICES_PICKER, types)
                || DevicePickerPreset.contains(DevicePickerPreset.LIST_ALL_DEVICES, types)) {
            deviceTypes = DeviceType.getAllTypes();
        } else {
            // Otherwise each matching preset adds its types, so several can combine. For example,
            // a value matching both ALFRESCO_PICKER and O365_PICKER queries [ALFRESCO, O365]. A
            // value that matches none leaves the list empty, and the empty list is still passed to
            // getDevicesOfTypes.
            if (DevicePickerPreset.contains(DevicePickerPreset.ALFRESCO_PICKER, types)) {
                deviceTypes.add(DeviceType.ALFRESCO);
            }
            if (DevicePickerPreset.contains(DevicePickerPreset.EP_AND_FS_PICKER, types)) {
                deviceTypes.add(DeviceType.ENDPOINT);
                deviceTypes.add(DeviceType.FILESERVER);
            }
            if (DevicePickerPreset.contains(DevicePickerPreset.O365_PICKER, types)) {
                deviceTypes.add(DeviceType.O365);
            }
            if (DevicePickerPreset.contains(DevicePickerPreset.ATLASSIAN_PICKER, types)) {
                deviceTypes.add(DeviceType.ATLASSIAN);
            }
            if (DevicePickerPreset.contains(DevicePickerPreset.GOOGLE_PICKER, types)) {
                deviceTypes.add(DeviceType.GOOGLE);
            }
        }
        List<Device> ret = new ArrayList<>();
        for (DeviceRegistration reg : controller.getDevicesOfTypes(deviceTypes)) {
            // When connectedonly is true, registrations whose isConnected() is false are dropped;
            // when it is false, every registration is kept.
            if (connectedonly) {
                if (reg.isConnected()) {
                    ret.add(Device.buildFromDeviceReg(reg));
                }
            } else {
                ret.add(Device.buildFromDeviceReg(reg));
            }
        }
        // Sorting uses Device's natural ordering, so the response order does not depend on the
        // order the service returned.
        Collections.sort(ret);
        return ret;        
    }
        
    @RequestMapping("/alfresco/{connectedonly}")
    public List<Device> getAlfrescoDevices(@PathVariable("connectedonly") boolean connectedonly) {
        return getDevicesByType(DeviceType.ALFRESCO, connectedonly);
    }
    
    @RequestMapping("/atlassian/{connectedonly}")
    public List<Device> getAtlassianDevices(@PathVariable("connectedonly") boolean connectedonly) {
        return getDevicesByType(DeviceType.ATLASSIAN, connectedonly);
    }
    
    @RequestMapping("/o365/{connectedonly}")
    public List<Device> getO365Devices(@PathVariable("connectedonly") boolean connectedonly) {
        return getDevicesByType(DeviceType.O365, connectedonly);
    }
    
    @RequestMapping("/google/{connectedonly}")
    public List<Device> getGoogleDevices(@PathVariable("connectedonly") boolean connectedonly) {
        return getDevicesByType(DeviceType.GOOGLE, connectedonly);
    }

    /**
     * Shared body of the four single-type endpoints above. It fetches one DeviceType, applies the
     * same connected-only filter as getAllDevicesOfTypes and sorts the result.
     */
    private List<Device> getDevicesByType(DeviceType type,
            boolean connectedonly) {
        List<Device> ret = new ArrayList<>();
        for (DeviceRegistration reg : controller.getDevicesOfType(type)) {
            if (connectedonly) {
                if (reg.isConnected()) {
                    ret.add(Device.buildFromDeviceReg(reg));
                }
            } else {
                ret.add(Device.buildFromDeviceReg(reg));
            }
        }
        Collections.sort(ret);
        return ret;        
    }
    
    @RequestMapping("/endpointandfileserver/{connectedonly}")
    public List<Device> getEndpointAndFileserverDevices(@PathVariable("connectedonly") boolean connectedonly) {
        List<Device> ret = new ArrayList<>();
        // Endpoint and file-server registrations are merged by appending to the list the service
        // returned. The final sort makes the order of joining irrelevant.
        List<DeviceRegistration> devices = controller.getDevicesOfType(DeviceType.ENDPOINT);
        devices.addAll(controller.getDevicesOfType(DeviceType.FILESERVER));
        for (DeviceRegistration reg : devices) {
            if (connectedonly) {
                if (reg.isConnected()) {
                    ret.add(Device.buildFromDeviceReg(reg));
                }
            } else {
                ret.add(Device.buildFromDeviceReg(reg));
            }
        }
        Collections.sort(ret);
        return ret;        
    }

    @RequestMapping("/counts")
    public DeviceCounts getCounts(){
        // DeviceCounts is built anew on every request from the live service, license manager and
        // master end; nothing is cached in this class.
        return new DeviceCounts(controller, licMgr, master);
    }
    
    @RequestMapping("/diagnostics/{deviceId}")
    public WebAgentDiagnosticData getDiagnosticsData(@PathVariable("deviceId") String deviceId) {
        return controller.getAgentDiagnosticData(deviceId);
    }
    
    @RequestMapping("/allow/{deviceId}")
    public boolean allowDevice(Principal principal, @PathVariable("deviceId") String deviceId) {
        // A request with no principal is attributed to the name "unknown" when the change is
        // passed to DeviceService. The block, delete and follow-network handlers use the same
        // fallback.
        String name = "unknown";
        if (principal != null) {
            name = principal.getName();
        }        
        return controller.allowAccess(name, deviceId);
    }
    
    @RequestMapping("/block/{deviceId}")
    public boolean blockDevice(Principal principal, @PathVariable("deviceId") String deviceId) {
        String name = "unknown";
        if (principal != null) {
            name = principal.getName();
        }        
        return controller.denyAccess(name, deviceId);
    }
    
    @RequestMapping("/delete/{deviceId}")
    public boolean deleteDevice(Principal principal, @PathVariable("deviceId") String deviceId) {
        String name = "unknown";
        if (principal != null) {
            name = principal.getName();
        }        
        return controller.deleteDevice(name, deviceId);
    }
    
    @RequestMapping("/device/{deviceId}")
    public ResponseEntity<Device> getDeviceById(@PathVariable("deviceId") String deviceId) {
        // A present registration gives 200 with the Device view; an unknown id gives 404 with a
        // null body.
        Optional<DeviceRegistration> reg = controller.getDeviceFromId(deviceId, true);
        if (reg.isPresent()) {
            return new ResponseEntity(Device.buildFromDeviceReg(reg.get()), HttpStatus.OK);
        }
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(null);
    }
    
    @PostMapping("/devices")
    public ResponseEntity<List<Device>> getDevicesFromIds(@RequestParam("deviceIds") List<String> deviceIds) {
        List<Device> ret = new ArrayList<>();
        // Ids without a registration are skipped silently, so the result can be shorter than
        // deviceIds. The result keeps request order and is not sorted, and a repeated id yields a
        // repeated Device.
        for (String devId : deviceIds) {            
            Optional<DeviceRegistration> reg = controller.getDeviceFromId(devId, true);
            if (reg.isPresent()) {
                ret.add(Device.buildFromDeviceReg(reg.get()));
            }
        }
        return new ResponseEntity(ret, HttpStatus.OK);
    }
    
    @PostMapping("/devicesdb")
    public List<Device> getDevicesFromDbUrl(@RequestParam("url")String url) {
        List<Device> ret = new ArrayList<>();
        for (DeviceRegistration reg : controller.getAllDevices(false)) {
            // Each registration's driver collection decides whether it might accept the given
            // database URL. Only those devices are returned, in sorted order.
            if (reg.getDBDriverCollection().mightAcceptURL(url)) {
                ret.add(Device.buildFromDeviceReg(reg));
            }
        }
        Collections.sort(ret);
        return ret;
    }
    
    @PatchMapping("/email/{deviceId}")
    public boolean setEmail(
            @PathVariable("deviceId")String deviceId,
            @RequestParam("email")String email) {
        try {
            MessageBus.getBus().post(new EmailChangeEvent(deviceId, URLDecoder.decode(email, "UTF-8")));
            return true;
        } catch (UnsupportedEncodingException ex) {
            // Every Java platform must support UTF-8, so this branch is not expected to run. If it
            // does, the error is logged and false is returned.
            Logger.getLogger(DevicesRestService.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }
    
    @PatchMapping("/devicefollownetwork/{deviceId}")
    public boolean setDeviceFollowNetworkShares(Principal principal, @PathVariable("deviceId")String deviceId,
            @RequestParam("follow")Boolean follow) {
        String name = "unknown";
        if (principal != null) {
            name = principal.getName();
        }        
        // Answers true whatever the outcome, because setFollowNetworkShares returns no result to
        // report.
        controller.setFollowNetworkShares(name, deviceId, follow);
        return true;
    }
    
    @PostMapping("/alertmultiple")
    public boolean alertMultiple(
            @RequestParam("deviceIds") List<String> deviceIds,
            @RequestParam("alert") AlertMsg alert) {
        // The alert parameter arrives as JSON text and the editor in initBinder turns it into an
        // AlertMsg. The answer is true once the call returns.
        alertingController.alertMultipleEndpoint(deviceIds, alert);
        return true;
    }
    
    @PostMapping("/alert/{deviceId}")
    public boolean alert(
            @PathVariable("deviceId") String deviceId,
            @RequestParam("alert") AlertMsg alert,
            @RequestParam("link") String link) {
        // prepare UI details
        ServerUIDetails uidetails = ProxySettings.getUIDetails(deviceId);
        // The UI details looked up for this device travel with the message, so AlertingController
        // has them for the single-device alert.
        alertingController.alertEndpoint(deviceId, alert, uidetails);
        return true;
    }
    
    @PostMapping("/setgroups")
    public boolean setGroups(
            @RequestParam("deviceId") String deviceId, 
            @RequestParam("groups") String[] groups) {
        // The groups users see are stored as the device's tags, and getAllGroups reads them back.
        return controller.setTags(deviceId, groups);
    }
    
    @PostMapping("/setdisplayname")
    public boolean setDisplayName(
            @RequestParam("deviceId") String deviceId,
            @RequestParam("displayname") String displayname) {
        return controller.setDisplayName(deviceId, displayname);
    }
    
    @GetMapping("/getallgroups")
    public Set<String> getAllGroups() {
        Set<String> ret = new HashSet<>();
        // Collects the union of every device's tags. The HashSet removes duplicates across devices
        // and has no particular order.
        for (DeviceRegistration dr : controller.getAllDevices(false)) {
            ret.addAll(Arrays.asList(dr.getTags()));            
        }
        return ret;
    }
    
    @PostMapping("/setquiet")
    public boolean setQuietTimes(@RequestParam("deviceId") String deviceId, 
            @RequestParam("quiettime") WebQuietTimeConfiguration config) {
        // The initBinder editor decodes the quiettime JSON into a WebQuietTimeConfiguration. It is
        // then converted into the domain QuietTimeConfiguration that DeviceService stores.
        QuietTimeConfiguration qt = config.toConfig();        
        return controller.setQuietTimes(deviceId, qt);
    }
    
    @PostMapping("/unsetquiet")
    public boolean unSetQuietTimes(@RequestParam("deviceId") String deviceId) {
        return controller.unSetQuietTimes(deviceId);
    }
    
    @PostMapping("/checkquiet")
    public boolean checkQuietNow(@RequestParam("all") boolean all, @RequestParam("deviceIds") List<String> deviceIds) {
        // Both the all flag and the id list are passed through unchanged; DeviceService decides
        // how they combine.
        return controller.checkDeviceQuietNow(all, deviceIds);
    }
    
    @PostMapping("/defaultalert")
    public void setDefaultAlert(@RequestParam("alertstring") AlertMsg alert){
        // Title and body are written as two separate settings, and the request returns an empty
        // 200 response.
        SettingsFile.getInstance().setDefaultAlertTitle(alert.getTitle());
        SettingsFile.getInstance().setDefaultAlertBody(alert.getBody());
    }
    
    @GetMapping("/defaultalert")
    public ResponseEntity<AlertMsg> getDefaultAlertString() {
        String title = SettingsFile.getInstance().getDefaultAlertTitle();
        String body = SettingsFile.getInstance().getDefaultAlertBody();
        // Rebuilds an AlertMsg from the two stored settings; this is the read side of
        // setDefaultAlert.
        return ResponseEntity.status(HttpStatus.OK).body(new AlertMsg(title, body));
    }
    
    /**
     * Returns a CompletableFuture, so Spring MVC writes the log text as the response once the
     * future completes.
     */
    @Async
    @RequestMapping("/log/{deviceId}")
    public CompletableFuture<String> getLog(@PathVariable("deviceId") String deviceId) throws InterruptedException {
        controller.getLog(deviceId);
        // The log request is sent before the future is obtained. The future is keyed by device id
        // in deviceToFuture, where handleDeviceLogReceived later hands over the log from a
        // DeviceLogAvailableEvent.
        return deviceToFuture.putOrUpdate(deviceId, 30);
    }       

    @InitBinder
    public void initBinder(WebDataBinder dataBinder) {
        // Each editor keeps the parsed object in its own field and returns it from getValue, so a
        // request parameter given as JSON text becomes a typed handler argument. Empty text makes
        // Gson return null, and malformed JSON throws Gson's own runtime exception from setAsText.
        dataBinder.registerCustomEditor(AlertMsg.class, new PropertyEditorSupport() {
            Object value;
            
            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                value = new Gson().fromJson(text, AlertMsg.class);
            }
        });
        // Applies the same JSON conversion to WebQuietTime values.
        dataBinder.registerCustomEditor(WebQuietTime.class, new PropertyEditorSupport() {
            Object value;
            
            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                value = new Gson().fromJson(text, WebQuietTime.class);
            }
        });  
        // Used by setQuietTimes to read its quiettime parameter.
        dataBinder.registerCustomEditor(WebQuietTimeConfiguration.class, new PropertyEditorSupport() {
            Object value;
            
            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                value = new Gson().fromJson(text, WebQuietTimeConfiguration.class);
            }
        });
    } 
       
}
