/*
 * Serves the /api/dbsearch REST endpoints for database searches: templates and their run
 * instances, top-level and paged results, export downloads, and saved database credentials with
 * their queries. Almost every endpoint hands its work to DatabaseSearchController or TaskManager.
 * Connection and query tests take two calls. The client first gets a future from an @Async status
 * endpoint, keyed by device id. That future is completed later, when a matching event arrives on
 * the MessageBus. The two named future collections are the only state shared between request
 * threads and the bus handlers, and JSON request parameters become objects through the Gson
 * editors registered in initBinder.
 */
package com.zenrelix.ascema.managerservice.rest;

import com.zenrelix.ascema.endpointcommon.database.DatabaseCredentials;
import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.DBQuery;
import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managerdomain.datapoint.DBDataPointColumns;
import com.zenrelix.ascema.managerdomain.datapoint.DBDataSliceRequest;
import com.zenrelix.ascema.managerdomain.datapoint.DBTopLevel;
import com.zenrelix.ascema.managerdomain.datapoint.DBTopLevelResults;
import com.zenrelix.ascema.managerdomain.domain.DatabaseCredentialStored;
import com.zenrelix.ascema.managerdomain.domain.DatabaseResultColumns;
import com.zenrelix.ascema.managerdomain.domain.JobDeviceState;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerdomain.domain.TaskTemplate;
import com.zenrelix.ascema.managerdomain.dto.DTOPatternCount;
import com.zenrelix.ascema.managerdomain.web.DatabaseSearchFilter;
import com.zenrelix.ascema.managerdomain.web.ExportFormat;
import com.zenrelix.ascema.managerdomain.web.RunCommand;
import com.zenrelix.ascema.managerdomain.web.SearchStateSummaryCollection;
import com.zenrelix.ascema.managerdomain.web.SmallDetails;
import com.zenrelix.ascema.managerdomain.web.WebDatabaseQueryTestResults;
import com.zenrelix.ascema.managerdomain.web.WebRDSCredentials;
import com.zenrelix.ascema.managerdomain.web.WebSavedDatabaseCredentials;
import com.zenrelix.ascema.managerdomain.web.WebSchedule;
import com.zenrelix.ascema.managerevents.ConnectionStatusEvent;
import com.zenrelix.ascema.managerevents.DBTestResultsEvent;
import com.zenrelix.ascema.managerpersistence.results.DBResultsPage;
import com.zenrelix.ascema.managerservice.controllers.DatabaseSearchController;
import com.zenrelix.ascema.managerservice.controllers.results.export.ExportController;
import com.zenrelix.ascema.managerservice.controllers.tasks.TaskManager;
import com.zenrelix.ascema.managerservice.license.LicenseManager;
import com.zenrelix.ascema.managerservice.rest.requests.alfresco.WebConnectionStatus;
import com.zenrelix.ascema.managerservice.rest.requests.tasks.DatabaseSearchJobInstance;
import com.zenrelix.ascema.managerservice.rest.requests.tasks.DatabaseSearchJobTemplate;
import com.google.common.eventbus.Subscribe;
import com.google.gson.Gson;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.beans.PropertyEditorSupport;
import java.io.File;
import java.io.IOException;
import java.security.Principal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Async;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import tools.jackson.core.JacksonException;

@RestController
@RequestMapping(value = "/api/dbsearch")
public class DatabaseSearchService {

    private final static Logger LOG = Logger.getLogger(DatabaseSearchService.class.getName());
    @Autowired
    private TaskManager taskManager;

    /**
     * License state gates only add and run. Both answer 406 NOT_ACCEPTABLE while isExpired() is
     * true, and no other endpoint here consults it.
     */
    @Autowired private LicenseManager licenseManager;

    @Autowired
    private DatabaseSearchController dbController;

    @Autowired
    private CompletableManager completeMgr;

