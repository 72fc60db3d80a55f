/*
 * Serves the unified-search part of the REST API under /api/unified: job templates, the task
 * instances run from them, per-device job control, and run schedules. To create a template, the
 * posted UnifiedSearchJobTemplate is turned into a UnifiedSearchConfiguration, wrapped in a
 * SearchCommand and stored through TaskManager. Running a template asks JobRunner for a
 * TaskInstance, which is sent back wrapped in a UnifiedSearchJobInstance view. The controller
 * keeps no request state of its own and only delegates to injected services. A template must exist
 * before it can be run, and an expired license blocks both creating and running.
 */
package com.zenrelix.ascema.managerservice.rest;

import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.JobState;
import com.zenrelix.ascema.endpointcommon.domain.SearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.actions.ActionCollection;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.UnifiedSearchConfiguration;
import com.zenrelix.ascema.managerdomain.domain.JobDeviceState;
import com.zenrelix.ascema.managerdomain.domain.Schedule;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerdomain.domain.TaskTemplate;
import com.zenrelix.ascema.managerdomain.dto.DTOPatternCount;
import com.zenrelix.ascema.managerdomain.web.RunCommand;
import com.zenrelix.ascema.managerdomain.web.SearchFilter;
import com.zenrelix.ascema.managerdomain.web.SearchStateSummary;
import com.zenrelix.ascema.managerdomain.web.SearchStateSummaryCollection;
import com.zenrelix.ascema.managerdomain.web.SmallDetails;
import com.zenrelix.ascema.managerdomain.web.WebSchedule;
import com.zenrelix.ascema.managerpersistence.ClassificationLabelStore;
import com.zenrelix.ascema.managerpersistence.ContextWordStore;
import com.zenrelix.ascema.managerpersistence.FileExtensionStore;
import com.zenrelix.ascema.managerpersistence.IDataPointRepo;
import com.zenrelix.ascema.managerservice.controllers.PathCollectionController;
import com.zenrelix.ascema.managerservice.controllers.SchedulingService;
import com.zenrelix.ascema.managerservice.controllers.devices.DeviceService;
import com.zenrelix.ascema.managerservice.controllers.patterns.PatternService;
import com.zenrelix.ascema.managerservice.controllers.tasks.JobRunner;
import com.zenrelix.ascema.managerservice.controllers.tasks.JobStateUpdater;
import com.zenrelix.ascema.managerservice.controllers.tasks.TaskManager;
import com.zenrelix.ascema.managerservice.license.LicenseManager;
import com.zenrelix.ascema.managerservice.rest.requests.alfresco.AlfrescoSearchFilter;
import com.zenrelix.ascema.managerservice.rest.requests.atlassian.AtlassianSearchFilter;
import com.zenrelix.ascema.managerservice.rest.requests.o365.O365SearchFilter;
import com.zenrelix.ascema.managerservice.rest.requests.tasks.UnifiedSearchJobInstance;
import com.zenrelix.ascema.managerservice.rest.requests.tasks.UnifiedSearchJobTemplate;
import com.google.gson.Gson;

import java.beans.PropertyEditorSupport;
import java.security.Principal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/unified")
public class UnifiedSearchRestService
{
   private static final Logger LOG = Logger.getLogger(UnifiedSearchRestService.class.getName());

   /**
    * Used here only as a constructor argument when building UnifiedSearchJobInstance views.
    */
   @Autowired
   private DeviceService endpointController;
   @Autowired
   private TaskManager taskManager;
   @Autowired
   private JobRunner jobRunner;
   @Autowired
   @Lazy
   JobStateUpdater jobStateUpdater;
   /**
    * This store, contextWords and classificationLabelsStore are used only by add, which passes
    * them to toConfig.
    */
   @Autowired
   private FileExtensionStore fileExtManager;
   @Autowired
   private SchedulingService scheduler;
   @Autowired
   private PatternService patternService;
   /**
    * Checked only by add and run. Both return 406 NOT_ACCEPTABLE while isExpired is true.
    */
   @Autowired
   private LicenseManager licenseManager;
   /**
    * Used only for the per-instance pattern totals.
    */
   @Autowired
   private IDataPointRepo dpRepo;
   /**
    * Used only when attaching an ignore-paths collection to a template.
    */
   @Autowired
   private PathCollectionController pathCollectionController;
   @Autowired
   private ContextWordStore contextWords;
   @Autowired
   private ClassificationLabelStore classificationLabelsStore;

   
   /**
    * Builds one view per UNIFIED_SEARCH template. Each view is given the time that template last
    * ran, or null, so the service is queried once per template.
    */
   @RequestMapping("/templates")
   List<UnifiedSearchJobTemplate> getAllTemplates()
   {
      List<UnifiedSearchJobTemplate> ret = new ArrayList<>();
      List<TaskTemplate> jps = taskManager.getAllTemplatesOfType(BaseCommand.CommandType.UNIFIED_SEARCH);
      for (TaskTemplate jp : jps)
      {
         Instant lastRan = taskManager.getLastRanOrNull(jp.getUid());
         UnifiedSearchJobTemplate sjt = new UnifiedSearchJobTemplate(jp, scheduler, patternService, lastRan);
         ret.add(sjt);
      }
      return ret;
   }

