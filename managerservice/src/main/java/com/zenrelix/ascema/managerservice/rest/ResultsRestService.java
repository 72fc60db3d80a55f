/*
 * Exposes the results API under /api/results, with endpoints that read slices of match results,
 * export them, change their status, raise alerts, start confirmation jobs and report unprocessable
 * items. Most handlers take a JSON-encoded request as a form parameter, which the Gson editors
 * registered in initBinder turn into objects. The handlers turn integer ordinals into
 * ResultStatus, GroupBy, Confidence and ExportFormat values and wrap them in a DataRequestFilter
 * and a DataRequest built for the query's shape. That request goes to ResultsManager, while
 * confirmations go to JobRunner, file history to EventHistoryManager, export files to
 * ExportController and unprocessable counts and pages to UnprocessableResultsManager. Beyond these
 * injected collaborators and a logger, the class holds no state of its own.
 */
package com.zenrelix.ascema.managerservice.rest;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.domainmodelpublic.ResultStatusReason;
import com.zenrelix.ascema.endpointcommon.domain.AlertMsg;
import com.zenrelix.ascema.managerdomain.datapoint.DataSliceRequest;
import com.zenrelix.ascema.managerdomain.datapoint.Match;
import com.zenrelix.ascema.managerdomain.domain.MatchStored;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerdomain.dto.GroupBy;
import com.zenrelix.ascema.managerdomain.web.ConfirmCommand;
import com.zenrelix.ascema.managerdomain.web.ExportFormat;
import com.zenrelix.ascema.managerdomain.web.SetStatusForFileCommand;
import com.zenrelix.ascema.managerdomain.web.UnprocessableDataSliceRequest;
import com.zenrelix.ascema.managerdomain.web.UnprocessableResultsPage;
import com.zenrelix.ascema.managerdomain.web.UpdateIndividualResultsStatusCommand;
import com.zenrelix.ascema.managerdomain.web.results.DataRequest;
import com.zenrelix.ascema.managerdomain.web.results.DataRequestFilter;
import com.zenrelix.ascema.managerpersistence.results.DataPoint;
import com.zenrelix.ascema.managerpersistence.results.DataPointSlice;
import com.zenrelix.ascema.managerservice.controllers.EventHistoryManager;
import com.zenrelix.ascema.managerservice.controllers.results.ResultsManager;
import com.zenrelix.ascema.managerservice.controllers.results.UnprocessableResultsManager;
import com.zenrelix.ascema.managerservice.controllers.results.export.ExportController;
import com.zenrelix.ascema.managerservice.controllers.tasks.JobRunner;
import com.google.gson.Gson;

import java.beans.PropertyEditorSupport;
import java.io.File;
import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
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

/**
 * Spring registers this as a REST controller, so each handler's return value is written straight
 * to the response body, and every path below is relative to /api/results.
 */
@RestController
@RequestMapping("/api/results")
public class ResultsRestService {

    /**
     * Builds export files for both result slices and unprocessable items; only the two export
     * endpoints use it.
     */
    @Autowired
    private ExportController exportController;
    
    /**
     * Main backend for reading result slices, changing statuses, alerting, opening files, fetching
     * single events and unredacting matches.
     */
    @Autowired private ResultsManager resultsManager;
    
    /**
     * Starts confirmation jobs; only the confirm endpoint uses it.
     */
    @Autowired private JobRunner jobRunner;
    
    @Autowired private EventHistoryManager eventHistory;
    
    /**
     * Serves counts and pages of unprocessable items, kept apart from ResultsManager.
     */
    @Autowired private UnprocessableResultsManager unprocessableManager;
    