    @Autowired private ExportController exportController;
    /**
     * Pending connection-status requests keyed by device id. getStatus adds entries and
     * handleStatusChange completes them.
     */
    private NamedCompletableCollection<String, WebConnectionStatus> deviceToFuture;
    /**
     * Pending query-test requests keyed by device id. getStatusForQuery adds entries and
     * handleQueryStatusChange completes them.
     */
    private NamedCompletableCollection<String, WebDatabaseQueryTestResults> queryResultsFutures;

    @PostConstruct
    public void afterPropertiesSet() throws Exception {
       // Both collections are built before register(this). Otherwise an event delivered right
       // after registration could reach a handler whose collection is still null.
       deviceToFuture = completeMgr.newNamedCollection();
       queryResultsFutures = completeMgr.newNamedCollection();
        MessageBus.getBus().register(this);
    }
    
    @PreDestroy
    public void destroy() throws Exception {
        // Unregistering stops the bus from calling the two @Subscribe handlers on a bean that is
        // being destroyed.
        MessageBus.getBus().unregister(this);
    }
    

    /**
     * download export file
     * 
     * @param principal
     * @param taskInstanceId
     * @param format       the format of the export file
     * @param pwd          the decryption password
     * @param decryptResults true if decrypted results required (requires the auditor role)
     * @return resource containing the file
     */
    @PostMapping("/export")
    public ResponseEntity<FileSystemResource> downloadExportFile(Principal principal, 
            @RequestParam(value = "taskInstanceId") String taskInstanceId, 
            @RequestParam(value = "format") int format,
            @RequestParam(value = "pwd") String pwd, 
            @RequestParam(value = "dec") boolean decryptResults,
            @RequestParam(value = "ignore") boolean showIgnore, 
            @RequestParam(value = "confidence") int minConfidence) {

        // A request with no authenticated user gets 403 and no body, because the user's name is
        // needed for the getDbExport call below.
        if (principal == null) {
            LOG.warning("No user in export");
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(null);
        }
        // format is an ordinal into ExportFormat.values(), so 0 picks the first constant. A
        // negative or too-large number throws ArrayIndexOutOfBoundsException here, outside the
        // try, so it does not end in the 500 response at the bottom.
        ExportFormat formatType = ExportFormat.values()[format];
        
        try {
            
             // canDecrypt becomes true only when the client sends dec=true and the current
             // Authentication holds the authority ROLE_AUDITOR. In every other case the export is
             // still requested, with canDecrypt false, so a non-auditor who asks for decryption is
             // not refused.
             boolean canDecrypt = false;
            if (decryptResults) {
                Authentication auth = SecurityContextHolder.getContext().getAuthentication();
                if (auth != null) {
                    if (auth.getAuthorities().stream()
                            .anyMatch(grantedAuthority ->
                                    grantedAuthority.getAuthority().equals("ROLE_AUDITOR"))) {
                        canDecrypt = true;
                    }
                }
            }
            // The password, ignore flag and confidence threshold are passed on unchanged. A null
            // file falls through to the 500 response.
            File f = exportController.getDbExport(
                    principal.getName(), taskInstanceId, formatType, pwd, canDecrypt, showIgnore, minConfidence);
            if (f != null) {
                FileSystemResource body = new FileSystemResource(f);
                // The Content-Disposition header carries only the bare file name taken from the
                // File, with no path.
                return ResponseEntity.ok()
                        .header("Content-Disposition", f.getName())
                        .body(body);
            }
        } catch (IOException ex) {
            // An IOException from the export is logged and then also ends in the 500 response
            // below.
            Logger.getLogger(ResultsRestService.class.getName()).
                    log(Level.SEVERE, null, ex);
        }
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(null);
    }