   /**
    * Returns null when no template has this id, so the caller gets no body instead of a 404
    * status.
    */
   @RequestMapping("/template/{id}")
   UnifiedSearchJobTemplate getTemplate(@PathVariable("id") String templateId)
   {
      TaskTemplate tt = taskManager.getTemplateFromId(templateId);
      if (tt != null)
      {
         Instant lastRan = taskManager.getLastRanOrNull(tt.getUid());         
         return new UnifiedSearchJobTemplate(tt, scheduler, patternService, lastRan);
      }
      return null;
   }

   /**
    * Each triple fills the first three SmallDetails arguments, the same positions the
    * instance-names endpoint fills with uid, display name and created time. The action display is
    * always empty and the all-cancelled flag is always false for templates.
    */
   @RequestMapping("/templates/ids")
   List<SmallDetails> getAllTemplatesIds()
   {
      List<SmallDetails> ret = new ArrayList<>();
      for (ImmutableTriple<String, String, Instant> t : taskManager.getAllSearchTemplatesIdsOfType(BaseCommand.CommandType.UNIFIED_SEARCH))
      {
         // For example, a triple ("t1", "Weekly", someInstant) becomes SmallDetails("t1",
         // "Weekly", someInstant, "", false).
         ret.add(new SmallDetails(t.left, t.middle,t.right,"",false));
      }

      return ret;
   }

   /**
    * Delegates the name lookup to TaskManager. Unlike validName, it checks against stored names
    * rather than the name's format.
    */
   @PostMapping("/check")
   public boolean exists(@RequestParam("templatename") String templatename)
   {
      return taskManager.searchOrRTNameExists(templatename);
   }

   /**
    * A static check on the text alone. No stored template is consulted.
    */
   @PostMapping("/valid")
   public boolean validName(@RequestParam("templatename") String templatename)
   {
      return TaskManager.isValidTemplateName(templatename);
   }

   /**
    * The checks run in a fixed order: license, then duplicate name, then name validity. An expired
    * license therefore gives 406 even when the name is also taken, and a taken name gives 409
    * before its format is checked.
    */
   @PostMapping("/template/add")
   public ResponseEntity<UnifiedSearchJobTemplate> add(Principal principal, @RequestBody UnifiedSearchJobTemplate s)
   {
      if (licenseManager.isExpired())
      {
         LOG.warning("License expired - not creating search");
         return ResponseEntity.status(HttpStatus.NOT_ACCEPTABLE).body(null);
      }
      // Every endpoint that records who acted falls back to "unknown" when the request carries no
      // Principal.
      String name = "unknown";
      if (principal != null)
      {
         name = principal.getName();
      }
      if(taskManager.templateExists(s.getName()))
      {
         return ResponseEntity.status(HttpStatus.CONFLICT).body(null);
      }
      if (!TaskManager.isValidTemplateName(s.getName()))
      {
         LOG.log(Level.WARNING, "not valid name {0}", s.getName());
         return ResponseEntity.status(HttpStatus.NOT_ACCEPTABLE).body(null);
      }

      // The three stores are passed in so the template's plain-value fields can be resolved into a
      // full search configuration.
      UnifiedSearchConfiguration config = s.toConfig(fileExtManager, contextWords, classificationLabelsStore );
      
      SearchCommand command = new SearchCommand(config);
      
      // The stored TaskTemplate is re-wrapped in a view for the response. Its last-ran time is
      // null because the template has never run.
      UnifiedSearchJobTemplate t = new UnifiedSearchJobTemplate(
            taskManager.addTemplate(name,command,s.getName(), s.getPriority(), s.isAlertAutomatically(), s.getActionIgnorePathsName()),
            scheduler, patternService, null);
      return new ResponseEntity<UnifiedSearchJobTemplate>(t, HttpStatus.OK);
   }

