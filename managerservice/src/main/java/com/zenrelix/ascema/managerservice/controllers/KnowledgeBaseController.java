/*
 * Serves the knowledge base search features, and every public method first checks the settings
 * flag and does nothing when it is off. At startup it registers with the message bus and seeds a
 * lazily built embedding store with the ids of search templates that have at least one fully
 * finished instance. Searches, listings and single-template reads go through the same access
 * check, and completion events on the bus tell the store to save a template's data. Instance and
 * template deletion pass through the task manager first and only then drop the matching embedding
 * model.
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

import java.lang.System.Logger.Level;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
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
public class KnowledgeBaseController implements InitializingBean {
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
     * Built on first use by getEmbeddingsManager; read it only through that method so it is never
     * seen while still null.
     */
    private EmbeddingStoreManager embeddings = null;
    
    /**
     * Synchronized so that concurrent first calls build a single manager over the chat working
     * folder rather than racing to assign two.
     */
    private synchronized EmbeddingStoreManager getEmbeddingsManager(){
        if(embeddings == null){
            embeddings = new EmbeddingStoreManager(WorkingFolder.getChatFolder());
        }
        
        return embeddings;
    }

    /**
     * Read on every call, so a changed setting applies to the next request without rebuilding this
     * bean.
     */
    private boolean enabled(){
        return (SettingsFile.getInstance().getKBaseEnabled());
    }
    
    @Override
    public void afterPropertiesSet() throws Exception {
        // Registering with the bus is what lets handleJobChange receive job state events.
        MessageBus.getBus().register(this);
        // When there are no search templates at all, the store is neither built nor initialised
        // here and is created later on first use.
        List<TaskTemplate> all = taskManager.getAllTemplatesOfType(BaseCommand.CommandType.KNOWLEDGEBASE_SEARCH);
        if(!all.isEmpty()){
            Set<String> tasksWithCompletedInstances = new HashSet<>();
            for(TaskTemplate t: all){
                List<TaskInstance> instances = taskManager.getAllInstancesForTemplate(t.getUid());
                for(TaskInstance inst : instances){
                    if(inst.allDone()){
                        tasksWithCompletedInstances.add(t.getUid());
                        // One finished instance is enough to mark the template, so the scan of its
                        // other instances stops here.
                        break;
                    }
                }
            }
            EmbeddingStoreManager manager = getEmbeddingsManager();
            manager.init(tasksWithCompletedInstances);
        }
    }
    
    public void addDocument(EmbeddingResult result) {
        if(!enabled()){
            LOG.log(Level.WARNING, "Call to addDocument when KBase not enabled");
            return;
        }
        
        // A result whose job id matches no known instance is dropped without a log entry.
        Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(result.getJobId());
        if(opt.isPresent()){
            boolean partial = opt.get().isPartialResults();
            getEmbeddingsManager().addDocument(result, partial);
        }
    }
    
    public List<KnowledgeBaseResponse> getMatchingDocuments(Authentication auth, 
            String taskName, 
            String searchQuery,
            int numResults, 
            DateFilter dateFilter){
        
        if(!enabled()){
            LOG.log(Level.WARNING, "Call to getMatchingDocuments when KBase not enabled");
            return Collections.emptyList();
        }
        
        // The principal is cast to String, and a missing authentication or a null principal is
        // audited as "Anon".
        String user = auth == null ? null : (String)auth.getPrincipal();
        if(user == null){
            user = "Anon";
        }
        // The search is audited before the template lookup, so it is logged even when no template
        // matches or access is denied.
        auditLog.logKnowledgeBaseSearch(searchQuery, user);
        
        for(TaskTemplate tt : taskManager.getAllTemplatesOfType(BaseCommand.CommandType.KNOWLEDGEBASE_SEARCH)){
            // Display names are compared exactly. A matching template that fails the access check
            // does not end the loop, so a later template with the same name can still answer.
            if(tt.getDisplayName().equals(taskName)){
                if(checkSecurity(tt, auth)){
                    // The date filter becomes an optional filter expression that is passed on with
                    // the template uid.
                    Optional<Filter.Expression> expOpt = FilterParser.toExpression(dateFilter);
                    return getEmbeddingsManager().getMatchingDocuments(tt.getUid(),
                            searchQuery, numResults, expOpt);
                }
            }
        }
        LOG.log(Level.WARNING, "No knowledgebase task found called {0}", taskName);
        return Collections.emptyList();
    }
    
    public boolean deleteInstance(String name, String instanceId){
        
        if(!enabled()){
            LOG.log(Level.WARNING, "Call to deleteInstance when KBase not enabled");
            return false;
        }

        Optional<TaskInstance> inst = taskManager.getTaskInstanceFromId(instanceId);
        if(inst.isPresent()){
            // The parent id is read before deletion, because the instance is gone once
            // deleteTaskInstance succeeds.
            String templateId = inst.get().getParentTemplateId();
            boolean ret = taskManager.deleteTaskInstance(name, instanceId);
            if(ret){
                TaskTemplate template = taskManager.getTemplateFromId(templateId);
                // The model is dropped only when this deletion left the template with no
                // instances, so models belonging to templates that still have runs are kept.
                if(template.getInstanceIds().isEmpty()){
                    LOG.log(Level.INFO, "template has no instances, delete model");
                    getEmbeddingsManager().deleteModel(name, templateId);
                }
                return true;
            }
        }
        
        return false;
    }

    public boolean deleteModel(String name, String searchJobTemplateId){
        if(!enabled()){
            LOG.log(Level.WARNING, "Call to deleteModel when KBase not enabled");
            return false;
        }

        // The template is deleted whatever happens to the model, and the returned flag reflects
        // only the model deletion.
        taskManager.deleteTemplate(name, searchJobTemplateId);
        return getEmbeddingsManager().deleteModel(name, searchJobTemplateId);
    }
    
    @Subscribe
    public void handleJobChange(JobStateChangeEvent ev){
        if(!enabled()){
            LOG.log(Level.WARNING, "Call to handleJobChange when KBase not enabled");
            return;
        }

        // Only runs that finished are saved, and only when the instance is a knowledge base
        // search, because other command types share this bus.
        if(ev.getState().ranToCompletion()){
            Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(ev.getTaskInstanceId());
            if(opt.isPresent()){
                TaskInstance inst = opt.get();
                if(inst.getCommandType().equals(BaseCommand.CommandType.KNOWLEDGEBASE_SEARCH)){
                    getEmbeddingsManager().save(inst.getParentTemplateId());                    
                }
            }
        }
    }
    
    public List<KnowledgeBaseSearchJobTemplate> getAllTemplates(Authentication auth){
        if(!enabled()){
            LOG.log(Level.WARNING, "Call to getAllTemplates when KBase not enabled");
            return Collections.emptyList();
        }

        List<KnowledgeBaseSearchJobTemplate> ret = new ArrayList<>();
        List<TaskTemplate> jps = taskManager.getAllTemplatesOfType(BaseCommand.CommandType.KNOWLEDGEBASE_SEARCH);
        for(TaskTemplate jp : jps){
            if(checkSecurity(jp, auth)){
                // May be null when the template has never run, and it is passed on as null.
                Instant lastRan = taskManager.getLastRanOrNull(jp.getUid());
                KnowledgeBaseSearchCommand command = (KnowledgeBaseSearchCommand)jp.getBaseCommand();
                KnowledgeBaseSearchJobTemplate sjt = new KnowledgeBaseSearchJobTemplate(command.isIsPublic(), 
                        jp, 
                        scheduler, 
                        patternService, 
                        lastRan);
                ret.add(sjt);
            }
        }
        
        return ret;
    }
    
    public KnowledgeBaseSearchJobTemplate getTemplate(Authentication auth, String templateId){
        if(!enabled()){
            LOG.log(Level.WARNING, "Call to getTemplate when KBase not enabled");
            return null;
        }

        // Returns null when the feature is off, the id is unknown or access is denied, and callers
        // cannot tell these cases apart.
        TaskTemplate tt = taskManager.getTemplateFromId(templateId);
        if(tt != null){
            if(checkSecurity(tt, auth)){
                Instant lastRan = taskManager.getLastRanOrNull(tt.getUid());
                KnowledgeBaseSearchCommand command = (KnowledgeBaseSearchCommand)tt.getBaseCommand();
                return new KnowledgeBaseSearchJobTemplate(command.isIsPublic(), 
                        tt, 
                        scheduler, 
                        patternService, 
                        lastRan);
            }
        }

        return null;
    }

    public boolean setTemplatePublic(String templateId, boolean toset){
        if(!enabled()){
            LOG.log(Level.WARNING, "Call to setTemplatePublic when KBase not enabled");
            return false;
        }

        TaskTemplate tt = taskManager.getTemplateFromId(templateId);
        if(tt != null){
            // No access check is made here; the flag is changed on the command, put back onto the
            // template and persisted through the task manager.
            KnowledgeBaseSearchCommand command = (KnowledgeBaseSearchCommand)tt.getBaseCommand();
            command.setIsPublic(toset);
            tt.replaceCommand(command);
            taskManager.updateTemplate(tt);
            return true;
        }
        
        return false;
    }
    
    private boolean checkSecurity(TaskTemplate tt, Authentication auth){
        KnowledgeBaseSearchCommand command = (KnowledgeBaseSearchCommand)tt.getBaseCommand();
        // A public template is open to anyone, including a null authentication.
        if(command.isIsPublic()){
            return true;
        }
        
        // must be authenticated user with sufficient roles unless it
        // is a public task
        return auth != null && 
            auth.isAuthenticated() &&
            !auth.getPrincipal().equals("anonymousUser") && 
            !UserStore.isAnonymousRole(auth.getAuthorities()) &&
            UserStore.hasBasicOrAdminRole(auth.getAuthorities());
    }
}