    /**
     * Spring parses all three path segments. For example, /resultstop/abc/70/false calls
     * getTopLevels with id abc, minConfidence 70 and showIgnored false.
     */
    @RequestMapping(value = "/resultstop/{taskInstanceId}/{confidence}/{showignored}")
    public ResponseEntity<DBTopLevelResults> getTopLevelResults(
            @PathVariable(value = "taskInstanceId") String taskInstanceId, 
            @PathVariable(value = "confidence") int minConfidence, 
            @PathVariable(value = "showignored") boolean showIgnored) 
    {
        // The rows are wrapped together with the requested id, so the response states which task
        // instance they belong to.
        List<DBTopLevel> res = dbController.getTopLevels(taskInstanceId, minConfidence, showIgnored);
        return ResponseEntity.ok(new DBTopLevelResults(taskInstanceId, res));
    }

    
    /**
     * filter arrives as one JSON string in a request parameter. The Gson editor for
     * DBDataSliceRequest in initBinder turns it into an object.
     */
    @PostMapping("/results")
    public ResponseEntity<DBResultsPage> getPaginatedResults(@RequestParam(value = "filter") DBDataSliceRequest filter) {
        // PageRequest pages are zero-based, so page 2 with size 50 covers rows 100 to 149.
        // PageRequest.of throws IllegalArgumentException for a negative page or a size below 1.
        Pageable pr = PageRequest.of(filter.getPage(), filter.getSize());
        DBResultsPage res = dbController.getPageOfResults(pr, filter);
        return ResponseEntity.ok(res);
    } 
    
    @GetMapping("/unredact/{id}")
    public String unredact(@PathVariable(value="id") Long id) {
        // An empty Optional is mapped to null, so the client gets an empty body with the normal
        // success status rather than a 404.
        Optional<String> retOpt = dbController.unRedactMatch(id);
        if (retOpt.isEmpty()) return null;
        return retOpt.get();
    }
    /**
     * get the columns for the search
     * @param taskInstanceId
     * @return  columns to display
     */
    @RequestMapping(value = "/columns/{taskInstanceId}")
    public ResponseEntity<DBDataPointColumns> getColumns(@PathVariable(value = "taskInstanceId") String taskInstanceId) {
        // Unlike getTemplate, a missing column set is reported as 404 here.
        Optional<DatabaseResultColumns> opt = dbController.getColumnsForSearch(taskInstanceId);
        if (opt.isEmpty()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(null);
        }
        return new ResponseEntity<>(new DBDataPointColumns(opt.get()), HttpStatus.OK);
    } 
    
    
    @RequestMapping(value = "/templates")
    public List<DatabaseSearchJobTemplate> getAllTemplates() {
        return dbController.getAllTemplates();
    }

        /**
     * return the template requested by id
     * @param templateId
     * @return 
     */
    @RequestMapping(value = "/template/{id}")
    public DatabaseSearchJobTemplate getTemplate(@PathVariable("id") String templateId) {
        // The controller's value is returned as is, so an unknown id does not produce a 404 the
        // way getInstanceFromId does.
        return  dbController.getTemplate(templateId);
    }

    /**
     * Returns a list of all the template Ids and names and creation times
     *
     * @return a list of json serialisable items
     */
    @RequestMapping(value = "/templates/ids")
    public List<SmallDetails> getAllTemplatesIds() {
        // Each triple's left, middle and right values become the first three SmallDetails
        // arguments in that order. They are followed by an empty action string and a false
        // cancelled flag.
        List<ImmutableTriple<String, String, Instant>> ired = taskManager.getAllSearchTemplatesIdsOfType(BaseCommand.CommandType.DATABASE_SEARCH);
           List<SmallDetails> ret = new ArrayList<>();
        for (ImmutableTriple<String, String, Instant> t : ired) {
            ret.add(new SmallDetails(t.getLeft(), t.getMiddle(), t.getRight(), "", false));
        }
        return ret;
    }

    /**
     * gets all the template summaries - these are hefty but give a good holistic
     * summary of everything
     *
     * @return all the state summaries
     */
    @RequestMapping(value = "/template/statesummaries")
    public List<SearchStateSummaryCollection> getAllStateSummaries() {
        // Summaries are requested only for the DATABASE_SEARCH command type.
        return taskManager.getAllSummaries(BaseCommand.CommandType.DATABASE_SEARCH);
    }