    /**
     * Used for the missing-principal warnings; the IOException handlers fetch a logger with the
     * same class name instead.
     */
    private final static Logger LOG = Logger.getLogger(ResultsRestService.class.getName());
    
    
    /**
     * Returns one page of the newest results for a single device: key identifies the device, and
     * start and rows page the slice. Statuses arrive as ResultStatus ordinals and are passed on as
     * constant names.
     */
    @PostMapping("/getdevicelatest")
    ResponseEntity<DataPointSlice> getLatestResultsForDevice(@RequestParam("req") DataSliceRequest res)
    {
        List<String> resultStatuses = new ArrayList<>();
        // Ordinals map by position in ResultStatus, so statuses [0, 2] become the names of the
        // first and third constants; an ordinal outside the enum throws
        // ArrayIndexOutOfBoundsException before any lookup runs.
        for(int i:res.getStatuses())
        {
            resultStatuses.add(ResultStatus.values()[i].name());
        }
        // This four-argument filter carries no minimum confidence, unlike the task-based endpoints
        // further down.
        DataRequestFilter filter = new DataRequestFilter(res.getFilterString(),resultStatuses,res.isShowIgnore(),res.isForceRefresh());
        DataRequest dataRequest = DataRequest.buildForDeviceRequest(res.getKey(), res.getStart(), res.getRows(), filter);       
        Optional<DataPointSlice> ret = resultsManager.getLatestResultsForDevice(dataRequest);
        // An empty Optional from the manager is answered with 422 Unprocessable Content and no
        // body.
        if(!ret.isPresent())
            return ResponseEntity.unprocessableContent().build();
        // The 10-second max-age lets clients reuse the page, so a client may keep showing it for
        // up to 10 seconds after a status change.
        return ResponseEntity.ok().cacheControl(CacheControl.maxAge(10, TimeUnit.SECONDS)).body(ret.get());
    }
    
     /**
      * Behaves exactly like getdevicelatest, because it delegates to the same method; only the URL
      * differs.
      */
     @PostMapping("/getdevicelatestadmin")
    ResponseEntity<DataPointSlice> getLatestResultsForDeviceAdmin(@RequestParam("req") DataSliceRequest res)
    {
        return getLatestResultsForDevice(res);
    }
    
    /**
     * Same flow as the device endpoint, except that the key names a cloud user and the request is
     * built with buildForCloudUser.
     */
    @PostMapping("/geto365userlatest")
    ResponseEntity<DataPointSlice> getLatestResultsForUser(@RequestParam("req") DataSliceRequest res)
    {
        List<String> resultStatuses = new ArrayList<>();
        for(int i:res.getStatuses())
        {
            resultStatuses.add(ResultStatus.values()[i].name());
        }
        DataRequestFilter filter = new DataRequestFilter(res.getFilterString(),resultStatuses,res.isShowIgnore(),res.isForceRefresh());
        DataRequest dr = DataRequest.buildForCloudUser(res.getKey(), res.getStart(), res.getRows(), filter);
        Optional<DataPointSlice> ret = resultsManager.getLatestResultsForCloudUser(dr);
        if(!ret.isPresent())
            return ResponseEntity.unprocessableContent().build();
        return ResponseEntity.ok().cacheControl(CacheControl.maxAge(10, TimeUnit.SECONDS)).body(ret.get());
    }
    
    /**
     * Returns the results the manager finds for one file path on a device, filtered like the
     * device slice. Because the manager returns a plain list, this endpoint never answers 422.
     */
    @PostMapping("/getfilelatestfordevice")
    ResponseEntity<List<DataPoint>> getLatestResultsForDeviceForFile(@RequestParam("file") String file ,@RequestParam("req") DataSliceRequest res)
    {
        
        List<String> resultStatuses = new ArrayList<>();
        for(int i:res.getStatuses())
        {
            resultStatuses.add(ResultStatus.values()[i].name());
        }
        DataRequestFilter filter = new DataRequestFilter(res.getFilterString(),resultStatuses,res.isShowIgnore(),res.isForceRefresh());
        DataRequest dataRequest = DataRequest.buildForDeviceRequest(res.getKey(), res.getStart(), res.getRows(), filter);
        List<DataPoint> ret = resultsManager.getLatestResultsForDeviceForFilePath(file,dataRequest);
        return ResponseEntity.ok().cacheControl(CacheControl.maxAge(10, TimeUnit.SECONDS)).body(ret);
        
    }
    
    /**
     * Per-file variant for a cloud user; the file path comes as its own parameter, apart from the
     * JSON request.
     */
    @PostMapping("/getfilelatestforuser")
    ResponseEntity<List<DataPoint>> getLatestResultsForUserForFile(@RequestParam("file") String file ,@RequestParam("req") DataSliceRequest res)
    {
        
        List<String> resultStatuses = new ArrayList<>();
        for(int i:res.getStatuses())
        {
            resultStatuses.add(ResultStatus.values()[i].name());
        }
        DataRequestFilter filter = new DataRequestFilter(res.getFilterString(),resultStatuses,res.isShowIgnore(),res.isForceRefresh());
        DataRequest dr = DataRequest.buildForCloudUser(res.getKey(), res.getStart(), res.getRows(), filter); //key can be user id on these requests
        List<DataPoint> ret = resultsManager.getLatestResultsForCloudUserForFilePath(file, dr);
        return ResponseEntity.ok().cacheControl(CacheControl.maxAge(10, TimeUnit.SECONDS)).body(ret);
        
    }
    
