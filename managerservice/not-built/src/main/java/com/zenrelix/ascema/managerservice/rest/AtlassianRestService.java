/*
 * Serves Atlassian path checks and status polling, and installs a licence filter in front of every
 * /api/atlassian/ URL. A status request parks a CompletableFuture under its deviceId in a named
 * collection created at startup. handlePathStatusChange, fed by the MessageBus, completes the
 * entry whose name equals the event's path with a one-element status list. The collection is
 * created before bus registration, so it exists by the time events arrive.
 */
package com.zenrelix.ascema.managerservice.rest;

import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managerevents.AtlassianPathStatusEvent;
import com.zenrelix.ascema.managerservice.controllers.devices.DeviceService;
import com.zenrelix.ascema.managerservice.license.LicenseManager;
import com.zenrelix.ascema.managerservice.rest.requests.alfresco.WebConnectionStatus;
import com.zenrelix.ascema.managerservice.rest.security.AtlassianLicenceFilter;
import com.google.common.eventbus.Subscribe;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.Async;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/atlassian")
public class AtlassianRestService {

    private static final Logger LOG = Logger.getLogger(AtlassianRestService.class.getName());
    /**
     * Created in afterPropertiesSet from CompletableManager; null until then.
     */
    private NamedCompletableCollection<String, List<WebConnectionStatus>> deviceToFuture;

    @Autowired private DeviceService endpointController;
    @Autowired private LicenseManager mgr;
    @Autowired private CompletableManager completeMgr;

    @Bean
    public FilterRegistrationBean<AtlassianLicenceFilter> atlassianlicenseFilter(){
        FilterRegistrationBean<AtlassianLicenceFilter> registrationBean = new FilterRegistrationBean<>();

        registrationBean.setFilter(new AtlassianLicenceFilter(mgr));
        registrationBean.addUrlPatterns("/api/atlassian/*");

        return registrationBean;
    }

    @PostConstruct
    public void afterPropertiesSet() throws Exception {
        deviceToFuture = completeMgr.newNamedCollection();
        MessageBus.getBus().register(this);
    }

    @PreDestroy
    public void destroy() throws Exception {
        MessageBus.getBus().unregister(this);
    }

    @Subscribe
    public void handlePathStatusChange(AtlassianPathStatusEvent ev) {

        String path = ev.getPath();
        // Nothing is completed unless a request is already waiting under exactly this string. The
        // waiting key comes from getStatus's deviceId parameter, so the two strings must match for
        // a poll to be answered.
        deviceToFuture.completeIfContains(path, Collections.singletonList(new WebConnectionStatus(path, ev.isOk(), ev.getReason())));

    }

    @PostMapping("/checkPath")
    public boolean checkPath(@RequestParam("path") String path) {
        // Leading and trailing whitespace is trimmed before the path reaches DeviceService.
        return endpointController.checkAtlassianPath(path.trim());
    }

    @Async
    @PostMapping("/status")
    public CompletableFuture<List<WebConnectionStatus>>  getStatus(@RequestParam("deviceId") String deviceId) throws InterruptedException {
        return deviceToFuture.putOrUpdate(deviceId,10);
    }



}
