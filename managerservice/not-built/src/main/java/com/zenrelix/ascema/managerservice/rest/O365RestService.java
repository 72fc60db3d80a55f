/*
 * Exposes Office 365 user and group data over REST by linking a fetch started on request with
 * results that arrive later on the message bus. A client calls /getusers to start the fetch on the
 * device service, then /userswait, which returns a future. handleAvailableUsers receives the
 * matching event, builds a snapshot and completes every waiting future. When no client is waiting,
 * the snapshot is held for the next /userswait call. All access to the waiter list and the
 * snapshot runs under a lock on that list.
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

/**
 * REST service for getting users and groups from O365
 */
@RestController
@RequestMapping("/api/o365")
public class O365RestService {

    /**
     * Futures from /userswait calls made before any snapshot was ready; this list is also the lock
     * that guards both it and usersAndGroups.
     */
    private static final List<CompletableFuture<CloudUsersAndGroups>> waitingForUsers = 
            new ArrayList<>();
    
    /**
     * A snapshot not yet handed to a caller, or null when none is pending; the event handler
     * writes it and getUsersAsync consumes it.
     */
    CloudUsersAndGroups usersAndGroups = null;

    @Autowired
    private DeviceService endpointController;
    
    @Autowired
    private CloudUserMappingStore mappingStore;
    
    @Autowired
    private LicenseManager licenseMgr;
    
    @Autowired
    private CompletableManager completeMgr;

    /**
     * Puts the license filter in front of every path below /api/o365/, so each endpoint here is
     * checked against the license manager before its handler runs.
     */
    @Bean
    public FilterRegistrationBean<O365LicenseFilter> licenseFilterO365() {
        FilterRegistrationBean<O365LicenseFilter> registrationBean
                = new FilterRegistrationBean();
        registrationBean.setFilter(new O365LicenseFilter(licenseMgr));
        registrationBean.addUrlPatterns("/api/o365/*");
        return registrationBean;
    }

    /**
     * Registering on the bus is what lets handleAvailableUsers receive events; destroy unregisters
     * so events stop reaching a discarded bean.
     */
    @PostConstruct
    public void afterPropertiesSet() throws Exception {
        MessageBus.getBus().register(this);
    }

    @PreDestroy
    public void destroy() throws Exception {
        MessageBus.getBus().unregister(this);
    }
    
    @Subscribe
    public void handleAvailableUsers(CloudUsersAndGroupsEvent ev) {
        // Events for other device types are ignored, so waiters stay pending until an O365 event
        // arrives.
        if(ev.getDeviceType().equals(DeviceType.O365)) {
            synchronized(waitingForUsers) {
                // The snapshot is kept after the waiters are completed, so the next /userswait
                // call gets it at once and then clears it.
                usersAndGroups = new CloudUsersAndGroups(
                    new HashSet<>(ev.getUsers()), new HashSet<>(ev.getGroups()), ev.getDeviceType());
                for(CompletableFuture<CloudUsersAndGroups> cf : waitingForUsers) {
                    cf.complete(usersAndGroups);
                }
                // Clearing inside the same lock means each queued future is completed by one event
                // only, and the list does not grow across fetches.
                waitingForUsers.clear();
            }
        }
    }

    /**
     * Only starts the fetch and returns true at once; the data reaches callers later through
     * /userswait.
     */
    @RequestMapping(value = "/getusers")
    public boolean getUsers() {
        endpointController.getCloudUsers(DeviceType.O365);
        return true;
    }
    
    @RequestMapping(value = "/getuserfromid/{userid}")
    public String getUserNameFromId(@PathVariable("userid") String userId) {
        Optional<CloudUserMappingStore.PossibleEmail> opt = this.mappingStore.getEmailForUUID(userId);
        if(opt.isPresent()) {
            String email = opt.get().email();
            return email;
        }
        // An unknown id gives an empty string rather than an error status.
        return "";
    }
    
    @Async
    @RequestMapping(value = "/userswait")
    public CompletableFuture<CloudUsersAndGroups> getUsersAsync() throws InterruptedException {
        CompletableFuture<CloudUsersAndGroups> f = new CompletableFuture<>();
        synchronized(waitingForUsers) {
            // One caller consumes a pending snapshot: it is returned and cleared, so a second call
            // waits for a new event; otherwise the future is queued for the event handler.
            if(usersAndGroups != null) {
                f.complete(usersAndGroups);
                usersAndGroups = null;
            } else {
                waitingForUsers.add(f);
            }
        }
        return f;
    }
    
    /**
     * Lets CloudUser and CloudGroup request parameters arrive as JSON text; each editor parses the
     * text with Gson and returns the last parsed object from getValue.
     */
    @InitBinder
    public void initBinder(WebDataBinder dataBinder) {
        dataBinder.registerCustomEditor(CloudUser.class, new PropertyEditorSupport() {

            Object value;

            @Override
            public java.lang.Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws java.lang.IllegalArgumentException {
                value = new Gson().fromJson(text, CloudUser.class);
            }
        });
        dataBinder.registerCustomEditor(CloudGroup.class, new PropertyEditorSupport() {

            Object value;

            @Override
            public java.lang.Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws java.lang.IllegalArgumentException {
                value = new Gson().fromJson(text, CloudGroup.class);
            }
        });
    }

}
