/*
 * Serves the retrieval part of the manager's REST API under /api/retrieval, turning HTTP calls
 * into calls on the task, job, results and file-retrieval services. Template and instance
 * endpoints read TaskTemplate and TaskInstance records from the TaskManager and wrap them in web
 * views that are built with the scheduler, pattern and device services. Result endpoints decode a
 * JSON request into a DataRequestFilter plus grouping and paging, and pass these to the
 * RetrievalResultsManager. File endpoints buffer zip and file contents in memory before returning
 * them. The binder registered at the end turns JSON text in request parameters into typed command
 * objects.
 */
package com.zenrelix.ascema.managerservice.rest;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.RetrievalSearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.UnifiedSearchConfiguration;
import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managerdomain.datapoint.DataSliceRequest;
import com.zenrelix.ascema.managerdomain.domain.JobDeviceState;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerdomain.domain.TaskTemplate;
import com.zenrelix.ascema.managerdomain.dto.GroupBy;
import com.zenrelix.ascema.managerdomain.web.CreateCompoundPattern;
import com.zenrelix.ascema.managerdomain.web.RunCommand;
import com.zenrelix.ascema.managerdomain.web.SearchStateSummaryCollection;
import com.zenrelix.ascema.managerdomain.web.SmallDetails;
import com.zenrelix.ascema.managerdomain.web.WebFolder;
import com.zenrelix.ascema.managerdomain.web.WebSchedule;
import com.zenrelix.ascema.managerdomain.web.results.DataRequestFilter;
import com.zenrelix.ascema.managerpersistence.ClassificationLabelStore;
import com.zenrelix.ascema.managerpersistence.ContextWordStore;
import com.zenrelix.ascema.managerpersistence.FileExtensionStore;
import com.zenrelix.ascema.managerpersistence.results.DataPoint;
import com.zenrelix.ascema.managerpersistence.results.DataPointSlice;
import com.zenrelix.ascema.managerservice.controllers.FolderBrowser;
import com.zenrelix.ascema.managerservice.controllers.SchedulingService;
import com.zenrelix.ascema.managerservice.controllers.devices.DeviceService;
import com.zenrelix.ascema.managerservice.controllers.patterns.PatternService;
import com.zenrelix.ascema.managerservice.controllers.retrieval.FileRetrievalManager;
import com.zenrelix.ascema.managerservice.controllers.retrieval.RetrievalResultsManager;
import com.zenrelix.ascema.managerservice.controllers.tasks.JobRunner;
import com.zenrelix.ascema.managerservice.controllers.tasks.TaskManager;
import com.zenrelix.ascema.managerservice.license.LicenseManager;
import com.zenrelix.ascema.managerservice.rest.requests.retrieval.DownloadZipCommand;
import com.zenrelix.ascema.managerservice.rest.requests.retrieval.FileExtensionCount;
import com.zenrelix.ascema.managerservice.rest.requests.retrieval.RetrievalSearchJobInstance;
import com.zenrelix.ascema.managerservice.rest.requests.retrieval.RetrievalSearchJobTemplate;
import com.google.common.net.UrlEscapers;
import com.google.gson.Gson;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.servlet.http.HttpServletResponse;

import java.beans.PropertyEditorSupport;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Principal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/retrieval")
public class RetrievalRestService {
    
    /**
     * Used for the license warnings in add and run; the IOException handlers further down fetch a
     * logger of the same name each time instead.
     */
    private final static Logger LOG = Logger.getLogger(RetrievalRestService.class.getName());
    
    /**
     * A DeviceService, handed to every RetrievalSearchJobInstance built here.
     */
    @Autowired
    private DeviceService endpointController;
    
    @Autowired
    private TaskManager taskManager;
    
    @Autowired
    private JobRunner jobRunner;
    
    @Autowired
    private SchedulingService scheduler;
    
    @Autowired
    private PatternService patternService;
    
    @Autowired
    private FileExtensionStore fileExtManager;
    
    @Autowired
    private RetrievalResultsManager resultsManager;
    
    @Autowired
    private FileRetrievalManager fileRetrievalManager;
    
    /**
     * Created directly rather than injected, so Spring does not manage it; getSubDir is the only
     * method that uses it.
     */
    private final FolderBrowser fsbrowser = new FolderBrowser();
    
