/*
 * Exposes the /api/subsearch endpoints for building nested sub-searches and repo-creation tasks
 * under a retrieval task instance, listing them as a tree and reading paged result slices. The two
 * creation endpoints share one flow: refuse on an expired license, take the caller's name, choose
 * the instance-level or nested creator method by parent id, then build the response template and
 * start the work through SubSearchManager. The slice endpoints take a single "req" parameter
 * holding JSON text, which the Gson-backed editors registered in initBinder turn into request
 * objects.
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
public class SubSearchRestService {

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
	 * Rebuilds the sub-task tree from the parent's flat task list: each template is indexed by id,
	 * attached to the template whose id equals its parent id, and only those with an empty parent
	 * id are returned. For tasks A (parent ""), B (parent A) and C (parent B), the result is [A],
	 * with B under A and C under B. Child order follows HashMap iteration. A task whose non-empty
	 * parent id matches no template ends up neither attached nor returned.
	 */
	@RequestMapping("/templates/{id}")
	List<SubRepoTemplate> getTemplates(@PathVariable("id") String taskInstanceId) {
		List<SubRepoTemplate> ret = new ArrayList<>();

		Optional<TaskInstance> parentRetrievalTask = subSearchManager
				.getSubSearchTasksParentForInstance(taskInstanceId);
		// An unknown instance yields an empty list and a normal response, not an error status.
		if (parentRetrievalTask.isEmpty()) {
			return Collections.emptyList();
		}
		BaseCommand parentBaseCommand = parentRetrievalTask.get().getCommand();
		for (SubRepoTask task : parentRetrievalTask.get().getsubRepoTasks()) {
			// Each template here gets the parent task's command, unlike the two-argument
			// constructor used when a single task is returned.
			ret.add(new SubRepoTemplate(task, patternService, parentBaseCommand));
		}
		// attach each template to its parent, then return only the roots
		Map<String, SubRepoTemplate> lookup = new HashMap<>();
		ret.forEach(x -> lookup.put(x.getId(), x));
		lookup.values().forEach(item -> {
			if (lookup.containsKey(item.getParentSubRepoTaskId())) {
				var proposedParent = lookup.get(item.getParentSubRepoTaskId());
				proposedParent.getChildren().add(item);
			}
		});
		var topLevelOnly = lookup.values().stream().filter(x -> x.getParentSubRepoTaskId().isEmpty())
				.collect(Collectors.toList());

		return topLevelOnly;
	}

	@GetMapping("/check/{parentTaskId}/{name}")
	public boolean exists(@PathVariable("parentTaskId") String parentTaskId, @PathVariable("name") String name) {
		return subSearchManager.templateExists(parentTaskId, name);
	}

	/**
	 * The name arrives as a request parameter and is checked only by TaskManager's static rule;
	 * nothing is stored.
	 */
	@PostMapping(value = "/valid")
	public boolean validName(@RequestParam("name") String templatename) {
		return TaskManager.isValidTemplateName(templatename);
	}

	@PostMapping(value = "/template/runsearch")
	public ResponseEntity<SubRepoTemplate> runsearch(Principal principal,
			@RequestBody SubRepoTemplate s) {
		// The license is checked before any conversion or creation, so an expired license returns
		// 406 with a null body and creates nothing.
		if (licenseManager.isExpired()) {
			LOG.warning("License expired - not creating search");
			return ResponseEntity.status(HttpStatus.NOT_ACCEPTABLE).body(null);
		}
		// Anonymous requests are recorded under "unknown" as the creating user.
		var name = "unknown";
		if (principal != null) {
			name = principal.getName();
		}
		// The common filter part is resolved against the file-extension, context-word and
		// classification-label stores before the task is created.
		EndpointSearchConfiguration config = s.getFilter().toConfig();
		SearchFilterCommon common = s.getCommon().toSearchFilterCommon(fileExtManager, contextWords,
				classificationLabelsStore);
		Optional<SubRepoTask> task;
		// A null or empty parent id attaches the new sub-search directly to the retrieval
		// instance; otherwise it is nested under the given sub-search.
		if (s.getParentSubRepoTaskId() == null || s.getParentSubRepoTaskId().isEmpty()) {
			task = creator.addSubSearchToInstance(name, config, common, s.getName(), s.getRetrievalTaskInstanceId());
		} else {
			task = creator.addSubSearchToSubSearch(name, config, common, s.getName(),
					s.getRetrievalTaskInstanceId(), s.getParentSubRepoTaskId());
		}
		// When the creator returns no task, the endpoint answers 404 and starts nothing.
		if (!task.isPresent()) {
			return new ResponseEntity(HttpStatus.NOT_FOUND);
		}
		// The response template is built first; the search is then started from the stored task.
		SubRepoTemplate t = new SubRepoTemplate(task.get(), patternService);
		subSearchManager.createRepoFromSearch(task.get());
		return new ResponseEntity<SubRepoTemplate>(t, HttpStatus.OK);

	}

	/**
	 * Follows the same license, user and parent-selection steps as runsearch, but creates a repo
	 * from explicit paths or a select-all flag and starts it with createRepoFromRepo.
	 */
	@PostMapping(value = "/template/runcreaterepo")
	public ResponseEntity<SubRepoTemplate> runcreaterepo(Principal principal,
			@RequestBody CreateRepoCommand s) {
		if (licenseManager.isExpired()) {
			LOG.warning("License expired - not creating repo");
			return ResponseEntity.status(HttpStatus.NOT_ACCEPTABLE).body(null);
		}
		var name = "unknown";
		if (principal != null) {
			name = principal.getName();
		}
		Optional<SubRepoTask> task;
		if (s.getParentSubRepoTaskId() == null || s.getParentSubRepoTaskId().isEmpty()) {
			task = creator.addCreateRepoTaskToInstance(name, s.getRepoPaths(), s.isSelectAll(), s.getName(),
					s.getInstanceId());
		} else {
			task = creator.addCreateRepoTaskToSubSearch(name, s.getRepoPaths(), s.isSelectAll(), s.getName(),
					s.getInstanceId(), s.getParentSubRepoTaskId());
		}
		if (!task.isPresent()) {
			return new ResponseEntity(HttpStatus.NOT_FOUND);
		}
		SubRepoTemplate t = new SubRepoTemplate(task.get(), patternService);
		subSearchManager.createRepoFromRepo(task.get());
		return new ResponseEntity<SubRepoTemplate>(t, HttpStatus.OK);

	}

	@PostMapping(value = "/subslice")
	ResponseEntity<List<DataPoint>> getSubSlice(@RequestParam("req") SubSearchDataSliceRequest res) {
		// The groupby value is used as an index into GroupBy's declaration order, so 0 picks the
		// first constant. An index outside that range throws ArrayIndexOutOfBoundsException.
		GroupBy gb = GroupBy.values()[res.getGroupby()];
		List<DataPoint> ret = subSearchManager.getSubSlice(res.getTaskInstanceId(), res.getSubSearchTaskId(),
				res.getKey(), res.getFilterString(),
				gb, res.getStart(), res.getRows());
		// Clients may reuse the slice for 10 seconds (Cache-Control max-age=10).
		return ResponseEntity.ok().cacheControl(CacheControl.maxAge(10, TimeUnit.SECONDS))
				.body(ret);
	}

	@PostMapping(value = "/get")
	ResponseEntity<DataPointSlice> getLatestResults(
			@RequestParam("req") SubSearchDataSliceRequest res) {
		GroupBy gb = GroupBy.values()[res.getGroupby()];
		// forceRefresh is passed through to the manager; it decides whether cached results are
		// recomputed.
		Optional<DataPointSlice> ret = subSearchManager.getResultsSlice(res.isForceRefresh(),
				res.getTaskInstanceId(), res.getSubSearchTaskId(), res.getFilterString(),
				gb, res.getStart(), res.getRows());
		// A missing slice is reported as 422 rather than 404.
		if (!ret.isPresent()) {
			return ResponseEntity.unprocessableContent().build();
		}
		return ResponseEntity.ok().cacheControl(CacheControl.maxAge(10, TimeUnit.SECONDS))
				.body(ret.get());
	}

	@InitBinder
	public void initBinder(WebDataBinder dataBinder) {
		dataBinder.registerCustomEditor(SearchFilter.class, new PropertyEditorSupport() {
			Object value;

			@Override
			public Object getValue() {
				return value;
			}

			@Override
			public void setAsText(String text) throws IllegalArgumentException {
				// A new Gson instance is created on every parse; the result is whatever Gson maps
				// from the text's fields, with absent fields left at their defaults.
				value = (new Gson()).fromJson(text, SearchFilter.class);
			}
		});
		dataBinder.registerCustomEditor(SubSearchDataSliceRequest.class, new PropertyEditorSupport() {
			Object value;

			@Override
			public Object getValue() {
				return value;
			}

			@Override
			public void setAsText(String text) throws IllegalArgumentException {
				value = (new Gson()).fromJson(text, SubSearchDataSliceRequest.class);
			}
		});
		dataBinder.registerCustomEditor(SubRepoTemplate.class, new PropertyEditorSupport() {
			Object value;

			@Override
			public Object getValue() {
				return value;
			}

			@Override
			public void setAsText(String text) throws IllegalArgumentException {
				value = (new Gson()).fromJson(text, SubRepoTemplate.class);
			}
		});
		dataBinder.registerCustomEditor(CreateRepoCommand.class, new PropertyEditorSupport() {
			Object value;

			@Override
			public Object getValue() {
				return value;
			}

			@Override
			public void setAsText(String text) throws IllegalArgumentException {
				value = (new Gson()).fromJson(text, CreateRepoCommand.class);
			}
		});
	}
}
