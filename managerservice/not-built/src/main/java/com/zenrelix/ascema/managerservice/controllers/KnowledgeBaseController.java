/*
 * Serves knowledge-base search: embedding results are stored per task template in a lazily created
 * EmbeddingStoreManager, and callers can search, list and delete those models. Every public method
 * first checks the knowledge-base setting and returns an empty, false or null result when it is
 * off. At startup the bean registers on the message bus and seeds the manager with the templates
 * that have at least one finished instance. After that, handleJobChange saves a template's
 * embeddings whenever one of its search instances runs to completion. Search and template lookups
 * pass through checkSecurity, which admits public templates or an authenticated basic or admin
 * user.
 */
package com.zenrelix.ascema.managerservice.controllers;

import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.EmbeddingResult;
import com.zenrelix.ascema.endpointcommon.domain.KnowledgeBaseSearchCommand;
import com.zenrelix.ascema.knowledgebase.controllers.EmbeddingStoreManager;
import com.zenrelix.ascema.knowledgebase.controllers.KnowledgeBaseResponse;
import com.zenrelix.ascema.knowledgebase.filters.DateFilter;
import com.zenrelix.ascema.knowledgebase.filters.FilterParser;
import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managercore.settings.SettingsFile;
import com.zenrelix.ascema.managercore.settings.WorkingFolder;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerdomain.domain.TaskTemplate;
import com.zenrelix.ascema.managerevents.JobStateChangeEvent;
import com.zenrelix.ascema.managerservice.auditlog.AuditLogService;
import com.zenrelix.ascema.managerservice.controllers.patterns.PatternService;
import com.zenrelix.ascema.managerservice.controllers.tasks.TaskManager;
import com.zenrelix.ascema.managerservice.rest.requests.tasks.KnowledgeBaseSearchJobTemplate;
import com.zenrelix.ascema.managerservice.rest.security.UserStore;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.ai.vectorstore.filter.Filter;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

@Service
public class KnowledgeBaseController implements InitializingBean  {

    /**
     * System.Logger formats its messages with MessageFormat, so {0} below is replaced by the first
     * argument.
     */
    private final static System.Logger LOG = System.getLogger(KnowledgeBaseController.class.getName());

    @Autowired
    private SchedulingService scheduler;

    @Autowired
    private PatternService patternService;

    @Autowired
    private TaskManager taskManager;

    @Autowired
    private AuditLogService auditLog;

    /**
     * Stays null until the first call to getEmbeddingsManager; all code in this class reads it
     * through that method.
     */
    private EmbeddingStoreManager embeddings = null;

    /**
     * Synchronized so that two threads calling at the same moment still share one manager instead
     * of each building its own.
     */
    private synchronized EmbeddingStoreManager getEmbeddingsManager(){
        if (embeddings==null)
            embeddings = new EmbeddingStoreManager(WorkingFolder.getChatFolder());

        return embeddings;
    }

    /**
     * Read from SettingsFile on every call rather than cached in this bean.
     */
    private boolean enabled(){
        return SettingsFile.getInstance().getKBaseEnabled();
    }