    @Autowired
    private LicenseManager licenseManager;
    
    @Autowired
    private ContextWordStore contextWords;
    
    @Autowired
    private ClassificationLabelStore classificationLabelsStore;

    /**
     * Registers this bean with the shared message bus once injection is complete; destroy
     * unregisters the same instance, so the bus drops it when the bean is destroyed.
     */
    @PostConstruct
    public void afterPropertiesSet() throws Exception {        
        MessageBus.getBus().register(this);
    }

    @PreDestroy
    public void destroy() throws Exception {
        MessageBus.getBus().unregister(this);
    }
    
    @RequestMapping(value = "/instances/{searchJobTemplateId}")
    List<RetrievalSearchJobInstance> getAllInstancesForTemplate(@PathVariable("searchJobTemplateId") String searchJobTemplateId) {
        List<RetrievalSearchJobInstance> ret = new ArrayList<>();
        List<TaskInstance> jps = taskManager.getAllInstancesForTemplate(searchJobTemplateId);
        for (TaskInstance jp: jps) {
            RetrievalSearchJobInstance sjt = new RetrievalSearchJobInstance(jp, endpointController, patternService);
            ret.add(sjt);
        }
        return ret;
    }
    
    @RequestMapping(value="/templates")
    List<RetrievalSearchJobTemplate> getAllTemplates() {
        List<RetrievalSearchJobTemplate> ret = new ArrayList<>();
        
        List<TaskTemplate> jps = taskManager.getAllTemplatesOfType(BaseCommand.CommandType.RETRIEVAL);
        for (TaskTemplate jp: jps) {
            // The last run time may be null; it is passed on unchanged to the template view.
            Instant lastRan = taskManager.getLastRanOrNull(jp.getUid());
            RetrievalSearchJobTemplate sjt = new RetrievalSearchJobTemplate(jp, scheduler, patternService, lastRan);
            ret.add(sjt);
        }
        return ret;
    }
    
    @RequestMapping(value="/template/{id}")
    RetrievalSearchJobTemplate getTemplate(@PathVariable("id") String templateId) {
        TaskTemplate tt = taskManager.getTemplateFromId(templateId);
        
        if (tt != null) {
            Instant lastRan = taskManager.getLastRanOrNull(tt.getUid());
            return new RetrievalSearchJobTemplate(tt, scheduler, patternService, lastRan);
        }
        
        return null;
    }
    
    /**
     * Returns list of templates short details for selection
     * @return 
     */
    @RequestMapping(value="/templates/ids")
    List<SmallDetails> getAllTemplatesIds() {
        List<SmallDetails> ret = new ArrayList<>();
        for (TaskTemplate t: taskManager.getAllTemplatesOfType(BaseCommand.CommandType.RETRIEVAL)) {
            // The action text is always empty and the last flag is always false here;
            // getAllInstancesNamesForTemplate fills that same last position with its all-cancelled
            // flag.
            ret.add(new SmallDetails(t.getUid(), t.getDisplayName(), t.getCreated(), "", false));
        }        
        return ret;
        
    }
    
    @DeleteMapping(value="/template/{searchJobTemplateId}/{deleteInstances}/{deleteRepos}")
    public boolean deleteTemplate(Principal principal, 
            @PathVariable("searchJobTemplateId") String searchJobTemplateId,
            @PathVariable("deleteInstances") boolean deleteInstances,
            @PathVariable("deleteRepos") boolean deleteRepos) {
        
        String name = "unknown";
        if (principal != null)
            name = principal.getName();
        return fileRetrievalManager.deleteTemplate(name, searchJobTemplateId, deleteInstances, deleteRepos);
    }
    
    @DeleteMapping(value="/delete/{searchJobInstanceId}/{deleteRepos}")
    public boolean delete(Principal principal, 
            @PathVariable("searchJobInstanceId") String searchJobInstanceId,
            @PathVariable("deleteRepos") boolean deleteRepos) {
        
        String name = "unknown";
        if (principal != null)
            name = principal.getName();
        return fileRetrievalManager.deleteTaskInstance(name, searchJobInstanceId, deleteRepos);
    }
    
