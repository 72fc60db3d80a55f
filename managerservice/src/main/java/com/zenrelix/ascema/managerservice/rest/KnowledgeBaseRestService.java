/*
 * Serves the REST endpoints under /api/knowledgebase for knowledge-base search jobs. Templates are
 * built from the request and stored through TaskManager, and runs are started through JobRunner
 * against all devices or a chosen list. Stored instances are wrapped for the client, each together
 * with DeviceService and PatternService. Lookups, template reads, visibility changes and deletions
 * are passed on to KnowledgeBaseController, with the caller's Authentication or principal name
 * attached. Creating and running both stop with 406 while LicenseManager reports the license as
 * expired.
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
     * Used only to log the refusals when the license has expired.
     */
    private static final System.Logger LOG = System.getLogger(KnowledgeBaseRestService.class.getName());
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
    @Autowired
    private DeviceService endpointController;
    @Autowired
    private SchedulingService scheduler;
    @Autowired
    private PatternService patternService;
    @Autowired
    private TaskManager taskManager;
    @Autowired
    private KnowledgeBaseController controller;

    /**
     * The fields are injected by Spring after this constructor runs, so none of them can be used
     * here.
     */
    public KnowledgeBaseRestService() {}

    @PostMapping( "/lookup")
    public List<KnowledgeBaseResponse> lookup(@RequestBody KnowledgeBaseLookup request) {
        // The current request's Authentication is read from the thread's security context and
        // handed to the controller together with the lookup fields.
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();

        // The filter object is always created, so the controller receives a non-null DateFilter
        // even when the request has no date bounds.
        DateFilter filter = new DateFilter();
        // if there are no date filters, just leave the filter as is
        if (request.getDateFilters() != null) {
            // Each of the four bounds is copied one by one from the request's date filters, so a
            // bound the client left unset reaches the filter as whatever that getter returns.
            filter.setEndCreateDate(request.getDateFilters().getEndCreateDate());
            filter.setEndModifyDate(request.getDateFilters().getEndModifyDate());
            filter.setStartCreateDate(request.getDateFilters().getStartCreateDate());
            filter.setStartModifyDate(request.getDateFilters().getStartModifyDate());
        }

        // The task name, query text and result count are passed through unchanged; this method
        // does no range check on the count.
        return controller.getMatchingDocuments(auth, request.getTaskName(), request.getQuery(), request.getNumResults(), filter);
    }

    @RequestMapping("/templates")
    List<KnowledgeBaseSearchJobTemplate> getAllTemplates() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // Which templates are returned for this Authentication is decided by the controller, not
        // here.
        return controller.getAllTemplates(auth);
    }

    @RequestMapping("/instances/{searchJobTemplateId}")
    List<KnowledgeBaseSearchJobInstance> getAllInstancesForTemplate(@PathVariable("searchJobTemplateId") String searchJobTemplateId) {
        List<KnowledgeBaseSearchJobInstance> ret = new ArrayList<>();
        // Every instance of the template is wrapped, whatever its command type; the names endpoint
        // below filters by type instead.
        List<TaskInstance> instances = taskManager.getAllInstancesForTemplate(searchJobTemplateId);
        for (TaskInstance instance: instances) {
            KnowledgeBaseSearchJobInstance jobInstance = new KnowledgeBaseSearchJobInstance(instance, endpointController, patternService);
            ret.add(jobInstance);
        }

        return ret;
    }

    @PostMapping("/template/add")
    public ResponseEntity<KnowledgeBaseSearchJobTemplate> add(java.security.Principal principal, @RequestBody KnowledgeBaseSearchJobTemplate request) {
        if (licenseManager.isExpired()) {
            LOG.log(System.Logger.Level.WARNING, "License expired - not creating search");
            return ResponseEntity.status(HttpStatus.NOT_ACCEPTABLE).body(null);
        }

        // A request without a principal is still accepted and the template is recorded under the
        // placeholder owner name "unknown".
        String name = "unknown";
        if (principal != null) {
            name = principal.getName();
        }

        // check name, must be unique
        if (taskManager.templateExists(request.getName())) {
            return ResponseEntity.status(HttpStatus.CONFLICT).body(null);
        }

        // reject invalid template names
        if (!TaskManager.isValidTemplateName(request.getName())) {
            return ResponseEntity.status(HttpStatus.NOT_ACCEPTABLE).body(null);
        }

        // The template request becomes a UnifiedSearchConfiguration using the file-extension,
        // context-word and classification-label stores, and is then wrapped in a search command
        // carrying the public flag.
        UnifiedSearchConfiguration config = request.toConfig(fileExtManager, contextWords, classificationLabelsStore);
        KnowledgeBaseSearchCommand command = new KnowledgeBaseSearchCommand(config, request.isIsPublic());
        // The value returned by taskManager.addTemplate, meaning the stored template, is wrapped
        // for the response; the public flag goes both into the command and into the wrapper.
        KnowledgeBaseSearchJobTemplate jobTemplate = new KnowledgeBaseSearchJobTemplate(request.isIsPublic(), taskManager.addTemplate(name, command, request.getName(), request.getPriority(),
                false, ""),
                scheduler, patternService, null);
        return new ResponseEntity<>(jobTemplate, HttpStatus.OK);

    }

    @RequestMapping("/template/{id}")
    KnowledgeBaseSearchJobTemplate getTemplate(@PathVariable("id") String templateId) {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        return controller.getTemplate(auth, templateId);
    }

    @RequestMapping("/templatepublic/{id}/{set}")
    boolean setTemplatePublic(@PathVariable("id") String templateId, @PathVariable("set") boolean toset) {
        // Changes the template's public flag from the path segment and returns the controller's
        // boolean result.
        return controller.setTemplatePublic(templateId, toset);
    }

    @DeleteMapping("/template/{searchJobTemplateId}")
    public boolean deleteTemplate(java.security.Principal principal, @PathVariable("searchJobTemplateId") String searchJobTemplateId) {
        // As in add, a missing principal is replaced by "unknown" before the controller is asked
        // to delete.
        String name = "unknown";
        if (principal != null) {
            name = principal.getName();
        }
        return controller.deleteModel(name, searchJobTemplateId);
    }

    @DeleteMapping("/instance/{id}")
    public boolean deleteInstance(java.security.Principal principal, @PathVariable("id") String instanceId) {
        String name = "unknown";
        if (principal != null) {
            name = principal.getName();
        }
        return controller.deleteInstance(name, instanceId);
    }

    @RequestMapping("/template/statesummaries")
    public List<SearchStateSummaryCollection> getAllStateSummaries() {
        // Collects summaries only for templates of the knowledge-base search command type.
        return taskManager.getAllSummaries(BaseCommand.CommandType.KNOWLEDGEBASE_SEARCH);
    }

    @RequestMapping("/instancenames/{searchJobTemplateId}")
    List<SmallDetails> getAllInstancesNamesForTemplate(@PathVariable("searchJobTemplateId") String searchJobTemplateId) {
        List<SmallDetails> ret = new ArrayList<>();
        List<TaskInstance> instances = taskManager.getAllInstancesForTemplate(searchJobTemplateId);
        for (TaskInstance instance: instances) {
            // Instances of other command types under the same template id are skipped.
            if (instance.getCommandType().equals(BaseCommand.CommandType.KNOWLEDGEBASE_SEARCH)) {
                String actionDisplay = "";
                // Starts true and turns false at the first device state that is not cancelled, so
                // an instance with no device states at all counts as all cancelled.
                boolean allCancelled = true;
                for (JobDeviceState state : instance.getDeviceStates()) {
                    if (!state.getState().isCancelled()) {
                        allCancelled = false;
                        break;
                    }
                }

                // Each entry holds only the id, display name, creation time, an empty action text
                // and the all-cancelled flag, which keeps this list lighter than the full instance
                // list.
                ret.add(new SmallDetails(instance.getUid(), instance.getDisplayName(), instance.getCreated(), actionDisplay, allCancelled));
            }
        }

        return ret;
    }

    @RequestMapping("/instance/{searchJobInstanceId}")
    KnowledgeBaseSearchJobInstance getInstanceFromId(@PathVariable("searchJobInstanceId") String searchJobInstanceId) {

        // Returns null instead of an error status when no instance has this id.
        Optional<TaskInstance> instance = taskManager.getTaskInstanceFromId(searchJobInstanceId);
        if (instance.isPresent()) {
            return new KnowledgeBaseSearchJobInstance(instance.get(), endpointController, patternService);
        }
        return null;
    }

    @PostMapping("/run")
    public ResponseEntity<KnowledgeBaseSearchJobInstance> run(java.security.Principal principal, @RequestBody RunCommand runCommand) {
        if (licenseManager.isExpired()) {
            LOG.log(System.Logger.Level.WARNING, "License expired - not running search");
            return ResponseEntity.status(HttpStatus.NOT_ACCEPTABLE).body(null);
        }

        // Unlike add and the delete methods, there is no fallback to "unknown" here; the principal
        // is dereferenced directly.
        String name = principal.getName();
        TaskTemplate template = taskManager.getTemplateFromId(runCommand.getTemplateId());
        if (template == null) {
            return ResponseEntity.notFound().build();
        }

        // Both branches pass false for the same two flags together with the quiet-time override;
        // the only difference is whether the request's device ids are used.
        if (runCommand.isRunOnAllDevices()) {
            TaskInstance plan = jobRunner.runCommandOnAllDevices(name, template, runCommand.getName(), runCommand.getPriority(), false, false,
                    runCommand.isOverrideQuietTime());
            return new ResponseEntity<>(new KnowledgeBaseSearchJobInstance(plan, endpointController, patternService), HttpStatus.OK);
        }
        else {
            TaskInstance plan = jobRunner.runCommandOnDevices(name, template, runCommand.getName(), runCommand.getPriority(), runCommand.getDeviceIds(), false, false,
                    runCommand.isOverrideQuietTime());
            return new ResponseEntity<>(new KnowledgeBaseSearchJobInstance(plan, endpointController, patternService), HttpStatus.OK);
        }
    }

    @InitBinder
    public void initBinder(WebDataBinder dataBinder) {
        dataBinder.registerCustomEditor(RunCommand.class, new PropertyEditorSupport() {
            // Each editor keeps its parsed object in its own field and overrides getValue to
            // return it, instead of using setValue.
            Object value;
            @Override
            public Object getValue() {
                return this.value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                this.value = new Gson().fromJson(text, RunCommand.class);
            }
        });

        // WebSchedule is registered even though no handler in this class takes it as an argument.
        dataBinder.registerCustomEditor(WebSchedule.class, new PropertyEditorSupport() {
            Object value;
            @Override
            public Object getValue() {
                return this.value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                this.value = new Gson().fromJson(text, WebSchedule.class);
            }
        });

        dataBinder.registerCustomEditor(KnowledgeBaseSearchJobTemplate.class, new PropertyEditorSupport() {
            Object value;
            @Override
            public Object getValue() {
                return this.value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                this.value = new Gson().fromJson(text, KnowledgeBaseSearchJobTemplate.class);
            }
        });

        dataBinder.registerCustomEditor(KnowledgeBaseLookup.class, new PropertyEditorSupport() {
            Object value;
            @Override
            public Object getValue() {
                return this.value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                this.value = new Gson().fromJson(text, KnowledgeBaseLookup.class);
            }
        });
    }
}