    /**
     * Fetches a finer slice within the given tasks for one key, grouped and paged like /get.
     */
    @PostMapping("/subslice")
    ResponseEntity<List<DataPoint>> getSubSlice(@RequestParam("req") DataSliceRequest res)
    {
        // Like the status and confidence fields, groupby is an ordinal into its enum, so 0 selects
        // the first GroupBy constant and an out-of-range value throws.
        GroupBy gb = GroupBy.values()[res.getGroupby()];
        List<String> resultStatuses = new ArrayList<>();
        for(int i:res.getStatuses())
        {
            resultStatuses.add(ResultStatus.values()[i].name());
        }
        // The minimum confidence is the Confidence constant at this ordinal, and the five-argument
        // filter passes it on.
        Confidence conf = Confidence.values()[res.getMinConfidence()];
        DataRequestFilter filter = new DataRequestFilter(res.getFilterString(),resultStatuses,res.isShowIgnore(),conf,res.isForceRefresh());
        // Arrays.asList wraps the task-id array as a fixed-size list view.
        DataRequest dr = DataRequest.buildForSubSlice(Arrays.asList(res.getTaskIds()),res.getKey(),filter,gb,res.getStart(),res.getRows());
        List<DataPoint> ret = resultsManager.getSubSlice(dr);
        return ResponseEntity.ok().cacheControl(CacheControl.maxAge(10, TimeUnit.SECONDS)).body(ret);
     
    }
    
    /**
     * Main slice query over one or more task instances; it answers 422 when the manager has no
     * slice for the request.
     */
    @PostMapping("/get")
    ResponseEntity<DataPointSlice> getLatestResults(@RequestParam("req") DataSliceRequest res)
    {    
        
        GroupBy gb = GroupBy.values()[res.getGroupby()];
        List<String> resultStatuses = new ArrayList<>();
        for(int i:res.getStatuses())
        {
            resultStatuses.add(ResultStatus.values()[i].name());
        }
        Confidence conf = Confidence.values()[res.getMinConfidence()];
        DataRequestFilter filter = new DataRequestFilter(res.getFilterString(),resultStatuses,res.isShowIgnore(),conf,res.isForceRefresh());
        // Unlike subslice, no key is passed: the request is built from task ids, filter, grouping
        // and paging only.
        DataRequest dr = DataRequest.buildForInstances(Arrays.asList(res.getTaskIds()), filter,gb, res.getStart(), res.getRows());
        Optional<DataPointSlice> ret = resultsManager.getResultsSlice(dr);
        if(!ret.isPresent())
        {
            return ResponseEntity.unprocessableContent().build();
        }
        return ResponseEntity.ok().cacheControl(CacheControl.maxAge(10, TimeUnit.SECONDS)).body(ret.get());

    }
  