    /**
     * Checks run in a fixed order: an expired license gives 406, a name already in use gives 409,
     * and an invalid name gives 406. A taken name is therefore reported as 409 even if it would
     * also fail the validity check. The template is stored under the caller's name, or under
     * "unknown" when there is no principal.
     */
    @PostMapping("/template/add")
    public ResponseEntity<DatabaseSearchJobTemplate> add(Principal principal, @RequestBody DatabaseSearchJobTemplate template) {
        if (licenseManager.isExpired()) {
            LOG.warning("License expired - not creating search");
            return ResponseEntity.status(HttpStatus.NOT_ACCEPTABLE).body(null); 
        }
        String name = "unknown";
        if (principal != null) {
            name = principal.getName();
        } 
        if (taskManager.templateExists(template.getName())) {
            return ResponseEntity.status(HttpStatus.CONFLICT).body(null);
        }
        if (!TaskManager.isValidTemplateName(template.getName())) {
            LOG.log(Level.WARNING, "not valid name {0}", template.getName());
            return ResponseEntity.status(HttpStatus.NOT_ACCEPTABLE).body(null);
        }
        //save this search
        DatabaseSearchJobTemplate t = dbController.addTemplate(name, template);
        return new ResponseEntity<>(t, HttpStatus.OK);
    }
    
      
    /**
     * return all instances for this template
     *
     * @param searchJobTemplateId the id of the search job
     * @return the list of instances associated with it
     */
    @RequestMapping(value = "/instances/{searchJobTemplateId}")
    public List<DatabaseSearchJobInstance> getAllInstancesForTemplate(
            @PathVariable("searchJobTemplateId") String searchJobTemplateId) {
        return dbController.getAllInstancesForTemplate(searchJobTemplateId);
    }
    
    
    /**
     * return all instances for this template
     *
     * @param searchJobTemplateId the id of the search job
     * @return the list of instances associated with it
     */
    @RequestMapping(value = "/instancenames/{searchJobTemplateId}")
    public List<SmallDetails> getAllInstancesNamesForTemplate(
            @PathVariable("searchJobTemplateId") String searchJobTemplateId) {
        List<SmallDetails> ret = new ArrayList<>();
        // TaskManager returns every instance of the template, and the loop keeps only those whose
        // command type is DATABASE_SEARCH.
        List<TaskInstance> jps = taskManager.getAllInstancesForTemplate(searchJobTemplateId);
        for (TaskInstance jp : jps) {
            if (jp.getCommandType().equals(BaseCommand.CommandType.DATABASE_SEARCH)) {
                String actionDisplay = "";
                // allCancelled starts true and is cleared at the first device state that is not
                // cancelled. It ends true only when every state is cancelled, so an instance with
                // no device states at all is also reported as cancelled.
                boolean allCancelled = true;
                for (JobDeviceState state : jp.getDeviceStates()) {
                    if (!state.getState().isCancelled()) {
                        allCancelled = false;
                        break;
                    }
                }
                // actionDisplay is always the empty string at this point.
                SmallDetails sd = new SmallDetails(jp.getUid(), jp.getDisplayName(), jp.getCreated(), actionDisplay, allCancelled);
                ret.add(sd);
            }
        }
        return ret;
    }

    /**
     * get the search job with this id
     *
     * @param searchJobInstanceId the search job id to return the instance for
     * @return the search job instance's requested or not found
     */
    @RequestMapping(value = "/instance/{searchJobInstanceId}")
    public ResponseEntity<DatabaseSearchJobInstance> getInstanceFromId(@PathVariable(value = "searchJobInstanceId") String searchJobInstanceId) {

        // A null from the controller is the only not-found signal and becomes 404 with no body.
        DatabaseSearchJobInstance ret = dbController.getInstanceFromId(searchJobInstanceId);
        
        if (ret == null) {
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }
        return new ResponseEntity<>(ret, HttpStatus.OK);
    }
    
    
    
