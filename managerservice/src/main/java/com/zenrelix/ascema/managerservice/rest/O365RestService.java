/*
 * Serves the /api/o365 endpoints that fetch cloud users and groups for the O365 device type and
 * map user ids to email addresses. A call to getusers only asks DeviceService to fetch the users.
 * The result comes back later as a CloudUsersAndGroupsEvent on the message bus, and this bean
 * subscribes to that bus from PostConstruct until PreDestroy. Clients take the result from
 * userswait. It either returns the cached snapshot at once or parks a future that the event
 * handler completes.
 */
package com.zenrelix.ascema.managerservice.rest;

import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudGroup;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudUser;
import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managerevents.CloudUsersAndGroupsEvent;
import com.zenrelix.ascema.managerpersistence.CloudUserMappingStore;
import com.zenrelix.ascema.managerservice.controllers.devices.DeviceService;
import com.zenrelix.ascema.managerservice.license.LicenseManager;
import com.zenrelix.ascema.managerservice.rest.requests.o365.CloudUsersAndGroups;
import com.zenrelix.ascema.managerservice.rest.security.O365LicenseFilter;
import com.google.common.eventbus.Subscribe;
import com.google.gson.Gson;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.beans.PropertyEditorSupport;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.Async;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/o365")
public class O365RestService {
    /**
     * Static, so it is shared by every instance of this class; it holds the futures of waiting
     * callers and also serves as the lock for the cached snapshot.
     */
    private static final List<CompletableFuture<CloudUsersAndGroups>> waitingForUsers = new ArrayList<>();

    /**
     * The latest O365 snapshot, not yet taken by a direct caller; it is guarded by the lock on
     * waitingForUsers.
     */
    CloudUsersAndGroups usersAndGroups = null;
    @Autowired
    private DeviceService endpointController;

    @Autowired
    private CloudUserMappingStore mappingStore;

    @Autowired
    private LicenseManager licenseMgr;

    public O365RestService() {
    }

    @Bean
    public FilterRegistrationBean<O365LicenseFilter> licenseFilterO365() {
        FilterRegistrationBean<O365LicenseFilter> registrationBean = new FilterRegistrationBean<>();
        // Every request under /api/o365/ first passes through the license filter built from the
        // injected LicenseManager.
        registrationBean.setFilter(new O365LicenseFilter(licenseMgr));
        registrationBean.addUrlPatterns("/api/o365/*");
        return registrationBean;
    }

    @PostConstruct
    public void afterPropertiesSet() throws Exception {
        // Registration must happen before any users are requested, otherwise the event carrying
        // them would not reach handleAvailableUsers.
        MessageBus.getBus().register(this);
    }

    @PreDestroy
    public void destroy() throws Exception {
        MessageBus.getBus().unregister(this);
    }

    @Subscribe
    public void handleAvailableUsers(CloudUsersAndGroupsEvent ev) {
        // Events for other device types are ignored and leave both the cache and the waiters
        // untouched.
        if (ev.getDeviceType().equals(DeviceType.O365)) {
            synchronized (waitingForUsers) {
                // Users and groups are copied into new sets, so the snapshot does not share the
                // event's collections.
                usersAndGroups = new CloudUsersAndGroups(new HashSet<>(ev.getUsers()), new HashSet<>(ev.getGroups()), ev.getDeviceType());
                for (var future : waitingForUsers) {
                    future.complete(usersAndGroups);
                }

                // The snapshot stays cached after the waiters are completed, so the next userswait
                // call receives it too and then clears it.
                waitingForUsers.clear();
            }
        }
    }

    @RequestMapping("/getusers")
    public boolean getUsers() {
        // Only triggers the fetch and returns true straight away; the users themselves arrive
        // through the bus event.
        endpointController.getCloudUsers(DeviceType.O365);
        return true;
    }

    @RequestMapping("/getuserfromid/{userid}")
    public String getUserNameFromId(@PathVariable("userid") String userId) {
        Optional<CloudUserMappingStore.PossibleEmail> opt = mappingStore.getEmailForUUID(userId);
        if (opt.isPresent()) {
            return opt.get().email();
        }

        // An id without a stored mapping yields an empty string rather than an error.
        return "";
    }

    @Async
    @RequestMapping("/userswait")
    public CompletableFuture<CloudUsersAndGroups> getUsersAsync() throws InterruptedException {
        // A CompletableFuture return value lets Spring MVC finish the response only when the
        // future completes.
        CompletableFuture<CloudUsersAndGroups> future = new CompletableFuture<>();
        synchronized (waitingForUsers) {
            if (usersAndGroups != null) {
                // A cached snapshot is handed to exactly one direct caller and then dropped, so a
                // later caller waits for the next event.
                future.complete(usersAndGroups);
                this.usersAndGroups = null;
            }
            else {
                // With no snapshot cached, the future stays open until handleAvailableUsers
                // completes it.
                waitingForUsers.add(future);
            }
        }

        return future;
    }

    @InitBinder
    public void initBinder(WebDataBinder dataBinder) {
        // Gson-backed editors let string values be converted into CloudUser and CloudGroup objects
        // during binding, each using a fresh Gson.
        dataBinder.registerCustomEditor(CloudUser.class, new PropertyEditorSupport() {
            Object value;
            @Override
            public Object getValue() {
                return this.value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                this.value = new Gson().fromJson(text, CloudUser.class);
            }
        });

        dataBinder.registerCustomEditor(CloudGroup.class, new PropertyEditorSupport() {
            Object value;
            @Override
            public Object getValue() {
                return this.value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                this.value = new Gson().fromJson(text, CloudGroup.class);
            }
        });
    }
}