    /**
     * Writes the whole filtered result set of the given tasks to a file and streams it back.
     * format is an ExportFormat ordinal, pwd goes to the export controller together with the
     * user's name, and dec asks for encrypted values to be included.
     */
    @PostMapping("/export")
    public ResponseEntity<FileSystemResource> downloadExportFile(Principal principal, @RequestParam("req") DataSliceRequest res, @RequestParam("format") int format, @RequestParam("pwd") String pwd, @RequestParam("dec") boolean decrypt) {
        // getExport needs the caller's name, so an unauthenticated call is refused with 403 before
        // any enum lookup runs.
        if(principal==null)
        {
            LOG.warning("No user in export");
           return ResponseEntity.status(HttpStatus.FORBIDDEN).body(null);
        }
        GroupBy gb = GroupBy.values()[res.getGroupby()];
        ExportFormat formatType = ExportFormat.values()[format];
        List<String> resultStatuses = new ArrayList<>();
        for(int i:res.getStatuses())
        {
            resultStatuses.add(ResultStatus.values()[i].name());
        }
        Confidence conf = Confidence.values()[res.getMinConfidence()];
        DataRequestFilter filter = new DataRequestFilter(res.getFilterString(),resultStatuses,res.isShowIgnore(),conf,res.isForceRefresh());
        // buildForExport takes no start or rows, so the export is not paged even when the JSON
        // request carries paging values.
        DataRequest req = DataRequest.buildForExport(Arrays.asList(res.getTaskIds()),filter,gb);
        // dec alone changes nothing. showEncrypted is set only when the current authentication
        // also holds ROLE_AUDITOR; otherwise the request stays as built and the export still runs.
        if(decrypt)
        {
            // Authorities are read from the thread's security context, because the Principal
            // parameter exposes only a name.
            Authentication auth = SecurityContextHolder.getContext().getAuthentication();
            if(auth!=null && auth.getAuthorities().stream().anyMatch(a -> a.getAuthority().equals("ROLE_AUDITOR")))
            {
                req.setShowEncrypted(true);
            }
        }
        try {
            // A null file and an IOException both fall through to the single 500 response at the
            // end.
            File f = exportController.getExport(principal.getName(), req,formatType, pwd); 
            if (f != null) {
                    FileSystemResource body = new FileSystemResource(f);
                    // The Content-Disposition header carries only the file name, and
                    // FileSystemResource streams the file from disk as the body.
                    return ResponseEntity.ok()
                            .header("Content-Disposition", f.getName())
                            .body(body);       
            }
        } catch (IOException ex) {
            Logger.getLogger(ResultsRestService.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Reached when the export controller returned null or threw IOException.
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(null);
    }
    
      /**
       * Sends a manual alert for the given ids; matchid tells the manager whether the ids are
       * match ids. Calls without a principal are recorded as "unknown".
       */
      @PostMapping("/alertbyid")
       boolean alertById(Principal principal, @RequestParam("ids") Long[] ids, @RequestParam("msg") AlertMsg msg, @RequestParam("matchid") boolean idIsForMatch)
       {
           String name = "unknown";
           if(principal!=null)
           {
               name = principal.getName();
           }
           return resultsManager.alertManually(name, ids, msg, idIsForMatch);

       }
    
      /**
       * Applies a batch of status updates. Each command names a task instance, related searches, a
       * device, a file and a sub-path, plus the matches to change, and the sentto value is passed
       * to the manager with every update.
       */
      @PostMapping("/updatemultiplestatus")
       boolean updateMultipleResultStatus(Principal principal, @RequestParam("username") String username, @RequestParam("sentto") String email, @RequestParam("commands") UpdateIndividualResultsStatusCommand[] commands)
       {
           boolean ret = false;
           String name = "unknown";
            if(principal!=null)
            {
                name = principal.getName();   
            }
           // Each command is applied on its own, so one that fails does not stop the rest. The
           // result is true if at least one update succeeded, and false for an empty array.
           for(UpdateIndividualResultsStatusCommand com : commands)
           {
                List<MatchStored> res =  new ArrayList<>();
                // Matches arrive as Match objects and are converted to the stored form the manager
                // takes.
                for(Match wr : com.getResults())
                {
                    res.add(wr.toPatternMatchResult());
                }
                if(resultsManager.updateSelecteResultStatus(name, email, com.getSearchJobInstanceId(), com.getOtherSearchIds(), com.getDeviceId(), res ,com.getFilePath(),com.getSubPath()))
                    ret = true;
           }
           return ret;
       }
      
      /**
       * Sets one status and one reason on all results of each file named in the commands.
       */
      @PostMapping("/setstatusforfile")
       boolean setStatusForFile(Principal principal, @RequestParam("username") String username, @RequestParam("sentto") String email, @RequestParam("commands") SetStatusForFileCommand[] commands)
       {
           boolean ret = false;
           String name = "unknown";
            if(principal!=null)
            {
                name = principal.getName();   
            }
            // Copying into a HashSet drops commands that are equal under SetStatusForFileCommand's
            // equals and hashCode, so a repeated command is applied once; the iteration order is
            // then unspecified.
            Set<SetStatusForFileCommand> set = new HashSet<>();
            set.addAll(Arrays.asList(commands));
           for(SetStatusForFileCommand ss : set)
           {
                // Status and reason arrive as ordinals into ResultStatus and ResultStatusReason,
                // while the custom reason text passes through unchanged.
                ResultStatus status = ResultStatus.values()[ss.getStatus()];
                ResultStatusReason reason = ResultStatusReason.values()[ss.getReason()];
                ret = resultsManager.setStatusForAllResults(name, email, status, reason, ss.getCustomReason(), ss.getSearchJobInstanceId(), ss.getOtherSearchIds(), ss.getDeviceId(), ss.getFilePath(),ss.getSubPath());
                
           }
           return ret;
       }
       
         
    /**
     * Starts a confirmation job for the given matches. Unlike the other command endpoints, the
     * command is read from the JSON request body rather than from a form parameter.
     */
    @PostMapping(value = "/confirm")
    public ResponseEntity<Boolean> confirm(Principal principal, @RequestBody ConfirmCommand com)
    {

        List<MatchStored> res =  new ArrayList<>();
        for(Match wr : com.getResults())
        {
            res.add(wr.toPatternMatchResult());
        }
        // A call without a principal is attributed to "Device User", not to the "unknown" used by
        // the other endpoints.
        String name = "Device User";
        if(principal!=null)
        {
            name = principal.getName();   
        }
        String [] otherIds = com.getOtherSearchIds();
        // A missing otherSearchIds field is replaced by an empty array, so the job runner never
        // gets null for it.
        if(otherIds==null)
            otherIds = new String[0];
        Optional<TaskInstance> ret = jobRunner.runConfirmCommand(name, com.getSearchInstanceId(),otherIds, com.getPriority(), com.getDeviceId(),res,com.getFilePath(),com.getSubPath());
        // The status is always 200; the body is true only if the job runner returned a task
        // instance.
        return new ResponseEntity<>(ret.isPresent(), HttpStatus.OK);
    }
    
    /**
     * Hands the opening of a file on a device to the manager, always with the last flag set to
     * false.
     */
    @PostMapping("/openfile")
    boolean openFile(@RequestParam("path") String path, @RequestParam("link") String link, @RequestParam("devId") String devId)
    {
        return resultsManager.openFile(path, link, devId, false);
    }

    
    /**
     * Returns the unredacted text of one match as the response body; when the manager finds
     * nothing it returns null, so the client gets no text.
     */
    @GetMapping("/unredact/{id}")
    public String unredact(@PathVariable("id") Long id)
    {
          Optional<String> retOpt = resultsManager.unRedactMatch(id);
          if(retOpt.isEmpty())
              return null;
          return retOpt.get();   
    }
    
    /**
     * Fetches a single event by match id, shaped by the GroupBy ordinal, with isRetrieval passed
     * straight to the manager. A missing match gives 204 No Content.
     */
    @PostMapping("/geteventbyid")
     ResponseEntity<DataPoint> getEventById(@RequestParam("eventId") long matchId, @RequestParam("groupby") int groupby, @RequestParam("isRetrieval") boolean isRetrieval)
     {
        GroupBy gb = GroupBy.values()[groupby];
        Optional<DataPoint> retOpt = resultsManager.getMatch(matchId, gb,isRetrieval);
        if(retOpt.isEmpty())
        {
            return ResponseEntity.status(HttpStatus.NO_CONTENT).body(null);
        }
        else
        {   
            return ResponseEntity.ok().cacheControl(CacheControl.maxAge(10, TimeUnit.SECONDS)).body(retOpt.get());
        }
     }
     
    /**
     * Returns the history lines for one file, identified by device, file path and sub-path, cached
     * for 10 seconds like the slice reads.
     */
    @PostMapping("/historybyfile")
    ResponseEntity<List<String>> getHistory(@RequestParam("deviceId") String deviceId, @RequestParam("filePath") String filePath, @RequestParam("subPath") String subPath)
    {
        List<String> ret = eventHistory.getHistoryForFile(deviceId, filePath, subPath);
        return ResponseEntity.ok().cacheControl(CacheControl.maxAge(10, TimeUnit.SECONDS)).body(ret);
    }
    
    /**
     * Counts unprocessable items for a whole task instance, passing an empty string where a device
     * id would go.
     */
    @GetMapping("/unprocessablecounttask/{taskInstanceId}")
    public long unprocessableCountTask(@PathVariable("taskInstanceId") String taskId)
    {
        return unprocessableManager.getCount(taskId, "");
    }
    
    @GetMapping("/unprocessablecount/{taskInstanceId}/{deviceId}")
    public long unprocessableCount(@PathVariable("taskInstanceId") String taskId,  @PathVariable("deviceId") String deviceId)
    {
        // Turns a null device id into the same empty string the task-only endpoint passes.
        if(deviceId==null)
            deviceId = "";
        return unprocessableManager.getCount(taskId, deviceId);
    }
    
    
    /**
     * Returns one page of unprocessable items, with the filter decoded from JSON by the
     * UnprocessableDataSliceRequest editor.
     */
    @PostMapping("/unprocessable")
    public ResponseEntity<UnprocessableResultsPage> getPaginatedResults( @RequestParam("filter") UnprocessableDataSliceRequest filter) {
        UnprocessableResultsPage res = unprocessableManager.getPageOfResults(filter);
        return ResponseEntity.ok(res);      
    }
    
    /**
     * Export of unprocessable items. It works like the results export, with 403 for a missing
     * principal, an ordinal lookup for the format, and 500 for a null file or an IOException, but
     * the request is passed on as decoded and has no decrypt option.
     */
    @PostMapping("/exportunprocessable")
    public ResponseEntity<FileSystemResource> downloadUnprocessableExportFile(Principal principal, @RequestParam("req") UnprocessableDataSliceRequest req, @RequestParam("format") int format, @RequestParam("pwd") String pwd) {
        if(principal==null)
        {
            LOG.warning("No user in export");
           return ResponseEntity.status(HttpStatus.FORBIDDEN).body(null);
        }
        ExportFormat formatType = ExportFormat.values()[format];
        try {
            File f = exportController.getUnprocessableExport(principal.getName(), req,formatType, pwd); 
            if (f != null) {
                    FileSystemResource body = new FileSystemResource(f);
                    return ResponseEntity.ok()
                            .header("Content-Disposition", f.getName())
                            .body(body);       
            }
        } catch (IOException ex) {
            Logger.getLogger(ResultsRestService.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(null);
    }
    
    
    //parses JSON request parameters into the command and request objects
    
    @InitBinder
    public void initBinder(WebDataBinder dataBinder) {
        // Each editor keeps the last parsed object in its own value field and returns it from
        // getValue, instead of PropertyEditorSupport's own value slot. setAsText runs Gson on the
        // raw parameter text, so malformed JSON makes Gson throw and binding fails.
        PropertyEditorSupport propertyEditorSupport = new PropertyEditorSupport() {
            Object value = null;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                value = new Gson().fromJson(text, UnprocessableDataSliceRequest.class);
            }
        };
        // Editors are registered by type, so every request parameter of this type in this
        // controller is bound through the editor.
        dataBinder.registerCustomEditor(UnprocessableDataSliceRequest.class, propertyEditorSupport);
        
        // The variable is reused, but each assignment creates a new anonymous editor, so the
        // registrations keep separate parsed values.
        propertyEditorSupport = new PropertyEditorSupport() {
            Object value = null;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                value = new Gson().fromJson(text, Match.class);
            }
        };
        // Binds standalone Match parameters. Matches nested inside the command arrays are decoded
        // by the array editors' own Gson call, not by this editor.
        dataBinder.registerCustomEditor(Match.class, propertyEditorSupport);
        
        propertyEditorSupport = new PropertyEditorSupport() {
            Object value = null;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                value = new Gson().fromJson(text, ConfirmCommand.class);
            }
        };
        dataBinder.registerCustomEditor(ConfirmCommand.class, propertyEditorSupport);
        
        propertyEditorSupport = new PropertyEditorSupport() {
            Object value = null;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                value = new Gson().fromJson(text, DataSliceRequest.class);
            }
        };
        // Decodes the req parameter shared by the slice, per-file, subslice and export endpoints.
        dataBinder.registerCustomEditor(DataSliceRequest.class, propertyEditorSupport);
        
         propertyEditorSupport = new PropertyEditorSupport() {
            Object value = null;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                // Array types need their own editor: the whole parameter is one JSON array,
                // decoded in a single call.
                value = new Gson().fromJson(text, UpdateIndividualResultsStatusCommand[].class);
            }
        };
        dataBinder.registerCustomEditor(UpdateIndividualResultsStatusCommand[].class, propertyEditorSupport);
        
        
         propertyEditorSupport = new PropertyEditorSupport() {
            Object value = null;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                value = new Gson().fromJson(text, AlertMsg.class);
            }
        };
        // Decodes the msg parameter of alertbyid.
        dataBinder.registerCustomEditor(AlertMsg.class, propertyEditorSupport);
        
        propertyEditorSupport = new PropertyEditorSupport() {
            Object value = null;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                // Decodes the JSON array that setStatusForFile then reduces to distinct commands.
                value = new Gson().fromJson(text, SetStatusForFileCommand[].class);
            }
        };
        dataBinder.registerCustomEditor(SetStatusForFileCommand[].class, propertyEditorSupport);
            
      
    }
       
}