    @RequestMapping(value="/template/statesummaries")
    public List<SearchStateSummaryCollection> getAllStateSummaries() {        
        return taskManager.getAllSummaries(BaseCommand.CommandType.RETRIEVAL);
    }
    
    @PostMapping(value="/subslice")
    ResponseEntity<List<DataPoint>> getSubSlice(@RequestParam("req") DataSliceRequest request) {
        GroupBy gb = GroupBy.values()[request.getGroupby()];
        List<String> resultStatuses = new ArrayList<>();
        // Each status index becomes the name of that ResultStatus constant; for example, statuses
        // [0, 2] become the names of the first and third constants, in that order.
        for (int i: request.getStatuses()) {
            resultStatuses.add(ResultStatus.values()[i].name());
        }
        
        // The minimum confidence is likewise the position in Confidence.values(), so 0 selects the
        // first constant.
        Confidence conf = Confidence.values()[request.getMinConfidence()];
        
        DataRequestFilter filter = new DataRequestFilter(request.getFilterString(), resultStatuses, request.isShowIgnore(), conf, request.isForceRefresh());
        
        // The task id array is wrapped in a fixed-size list view; the key selects which group's
        // rows to return, and start and rows page through them.
        List<DataPoint> ret = resultsManager.getSubSlice(Arrays.asList(request.getTaskIds()), request.getKey(), filter, gb, request.getStart(), request.getRows());        
        // Clients and proxies may reuse the response for 10 seconds, so a repeat within that
        // window may not reach the server.
        return ResponseEntity
                .ok()
                .cacheControl(CacheControl.maxAge(10, TimeUnit.SECONDS))
                .body(ret);
    }
    
    @PostMapping(value="/get")
    ResponseEntity<DataPointSlice> getLatestResults(@RequestParam("req") DataSliceRequest request) {
        GroupBy gb = GroupBy.values()[request.getGroupby()];
        List<String> resultStatuses = new ArrayList<>();
        for (int i: request.getStatuses()) {
            resultStatuses.add(ResultStatus.values()[i].name());
        }
        
        Confidence conf = Confidence.values()[request.getMinConfidence()];
        
        DataRequestFilter filter = new DataRequestFilter(request.getFilterString(), resultStatuses, request.isShowIgnore(), conf, request.isForceRefresh());
        
        Optional<DataPointSlice> ret = resultsManager.getResultsSlice(request.isForceRefresh(), Arrays.asList(request.getTaskIds()), filter, gb, request.getStart(), request.getRows());
        
        // indicate no results if empty
        if (!ret.isPresent()) {
            // An empty Optional gives status 422 with no body and no cache header, which the
            // client can tell apart from an empty slice returned with 200.
            return ResponseEntity
                    .unprocessableContent()
                    .build();
        }
        
        return ResponseEntity
                .ok()
                .cacheControl(CacheControl.maxAge(10, TimeUnit.SECONDS))
                .body(ret.get());
    }
    
    @PostMapping(value="/template/add")
    public ResponseEntity<RetrievalSearchJobTemplate> add(Principal principal, @RequestBody RetrievalSearchJobTemplate templateRequest) {
        
        if (licenseManager.isExpired()) {
            LOG.warning("License expired - not creating search");
            return ResponseEntity
                    .status(HttpStatus.NOT_ACCEPTABLE)
                    .body(null);
        }
        
        String name = "unknown";
        if (principal != null)
            name = principal.getName();
        
        if (taskManager.templateExists(templateRequest.getName())) {
            // already exists
            return ResponseEntity
                    .status(HttpStatus.CONFLICT)
                    .body(null);
        }
        
        if (!TaskManager.isValidTemplateName(templateRequest.getName())) {
            return ResponseEntity
                    .status(HttpStatus.NOT_ACCEPTABLE)
                    .body(null);
        }
                
        // Resolves the request's settings against the file-extension, context-word and
        // classification-label stores to build the search configuration.
        UnifiedSearchConfiguration config = templateRequest.toConfig(fileExtManager, contextWords, classificationLabelsStore);
        RetrievalSearchCommand command = new RetrievalSearchCommand(templateRequest.getBaseDataFolder(), config);
        // The new template is stored under the caller's name; the two literal arguments false and
        // "" are passed as they stand, and lastRan is null because a template added just now has
        // no run yet.
        RetrievalSearchJobTemplate t = new RetrievalSearchJobTemplate(taskManager.addTemplate(name, 
                command, templateRequest.getName(), templateRequest.getPriority(), false, ""), 
                scheduler, patternService, null);
        return new ResponseEntity<>(t, HttpStatus.OK);
    }
    
