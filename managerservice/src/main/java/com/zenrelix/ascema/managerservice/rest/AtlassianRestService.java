/*
 * Exposes the /api/atlassian endpoints: Forge and Connect app configuration calls go straight to
 * ForgeAppController and ConnectAppController, while status and email-test queries are answered
 * asynchronously. For those two queries, a request handler returns a future taken from a named
 * collection under a key. A MessageBus subscriber later hands a result to the same collection
 * under the event's path or host. Both collections are created and the bean is registered on the
 * bus at startup, and it is unregistered at shutdown. A servlet filter built from the license
 * manager covers every path under /api/atlassian, and an init binder turns JSON request parameters
 * into configuration objects.
 */
package com.zenrelix.ascema.managerservice.rest;

import com.zenrelix.ascema.indexingcommon.endpoint.atlassian.ConnectAppTestResults;
import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managerdomain.web.WebConnectAppConfiguration;
import com.zenrelix.ascema.managerdomain.web.WebConnectAppTestResults;
import com.zenrelix.ascema.managerdomain.web.WebForgeAppConfiguration;
import com.zenrelix.ascema.managerevents.AtlassianPathStatusEvent;
import com.zenrelix.ascema.managerevents.ConnectAppTestResultsEvent;
import com.zenrelix.ascema.managerservice.controllers.ConnectAppController;
import com.zenrelix.ascema.managerservice.controllers.ForgeAppController;
import com.zenrelix.ascema.managerservice.controllers.devices.DeviceService;
import com.zenrelix.ascema.managerservice.license.LicenseManager;
import com.zenrelix.ascema.managerservice.rest.requests.alfresco.WebConnectionStatus;
import com.zenrelix.ascema.managerservice.rest.security.AtlassianLicenceFilter;
import com.google.common.eventbus.Subscribe;
import com.google.gson.Gson;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.beans.PropertyEditorSupport;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.Async;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/atlassian")
public class AtlassianRestService {

    /**
     * Status futures keyed by a string; getStatus adds keys and handlePathStatusChange supplies
     * results keyed by an event's path, each as a one-element list.
     */
    private NamedCompletableCollection<String, List<WebConnectionStatus>> deviceToFutureStatus;
    /**
     * Email test-result futures keyed by host; getEmailStatus adds keys and handleTestResults
     * supplies results under the host read from the converted test results.
     */
    private NamedCompletableCollection<String, WebConnectAppTestResults> deviceToFutureEmails;

    @Autowired
    private DeviceService endpointController;

    @Autowired
    private LicenseManager mgr;

    @Autowired
    private CompletableManager completeMgr;

    @Autowired
    private ConnectAppController connectAppService;

    @Autowired
    private ForgeAppController forgeAppService;

    @Bean
    public FilterRegistrationBean<AtlassianLicenceFilter> atlassianlicenseFilter() {
        FilterRegistrationBean<AtlassianLicenceFilter> registrationBean = new FilterRegistrationBean<>();

        registrationBean.setFilter(new AtlassianLicenceFilter(mgr));
        registrationBean.addUrlPatterns("/api/atlassian/*");

        return registrationBean;
    }
    
    /**
     * Both collections are assigned before the bean is registered on the bus, so the subscriber
     * methods cannot be reached while a collection is still null.
     */
    @PostConstruct
    public void afterPropertiesSet()
            throws Exception {
        deviceToFutureStatus = completeMgr.newNamedCollection();
        deviceToFutureEmails = completeMgr.newNamedCollection();
        MessageBus.getBus().register(this);
    }

    /**
     * Unregistering from the shared bus stops events from being dispatched to this bean after the
     * container destroys it.
     */
    @PreDestroy
    public void destroy()
            throws Exception {
        MessageBus.getBus().unregister(this);
    }

    /**
     * Wraps the event's path, ok flag and reason in one WebConnectionStatus and offers it as a
     * one-element list, the type getStatus futures carry, under the path as key.
     */
    @Subscribe
    public void handlePathStatusChange(AtlassianPathStatusEvent ev) {
        String path = ev.getPath();
        deviceToFutureStatus.completeIfContains(path, Collections.singletonList(new WebConnectionStatus(path, ev.isOk(), ev.getReason())));
    }
    
    @Subscribe
    public void handleTestResults(ConnectAppTestResultsEvent ev) {
        // The raw results are converted to their web form first, because the completion key is the
        // host read from that converted object.
        ConnectAppTestResults results = ev.getResult();
        WebConnectAppTestResults ret = new WebConnectAppTestResults(results);
        deviceToFutureEmails.completeIfContains(ret.getHost(), ret);
    }

