/*
 * Handles /api/cloudcredentials: building, testing, applying and storing cloud connection
 * credentials, and reporting connection status. Test endpoints build CloudCredentials from form
 * fields, an uploaded key file or JSON, hand them to DeviceService.testCloudCredentials, and reply
 * with a result or the credentials' JSON. Status endpoints return futures from two named
 * collections, which MessageBus subscribers complete when connection-status events arrive for the
 * same device id. Saved credentials go to CloudCredentialsStore under a display name with the
 * requesting user, and listings mark each entry in use when a device uses its JSON. Device and
 * platform types arrive as enum ordinals.
 */
package com.zenrelix.ascema.managerservice.rest;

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
import java.io.UncheckedIOException;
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

import tools.jackson.core.JacksonException;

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
     * Single-status futures keyed by device id, completed by the ConnectionStatusEvent handler.
     */
    private NamedCompletableCollection<String, WebConnectionStatus> deviceToFuture;
    /**
     * List-of-status futures keyed by device id, completed by the ConnectionStatusMultipleEvent
     * handler.
     */
    private NamedCompletableCollection<String, List<WebConnectionStatus>> deviceToFutureMultiple;

    /**
     * Both collections are assigned before bus registration, so neither subscriber can run while a
     * collection is still null.
     */
    @PostConstruct
    public void afterPropertiesSet()
            throws Exception {
        deviceToFuture = completeMgr.newNamedCollection();
        deviceToFutureMultiple = completeMgr.newNamedCollection();
        MessageBus.getBus().register(this);
    }

    @PreDestroy
    public void destroy()
            throws Exception {
        MessageBus.getBus().unregister(this);
    }

    @Subscribe
    public void handleStatusChange(ConnectionStatusEvent ev) {
        // Statuses flagged as database are ignored entirely, so a future waiting on that device id
        // is left untouched by such an event.
        if (!ev.getStatus().isIsDatabase()) {
            LOG.log(Level.INFO, "status for {0} is {1}", new Object[]{ev.getDeviceId(), ev.getStatus()});
            String deviceId = ev.getDeviceId();
            deviceToFuture.completeIfContains(deviceId, WebConnectionStatus.fromConnectionStatus(ev.getStatus()));
        }
    }

    @Subscribe
    public void handleStatusChange(ConnectionStatusMultipleEvent ev) {
        String deviceId = ev.getDeviceId();
        LOG.log(Level.INFO, "status for {0} is {1}", new Object[]{deviceId, ev.getStatuses()});
        List<WebConnectionStatus> ret = new ArrayList<>();
        // Converts every status in order, so the list offered has one entry per event status, and
        // an event with no statuses still offers an empty list.
        for (ConnectionStatus cs : ev.getStatuses()) {
            ret.add(WebConnectionStatus.fromConnectionStatus(cs));
        }
        deviceToFutureMultiple.completeIfContains(deviceId, ret);
    }

    @Async
    @PostMapping("/status")
    public CompletableFuture<WebConnectionStatus> getStatus(@RequestParam("deviceId") String deviceId)
            throws InterruptedException {
        // 30 is passed to putOrUpdate unchanged; getStatusMultiple uses the same value for its
        // collection.
        return deviceToFuture.putOrUpdate(deviceId, 30);
    }

    @Async
    @PostMapping("/statusmultiple")
    public CompletableFuture<List<WebConnectionStatus>> getStatusMultiple(@RequestParam("deviceId") String deviceId)
            throws InterruptedException {
        return deviceToFutureMultiple.putOrUpdate(deviceId, 30);
    }

    /**
     * Mapped for any HTTP method; deviceType is a DeviceType ordinal, and an out-of-range value
     * throws ArrayIndexOutOfBoundsException.
     */
    @RequestMapping("/checkconnection/{deviceId}/{deviceType}")
    public boolean checkConnection(@PathVariable("deviceId") String deviceId, @PathVariable("deviceType") int deviceType) {
        DeviceType type = DeviceType.values()[deviceType];
        return controller.checkCloudConnection(deviceId, type);
    }

    @PostMapping("/setcredentialsfromjson/{deviceId}")
    public boolean setCredentialsFromJson(Principal principal, 
            @PathVariable("deviceId") String deviceId, 
            @RequestParam("encjson") String json,
            @RequestParam("type") Integer type) {
        // Credentials are applied under the caller's principal name, or unknown when the request
        // has none; a JacksonException raised while applying them is logged and reported as false,
        // while a bad type ordinal is not caught here.
        try {
            String name = "unknown";
            if (principal != null) {
                name = principal.getName();
            }
            DeviceType dt = DeviceType.values()[type];
            return controller.setCloudCredentialsAndDeviceType(name, deviceId, json, dt);
        } catch (JacksonException ex) {
            Logger.getLogger(CloudCredentailsRestService.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    @PostMapping("/testcredentialsfromjson/{deviceId}")
    public boolean testCredentialsFromJson(@PathVariable("deviceId") String deviceId, 
        @RequestParam("encjson") String json) {
        // Only UncheckedIOException, from parsing or from the test call, is caught and turned into
        // false; otherwise the test's boolean is returned as is.
        try {
            CloudCredentials cc = CloudCredentials.fromJSON(json);
            return controller.testCloudCredentials(deviceId, cc);
        } catch (UncheckedIOException ex) {
            Logger.getLogger(CloudCredentailsRestService.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    @PostMapping("/testsimplecredentials/{deviceType}/{deviceId}")
    public String testSimpleCredentials(@PathVariable("deviceType") int deviceType, @PathVariable("deviceId") String deviceId, @RequestParam("host") String host, @RequestParam("user") String user, @RequestParam("pwd") String pwd) {
        // Host, user and password are trimmed before the credentials are built; when createSimple
        // returns null the reply is an empty string, and otherwise the test is started, its
        // boolean is ignored, and the credentials' JSON is returned.
        DeviceType type = DeviceType.values()[deviceType];
        CloudCredentials cc = CloudCredentials.createSimple(type, host.trim(), user.trim(), pwd.trim());
        if (cc != null) {
            controller.testCloudCredentials(deviceId, cc);
            return cc.toJSON();
        }
        return "";
    }

    @PostMapping("/testcredentialsatlassian/{deviceId}")
    public String testCredentialsForAtlassian(@PathVariable("deviceId") String deviceId, @RequestParam("host") String host, @RequestParam("user") String user, @RequestParam("pwd") String pwd, @RequestParam("subtypes") Integer[] subtypes, @RequestParam("isCloud") boolean cloud) {
        // subtypes are PlatformSubType ordinals gathered into a set, so repeats count once, e.g.
        // [1,1,2] gives two subtypes; a null array gives an empty set.
        Set<PlatformSubType> subs = new HashSet<>();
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
    public String testCredentialsForGoogle(@PathVariable("deviceId") String deviceId, @RequestParam("host") String host, @RequestParam("user") String user, @RequestParam("pwd") String pwd, @RequestParam("file") MultipartFile jsonfile) {
        // The uploaded file is read in full as UTF-8 text and passed as the key content; the
        // ByteSource hands back the stream already opened here, which try-with-resources closes
        // afterwards.
        try (InputStream is = jsonfile.getInputStream()) {
            ByteSource byteSource = new ByteSource() {
                @Override
                public InputStream openStream() throws IOException {
                    return is;
                }
            };
            String pk = byteSource.asCharSource(StandardCharsets.UTF_8).read();
            CloudCredentials cc = CloudCredentials.createForGoogle(host.trim(), user.trim(), pwd.trim(), pk);
            if (cc != null) {
                controller.testCloudCredentials(deviceId, cc);
                return cc.toJSON();
            }
        } catch (IOException ex) {
            // A read failure is logged and ends in the same empty-string reply as a null result
            // from createForGoogle.
            Logger.getLogger(CloudCredentailsRestService.class.getName()).log(Level.SEVERE, null, ex);
        }
        return "";
    }

    @PostMapping("/save")
    public boolean save(Principal principal, @RequestParam("name") String displayname, @RequestParam("encjson") String json) {
        // Parses the JSON, stamps it with the display name and wraps it with the requesting user's
        // name, or unknown without a principal; the reply is true only when addOrReplace returns a
        // non-null record.
        try {
            String name = "unknown";
            if (principal != null) {
                name = principal.getName();
            }
            CloudCredentials cc = CloudCredentials.fromJSON(json);
            // The display name is set on the credentials as well as on the stored record, so both
            // carry the same name.
            cc.setDisplayName(displayname);
            CloudCredentialStored stored = new CloudCredentialStored(displayname, cc, name);
            stored = ccStore.addOrReplace(stored);
            return (stored != null);
        } catch (UncheckedIOException ex) {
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

    /**
     * Mapped for any HTTP method; for each stored entry the device service is asked whether a
     * device uses that exact JSON string, one call per entry.
     */
    @RequestMapping("/allsaved")
    public List<WebSavedCredentials> getAllSaved() {
        List<WebSavedCredentials> ret = new ArrayList<>();
        for (CloudCredentialStored stored : ccStore.getAll()) {
            boolean inUse = controller.deviceIsUsingCredentails(stored.jsonCredentialsString());
            ret.add(new WebSavedCredentials(stored, inUse));
        }
        return ret;
    }

    @RequestMapping("/savedbytype/{deviceType}")
    public List<WebSavedCredentials> getByType(@PathVariable("deviceType") int deviceType) {
        // The ordinal picks the DeviceType, and only entries whose type equals it are kept; the
        // in-use check runs just for those kept entries.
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
