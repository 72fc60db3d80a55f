/*
 * Exposes knowledge-base search over HTTP under /api/knowledgebase: clients create search
 * templates, run them on devices to produce task instances, list and delete both, and query for
 * matching documents. Lookups, template reads, visibility changes and deletions go to
 * KnowledgeBaseController, while creation, instance listing and runs go through TaskManager and
 * JobRunner directly. Stored task records are returned wrapped in KnowledgeBaseSearchJobTemplate
 * or KnowledgeBaseSearchJobInstance views, which are built with the device and pattern services.
 * Creating and running are both refused with 406 when LicenseManager reports expiry, and that
 * check comes before any other.
 */
package com.zenrelix.ascema.managerservice.rest;

import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.KnowledgeBaseSearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.UnifiedSearchConfiguration;
import com.zenrelix.ascema.knowledgebase.controllers.KnowledgeBaseResponse;
import com.zenrelix.ascema.knowledgebase.filters.DateFilter;
import com.zenrelix.ascema.managerdomain.domain.JobDeviceState;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerdomain.domain.TaskTemplate;
import com.zenrelix.ascema.managerdomain.web.RunCommand;
import com.zenrelix.ascema.managerdomain.web.SearchStateSummaryCollection;
import com.zenrelix.ascema.managerdomain.web.SmallDetails;
import com.zenrelix.ascema.managerdomain.web.WebSchedule;
import com.zenrelix.ascema.managerpersistence.ClassificationLabelStore;
import com.zenrelix.ascema.managerpersistence.ContextWordStore;
import com.zenrelix.ascema.managerpersistence.FileExtensionStore;
import com.zenrelix.ascema.managerservice.controllers.KnowledgeBaseController;
import com.zenrelix.ascema.managerservice.controllers.SchedulingService;
import com.zenrelix.ascema.managerservice.controllers.devices.DeviceService;
import com.zenrelix.ascema.managerservice.controllers.patterns.PatternService;
import com.zenrelix.ascema.managerservice.controllers.tasks.JobRunner;
import com.zenrelix.ascema.managerservice.controllers.tasks.TaskManager;
import com.zenrelix.ascema.managerservice.license.LicenseManager;
import com.zenrelix.ascema.managerservice.rest.requests.tasks.KnowledgeBaseLookup;
import com.zenrelix.ascema.managerservice.rest.requests.tasks.KnowledgeBaseSearchJobInstance;
import com.zenrelix.ascema.managerservice.rest.requests.tasks.KnowledgeBaseSearchJobTemplate;
import com.google.gson.Gson;

import java.beans.PropertyEditorSupport;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/knowledgebase")
public class KnowledgeBaseRestService {

    /**
     * Used only to log a warning when a create or run is refused because the license has expired.
     */
    private final static System.Logger LOG = System.getLogger(KnowledgeBaseRestService.class.getName());

    @Autowired
    private JobRunner jobRunner;

    @Autowired
    private ContextWordStore contextWords;

    @Autowired
    private ClassificationLabelStore classificationLabelsStore;

    @Autowired
    private FileExtensionStore fileExtManager;

    @Autowired
    private LicenseManager licenseManager;

    /**
     * Despite the field name this holds the DeviceService, and here it is only passed into the
     * instance views built for responses.
     */
    @Autowired
    private DeviceService endpointController;

    @Autowired
    private SchedulingService scheduler;

    @Autowired
    private PatternService patternService;

    @Autowired
    private TaskManager taskManager;

    /**
     * Receives the caller's authentication or principal name for lookups, template reads and
     * deletions.
     */
    @Autowired
    private KnowledgeBaseController controller;

    @PostMapping("/lookup")
    public List<KnowledgeBaseResponse> lookup(@RequestBody KnowledgeBaseLookup request) {
        // The authentication is read from the thread-bound security context, so it reflects the
        // user of the current request.
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // The filter starts at its default values, and the four bounds are copied only when the
        // request carries a date-filter object; the controller always receives a filter object,
        // never null.
        DateFilter filter = new DateFilter();
        if (request.getDateFilters() != null) {
            filter.setEndCreateDate(request.getDateFilters().getEndCreateDate());
            filter.setEndModifyDate(request.getDateFilters().getEndModifyDate());
            filter.setStartCreateDate(request.getDateFilters().getStartCreateDate());
            filter.setStartModifyDate(request.getDateFilters().getStartModifyDate());
        }
        // Task name, query text and result count pass through unchanged; how they narrow the
        // results is decided by the controller.
        return controller.getMatchingDocuments(auth, request.getTaskName(), request.getQuery(),
                request.getNumResults(), filter);
    }