    /**
     * Runs after autowiring, so taskManager is already set. The manager is built and given init
     * only when some search template exists. If there is none, the first later call builds it
     * without init. The enabled setting is not checked here.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        MessageBus.getBus().register(this);
        List<TaskTemplate> all = taskManager.getAllTemplatesOfType(BaseCommand.CommandType.KNOWLEDGEBASE_SEARCH);
        if (!all.isEmpty()) {
            Set<String> tasksWithCompletedInstances = new HashSet<>();
            for (var t : all) {
                List<TaskInstance> instances = taskManager.getAllInstancesForTemplate(t.getUid());
                for (var inst : instances) {
                    // One finished instance is enough. For example, with instances [running, done,
                    // failed] the template is added at the second one, and the break skips the
                    // rest.
                    if (inst.allDone()) {
                        tasksWithCompletedInstances.add(t.getUid());
                        break;
                    }
                }
            }
            var manager = getEmbeddingsManager();
            manager.init(tasksWithCompletedInstances);
        }
    }

    public void addDocument(EmbeddingResult res) {
        if (!enabled()){
            LOG.log(System.Logger.Level.WARNING,"Call to addDocument when KBase not enabled");
            return;
        }

        // A result whose job id matches no known instance is dropped without a log entry; the
        // instance's partial-results flag is passed on with the document.
        Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(res.getJobId());
        if (opt.isPresent()) {
            var partial = opt.get().isPartialResults();
            getEmbeddingsManager().addDocument(res, partial);
        }
    }

    /**
     * The audit entry is written before the lookup, so a search is logged even when no task
     * matches. The first template whose display name matches and passes checkSecurity answers. If
     * the matching templates all fail the check, the call falls through to the warning and an
     * empty list.
     */
    public List<KnowledgeBaseResponse> getMatchingDocuments(Authentication auth, String taskName, String searchQuery, int numResults, DateFilter dateFilter) {

        if (!enabled()){
            LOG.log(System.Logger.Level.WARNING,"Call to getMatchingDocuments when KBase not enabled");
            return Collections.emptyList();
        }

        // Assumes the principal is a String; a null principal becomes "Anon" for the audit log.
        String user = auth == null ? null : (String) auth.getPrincipal();
        if (user==null) user="Anon";
        auditLog.logKnowledgeBaseSearch(searchQuery, user);

        for (TaskTemplate tt : taskManager.getAllTemplatesOfType(BaseCommand.CommandType.KNOWLEDGEBASE_SEARCH)){
            if (tt.getDisplayName().equals(taskName)){
                if (checkSecurity(tt, auth)) {
                    Optional<Filter.Expression> expOpt = FilterParser.toExpression(dateFilter);
                    return getEmbeddingsManager().getMatchingDocuments(tt.getUid(), searchQuery, numResults, expOpt);
                }
            }
        }
        LOG.log(System.Logger.Level.WARNING,"No knowledgebase task found called {0}", taskName);
        return Collections.emptyList();
    }

