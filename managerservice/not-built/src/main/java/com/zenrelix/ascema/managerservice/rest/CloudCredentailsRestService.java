/*
 * Serves the /api/cloudcredentials endpoints, which test, apply, save and list cloud credentials
 * for devices. The status endpoints return futures that are held, keyed by device id, in two named
 * collections from CompletableManager. The futures are completed when connection status events
 * arrive on the MessageBus. The test endpoints build CloudCredentials from JSON or form fields,
 * pass them to DeviceService to test, and usually send back the credentials as JSON. Saving,
 * deleting and listing go through CloudCredentialsStore, and each listed entry is marked in use by
 * asking DeviceService about its stored JSON.
 */
package com.zenrelix.ascema.managerservice.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.ConnectionStatus;
import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managerdomain.domain.CloudCredentialStored;
import com.zenrelix.ascema.managerdomain.web.WebSavedCredentials;
import com.zenrelix.ascema.managerevents.ConnectionStatusEvent;
import com.zenrelix.ascema.managerevents.ConnectionStatusMultipleEvent;
import com.zenrelix.ascema.managerpersistence.CloudCredentialsStore;
import com.zenrelix.ascema.managerservice.controllers.devices.DeviceService;
import com.zenrelix.ascema.managerservice.rest.requests.alfresco.WebConnectionStatus;
import com.google.common.eventbus.Subscribe;
import com.google.common.io.ByteSource;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/cloudcredentials")
public class CloudCredentailsRestService {

    private static final Logger LOG = Logger.getLogger(CloudCredentailsRestService.class.getName());
    @Autowired
    private DeviceService controller;
    @Autowired
    private CloudCredentialsStore ccStore;
    @Autowired
    private CompletableManager completeMgr;
    /**
     * Holds pending single-status requests by device id: getStatus fills it and
     * handleStatusChange(ConnectionStatusEvent) completes entries.
     */
    private NamedCompletableCollection<String, WebConnectionStatus> deviceToFuture;

    /**
     * Same role as deviceToFuture, but each waiter receives the whole list of statuses from a
     * ConnectionStatusMultipleEvent.
     */
    private NamedCompletableCollection<String, List<WebConnectionStatus>> deviceToFutureMultiple;

    /**
     * The collections are created before the bean registers on the bus, so an event delivered
     * straight after registration finds them set.
     */
    @PostConstruct
    public void afterPropertiesSet() throws Exception {
        deviceToFuture = completeMgr.newNamedCollection();
        deviceToFutureMultiple = completeMgr.newNamedCollection();
        MessageBus.getBus().register(this);
    }

    /**
     * Unregistering stops the shared bus from calling handlers on a bean that has been destroyed.
     */
    @PreDestroy
    public void destroy() throws Exception {
        MessageBus.getBus().unregister(this);
    }

    @Subscribe
    public void handleStatusChange(ConnectionStatusEvent ev) {
        // Database statuses are skipped, so only a non-database status completes a waiting
        // single-status request.
        if (!ev.getStatus().isIsDatabase()) {
            LOG.log(Level.INFO, "status for {0} is {1}", new Object[]{ev.getDeviceId(), ev.getStatus()});
            String deviceId = ev.getDeviceId();
            deviceToFuture.completeIfContains(deviceId, WebConnectionStatus.fromConnectionStatus(ev.getStatus()));
        }
    }

    /**
     * Every status in the event is converted in order, and the resulting list goes to the waiter
     * for that device.
     */
    @Subscribe
    public void handleStatusChange(ConnectionStatusMultipleEvent ev) {
        String deviceId = ev.getDeviceId();
        LOG.log(Level.INFO, "status for {0} is {1}", new Object[]{deviceId, ev.getStatuses()});
        List<WebConnectionStatus> ret = new ArrayList<>();
        for (ConnectionStatus cs : ev.getStatuses()) {
            ret.add(WebConnectionStatus.fromConnectionStatus(cs));
        }
        deviceToFutureMultiple.completeIfContains(deviceId, ret);
    }