    @RequestMapping(value = "/templates")
    List<KnowledgeBaseSearchJobTemplate> getAllTemplates() {
        final Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        return controller.getAllTemplates(auth);
    }

    @RequestMapping(value = "/instances/{searchJobTemplateId}")
    List<KnowledgeBaseSearchJobInstance> getAllInstancesForTemplate(
            @PathVariable("searchJobTemplateId") String searchJobTemplateId) {
        // Every instance of the template is wrapped without checking its command type, unlike the
        // instance-names endpoint, which keeps only knowledge-base searches.
        List<KnowledgeBaseSearchJobInstance> ret = new ArrayList<>();
        List<TaskInstance> jps = taskManager.getAllInstancesForTemplate(searchJobTemplateId);
        for (TaskInstance jp : jps) {
            KnowledgeBaseSearchJobInstance sjt = new KnowledgeBaseSearchJobInstance(jp, endpointController,
                    patternService);
            ret.add(sjt);
        }
        return ret;
    }

    @PostMapping("/template/add")
    public ResponseEntity<KnowledgeBaseSearchJobTemplate> add(Principal principal,
            @RequestBody KnowledgeBaseSearchJobTemplate template) {
        // Checks run in a fixed order: expired license gives 406, an existing name gives 409, an
        // invalid name gives 406, so a name that is both taken and invalid is reported as a
        // conflict.
        if (licenseManager.isExpired()) {
            LOG.log(System.Logger.Level.WARNING, "License expired - not creating search");

            return ResponseEntity.status(HttpStatus.NOT_ACCEPTABLE).body(null);
        }
        // Without an authenticated principal the template is recorded under the literal name
        // unknown.
        String name = "unknown";
        if (principal != null) {
            name = principal.getName();
        }
        if (taskManager.templateExists(template.getName())) {
            return ResponseEntity.status(HttpStatus.CONFLICT).body(null);
        }
        if (TaskManager.isValidTemplateName(template.getName()) == false) {
            return ResponseEntity.status(HttpStatus.NOT_ACCEPTABLE).body(null);
        }
        // The client-sent template is converted into a search configuration using the file
        // extension, context word and classification label stores, and then wrapped in a command
        // that carries the public flag.
        UnifiedSearchConfiguration config = template.toConfig(fileExtManager, contextWords,
                classificationLabelsStore);
        KnowledgeBaseSearchCommand command = new KnowledgeBaseSearchCommand(config, template.isIsPublic());
        // addTemplate stores the command under the requested name and priority and returns the
        // stored record; that record, not the request body, is wrapped with the scheduler and
        // pattern service for the response.
        KnowledgeBaseSearchJobTemplate t = new KnowledgeBaseSearchJobTemplate(template.isIsPublic(),
                taskManager.addTemplate(name, command, template.getName(), template.getPriority(), false, ""),
                scheduler,
                patternService, null);

        return new ResponseEntity(t, HttpStatus.OK);
    }

    @RequestMapping(value = "/template/{id}")
    KnowledgeBaseSearchJobTemplate getTemplate(@PathVariable("id") String templateId) {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        return controller.getTemplate(auth, templateId);
    }

    /**
     * The set segment binds to a boolean, so true or false in the path turns visibility on or off,
     * and the controller's boolean result becomes the body.
     */
    @RequestMapping(value = "/templatepublic/{id}/{set}")
    boolean setTemplatePublic(@PathVariable("id") String templateId, @PathVariable("set") boolean toset) {
        SecurityContextHolder.getContext().getAuthentication();
        return controller.setTemplatePublic(templateId, toset);
    }

    @DeleteMapping("/template/{searchJobTemplateId}")
    public boolean deleteTemplate(Principal principal,
            @PathVariable("searchJobTemplateId") String searchJobTemplateId) {
        // The deletion is attributed to the principal's name, or to unknown when there is none,
        // and the controller's boolean result becomes the response body.
        String name = "unknown";
        if (principal != null) {
            name = principal.getName();
        }
        return controller.deleteModel(name, searchJobTemplateId);
    }

    @DeleteMapping("/instance/{id}")
    public boolean deleteInstance(Principal principal, @PathVariable("id") String instanceId) {
        String name = "unknown";
        if (principal != null) {
            name = principal.getName();
        }
        return controller.deleteInstance(name, instanceId);
    }

    @RequestMapping(value = "/template/statesummaries")
    public List<SearchStateSummaryCollection> getAllStateSummaries() {
        // Only summaries for knowledge-base search commands are returned.
        return taskManager.getAllSummaries(BaseCommand.CommandType.KNOWLEDGEBASE_SEARCH);
    }

