/*
 * Exposes HTTP endpoints under /api/subsearch for sub-searches nested beneath a retrieval task
 * instance. It lists them as a tree of templates, checks template names, starts a new search or
 * repo-creation step, and pages through result slices. The two create endpoints share one shape:
 * refuse when the license has expired, take the caller's name from the Principal, attach under
 * another sub-search or directly under the instance, then hand the created task to
 * SubSearchManager. The slice endpoints take their whole request as one JSON parameter, which
 * initBinder turns into an object before the handler runs.
 */
package com.zenrelix.ascema.managerservice.rest;

import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.EndpointSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.managerdomain.domain.SubRepoTask;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerdomain.dto.GroupBy;
import com.zenrelix.ascema.managerdomain.web.SearchFilter;
import com.zenrelix.ascema.managerpersistence.ClassificationLabelStore;
import com.zenrelix.ascema.managerpersistence.ContextWordStore;
import com.zenrelix.ascema.managerpersistence.FileExtensionStore;
import com.zenrelix.ascema.managerpersistence.results.DataPoint;
import com.zenrelix.ascema.managerpersistence.results.DataPointSlice;
import com.zenrelix.ascema.managerservice.controllers.patterns.PatternService;
import com.zenrelix.ascema.managerservice.controllers.retrieval.SubSearchManager;
import com.zenrelix.ascema.managerservice.controllers.retrieval.SubTaskCreator;
import com.zenrelix.ascema.managerservice.controllers.tasks.TaskManager;
import com.zenrelix.ascema.managerservice.license.LicenseManager;
import com.zenrelix.ascema.managerservice.rest.requests.retrieval.CreateRepoCommand;
import com.zenrelix.ascema.managerservice.rest.requests.retrieval.SubRepoTemplate;
import com.zenrelix.ascema.managerservice.rest.requests.retrieval.SubSearchDataSliceRequest;
import com.google.gson.Gson;

import java.beans.PropertyEditorSupport;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/subsearch")
public class SubSearchRestService
{

    /**
     * Used only to log requests refused because the license has expired.
     */
    private static final Logger LOG = Logger.getLogger(SubSearchRestService.class.getName());

    @Autowired
    private SubSearchManager subSearchManager;
    @Autowired
    private PatternService patternService;
    @Autowired
    private FileExtensionStore fileExtManager;
    @Autowired
    private SubTaskCreator creator;
    @Autowired
    private LicenseManager licenseManager;
    @Autowired
    private ContextWordStore contextWords;
    @Autowired
    private ClassificationLabelStore classificationLabelsStore;

    /**
     * Returns the parent instance's sub-repo tasks as a forest: each template is linked under its
     * parent, and only templates with an empty parent id come back as roots, with descendants
     * reachable through getChildren.
     */
    @RequestMapping("/templates/{id}")
    List<SubRepoTemplate> getTemplates(@PathVariable("id") String taskInstanceId)
    {
        List<SubRepoTemplate> ret = new ArrayList<>();
        // An unknown instance id yields an empty list rather than an error.
        Optional<TaskInstance> parentRetrievalTask = subSearchManager.getSubSearchTasksParentForInstance(taskInstanceId);
        if(parentRetrievalTask.isEmpty())
        {
            return Collections.emptyList();
        }
        // Every template built below is constructed with this same command of the parent instance.
        BaseCommand parentBaseCommand = parentRetrievalTask.get().getCommand();
        for(SubRepoTask task : parentRetrievalTask.get().getsubRepoTasks())
        {
            ret.add(new SubRepoTemplate(task, patternService, parentBaseCommand));
        }

        // attach each template to its parent and return only the top-level ones
        Map<String, SubRepoTemplate> lookup = new HashMap<>();
        // Keyed by template id; if two tasks share an id, the later one replaces the earlier, and
        // only the later one is linked or returned.
        ret.forEach(x-> lookup.put(x.getId(), x));
        lookup.values().forEach(item->{
            // Example: tasks A (parent ""), B (parent A) and C (parent B) give A.children=[B] and
            // B.children=[C], and the result is just [A].
            if(lookup.containsKey(item.getParentSubRepoTaskId())){
                SubRepoTemplate proposedParent = lookup.get(item.getParentSubRepoTaskId());
                proposedParent.getChildren().add(item);
            }
        });
        // Roots come back in HashMap iteration order, which is not fixed.
        return lookup.values().stream().filter(x->x.getParentSubRepoTaskId().isEmpty()).collect(Collectors.toList());
    }