    @PostMapping("/checkPath")
    public boolean checkPath(@RequestParam("path") String path) {
        // Leading and trailing whitespace is trimmed before DeviceService checks the path; a
        // request without the path parameter is rejected by Spring before this method runs.
        return endpointController.checkAtlassianPath(path.trim());
    }

    @Async
    @PostMapping("/status")
    public CompletableFuture<List<WebConnectionStatus>> getStatus(@RequestParam("deviceId") String deviceId)
            throws InterruptedException {
        // Returns the future held under deviceId, which handlePathStatusChange completes when an
        // event's path equals this same string; 10 is passed to putOrUpdate unchanged.
        return deviceToFutureStatus.putOrUpdate(deviceId, 10);
    }

    @GetMapping("/forgehostnames")
    List<String> getHostnamesForge() {
        return forgeAppService.getHostnames();
    }

    @GetMapping("/getallforge")
    public List<WebForgeAppConfiguration> getAllForge() {
        return forgeAppService.getAll();
    }

    @PostMapping("/deleteforge")
    public boolean deleteByHostForge(@RequestParam("host") String host) {
        return forgeAppService.deleteByHost(host);
    }

    @PostMapping("/enableforge")
    public boolean setForgeEnabled(@RequestParam("host") String host, @RequestParam("enabled") boolean enabled) {
        return forgeAppService.setEnabled(host, enabled);
    }
    
    @PostMapping("/seturl")
    public boolean setUrl(@RequestParam("host") String host, @RequestParam("url") String url) {
        return forgeAppService.setUrl(host, url);
    }

    @PostMapping("/createforge")
    public WebForgeAppConfiguration createForge(@RequestParam("host") String host, @RequestParam("url") String url) {
        return forgeAppService.create(host, url);
    }

    /**
     * config arrives as JSON text in a request parameter and becomes a WebForgeAppConfiguration
     * through the editor registered in initBinder.
     */
    @PostMapping("/forgetest")
    public boolean testforge(@RequestParam("config") WebForgeAppConfiguration config, @RequestParam("deviceId") String deviceId) {
        return forgeAppService.test(config, deviceId);
    }
    
    @GetMapping("/hostnames")
    List<String> getHostnames() {
        return connectAppService.getHostnames();
    }

    @GetMapping("/getall")
    public List<WebConnectAppConfiguration> getAll() {
        return connectAppService.getAll();
    }

    @PostMapping("/delete")
    public boolean deleteByHost(@RequestParam("host") String host) {
        return connectAppService.deleteByHost(host);
    }

    @PostMapping("/enable")
    public boolean setEnabled(@RequestParam("host") String host, @RequestParam("enabled") boolean enabled) {
        return connectAppService.setEnabled(host, enabled);
    }

    @PostMapping("/setpwd")
    public boolean setPwd(@RequestParam("host") String host, @RequestParam("pwd") String pwd) {
        return connectAppService.setPwd(host, pwd);
    }

    @PostMapping("/create")
    public WebConnectAppConfiguration create(@RequestParam("host") String host, @RequestParam("pwd") String pwd) {
        return connectAppService.create(host, pwd);
    }

    /**
     * config is parsed from JSON by the WebConnectAppConfiguration editor registered in initBinder
     * before this method is called.
     */
    @PostMapping("/test")
    public boolean test(@RequestParam("config") WebConnectAppConfiguration config, @RequestParam("deviceId") String deviceId) {
        return connectAppService.test(config, deviceId);
    }
    
    @Async
    @PostMapping("/emailstatus")
    public CompletableFuture<WebConnectAppTestResults> getEmailStatus(@RequestParam("host") String host)
        throws InterruptedException {
        // Same pattern as getStatus but keyed by host; handleTestResults completes it when
        // converted test results report a matching host.
        return deviceToFutureEmails.putOrUpdate(host, 10);
    }

    @InitBinder
    public void initBinder(WebDataBinder dataBinder) {
        dataBinder.registerCustomEditor(WebConnectAppConfiguration.class, new PropertyEditorSupport() {
            Object value;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                // A new Gson instance parses each value; malformed JSON makes fromJson throw,
                // which fails binding of the parameter before the handler runs.
                value = new Gson().fromJson(text, WebConnectAppConfiguration.class);
            }
        });

        dataBinder.registerCustomEditor(WebForgeAppConfiguration.class, new PropertyEditorSupport() {
            Object value;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                // Same conversion as the Connect editor, producing a WebForgeAppConfiguration for
                // the testforge endpoint.
                value = new Gson().fromJson(text, WebForgeAppConfiguration.class);
            }
        });
    }
}