    @RequestMapping(value = "/instancenames/{searchJobTemplateId}")
    List<SmallDetails> getAllInstancesNamesForTemplate(
            @PathVariable("searchJobTemplateId") String searchJobTemplateId) {
        List<SmallDetails> ret = new ArrayList<>();
        List<TaskInstance> jps = taskManager.getAllInstancesForTemplate(searchJobTemplateId);
        for (TaskInstance jp : jps) {
            // Instances of other command types under the same template id are skipped.
            if (jp.getCommandType().equals(BaseCommand.CommandType.KNOWLEDGEBASE_SEARCH)) {
                String actionDisplay = "";
                // An instance counts as cancelled only when every device state is cancelled; the
                // loop stops at the first state that is not, and an instance with no device states
                // stays true.
                boolean allCancelled = true;
                for (JobDeviceState state : jp.getDeviceStates()) {
                    if (state.getState().isCancelled() == false) {
                        allCancelled = false;
                        break;
                    }
                }
                ret.add(new SmallDetails(jp.getUid(), jp.getDisplayName(), jp.getCreated(), actionDisplay,
                        allCancelled));
            }
        }
        return ret;
    }

    @RequestMapping(value = "/instance/{searchJobInstanceId}")
    KnowledgeBaseSearchJobInstance getInstanceFromId(
            @PathVariable("searchJobInstanceId") String searchJobInstanceId) {
        // An unknown id gives a null body rather than an error status.
        Optional<TaskInstance> jp = taskManager.getTaskInstanceFromId(searchJobInstanceId);
        if (jp.isPresent()) {
            return new KnowledgeBaseSearchJobInstance(jp.get(), endpointController, patternService);
        }
        return null;
    }

    @PostMapping("/run")
    public ResponseEntity<KnowledgeBaseSearchJobInstance> run(Principal principal, @RequestBody RunCommand runCommand) {
        // The license is checked before the template lookup, so an expired license gives 406 even
        // for an unknown template id, which would otherwise give 404.
        if (licenseManager.isExpired()) {
            LOG.log(System.Logger.Level.WARNING, "License expired - not running search");

            return ResponseEntity.status(HttpStatus.NOT_ACCEPTABLE).body(null);
        }
        String name = principal.getName();
        TaskTemplate template = taskManager.getTemplateFromId(runCommand.getTemplateId());
        if (template == null) {
            return new ResponseEntity(null, HttpStatus.NOT_FOUND);
        }
        // When running on all devices, the command's device id list is not read; otherwise only
        // the listed devices are targeted. Both paths pass false for the same two flags, forward
        // the quiet-time override, and wrap the resulting task instance.
        if (runCommand.isRunOnAllDevices()) {
            TaskInstance plan = jobRunner.runCommandOnAllDevices(name, template, runCommand.getName(),
                    runCommand.getPriority(), false, false, runCommand.isOverrideQuietTime());
            return new ResponseEntity(
                    new KnowledgeBaseSearchJobInstance(plan, endpointController, patternService),
                    HttpStatus.OK);
        } else {
            TaskInstance plan = jobRunner.runCommandOnDevices(name, template, runCommand.getName(),
                    runCommand.getPriority(),
                    runCommand.getDeviceIds(), false, false, runCommand.isOverrideQuietTime());
            return new ResponseEntity(
                    new KnowledgeBaseSearchJobInstance(plan, endpointController, patternService),
                    HttpStatus.OK);
        }
    }

    @InitBinder
    public void initBinder(WebDataBinder dataBinder) {
        dataBinder.registerCustomEditor(RunCommand.class, new PropertyEditorSupport() {
            // Each editor keeps the parsed object in its own field and overrides getValue to
            // return it, bypassing the superclass's stored value; malformed JSON makes Gson throw
            // during binding.
            Object value;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                value = new Gson().fromJson(text, RunCommand.class);
            }
        });
        dataBinder.registerCustomEditor(WebSchedule.class, new PropertyEditorSupport() {
            Object value;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                value = new Gson().fromJson(text, WebSchedule.class);
            }
        });
        dataBinder.registerCustomEditor(KnowledgeBaseSearchJobTemplate.class, new PropertyEditorSupport() {
            Object value;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                value = new Gson().fromJson(text, KnowledgeBaseSearchJobTemplate.class);
            }
        });
        dataBinder.registerCustomEditor(KnowledgeBaseLookup.class, new PropertyEditorSupport() {
            Object value;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                value = new Gson().fromJson(text, KnowledgeBaseLookup.class);
            }
        });

    }

}