    public boolean deleteInstance(String name, String instanceId) {

        if (!enabled()){
            LOG.log(System.Logger.Level.WARNING,"Call to deleteInstance when KBase not enabled");
            return false;
        }

        // The parent template id is read before the instance is deleted, because the instance
        // cannot be looked up afterwards.
        Optional<TaskInstance> inst = taskManager.getTaskInstanceFromId(instanceId);
        if (inst.isPresent()) {
            String templateId = inst.get().getParentTemplateId();
            boolean ret = taskManager.deleteTaskInstance(name, instanceId);
            if (ret) {
                TaskTemplate template = taskManager.getTemplateFromId(templateId);
                // Removing a template's last instance also drops that template's embedding model.
                if (template.getInstanceIds().isEmpty()) {
                    LOG.log(System.Logger.Level.INFO,"template has no instances, delete model");
                    getEmbeddingsManager().deleteModel(name, templateId);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The template is deleted whatever happens next; the result reflects only the model deletion.
     */
    public boolean deleteModel(String name, String searchJobTemplateId) {
        if (!enabled()){
            LOG.log(System.Logger.Level.WARNING,"Call to deleteModel when KBase not enabled");
            return false;
        }

        taskManager.deleteTemplate(name, searchJobTemplateId);
        return getEmbeddingsManager().deleteModel(name, searchJobTemplateId);
    }

    /**
     * Guava's EventBus calls this for each JobStateChangeEvent posted after registration in
     * afterPropertiesSet. Only a finished instance of the knowledge-base search type leads to a
     * save, and the save is keyed by its parent template.
     */
    @Subscribe
    public void handleJobChange(JobStateChangeEvent ev) {

        if (!enabled()){
            LOG.log(System.Logger.Level.WARNING,"Call to handleJobChange when KBase not enabled");
            return;
        }

        if (ev.getState().ranToCompletion()){
            var opt = taskManager.getTaskInstanceFromId(ev.getTaskInstanceId());
            if (opt.isPresent()){
                TaskInstance inst = opt.get();
                if (inst.getCommandType().equals(BaseCommand.CommandType.KNOWLEDGEBASE_SEARCH)){
                    getEmbeddingsManager().save(inst.getParentTemplateId());
                }
            }
        }
    }

    public List<KnowledgeBaseSearchJobTemplate> getAllTemplates(Authentication auth) {

        if (!enabled()){
            LOG.log(System.Logger.Level.WARNING,"Call to getAllTemplates when KBase not enabled");
            return Collections.emptyList();
        }

        List<KnowledgeBaseSearchJobTemplate> ret = new ArrayList<>();
        List<TaskTemplate> jps = taskManager.getAllTemplatesOfType(BaseCommand.CommandType.KNOWLEDGEBASE_SEARCH);
        for (var jp : jps){
            if (checkSecurity(jp,auth)) {
                Date lastRan = taskManager.getLastRanOrNull(jp.getUid());
                // The cast assumes every template of this type holds a KnowledgeBaseSearchCommand.
                KnowledgeBaseSearchCommand command = (KnowledgeBaseSearchCommand) jp.getBaseCommand();
                KnowledgeBaseSearchJobTemplate sjt = new KnowledgeBaseSearchJobTemplate(command.isIsPublic(),jp, scheduler, patternService, lastRan);
                ret.add(sjt);
            }
        }
        return ret;
    }

    /**
     * Returns null when the feature is off, the id is unknown or access is refused, so callers
     * cannot tell these cases apart.
     */
    public KnowledgeBaseSearchJobTemplate getTemplate(Authentication auth, String templateId) {

        if (!enabled()){
            LOG.log(System.Logger.Level.WARNING,"Call to getTemplate when KBase not enabled");
            return null;
        }

        TaskTemplate tt = taskManager.getTemplateFromId(templateId);
        if (tt!=null && checkSecurity(tt, auth)) {
            Date lastRan = taskManager.getLastRanOrNull(tt.getUid());
            KnowledgeBaseSearchCommand command = (KnowledgeBaseSearchCommand) tt.getBaseCommand();
            return new KnowledgeBaseSearchJobTemplate(command.isIsPublic(), tt, scheduler, patternService, lastRan);
        }
        return null;
    }

    public boolean setTemplatePublic(String templateId, boolean toset) {

        if (!enabled()){
            LOG.log(System.Logger.Level.WARNING,"Call to setTemplatePublic when KBase not enabled");
            return false;
        }

        // No checkSecurity call here. The command is changed in place, then replaced and persisted
        // through updateTemplate.
        TaskTemplate tt = taskManager.getTemplateFromId(templateId);
        if (tt!=null){
            KnowledgeBaseSearchCommand command = (KnowledgeBaseSearchCommand) tt.getBaseCommand();
            command.setIsPublic(toset);
            tt.replaceCommand(command);
            taskManager.updateTemplate(tt);
            return true;
        }

        return false;
    }

    /**
     * A public template is open to anyone, including a null auth. Otherwise every condition must
     * hold: authenticated, not Spring Security's "anonymousUser" principal, no anonymous role, and
     * a basic or admin role.
     */
    private boolean checkSecurity(TaskTemplate tt, Authentication auth){
        KnowledgeBaseSearchCommand command = (KnowledgeBaseSearchCommand) tt.getBaseCommand();
        if (command.isIsPublic())
            return true;

        return auth != null &&
                auth.isAuthenticated() &&
                !auth.getPrincipal().equals("anonymousUser") &&
                !UserStore.isAnonymousRole(auth.getAuthorities()) &&
                UserStore.hasBasicOrAdminRole(auth.getAuthorities());
    }


}