   /**
    * Only logs the caller's name. TaskManager's return value is passed back as-is.
    */
   @PostMapping("/template/rename")
   public boolean renameTemplate(Principal principal ,@RequestParam("id") String templateId, @RequestParam("name") String newName)
   {
      String name = "unknown";
      if (principal != null)
      {
         name = principal.getName();
      }
      LOG.log(Level.INFO, "rename template {0} to {1} by {2}", new Object[]{templateId, newName,name});
      return taskManager.renameTemplate(templateId, newName);
   }
   
   /**
    * An empty or whitespace-only name skips the existence check and is passed through unchanged,
    * which the log calls unsetting. A non-blank name must match an existing path collection, or
    * the request gets 404.
    */
   @PostMapping("/template/setactionignorename")
   public ResponseEntity<UnifiedSearchJobTemplate> associateTemplateWithIgnorePathCollection(Principal principal ,@RequestParam("id") String templateId, @RequestParam("name") String pathCollectionName)
   {
      String name = "unknown";
      if (principal != null)
      {
         name = principal.getName();
      }
      // isBlank is true for both "" and "   ", so either one takes the unsetting branch.
      if (!pathCollectionName.isBlank())
      {
         boolean exists = pathCollectionController.existsByName(pathCollectionName);
         if(!exists)
         {
            LOG.log(Level.WARNING, "No Path Collection found with name {0}", pathCollectionName);
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(null);
         }
      }
      else
      {
         LOG.info("Empty path collection name - unsetting");
      }
      LOG.log(Level.INFO, "associate template {0} with patch collection {1}, done by {2}", new Object[]{templateId, pathCollectionName,name});
      // An empty Optional from the controller is reported as 406 NOT_ACCEPTABLE. A present one
      // carries the updated template.
      Optional<TaskTemplate> opt = pathCollectionController.setTemplateActionIgnorePathsName(templateId, pathCollectionName);
            
      if(opt.isEmpty())
      {
         return ResponseEntity.status(HttpStatus.NOT_ACCEPTABLE).body(null);
      }
      // The last-ran time is looked up by the template id from the request, not read from the
      // returned template.
      return new ResponseEntity<UnifiedSearchJobTemplate>(
              new UnifiedSearchJobTemplate(
                      opt.get(), 
                      scheduler, 
                      patternService,              
                      taskManager.getLastRanOrNull(templateId))
              , HttpStatus.OK);
   }

   /**
    * Passes the caller's name to TaskManager along with the id and returns its boolean result.
    */
   @DeleteMapping("/template/{searchJobTemplateId}")
   public boolean deleteTemplate(Principal principal, @PathVariable("searchJobTemplateId") String searchJobTemplateId)
   {
      String name = "unknown";
      if (principal != null)
      {
         name = principal.getName();
      }
      return taskManager.deleteTemplate(name, searchJobTemplateId);
   }

   @RequestMapping("/template/statesummary/{searchJobTemplateId}")
   public List<SearchStateSummary> getStateSummaryForTemplate(@PathVariable("searchJobTemplateId") String templateId)
   {
      return taskManager.getStateSummariesForTemplate(templateId);
   }
   
   /**
    * Covers every template of type UNIFIED_SEARCH, whereas the endpoint above covers a single
    * template id.
    */
   @RequestMapping("/template/statesummaries")
   public List<SearchStateSummaryCollection> getAllStateSummaries()
   {
      return taskManager.getAllSummaries(BaseCommand.CommandType.UNIFIED_SEARCH);
   }

