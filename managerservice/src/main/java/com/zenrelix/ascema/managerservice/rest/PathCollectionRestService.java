/*
 * Serves editing of named path collections. It answers containment questions about one host/path
 * against a submitted list, and builds a merged list by inserting or saving paths. It stores,
 * fetches, lists and deletes collections through PathCollectionController. Submitted lists become
 * HostAndPath entries in an ActionIgnorePaths, which does the containment logic. Each returned
 * collection carries an in-use flag, found by scanning the non-ephemeral task templates in
 * TaskStore. lookup builds paths from stored search results for an actionable id.
 */
package com.zenrelix.ascema.managerservice.rest;

import com.zenrelix.ascema.endpointcommon.domain.actions.ActionIgnorePaths;
import com.zenrelix.ascema.endpointcommon.domain.actions.HostAndPath;
import com.zenrelix.ascema.managerdomain.domain.PathCollection;
import com.zenrelix.ascema.managerdomain.domain.SearchResultStored;
import com.zenrelix.ascema.managerdomain.domain.TaskTemplate;
import com.zenrelix.ascema.managerdomain.web.WebHostAndPath;
import com.zenrelix.ascema.managerdomain.web.WebPathCollection;
import com.zenrelix.ascema.managerpersistence.TaskStore;
import com.zenrelix.ascema.managerservice.controllers.PathCollectionController;
import com.zenrelix.ascema.managerservice.controllers.results.ResultsManager;
import com.google.gson.Gson;

import java.beans.PropertyEditorSupport;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/pathcollection")
public class PathCollectionRestService {

    private static final Logger LOG = Logger.getLogger(
            PathCollectionRestService.class.getName());

    @Autowired
    private PathCollectionController controller;

    @Autowired
    private TaskStore taskStore;

    @Autowired
    private ResultsManager resultsManager;

    /**
     * Gson instances are thread-safe, so this one serves the path parameter and the array editors
     * for all requests.
     */
    private Gson gson = new Gson();

    @PostMapping("/iscontained")
    public final boolean alreadyContained(
            @RequestParam("path") String whpAsString,
            @RequestParam("paths") WebHostAndPath[] paths) {
        // The single path arrives as a JSON string and is converted here, while paths is already
        // an array through the editor from initBinder; malformed JSON makes fromJson throw.
        WebHostAndPath whp = gson.fromJson(whpAsString, WebHostAndPath.class);
        HostAndPath hp = new HostAndPath(whp.getHost(), whp.getPath());
        ActionIgnorePaths aip = new ActionIgnorePaths();
        for (WebHostAndPath s : paths) {
            aip.add(new HostAndPath(s.getHost(), s.getPath()));
        }
        // True when the list already covers the path, as ActionIgnorePaths decides.
        return aip.alreadyContained(hp);
    }

    @PostMapping("/havecontained")
    public final boolean haveContained(
            @RequestParam("path") String whpAsString,
            @RequestParam("paths") WebHostAndPath[] paths) {
        WebHostAndPath whp = gson.fromJson(whpAsString, WebHostAndPath.class);
        ActionIgnorePaths aip = new ActionIgnorePaths();
        HostAndPath hp = new HostAndPath(whp.getHost(), whp.getPath());
        for (WebHostAndPath s : paths) {
            aip.add(new HostAndPath(s.getHost(), s.getPath()));
        }
        // The reverse test: whether the given path covers any listed entry, as ActionIgnorePaths
        // defines it.
        return aip.haveContainedBy(hp);
    }

    @PostMapping("/lookup")
    public final Set<HostAndPath> lookup(@RequestParam("id") String id) {
        // A set, so several results with the same device and file path give one entry, by
        // HostAndPath equality.
        Set<HostAndPath> ret = new HashSet<>();
        for (SearchResultStored srs : resultsManager.getResultsForActionableId(id)) {
            ret.add(new HostAndPath(srs.getDeviceName(), srs.getFilePath()));
        }
        return ret;
    }