    /**
     * Small details for the instances of one template
     * @param searchJobTemplateId
     * @return 
     */
    @RequestMapping(value="/instancenames/{searchJobTemplateId}")
    List<SmallDetails> getAllInstancesNamesForTemplate(@PathVariable("searchJobTemplateId") String searchJobTemplateId) {
        List<SmallDetails> ret = new ArrayList<>();
        List<TaskInstance> jps = taskManager.getAllInstancesForTemplate(searchJobTemplateId);
        for (TaskInstance jp: jps) {     
            if (jp.getCommandType().equals(BaseCommand.CommandType.RETRIEVAL)) {
                String actionDisplay = "";
                // Starts as true, so an instance with no device states counts as all cancelled;
                // the loop clears the flag and stops at the first state that is not cancelled.
                boolean allCancelled = true;
                for (JobDeviceState state: jp.getDeviceStates()) {
                    if (state.getState().isCancelled())
                        continue;
                    allCancelled = false;
                    break;
                }
                ret.add(new SmallDetails(jp.getUid(), jp.getDisplayName(), jp.getCreated(), actionDisplay, allCancelled));
            }
        }
        return ret;
    }
    
    @RequestMapping(value="/instance/{searchJobInstanceId}")
    RetrievalSearchJobInstance getInstanceFromId(@PathVariable("searchJobInstanceId") String searchJobInstanceId) {
        Optional<TaskInstance> jp = taskManager.getTaskInstanceFromId(searchJobInstanceId);
        
        if (jp.isPresent()) {        
            return new RetrievalSearchJobInstance(jp.get(), endpointController, patternService);
        } else {
            return null;
        }
    }
    
    /**
     * Run a command!
     * @param principal
     * @param runCommand
     * @return 
     */
    @PostMapping(value="/run")
    public ResponseEntity<RetrievalSearchJobInstance> run(Principal principal, @RequestBody RunCommand runCommand) {
        
        if (licenseManager.isExpired()) {
            LOG.warning("License expired - not running search");
            return ResponseEntity
                    .unprocessableContent()
                    .build();
        }
        
        // Unlike the delete and add endpoints, there is no fallback to "unknown" here.
        String name = principal.getName();

        TaskTemplate template = taskManager.getTemplateFromId(runCommand.getTemplateId());

        if (template == null) {
            return ResponseEntity
                    .notFound()
                    .build();
        }

        // Either targets every device or only the listed device ids; both paths pass the same two
        // false flags, then the quiet-time override, and both wrap the resulting instance in the
        // same view.
        if (runCommand.isRunOnAllDevices()) {
            TaskInstance plan = jobRunner.runCommandOnAllDevices(name, template, runCommand.getName(), 
                    runCommand.getPriority(), false, false, runCommand.isOverrideQuietTime());
            return new ResponseEntity<>(new RetrievalSearchJobInstance(plan, endpointController, patternService), HttpStatus.OK);
        } else {
            TaskInstance plan = jobRunner.runCommandOnDevices(name, template, runCommand.getName(), 
                    runCommand.getPriority(), runCommand.getDeviceIds(), false, false, runCommand.isOverrideQuietTime());
            return new ResponseEntity<>(new RetrievalSearchJobInstance(plan, endpointController, patternService), HttpStatus.OK);
        }
    }
    
    @PostMapping(value="/getsubdir")
    public List<WebFolder> getSubDir(@RequestParam("path") String path) {        
        
        return fsbrowser.browse(path);
    }
    
    /**
     * Retrieval of task specific ext counts.
     * @param taskId
     * @return 
     */
    @RequestMapping(value = "/fileextcounts/{taskId}")
    public ResponseEntity<FileExtensionCount[]> getDeviceById(@PathVariable("taskId") String taskId) {       
        List<FileExtensionCount> counts = resultsManager.getExtensionCountsForRepo(taskId);        
        return new ResponseEntity<>(counts.toArray(new FileExtensionCount[0]), HttpStatus.OK);
    }
    