    /**
     * After the license check, the command's template id must resolve in TaskManager, or the
     * answer is 404. Otherwise the controller creates the instance under the caller's name, or
     * under "unknown" without a principal.
     */
    @PostMapping(value = "/run")
    public ResponseEntity<DatabaseSearchJobInstance> run(Principal principal, @RequestBody RunCommand command) {
        if (licenseManager.isExpired()) {
            LOG.warning("License expired - not running search");
            return ResponseEntity.status(HttpStatus.NOT_ACCEPTABLE).body(null); 
        }

        String name = "unknown";
        if (principal != null) {
            name = principal.getName();
        } 
        TaskTemplate template = taskManager.getTemplateFromId(command.getTemplateId());
        if (template == null) {
            return ResponseEntity.notFound().build();
        }
        DatabaseSearchJobInstance plan = dbController.createTaskInstance(name, template, command);
        return new ResponseEntity<>(plan, HttpStatus.OK);
    }
    
        /**
     * Pattern counts for task instance
     *
     * @param searchJobInstanceId
     * @return
     */
    @RequestMapping(value = "/instance/{searchJobInstanceId}/patterntotals")
    ResponseEntity<List<DTOPatternCount>> getPatternTotals(@PathVariable(value = "searchJobInstanceId") String searchJobInstanceId) {

        // Always answers 200, even when the list is empty.
        List<DTOPatternCount> counts = dbController.getPatternCountsForTaskId(searchJobInstanceId);
        return new ResponseEntity<>(counts, HttpStatus.OK);

    }
    
    
    /**
     * The encjson parameter is parsed by DatabaseCredentials.fromJSON. A JacksonException is
     * logged and answered with false; otherwise the controller's test result is returned.
     */
    @PostMapping("/testcredentialsfromjson/{deviceId}")
    public boolean testCredentialsFromJson(@PathVariable(value = "deviceId") String deviceId, @RequestParam(value = "encjson") String json) {
        try {
             DatabaseCredentials cc = DatabaseCredentials.fromJSON(json);
            return dbController.testCredentials(deviceId, cc);
        } catch (JacksonException ex) {
            Logger.getLogger(CloudCredentailsRestService.class.getName()).
                    log(Level.SEVERE, null, ex);
            return false;
        }
    }

    @PostMapping("/testcredentials/{deviceId}")
    public String testCredentials(@PathVariable(value = "deviceId") String deviceId, 
            @RequestParam(value = "url") String url, 
            @RequestParam(value = "user") String user,
            @RequestParam(value = "pwd") String pwd) {
        
            // Credentials are built from plain url, user and password before the test starts.
            DatabaseCredentials dc = new DatabaseCredentials(url, user, pwd);
            dbController.testCredentials(deviceId, dc);
            // The response is the credentials serialised by toJSON. This is the same form that the
            // encjson parameters of save, replace, testquery and the update endpoints are parsed
            // from.
            return dc.toJSON();
    }
    
    @PostMapping("/testrdscredentials/{deviceId}")
    public String testRDSCredentials(@PathVariable(value = "deviceId") String deviceId, 
            @RequestParam(value = "url") String url, 
            @RequestParam(value = "creds") WebRDSCredentials creds) {
            // Same as testCredentials, except that authentication comes from the WebRDSCredentials
            // parameter. Its Gson editor builds it from JSON text, and toRDSCredentials converts
            // it.
            DatabaseCredentials dc =  new DatabaseCredentials(url, creds.toRDSCredentials());
            dbController.testCredentials(deviceId, dc);
            return dc.toJSON();
    }
    
    @PostMapping("/testupdatedcredentials/{deviceId}")
    public String testUpdatedCredentials(@PathVariable(value = "deviceId") String deviceId, 
            @RequestParam(value = "url") String url, 
            @RequestParam(value = "user") String user,
            @RequestParam(value = "pwd") String pwd,
            @RequestParam(value = "encjson") String json) {
        try {
            // Previously serialised credentials are parsed first, and then update applies the new
            // url, user and password. The result is reassigned because update returns the
            // credentials used from here on.
            DatabaseCredentials dc =  DatabaseCredentials.fromJSON(json);
            dc = dc.update(url, user, pwd);
            dbController.testCredentials(deviceId, dc);
            return dc.toJSON();
        } catch (JacksonException ex) {
            Logger.getLogger(DatabaseSearchService.class.getName()).
                    log(Level.SEVERE, null, ex);
        }
        // Reached only after a parse failure, so an empty string means the encjson value could not
        // be read.
        return "";
    }
    