    /**
     * The future is obtained from putOrUpdate with the value 30, and it resolves when a status
     * event for the same device id completes it.
     */
    @Async
    @PostMapping("/status")
    public CompletableFuture<WebConnectionStatus> getStatus(@RequestParam("deviceId") String deviceId) throws InterruptedException {
        return deviceToFuture.putOrUpdate(deviceId, 30);
    }

    @Async
    @PostMapping("/statusmultiple")
    public CompletableFuture<List<WebConnectionStatus>> getStatusMultiple(@RequestParam("deviceId") String deviceId) throws InterruptedException {
        return deviceToFutureMultiple.putOrUpdate(deviceId, 30);
    }

    @RequestMapping("/checkconnection/{deviceId}/{deviceType}")
    public boolean checkConnection(@PathVariable("deviceId") String deviceId, @PathVariable("deviceType") int deviceType) {
        // The number is used as an index into DeviceType.values(), so 0 picks the first constant;
        // a number out of range throws ArrayIndexOutOfBoundsException.
        DeviceType type = DeviceType.values()[deviceType];
        return controller.checkCloudConnection(deviceId, type);
    }

    @PostMapping("/setcredentialsfromjson/{deviceId}")
    public boolean setCredentialsFromJson(Principal principal, @PathVariable("deviceId") String deviceId, @RequestParam("encjson") String json, @RequestParam("type") Integer type) {

        try {
            // When there is no authenticated principal, the change is recorded under the name
            // "unknown".
            String name = "unknown";
            if (principal != null) {
                name = principal.getName();
            }
            DeviceType dt = DeviceType.values()[type];
            return controller.setCloudCredentialsAndDeviceType(name, deviceId, json, dt);
        } catch (JsonProcessingException ex) {
            Logger.getLogger(CloudCredentailsRestService.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    @PostMapping("/testcredentialsfromjson/{deviceId}")
    public boolean testCredentialsFromJson(@PathVariable("deviceId") String deviceId, @RequestParam("encjson") String json) {
        try {
            CloudCredentials cc = CloudCredentials.fromJSON(json);
            // Unlike the form-based test endpoints, this one returns DeviceService's test result
            // directly.
            return controller.testCloudCredentials(deviceId, cc);
        } catch (JsonProcessingException ex) {
            Logger.getLogger(CloudCredentailsRestService.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    @PostMapping("/testsimplecredentials/{deviceType}/{deviceId}")
    public String testSimpleCredentials(@PathVariable("deviceType") int deviceType, @PathVariable("deviceId") String deviceId,
            @RequestParam("host") String host, @RequestParam("user") String user, @RequestParam("pwd") String pwd) {
        DeviceType type = DeviceType.values()[deviceType];
        // All three fields are trimmed before building, so " host " becomes "host".
        CloudCredentials cc = CloudCredentials.createSimple(type, host.trim(), user.trim(), pwd.trim());
        // If createSimple returns null, the caller gets an empty string instead of JSON.
        if (cc != null) {
            // The test result is not returned; the response is the built credentials as JSON.
            controller.testCloudCredentials(deviceId, cc);
            return cc.toJSON();
        }
        return "";
    }

    @PostMapping("/testcredentialsatlassian/{deviceId}")
    public String testCredentialsForAtlassian(@PathVariable("deviceId") String deviceId,
            @RequestParam("host") String host, @RequestParam("user") String user, @RequestParam("pwd") String pwd,
            @RequestParam("subtypes") Integer[] subtypes, @RequestParam("isCloud") boolean cloud) {
        Set<PlatformSubType> subs = new HashSet<>();
        // A null subtypes array gives an empty set, and repeated indexes collapse into a single
        // entry.
        if (subtypes != null) {
            for (int i : subtypes) {
                subs.add(PlatformSubType.values()[i]);
            }
        }
        CloudCredentials cc = CloudCredentials.createForAtlassian(host.trim(), user.trim(), pwd.trim(), subs, cloud);
        if (cc != null) {
            controller.testCloudCredentials(deviceId, cc);
            return cc.toJSON();
        }
        return "";
    }

    @PostMapping("/testcredentialsgoogle/{deviceId}")
    public String testCredentialsForGoogle(@PathVariable("deviceId") String deviceId,
            @RequestParam("host") String host, @RequestParam("user") String user, @RequestParam("pwd") String pwd,
            @RequestParam("file") MultipartFile jsonfile) {

        // Try-with-resources closes the upload stream. openStream hands back that same stream, so
        // the ByteSource can be read only once.
        try (InputStream is = jsonfile.getInputStream()) {
            // wraps the uploaded stream so the key file can be read as UTF-8 text
            ByteSource byteSource = new ByteSource() {
                @Override
                public InputStream openStream() throws IOException {
                    return is;
                }
            };
            // The whole uploaded key file becomes one string, which createForGoogle receives as
            // its last argument.
            String pk = byteSource.asCharSource(StandardCharsets.UTF_8).read();
            CloudCredentials cc = CloudCredentials.createForGoogle(host.trim(), user.trim(), pwd.trim(), pk);
            if (cc != null) {
                controller.testCloudCredentials(deviceId, cc);
                return cc.toJSON();
            }
        } catch (IOException ex) {
            // A read failure is logged, and the method falls through to the empty-string response.
            Logger.getLogger(GoogleRestService.class.getName()).log(Level.SEVERE, null, ex);
        }
        return "";
    }

    @PostMapping("/save")
    public boolean save(Principal principal, @RequestParam("name") String displayname, @RequestParam("encjson") String json) {
        try {
            String name = "unknown";
            if (principal != null) {
                name = principal.getName();
            }
            CloudCredentials cc = CloudCredentials.fromJSON(json);
            // The request's display name is both set on the credentials and used as the stored
            // record's name.
            cc.setDisplayName(displayname);
            CloudCredentialStored stored = new CloudCredentialStored(displayname, cc, name);
            // addOrReplace returns the record it kept; a null return is reported as false.
            stored = ccStore.addOrReplace(stored);
            return stored != null;
        } catch (JsonProcessingException ex) {
            Logger.getLogger(CloudCredentailsRestService.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    @PostMapping("/delete")
    public boolean delete(@RequestParam("name") String name) {
        return ccStore.deleteByName(name);
    }

    @PostMapping("/exists")
    public boolean exists(@RequestParam("name") String name) {
        return ccStore.existsByName(name);
    }

    @RequestMapping("/allsaved")
    public List<WebSavedCredentials> getAllSaved() {
        List<WebSavedCredentials> ret = new ArrayList<>();
        for (CloudCredentialStored stored : ccStore.getAll()) {
            // Whether an entry is in use is decided from its JSON string, not from its name.
            boolean inUse = controller.deviceIsUsingCredentails(stored.jsonCredentialsString());
            ret.add(new WebSavedCredentials(stored, inUse));
        }
        return ret;
    }

    @RequestMapping("/savedbytype/{deviceType}")
    public List<WebSavedCredentials> getByType(@PathVariable("deviceType") int deviceType) {
        // The same ordinal lookup as checkConnection is used; only stored entries whose device
        // type equals it are returned.
        DeviceType type = DeviceType.values()[deviceType];
        List<WebSavedCredentials> ret = new ArrayList<>();
        for (CloudCredentialStored stored : ccStore.getAll()) {
            if (stored.getDeviceType().equals(type)) {
                boolean inUse = controller.deviceIsUsingCredentails(stored.jsonCredentialsString());
                ret.add(new WebSavedCredentials(stored, inUse));
            }
        }
        return ret;
    }
}