   /**
    * The cast requires each instance's command to be a SearchCommand. There is no command-type
    * filter here, so any other command type raises ClassCastException.
    */
   @RequestMapping("/instances/{searchJobTemplateId}")
   List<UnifiedSearchJobInstance> getAllInstancesForTemplate(@PathVariable("searchJobTemplateId") String searchJobTemplateId)
   {
      List<UnifiedSearchJobInstance> ret = new ArrayList<>();
      List<TaskInstance> jps = taskManager.getAllInstancesForTemplate(searchJobTemplateId);
      for (TaskInstance jp : jps)
      {
         UnifiedSearchJobInstance sjt = new UnifiedSearchJobInstance(jp,((SearchCommand) jp.getCommand()).getConfig(), endpointController, patternService);
         ret.add(sjt);
      }
      return ret;
   }
   
   /**
    * Unlike getAllInstancesForTemplate, this skips instances whose command type is not
    * UNIFIED_SEARCH before casting, and it returns compact summaries instead of full views.
    */
   @RequestMapping("/instancenames/{searchJobTemplateId}")
   List<SmallDetails> getAllInstancesNamesForTemplate(@PathVariable("searchJobTemplateId") String searchJobTemplateId)
   {
      List<SmallDetails> ret = new ArrayList<>();
      List<TaskInstance> jps = taskManager.getAllInstancesForTemplate(searchJobTemplateId);
      for (TaskInstance jp : jps)
      {
         if(jp.getCommandType().equals(BaseCommand.CommandType.UNIFIED_SEARCH))
         {
            SearchCommand command = (SearchCommand)jp.getCommand();
            String actionDisplay = "";
            ActionCollection actions = 
                    command.getConfig().getCommonFilter().getActions();

            // actionDisplay stays "" when the search has no configured actions.
            if(actions.hasActions())
            {
               actionDisplay = actions.getActionDisplayName();
            }

            // check whether the job is cancelled on every device
            boolean allCancelled = true;
            for( JobDeviceState state : jp.getDeviceStates() ) // loop over all device states
            {
               if(!state.getState().isCancelled()) // if there is something not cancelled
               {
                  allCancelled = false;
                  break;
               }
            }

            // allCancelled starts as true, so an instance with no device states counts as
            // cancelled. With two devices, one cancelled and one not, the loop sets false at the
            // second and stops.
            ret.add(new SmallDetails(jp.getUid(),jp.getDisplayName(),jp.getCreated(), actionDisplay, allCancelled));
         }
      }
      return ret;
   }
   
   /**
    * Returns 404 for an unknown id. Otherwise the instance's SearchCommand config is wrapped in a
    * view, just as in the list endpoint.
    */
   @RequestMapping("/instance/{searchJobInstanceId}")
   ResponseEntity<UnifiedSearchJobInstance> getInstanceFromId(@PathVariable("searchJobInstanceId") String searchJobInstanceId)
   {
      Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(searchJobInstanceId);
      if (!opt.isPresent())
      {
         return new ResponseEntity<>(HttpStatus.NOT_FOUND);
      }
      final TaskInstance instance = opt.get();

      UnifiedSearchJobInstance ret = new UnifiedSearchJobInstance(instance, ((SearchCommand) instance.getCommand()).getConfig(), endpointController, patternService);
      return new ResponseEntity<UnifiedSearchJobInstance>(ret, HttpStatus.OK);
   }   
   
   /**
    * Always answers 200 OK with whatever list the repository returns. No check is made here that
    * the instance exists.
    */
   @RequestMapping("/instance/{searchJobInstanceId}/patterntotals")
   ResponseEntity<List<DTOPatternCount>> getPatternTotals(@PathVariable("searchJobInstanceId") String searchJobInstanceId)
   {
      List<DTOPatternCount> counts = dpRepo.getPatternCountsForTaskId(searchJobInstanceId);

      return new ResponseEntity<List<DTOPatternCount>>(counts, HttpStatus.OK);
   }   

   /**
    * Cancel, pause and resume act on one device of an instance, while pauseall and resumeall take
    * only the instance id.
    */
   @PostMapping("/cancel")
   public boolean cancel(@RequestParam("searchJobInstanceId") String searchJobInstanceId, @RequestParam("deviceId") String deviceId)
   {
      return taskManager.cancelJob(searchJobInstanceId, deviceId);
   }

   @PostMapping("/pause")
   public boolean pause(@RequestParam("searchJobInstanceId") String searchJobInstanceId, @RequestParam("deviceId") String deviceId)
   {
      // The third argument is a fixed false, so every pause from this endpoint uses the same mode.
      return taskManager.pauseJob(searchJobInstanceId, deviceId, false);
   }