    @PostMapping("/testupdatedrdscredentials/{deviceId}")
    public String testUpdatedRDSCredentials(@PathVariable(value = "deviceId") String deviceId, 
            @RequestParam(value = "url") String url, 
            @RequestParam(value = "creds") WebRDSCredentials creds,
            @RequestParam(value = "encjson") String json) {
        try {
            DatabaseCredentials dc =  DatabaseCredentials.fromJSON(json);
            // Same flow as testUpdatedCredentials, but the update takes converted RDS credentials
            // instead of a user and password.
            dc = dc.update(url, creds.toRDSCredentials());
            dbController.testCredentials(deviceId, dc);
            return dc.toJSON();
        } catch (JacksonException ex) {
            Logger.getLogger(DatabaseSearchService.class.getName()).
                    log(Level.SEVERE, null, ex);
        }
        // As above, an empty string signals that encjson could not be parsed.
        return "";     
    }

    @PostMapping("/save")
    public boolean save(Principal principal, @RequestParam(value = "name") String displayname,
            @RequestParam(value = "encjson") String json) {
        try {
             // The owner defaults to "unknown" without a principal. true means saveCredentials
             // returned a stored record; false covers both a null record and a parse failure.
             String name = "unknown";
            if (principal != null) {
                name = principal.getName();
            }
            DatabaseCredentials cc = DatabaseCredentials.fromJSON(json);
            DatabaseCredentialStored stored = dbController.saveCredentials(name, displayname, cc);
            return stored != null;
        } catch (JacksonException ex) {
            Logger.getLogger(DatabaseSearchService.class.getName()).
                    log(Level.SEVERE, null, ex);
        }
        return false;
    }
    
    @PostMapping("/replace")
    public boolean replace(Principal principal, @RequestParam(value = "oldname") String oldisplayname, 
            @RequestParam(value = "name") String displayname,
            @RequestParam(value = "encjson") String json) {
        try {
             String name = "unknown";
            if (principal != null) {
                name = principal.getName();
            }
            DatabaseCredentials cc = DatabaseCredentials.fromJSON(json);
            // oldisplayname selects the existing entry, and displayname is the name it is stored
            // under afterwards. As with save, false covers both a null result and unreadable
            // encjson.
            DatabaseCredentialStored stored = dbController.editCredentials(name, oldisplayname, displayname, cc);
            return stored != null;
        } catch (JacksonException ex) {
            Logger.getLogger(DatabaseSearchService.class.getName()).
                    log(Level.SEVERE, null, ex);
        }
        return false;
    }
    
    @PostMapping("/setqueries")
    public ResponseEntity<WebSavedDatabaseCredentials> setqueries(Principal principal, 
            @RequestParam(value = "name") String displayname,
            @RequestParam(value = "queries") DBQuery[] queries) {
        String name = "unknown";
        if (principal != null) {
            name = principal.getName();
        }
        // queries arrive as one JSON array in a request parameter and become a DBQuery[] through
        // the Gson editor. A null result from setQueriesOnCredentials is answered with 404 and no
        // body.
        WebSavedDatabaseCredentials stored = dbController.setQueriesOnCredentials(name, displayname, queries);
        if (stored != null) {
            return new ResponseEntity<>(
                    stored, HttpStatus.OK);
        }
        return  new ResponseEntity<>(HttpStatus.NOT_FOUND) ;  
    }
    
    
    @PostMapping("/delete")
    public boolean delete(@RequestParam(value = "name") String name) {
        // Deletes by display name and returns the controller's boolean unchanged.
        return dbController.deleteCredentials(name);
    }

    @PostMapping("/exists")
    public boolean exists(@RequestParam(value = "name") String name) {
        return dbController.credentialsExistsByName(name);
    }
    