    /**
     * True when the parent task already has a template with this name, so a client can check
     * before submitting one.
     */
    @GetMapping(value = "/check/{parentTaskId}/{name}")
    public boolean exists(@PathVariable("parentTaskId") String parentTaskId, @PathVariable("name") String name)
    {
        return subSearchManager.templateExists(parentTaskId, name);
    }

    /**
     * Validity comes from TaskManager's static rule alone; nothing is stored or looked up.
     */
    @PostMapping(value = "/valid")
    public boolean validName(@RequestParam("name") String templatename)
    {
        return TaskManager.isValidTemplateName(templatename);
    }
    
    @PostMapping(value = "/template/runsearch")
    public ResponseEntity<SubRepoTemplate> runsearch(Principal principal, @RequestBody SubRepoTemplate s)
    {
        // Answers 406 with an empty body before anything is created, so an expired license leaves
        // no partial task behind.
        if(licenseManager.isExpired())
        {
            LOG.warning("License expired - not creating search");
            return ResponseEntity.status(HttpStatus.NOT_ACCEPTABLE).body(null);
        }
        // Requests without an authenticated principal are still accepted and recorded under
        // "unknown".
        String name = "unknown";
        if(principal != null)
            name = principal.getName();
        // Both filters are converted before branching; the common filter is resolved against the
        // file-extension, context-word and classification-label stores.
        EndpointSearchConfiguration config = s.getFilter().toConfig();
        SearchFilterCommon common =  s.getCommon().toSearchFilterCommon(fileExtManager, contextWords, classificationLabelsStore);
        Optional<SubRepoTask> task;
        // A non-null, non-empty parent sub-repo id nests the new search under that sub-search;
        // null or "" attaches it directly to the retrieval instance.
        if (s.getParentSubRepoTaskId() != null && !s.getParentSubRepoTaskId().isEmpty())
        {
            task = creator.addSubSearchToSubSearch(name, config, common, s.getName(), s.getRetrievalTaskInstanceId(), s.getParentSubRepoTaskId());
        }
        else
        {
            task = creator.addSubSearchToInstance(name, config, common, s.getName(), s.getRetrievalTaskInstanceId());
        }
        // An empty result from the creator is reported as 404, and no repo build is started.
        if(!task.isPresent()) return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        SubRepoTemplate t = new SubRepoTemplate(task.get(), patternService);
        // The build runs only after the task exists; its return value is not used, so the response
        // carries just the template of the new task.
        subSearchManager.createRepoFromSearch(task.get());
        return new ResponseEntity<>(t, HttpStatus.OK);
    }

    @PostMapping(value = "/template/runcreaterepo")
    public ResponseEntity<SubRepoTemplate> runcreaterepo(Principal principal, @RequestBody CreateRepoCommand s)
    {
        if(licenseManager.isExpired())
        {
            LOG.warning("License expired - not creating repo");
            return ResponseEntity.status(HttpStatus.NOT_ACCEPTABLE).body(null);
        }
        String name = "unknown";
        if(principal != null)
            name = principal.getName();
        Optional<SubRepoTask> task;
        // Same nesting rule as runsearch: a non-empty parent id nests under that sub-search,
        // otherwise the task goes directly on the instance.
        if (s.getParentSubRepoTaskId() != null && !s.getParentSubRepoTaskId().isEmpty())
        {
            // The chosen repo paths and the select-all flag are passed to the creator unchanged.
            task = creator.addCreateRepoTaskToSubSearch(name,s.getRepoPaths(), s.isSelectAll(),s.getName(), s.getInstanceId(), s.getParentSubRepoTaskId());
        }
        else
        {
            task = creator.addCreateRepoTaskToInstance(name,s.getRepoPaths(),s.isSelectAll(),s.getName(), s.getInstanceId());
        }
        if (!task.isPresent() ) return new ResponseEntity<>(HttpStatus.NOT_FOUND);

        SubRepoTemplate t = new SubRepoTemplate(task.get(), patternService);
        // Here the repo is built from an existing repo, where runsearch builds it from a search.
        subSearchManager.createRepoFromRepo(task.get());
        return new ResponseEntity<>(t, HttpStatus.OK);
    }