   @PostMapping("/resume")
   public boolean resume(@RequestParam("searchJobInstanceId") String searchJobInstanceId, @RequestParam("deviceId") String deviceId)
   {
      return taskManager.resumeJob(searchJobInstanceId, deviceId);
   }
   /**
    * Returns TaskManager's boolean result unchanged.
    */
   @PostMapping("/pauseall")
   public boolean pauseAll(@RequestParam("searchJobInstanceId") String searchJobInstanceId)
   {
      return taskManager.pauseAllJobs(searchJobInstanceId);
   }

   @PostMapping("/resumeall")
   public boolean resumeAll(@RequestParam("searchJobInstanceId") String searchJobInstanceId)
   {
      return taskManager.resumeAllJobs(searchJobInstanceId);
   }
   /**
    * Marks the job DONE for one device, with no optional value, the reason text "from ui" and an
    * empty action result.
    */
   @PostMapping("/done")
   public boolean done(@RequestParam("searchJobInstanceId") String searchJobInstanceId, @RequestParam("deviceId") String deviceId)
   {
      return jobStateUpdater.updateJobState(searchJobInstanceId, deviceId, JobState.DONE, Optional.empty(), "from ui", ActionResult.createEmptyResult());
   }

   /**
    * Removes a task instance rather than a template. The caller's name is passed along for
    * TaskManager's use.
    */
   @DeleteMapping("/delete/{searchJobInstanceId}")
   public boolean delete(Principal principal, @PathVariable("searchJobInstanceId") String searchJobInstanceId)
   {
      String name = "unknown";
      if (principal != null)
      {
         name = principal.getName();
      }
      return taskManager.deleteTaskInstance(name, searchJobInstanceId);
   }

   /**
    * Gated by the license check like add. A missing template gives 404, and the response wraps the
    * new TaskInstance in a UnifiedSearchJobInstance view.
    */
   @PostMapping("/run")
   public ResponseEntity<UnifiedSearchJobInstance> run(Principal principal, @RequestBody RunCommand runCommand)
   {
      if (licenseManager.isExpired())
      {
         LOG.warning("License expired - not running search");
         return ResponseEntity.status(HttpStatus.NOT_ACCEPTABLE).body(null);
      }
      // The same "unknown" fallback is recorded as the runner's name when no Principal is present.
      String name = "unknown";
      if (principal != null)
      {
         name = principal.getName();
      }

      TaskTemplate template = taskManager.getTemplateFromId(runCommand.getTemplateId());
      if (template == null)
      {
         return ResponseEntity.notFound().build();
      }

      // When isRunOnAllDevices is true, any deviceIds in the request are ignored. When it is
      // false, only the listed devices are targeted.
      if (runCommand.isRunOnAllDevices())
      {
         // The literal false passed before the quiet-time override is the same in both branches.
         TaskInstance plan = jobRunner.runCommandOnAllDevices(name, template, runCommand.getName(), runCommand.getPriority(), runCommand.isAlertAutomatically(), false, runCommand.isOverrideQuietTime());
         return new ResponseEntity<UnifiedSearchJobInstance>(
                 new UnifiedSearchJobInstance(plan,((SearchCommand) plan.getCommand()).getConfig(), endpointController, patternService), HttpStatus.OK);
      }
      else
      {
         // The device list is passed through unchecked, and the result is wrapped exactly as in
         // the all-devices branch.
         TaskInstance plan = jobRunner.runCommandOnDevices(name, template, runCommand.getName(), runCommand.getPriority(), runCommand.getDeviceIds(), runCommand.isAlertAutomatically(), false, runCommand.isOverrideQuietTime());
         return new ResponseEntity<UnifiedSearchJobInstance>(
                 new UnifiedSearchJobInstance(plan,((SearchCommand) plan.getCommand()).getConfig(), endpointController, patternService), HttpStatus.OK);
      }
   }

   /**
    * Calls principal.getName() directly, so this endpoint requires an authenticated Principal; a
    * null one raises NullPointerException. The new Schedule carries the caller's name.
    */
   @PostMapping("/schedule")
   public boolean schedule(Principal principal, @RequestBody WebSchedule sched)
   {
      Schedule s = new Schedule(sched, principal.getName());
      return scheduler.addSchedule(s);
   }