    @PostMapping(value="/downloadzip")
    @ResponseBody
    public byte[] downloadZip(HttpServletResponse response, @RequestParam("command") DownloadZipCommand command) {
        
        // The whole zip is built in memory before any byte is sent, so the memory needed grows
        // with the size of the archive.
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();) {            
            fileRetrievalManager.getZipFile(outputStream, command);
            return outputStream.toByteArray();
        } catch (IOException ex) {
            // On an IOException the error is logged and the method falls through to an empty
            // array, which the client receives as a 200 response with no content.
            Logger.getLogger(RetrievalRestService.class.getName()).log(Level.SEVERE, null, ex);
        }        
        
        return new byte[0];
    }
    
    /**
     * Returns the contents of a file as an attachment.
     * @param response
     * @param path
     * @return 
     */
    @PostMapping(value="/openfile")
    @ResponseBody
    public HttpEntity<byte[]> openfile(HttpServletResponse response, @RequestParam("path") String path) {
        
        Path p = Paths.get(path);
        
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);     
        
        // The plain filename replaces double quotes with underscores so they cannot close the
        // quoted header value; for example, my "a".txt becomes my _a_.txt.
        String filename = p.getFileName().toString().replace("\"", "_");
        // The extended name escapes the original last element as a URL path segment, so my "a".txt
        // becomes my%20%22a%22.txt.
        String encFilename = UrlEscapers.urlPathSegmentEscaper().escape(p.getFileName().toString());
                        
        // The disposition header is written straight to the servlet response, so it is already set
        // when the empty fallback at the end is returned.
        response.setHeader(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + filename + "\"; filename*=\"" + encFilename + "\"");
        
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();) {            
            fileRetrievalManager.openFile(outputStream, path);
            return new HttpEntity<>(outputStream.toByteArray(), headers);
        } catch (IOException ex) {
            Logger.getLogger(RetrievalRestService.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        // Reached only after an IOException; the client still receives the attachment headers, but
        // with zero bytes of content.
        return new HttpEntity<>(new byte[0], headers);
    }
    
    @GetMapping(value="/unredact/{id}")
    public String unredact(@PathVariable("id") Long id) {
        Optional<String> retOpt = resultsManager.unRedactMatch(id);
        if (retOpt.isEmpty())
            return null;
        return retOpt.get();
    }

    @InitBinder
    public void initBinder(WebDataBinder dataBinder) {
        dataBinder.registerCustomEditor(CreateCompoundPattern.class, new PropertyEditorSupport() {
            // Stays null until setAsText runs; getValue is overridden so the binder reads this
            // field instead of the base class's value.
            Object value;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                // A new Gson is created for each conversion; malformed JSON throws Gson's
                // JsonSyntaxException rather than the declared IllegalArgumentException.
                value = new Gson().fromJson(text, CreateCompoundPattern.class);
            }
        });   
        
        dataBinder.registerCustomEditor(RunCommand.class, new PropertyEditorSupport() {
            Object value;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                // Decodes RunCommand JSON into a fresh object on each call, replacing any earlier
                // value.
                value = new Gson().fromJson(text, RunCommand.class);
            }
        });
        
        dataBinder.registerCustomEditor(DownloadZipCommand.class, new PropertyEditorSupport() {
            Object value;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                // Supplies the "command" parameter of downloadZip.
                value = new Gson().fromJson(text, DownloadZipCommand.class);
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
                // Decodes WebSchedule text in the same way as the other editors; each editor
                // instance belongs to this binder only.
                value = new Gson().fromJson(text, WebSchedule.class);
            }
        });    
        
        dataBinder.registerCustomEditor(DataSliceRequest.class, new PropertyEditorSupport() {
            Object value;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                // Supplies the "req" parameter read by getSubSlice and getLatestResults.
                value = new Gson().fromJson(text, DataSliceRequest.class);
            }
        }); 
        
        dataBinder.registerCustomEditor(RetrievalSearchJobTemplate.class, new PropertyEditorSupport() {
            Object value;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                // Turns RetrievalSearchJobTemplate text into the template view type with Gson,
                // filling its fields from the JSON.
                value = new Gson().fromJson(text, RetrievalSearchJobTemplate.class);
            }
        });      
    }
}