    @PostMapping(value = "/subslice")
    ResponseEntity<List<DataPoint>> getSubSlice(@RequestParam("req") SubSearchDataSliceRequest res)
    {
        // groupby is an ordinal into GroupBy.values(): 0 selects the first constant, and a value
        // outside 0..length-1 throws ArrayIndexOutOfBoundsException before the manager is called.
        GroupBy gb = GroupBy.values()[res.getGroupby()];
        List<DataPoint> ret = subSearchManager.getSubSlice(res.getTaskInstanceId(), res.getSubSearchTaskId(), res.getKey(), res.getFilterString(), gb, res.getStart(), res.getRows());
        // Clients and caches may reuse this response for 10 seconds.
        return ResponseEntity.ok().cacheControl( CacheControl.maxAge( 10,TimeUnit.SECONDS  ) ).body( ret );
    }

    @PostMapping(value = "/get")
    ResponseEntity<DataPointSlice> getLatestResults(@RequestParam("req") SubSearchDataSliceRequest res)
    {
        GroupBy gb = GroupBy.values()[res.getGroupby()];
        // forceRefresh is passed on to the manager along with the same paging and grouping values
        // as getSubSlice.
        Optional<DataPointSlice> ret = subSearchManager.getResultsSlice(res.isForceRefresh(), res.getTaskInstanceId(), res.getSubSearchTaskId(), res.getFilterString(), gb, res.getStart(), res.getRows());
        if(!ret.isPresent())
        {
            // When the manager returns no slice, the client gets 422 with an empty body.
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(null);
        }
        return ResponseEntity.ok().cacheControl( CacheControl.maxAge( 10,TimeUnit.SECONDS  ) ).body(ret.get());
    }

    // request parameters arrive as JSON text and are parsed with Gson
    @InitBinder
    public void initBinder( WebDataBinder dataBinder )
    {
        // Each editor keeps the parsed object in its own field; Spring calls setAsText with the
        // raw parameter string and then reads the result back through getValue.
        dataBinder.registerCustomEditor( SearchFilter.class, new PropertyEditorSupport() {
            Object value;

            @Override
            public Object getValue()
            {
                return value;
            }

            @Override
            public void setAsText( String text ) throws IllegalArgumentException
            {
                // A new Gson is made per call; malformed JSON surfaces as Gson's runtime parse
                // exception rather than IllegalArgumentException.
                value = new Gson().fromJson(text, SearchFilter.class);
            }
        } );
        // This editor feeds the req parameter of getSubSlice and getLatestResults.
        dataBinder.registerCustomEditor( SubSearchDataSliceRequest.class, new PropertyEditorSupport() {
            Object value;

            @Override
            public Object getValue()
            {
                return value;
            }

            @Override
            public void setAsText( String text ) throws IllegalArgumentException
            {
                value = new Gson().fromJson(text, SubSearchDataSliceRequest.class);
            }
        } );
        // This editor and the next apply only when these types are bound from request parameters;
        // runsearch and runcreaterepo read them from the request body, which is converted without
        // property editors.
        dataBinder.registerCustomEditor( SubRepoTemplate.class, new PropertyEditorSupport() {
            Object value;

            @Override
            public Object getValue()
            {
                return value;
            }

            @Override
            public void setAsText( String text ) throws IllegalArgumentException
            {
                value = new Gson().fromJson(text, SubRepoTemplate.class);
            }
        } );
        dataBinder.registerCustomEditor( CreateRepoCommand.class, new PropertyEditorSupport() {
            Object value;

            @Override
            public Object getValue()
            {
                return value;
            }

            @Override
            public void setAsText( String text ) throws IllegalArgumentException
            {
                value = new Gson().fromJson(text, CreateRepoCommand.class);
            }
        } );
    }

}