        @RequestMapping(value = "/allsaved")
    public List<WebSavedDatabaseCredentials> getAllSaved() {
        return  dbController.getAllSaved();
    }

   
    /**
     * test connection and wait for the result
     *
     * @param deviceId the device Id
     * @return the status of the device
     * @throws java.lang.InterruptedException not expected
     */
    @Async
    @PostMapping("/status")
    public CompletableFuture<WebConnectionStatus> getStatus(@RequestParam("deviceId") String deviceId) throws InterruptedException {
        // The returned future is completed later by handleStatusChange, when a
        // ConnectionStatusEvent for the same device id arrives. The value 30 is passed through to
        // putOrUpdate unchanged.
        return deviceToFuture.putOrUpdate(deviceId, 30);
    }

    
    /**
     * mechanism to catch event on the message bus
     *
     * @param ev event
     */
    @Subscribe
    public void handleStatusChange(ConnectionStatusEvent ev) {
        // Only events whose status is flagged as a database status are handled, and other
        // connection events on the bus are ignored here. Guava calls this method for each
        // ConnectionStatusEvent posted after register(this).
        if (ev.getStatus().isIsDatabase()) {
            LOG.log(Level.INFO, "status for db {0} is {1}", new Object[]{ev.getDeviceId(), ev.getStatus()});
            //complete any pending status request for this device
            String deviceId = ev.getDeviceId();
            // The bus status is converted into its web form before it is handed to
            // completeIfContains for this device.
            deviceToFuture.completeIfContains(deviceId, WebConnectionStatus.fromConnectionStatus(ev.getStatus()));
        }
    }
    
    
    @PostMapping("/testquery/{deviceId}")
    public boolean testQuery(@PathVariable(value = "deviceId") String deviceId,
            @RequestParam(value = "encjson") String creds, @RequestParam(value = "queryName") String queryName,
            @RequestParam(value = "queryValue") String queryvalue) {
        try {
            DatabaseCredentials dc = DatabaseCredentials.fromJSON(creds);
            // DBQuery takes the query value first and the name second, the reverse of the request
            // parameter order. A parse failure is logged and answered with false.
            return dbController.testQuery(deviceId, dc, new DBQuery(queryvalue, queryName));
        } catch (JacksonException ex) {
            Logger.getLogger(DatabaseSearchService.class.getName()).
                    log(Level.SEVERE, null, ex);
        }
        return false;

    }

    /**
     * test query and wait for the result
     *
     * @param deviceId the device Id
     * @return the query test results for the device
     * @throws java.lang.InterruptedException not expected
     */
    @Async
    @PostMapping("/statusquery")
    public CompletableFuture<WebDatabaseQueryTestResults> getStatusForQuery(
            @RequestParam("deviceId") String deviceId) throws InterruptedException {
        // Completed by handleQueryStatusChange when a DBTestResultsEvent for the same device id
        // arrives. The value 30 is passed through to putOrUpdate unchanged.
        return queryResultsFutures.putOrUpdate(deviceId, 30);
    }

    /**
     * mechanism to catch event on the message bus
     *
     * @param ev event
     */
    @Subscribe
    public void handleQueryStatusChange(DBTestResultsEvent ev) {
        // Unlike handleStatusChange, nothing is filtered. Every DBTestResultsEvent is logged with
        // its success flag and offered to the query-test futures.
        LOG.log(Level.INFO, "db status for db {0} is {1}", new Object[]{ev.getDeviceId(), ev.getStatus().isIsSuccess()});
        //complete any pending query test request for this device
        String deviceId = ev.getDeviceId();
        // The result pairs the event's status with the device id it was reported for.
        queryResultsFutures.completeIfContains(deviceId, new WebDatabaseQueryTestResults(ev.getStatus(), deviceId));
    }
    
