/*
 * Stores named path collections and keeps each task instance's ignore paths in step with the
 * collection name it refers to. Non-ephemeral templates name a collection for all of their
 * instances, while real-time instances each name their own. The named collection is resolved
 * through PathCollectionStore and its ActionIgnorePaths set onto the instances; an empty
 * ActionIgnorePaths is used when nothing resolves. A background pass at startup performs this
 * resolution for every template and real-time instance. Later, creating or updating a collection
 * and changing a template's or instance's name push the new paths out again.
 */
package com.zenrelix.ascema.managerservice.controllers;

import com.zenrelix.ascema.endpointcommon.domain.actions.ActionIgnorePaths;
import com.zenrelix.ascema.endpointcommon.domain.actions.HostAndPath;
import com.zenrelix.ascema.managerdomain.domain.PathCollection;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerdomain.domain.TaskTemplate;
import com.zenrelix.ascema.managerdomain.web.importexport.PathCollectionExport;
import com.zenrelix.ascema.managerpersistence.PathCollectionStore;
import com.zenrelix.ascema.managerpersistence.TaskStore;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.List;
import java.util.Optional;
import java.util.SortedSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PathCollectionController {

    private final static Logger LOG = Logger.getLogger(PathCollectionController.class.getName());

    @Autowired
    private PathCollectionStore pathStore;

    @Autowired
    private TaskStore taskStore;

    /**
     * A single background thread, so the startup pass runs off the bean-creation thread.
     */
    private final ExecutorService startupExecutor = Executors.newSingleThreadExecutor();

    /**
     * Runs after injection, so both stores are set. Because the pass is asynchronous, instances
     * may briefly lack their ignore paths after startup.
     */
    @PostConstruct
    public void init() {
        startupExecutor.submit(() -> {
            initInstances();
        });
    }

    @PreDestroy
    public void destroy() {
        // Interrupts the startup pass if it is still running.
        startupExecutor.shutdownNow();
    }

    private void initInstances() {
        // Templates with no collection name are skipped and their instances keep the paths they
        // already have. Every real-time instance is resolved afterwards, whatever its name.
        for (TaskTemplate tt : taskStore.getAllNonEphemeralTemplates()) {
            if (tt.getActionIgnorePathsName() != null && !tt.getActionIgnorePathsName().isEmpty()) {
                setActionIgnorePathsOntoAllInstances(tt);
            }
        }
        setActionIgnorePathsForRT();
    }

    public Iterable<PathCollection> getAllLists() {
         return pathStore.getAllLists();
    }

    public Optional<PathCollection> getByName(final String name) {
        return pathStore.getByName(name);
    }

    public boolean existsByName(final String name) {
        return getByName(name).isPresent();
    }

    /**
     * Only the stored collection is removed; paths already set on instances are not changed here.
     */
    public void deleteByName( final String name ) {
        pathStore.deleteByName(name);
    }

    public PathCollection createOrUpdate( final String name, final String createdBy, final SortedSet<HostAndPath> paths ) {

        PathCollection ret = pathStore.createOrUpdate(name,createdBy, paths);

        // The new paths are pushed out on create as well as update. Templates or instances may
        // still name a collection that was deleted and is now created again.
        // any templates or instances that have this path collection name need to be updated
        ActionIgnorePaths aip = ret.toActionIgnorePaths();
        // Names are compared exactly, so "Lab" and "lab" are different collections. Each instance
        // is handed the same ActionIgnorePaths object.
        for (var tt : taskStore.getAllNonEphemeralTemplates()) {
            if (tt.getActionIgnorePathsName() != null && tt.getActionIgnorePathsName().equals(name)) {
                LOG.log(Level.INFO, "Update ignore paths for instances of template {0}", tt.getDisplayName());
                for (var ti : taskStore.getAllInstancesForTemplate(tt.getUid())) {
                    ti.setIgnorePaths(aip);
                }
            }
        }
        // Real-time instances carry their own collection name rather than inheriting one from a
        // template.
        for (var ti : taskStore.getAllRTInstances()) {
            if (ti.getActionIgnorePathsName()!=null && ti.getActionIgnorePathsName().equals(name)) {
                LOG.log(Level.INFO, "Update ignore paths for rt task {0}", ti.getDisplayName());
                ti.setIgnorePaths(aip);
            }
        }
         return ret;
    }

    public Optional<PathCollection> getIgnorePathsForTemplate(TaskTemplate t){
        return pathStore.getIgnorePathsCollectionFromIgnorePathName(t.getActionIgnorePathsName());
    }

    public List<PathCollectionExport> getAllForExport() {
        return pathStore.getAllForExport();
    }

    /**
     * A null or empty name clears the association; the updated template is returned.
     */
    public Optional<TaskTemplate> setTemplateActionIgnorePathsName(String templateId, String pathCollectionName){
        TaskTemplate existing = taskStore.getTemplateFromId(templateId);
        if (existing==null) {
            LOG.log(Level.WARNING, "template not found to associate {0}", templateId);
            return Optional.empty();
        }
        updateActionIgnorePathName(existing,pathCollectionName);
        if (pathCollectionName!=null && !pathCollectionName.isEmpty())
            LOG.log(Level.INFO, "set ignore path {0} on search template {1}", new Object[]{pathCollectionName,existing.getDisplayName()});
        else
            LOG.log(Level.INFO, "clear ignore path {0} on search template {1}", new Object[]{pathCollectionName,existing.getDisplayName()});

        return Optional.of(existing);
    }

    public Optional<TaskInstance> setInstanceActionIgnorePathsName(String inst, String pathCollectionName){
        Optional<TaskInstance> existing = taskStore.getTaskInstanceFromId(inst);
        if (existing.isEmpty()) {
            LOG.log(Level.WARNING, "instance not found to associate {0}", inst);
            return Optional.empty();
        }
        updateActionIgnorePathName(existing.get(),pathCollectionName);
        if (pathCollectionName!=null && !pathCollectionName.isEmpty())
            LOG.log(Level.INFO, "set ignore path {0} on rt instance {1}", new Object[]{pathCollectionName,existing.get().getDisplayName()});
        else
            LOG.log(Level.INFO, "clear ignore path {0} on rt instance {1}", new Object[]{pathCollectionName,existing.get().getDisplayName()});
        return existing;
    }

    /**
     * The name must be set before the push, because setActionIgnorePathsOntoAllInstances reads it
     * back from the template. The template is persisted last.
     */
    public void updateActionIgnorePathName(TaskTemplate existing, String pathCollectionName){
        existing.setActionIgnorePathsName(pathCollectionName);
        setActionIgnorePathsOntoAllInstances(existing);
        taskStore.update(existing);
    }

    /**
     * Resolves the name directly for this one instance; an unknown or empty name leaves it with
     * empty ignore paths.
     */
    public void updateActionIgnorePathName(TaskInstance existing, String pathCollectionName){
        existing.setActionIgnorePathsName(pathCollectionName);
        Optional<PathCollection> opt = pathStore.getIgnorePathsCollectionFromIgnorePathName(pathCollectionName);
        if (opt.isPresent()){
            existing.setIgnorePaths(opt.get().toActionIgnorePaths());
        }else
            existing.setIgnorePaths(new ActionIgnorePaths());
        taskStore.update(existing);
    }

    /**
     * One ActionIgnorePaths is built and the same object is set on every instance of the template.
     */
    private void setActionIgnorePathsOntoAllInstances(TaskTemplate templ) {
        Optional<PathCollection> opt = pathStore.getIgnorePathsCollectionFromIgnorePathName(templ.getActionIgnorePathsName());
        if (opt.isPresent()) {
            ActionIgnorePaths ip = opt.get().toActionIgnorePaths();
            for (var inst : taskStore.getAllInstancesForTemplate(templ.getUid())) {
                inst.setIgnorePaths(ip);
            }
        } else {
            for (var inst : taskStore.getAllInstancesForTemplate(templ.getUid())) {
                inst.setIgnorePaths(new ActionIgnorePaths());
            }
        }
    }

    /**
     * Same resolution as for template instances, but each real-time instance is looked up by its
     * own name.
     */
    private void setActionIgnorePathsForRT(){
        for (var inst:taskStore.getAllRTInstances()) {
            Optional<PathCollection> opt = pathStore.getIgnorePathsCollectionFromIgnorePathName(inst.getActionIgnorePathsName() );
            if (opt.isPresent()) {
                inst.setIgnorePaths(opt.get().toActionIgnorePaths());
            } else {
                inst.setIgnorePaths(new ActionIgnorePaths());
            }
        }
    }
}