   /**
    * Schedules are removed by template id, so each call targets the schedule tied to that
    * template.
    */
   @DeleteMapping("/schedule/{searchJobTemplateId}")
   public boolean deleteSchedule(@PathVariable("searchJobTemplateId") String searchJobTemplateId)
   {
      return scheduler.removeSchedule(searchJobTemplateId);
   }

   /**
    * Converts the stored Schedule back into the web form, or answers 404 when the template has
    * none.
    */
   @RequestMapping("/schedule/{searchJobTemplateId}")
   ResponseEntity<WebSchedule> getScheduleForTemplate(@PathVariable("searchJobTemplateId") String searchJobTemplateId)
   {
      Optional<Schedule> sched = scheduler.getScheduleForTemplate(searchJobTemplateId);
      if (sched.isPresent())
      {
         return new ResponseEntity<>(new WebSchedule(sched.get()), HttpStatus.OK);
      }
      else
      {
         return ResponseEntity.notFound().build();
      }
   }

   @InitBinder
   public void initBinder(WebDataBinder dataBinder)
   {
      // Each editor keeps its own value field and overrides getValue to return it, so the object
      // setAsText parsed is the one Spring binds. The same pattern repeats for every type below.
      dataBinder.registerCustomEditor(RunCommand.class, new PropertyEditorSupport()
      {
         Object value;

         @Override
         public Object getValue()
         {
            return this.value;
         }

         @Override
         public void setAsText(String text) throws IllegalArgumentException
         {
            // A new Gson is built on each call. Malformed JSON makes Gson throw
            // JsonSyntaxException, and null text leaves value null.
            this.value = new Gson().fromJson(text, RunCommand.class);
         }
      });
      // Binds a SearchFilter from JSON text in the same way as the RunCommand editor.
      dataBinder.registerCustomEditor(SearchFilter.class, new PropertyEditorSupport()
      {
         Object value;

         @Override
         public Object getValue()
         {
            return this.value;
         }

         @Override
         public void setAsText(String text) throws IllegalArgumentException
         {
            this.value = new Gson().fromJson(text, SearchFilter.class);
         }
      });
      // The Alfresco, O365 and Atlassian filter editors differ only in the target class passed to
      // Gson.
      dataBinder.registerCustomEditor(AlfrescoSearchFilter.class, new PropertyEditorSupport()
      {
         Object value;

         @Override
         public Object getValue()
         {
            return this.value;
         }

         @Override
         public void setAsText(String text) throws IllegalArgumentException
         {
            this.value = new Gson().fromJson(text, AlfrescoSearchFilter.class);
         }
      });
      dataBinder.registerCustomEditor(O365SearchFilter.class, new PropertyEditorSupport()
      {
         Object value;

         @Override
         public Object getValue()
         {
            return this.value;
         }

         @Override
         public void setAsText(String text) throws IllegalArgumentException
         {
            this.value = new Gson().fromJson(text, O365SearchFilter.class);
         }
      });
      dataBinder.registerCustomEditor(AtlassianSearchFilter.class, new PropertyEditorSupport()
      {
         Object value;

         @Override
         public Object getValue()
         {
            return this.value;
         }

         @Override
         public void setAsText(String text) throws IllegalArgumentException
         {
            this.value = new Gson().fromJson(text, AtlassianSearchFilter.class);
         }
      });
      // Binds a WebSchedule from JSON text, the same type the schedule endpoints send and receive.
      dataBinder.registerCustomEditor(WebSchedule.class, new PropertyEditorSupport()
      {
         Object value;

         @Override
         public Object getValue()
         {
            return this.value;
         }

         @Override
         public void setAsText(String text) throws IllegalArgumentException
         {
            this.value = new Gson().fromJson(text, WebSchedule.class);
         }
      });
      // Binds a UnifiedSearchJobTemplate from JSON text. The add endpoint itself receives its
      // template through @RequestBody.
      dataBinder.registerCustomEditor(UnifiedSearchJobTemplate.class, new PropertyEditorSupport()
      {
         Object value;

         @Override
         public Object getValue()
         {
            return this.value;
         }

         @Override
         public void setAsText(String text) throws IllegalArgumentException
         {
            this.value = new Gson().fromJson(text, UnifiedSearchJobTemplate.class);
         }
      });
   }
}