    @PostMapping("/insertpath")
    public final Set<HostAndPath> insertPath(
            @RequestParam("path") String whpAsString,
            @RequestParam("paths") WebHostAndPath[] paths) {
        // The TreeSet sorts the input and drops entries that compare equal, so ActionIgnorePaths
        // starts from an ordered list with no duplicates.
        TreeSet<HostAndPath> ordered = new TreeSet<>();
        ordered.addAll(Arrays.asList(paths).stream().map(a
                -> new HostAndPath(a.getHost(), a.getPath())).collect(Collectors.toList()));
        ActionIgnorePaths aip = new ActionIgnorePaths(ordered);
        WebHostAndPath whp = gson.fromJson(whpAsString, WebHostAndPath.class);
        HostAndPath hp = new HostAndPath(whp.getHost(), whp.getPath());
        // Only computes the merged list for the caller; nothing is persisted here.
        aip.addRemovingContainedBy(hp);
        return aip.getPaths();
    }

    @PostMapping("/delete")
    public boolean delete(@RequestParam("name") String name) {
        // Returns true whether or not a collection with that name existed.
        controller.deleteByName(name);
        return true;
    }

    @PostMapping("/exists")
    public boolean exists(@RequestParam("name") String name) {
        return controller.existsByName(name);
    }

    @RequestMapping(value = "/getall")
    public List<WebPathCollection> getAll() {
        List<WebPathCollection> ret = new ArrayList<>();
        for (PathCollection stored : controller.getAllLists()) {
            // Each collection triggers a full scan of the task templates in isInUse, so the cost
            // grows with collections times templates.
            ret.add(new WebPathCollection(stored, isInUse(stored.getDisplayName())));
        }
        // Sorting relies on the natural ordering of WebPathCollection.
        Collections.sort(ret);
        return ret;
    }

    @PostMapping("/getbyname")
    public ResponseEntity<WebPathCollection> getByName(@RequestParam("name") String name) {
        Optional<PathCollection> opt = controller.getByName(name);
        if (opt.isEmpty()) {
            // An unknown name gives 404 with an empty body.
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(null);
        }
        return new ResponseEntity(new WebPathCollection(opt.get(),
                isInUse(name)), HttpStatus.OK);
    }

    /**
     * A collection counts as in use when any non-ephemeral template names it as its ignore-paths
     * list. Templates with no such name are skipped, and the match is exact and case-sensitive.
     */
    private boolean isInUse(String name) {
        for (TaskTemplate tt : taskStore.getAllNonEphemeralTemplates()) {
            if ((tt.getActionIgnorePathsName() != null)) {
                if (tt.getActionIgnorePathsName().equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    @PostMapping("/save")
    public WebPathCollection saveOrUpdate(
            Principal principal, // injected by the framework - logged in user
            @RequestParam("name") String displayname,
            @RequestParam("paths") WebHostAndPath[] paths) {
        // Without an authenticated principal, the creator is recorded as unknown.
        String name = "unknown";
        if (principal != null) {
            name = principal.getName();
        }

        // server side check
        if (displayname == null || displayname.isEmpty()) {
            // A blank name gets a null response rather than an error status.
            LOG.warning("Empty display name in create path collection");
            return null;
        }

        ActionIgnorePaths aip = new ActionIgnorePaths();
        for (WebHostAndPath whp : paths) {
            HostAndPath s = new HostAndPath(whp.getHost(), whp.getPath());
            // Paths already covered by earlier entries are skipped, and the rest are added with
            // the entries they cover removed, so input order does not leave redundant entries.
            if (!aip.alreadyContained(s)) {
                aip.addRemovingContainedBy(s);
            }
        }
        LOG.log(Level.INFO, "path collection {0} created by {1}",
                new Object[]{displayname, name});
        // createOrUpdate receives the merged list, and the in-use flag of the response is looked
        // up by display name.
        return new WebPathCollection(controller.createOrUpdate(displayname, name,
                aip.getPaths()), isInUse(displayname));
    }

    /**
     * Used to unmarshall JSON request parameters
     *
     * @param dataBinder the web binding data
     */
    @InitBinder
    public void initBinder(WebDataBinder dataBinder) {
        dataBinder.registerCustomEditor(WebPathCollection.class, new PropertyEditorSupport() {

            Object value;

            @Override
            public java.lang.Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws java.lang.IllegalArgumentException {
                value = gson.fromJson(text, WebPathCollection.class);
            }
        });
        // Turns the paths request parameter, sent as a JSON array, into WebHostAndPath[] for the
        // handlers above; like the editor before it, it keeps the last parsed value for getValue.
        dataBinder.registerCustomEditor(WebHostAndPath[].class, new PropertyEditorSupport() {

            Object value;

            @Override
            public java.lang.Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws java.lang.IllegalArgumentException {
                value = gson.fromJson(text, WebHostAndPath[].class);
            }
        });
    }

}