    /**
     * Spring calls this for each data binder it creates for this controller, so every binding gets
     * a fresh set of editors. Each editor parses the raw text of a request value into one type
     * with a new Gson instance. It keeps the parsed object in its own value field, which getValue
     * hands back to Spring. Malformed JSON makes Gson throw JsonSyntaxException out of setAsText,
     * so that parameter is not bound.
     */
    @InitBinder
    public void initBinder(WebDataBinder dataBinder) {

        dataBinder.registerCustomEditor(RunCommand.class,
                new PropertyEditorSupport() {
                    // Holds the object parsed by setAsText until Spring reads it through getValue.
                    Object value;

                    @Override
                    public Object getValue() {
                        return value;
                    }

                    @Override
                    public void setAsText(String text) throws IllegalArgumentException {
                        Gson gson = new Gson();
                        value = gson.fromJson(text, RunCommand.class);
                    }
                });

           // Supplies the queries parameter of setqueries from a JSON array string.
           dataBinder.registerCustomEditor(DBQuery[].class,
                new PropertyEditorSupport() {
                    Object value;

                    @Override
                    public Object getValue() {
                        return value;
                    }

                    @Override
                    public void setAsText(String text) throws IllegalArgumentException {
                        Gson gson = new Gson();
                        value = gson.fromJson(text, DBQuery[].class);
                    }
                });

        // Turns JSON text into a DatabaseSearchFilter wherever a request value of that type is
        // bound.
        dataBinder.registerCustomEditor(DatabaseSearchFilter.class,
                new PropertyEditorSupport() {
                    Object value;

                    @Override
                    public Object getValue() {
                        return value;
                    }

                    @Override
                    public void setAsText(String text) throws IllegalArgumentException {
                        Gson gson = new Gson();
                        value = gson.fromJson(text, DatabaseSearchFilter.class);
                    }
                });
         dataBinder.registerCustomEditor(WebSchedule.class,
                new PropertyEditorSupport() {
                    Object value;

                    @Override
                    public Object getValue() {
                        return value;
                    }

                    @Override
                    public void setAsText(String text) throws IllegalArgumentException {
                        Gson gson = new Gson();
                        value = gson.fromJson(text, WebSchedule.class);
                    }
                });
        // Turns JSON text into a DatabaseSearchJobTemplate when such a value is bound from request
        // text.
        dataBinder.registerCustomEditor(DatabaseSearchJobTemplate.class,
                new PropertyEditorSupport() {
                    Object value;

                    @Override
                    public Object getValue() {
                        return value;
                    }

                    @Override
                    public void setAsText(String text) throws IllegalArgumentException {
                        Gson gson = new Gson();
                        value = gson.fromJson(text, DatabaseSearchJobTemplate.class);
                    }
                });
        
        // Turns JSON text into a DatabaseSearchJobInstance when such a value is bound from request
        // text.
        dataBinder.registerCustomEditor(DatabaseSearchJobInstance.class,
                new PropertyEditorSupport() {
                    Object value;

                    @Override
                    public Object getValue() {
                        return value;
                    }

                    @Override
                    public void setAsText(String text) throws IllegalArgumentException {
                        Gson gson = new Gson();
                        value = gson.fromJson(text, DatabaseSearchJobInstance.class);
                    }
                });

         // Supplies the filter parameter of getPaginatedResults, so its page and size come from
         // the JSON fields.
         dataBinder.registerCustomEditor(DBDataSliceRequest.class,
                new PropertyEditorSupport() {
                    Object value;

                    @Override
                    public Object getValue() {
                        return value;
                    }

                    @Override
                    public void setAsText(String text) throws IllegalArgumentException {
                        Gson gson = new Gson();
                        value = gson.fromJson(text, DBDataSliceRequest.class);
                    }
                });
         
         // Supplies the creds parameter of testRDSCredentials and testUpdatedRDSCredentials.
         dataBinder.registerCustomEditor(WebRDSCredentials.class,
                new PropertyEditorSupport() {
                    Object value;

                    @Override
                    public Object getValue() {
                        return value;
                    }

                    @Override
                    public void setAsText(String text) throws IllegalArgumentException {
                        Gson gson = new Gson();
                        value = gson.fromJson(text, WebRDSCredentials.class);
                    }
                });
    }
}
