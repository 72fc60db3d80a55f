/*
 * Keeps task templates and task instances, reading them through a TemplateCache and an
 * InstanceRepoCache that are created over the injected repositories at startup. afterPropertiesSet
 * must run before any other method, because both cache fields stay null until then; it also
 * creates four built-in templates, each under a fixed uid, when missing. Instance queries load
 * every instance from the instance cache and filter in memory, and the latest-instance views feed
 * those instances into a LatestTaskInstanceCollection. Three of the built-in uids count as
 * ephemeral and are left out of getAllNonEphemeralTemplates.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.endpointcommon.domain.ConfirmCommand;
import com.zenrelix.ascema.endpointcommon.domain.JobPriority;
import com.zenrelix.ascema.endpointcommon.domain.RTCommand;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionsCommand;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.DeferredActionCommand;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerdomain.domain.TaskTemplate;
import com.zenrelix.ascema.managerpersistence.tasks.LatestTaskInstanceCollection;

import jakarta.annotation.PostConstruct;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TaskStore {

    private static final Logger LOG = Logger.getLogger(TaskStore.class.getName());

    @Autowired
    private ITaskInstanceRepository instanceRepo;

    @Autowired
    IJobDeviceStateRepository jobDeviceStateRepo;

    @Autowired
    private ITaskTemplateRepository templateRepo;

    /**
     * Null until afterPropertiesSet runs; it then serves all template reads and writes.
     */
    private TemplateCache templateCache;

    /**
     * Null until afterPropertiesSet runs; it then serves all instance reads and writes.
     */
    private InstanceRepoCache instanceRepoCache;

    /**
     * Spring calls this after field injection, so the repositories are set when the caches are
     * built from them.
     */
    @PostConstruct
    public void afterPropertiesSet() throws Exception {

        templateCache = new TemplateCache(templateRepo);
        instanceRepoCache = new InstanceRepoCache(instanceRepo, jobDeviceStateRepo);

        // create the built-in templates if they don't exist yet
        TaskTemplate t = templateCache.findByUid("confirmjobstemplate");
        // Each built-in template is checked on its own, so only missing ones are created and a
        // restart adds no duplicates; uid and display name are the same fixed string, with MEDIUM
        // priority.
        if (t == null) {
            t = new TaskTemplate(
                    "confirmjobstemplate",
                    Instant.now(),
                    new ConfirmCommand(),
                    "confirmjobstemplate",
                    JobPriority.MEDIUM,
                    false);
            templateCache.save(t);
        }

        t = templateCache.findByUid("performactionsstemplate");
        if (t == null) {
            t = new TaskTemplate(
                    "performactionsstemplate",
                    Instant.now(),
                    new ActionsCommand(),
                    "performactionsstemplate",
                    JobPriority.MEDIUM,
                    false);
            templateCache.save(t);
        }

        t = templateCache.findByUid("deferredactionsstemplate");
        if (t == null) {
            t = new TaskTemplate(
                    "deferredactionsstemplate",
                    Instant.now(),
                    new DeferredActionCommand(),
                    "deferredactionsstemplate",
                    JobPriority.MEDIUM,
                    false);
            templateCache.save(t);
        }

        t = templateCache.findByUid("realtimeprotectiontemplate");
        if (t == null) {
            t = new TaskTemplate(
                    "realtimeprotectiontemplate",
                    Instant.now(),
                    new RTCommand(),
                    "realtimeprotectiontemplate",
                    JobPriority.MEDIUM,
                    false);
            templateCache.save(t);
        }
    }

    public LatestTaskInstanceCollection getLatestInstances() {
        LatestTaskInstanceCollection inst = new LatestTaskInstanceCollection();
        // Every instance is offered to the collection; which ones count as latest is left to
        // LatestTaskInstanceCollection.
        for (TaskInstance t : getAllInstances()) {
            inst.add(t);
        }
        return inst;
    }

    public LatestTaskInstanceCollection getLatestInstancesForDevice(String deviceId) {
        LatestTaskInstanceCollection inst = new LatestTaskInstanceCollection();
        // Instances are filtered by device before they reach the collection, so the latest is
        // chosen only among instances that list this device.
        for (TaskInstance t : getAllInstances()) {
            for (String did : t.getDeviceIds()) {
                if (did.equals(deviceId)) {
                    inst.add(t);
                }
            }
        }
        return inst;
    }

    // returns the uids of the latest search (including partial) and realtime instances that have a job for the device
    public List<String> getLatestInstancesSearchAndRealtimeForDeviceWithPartial(String deviceId) {

        // Search uids come first, then realtime uids; a device with a job in one search instance
        // and one realtime instance gives a two-element list in that order.
        List<String> ret = new ArrayList<>();
        LatestTaskInstanceCollection coll = getLatestInstances();
        List<List<TaskInstance>> lists = coll.getLatestSearchsTasksWithPartial();
        for (List<TaskInstance> list : lists) {
            for (TaskInstance inst : list) {
                if (inst.hasExistingJobForDevice(deviceId)) {
                    ret.add(inst.getUid());
                }
            }
        }

        // realtimes
        for (TaskInstance inst : coll.getRealTime()) {
            if (inst.hasExistingJobForDevice(deviceId)) {
                ret.add(inst.getUid());
            }
        }
        return ret;
    }

    public Iterable<TaskInstance> getAllInstances() {

        // Served by the instance cache; every instance query in this class goes through this path
        // or the cache's findAll directly.
        return instanceRepoCache.findAll();
    }

    public List<TaskInstance> getAllInstancesForTemplate(String templateId) {

        // Matches by exact, case-sensitive equality on the parent template id.
        List<TaskInstance> ret = new ArrayList<>();
        for (TaskInstance inst : instanceRepoCache.findAll()) {
            if (inst.getParentTemplateId().equals(templateId)) {
                ret.add(inst);
            }
        }
        return ret;
    }

    public List<TaskInstance> getAllRTInstances() {
        // Realtime instances are those whose parent template is the built-in realtime template
        // created at startup.
        return getAllInstancesForTemplate("realtimeprotectiontemplate");
    }

    public void addTemplate(TaskTemplate template) {

        templateCache.save(template);
    }

    /**
     * add and update both save through the cache, so adding an instance with an existing uid also
     * replaces the stored one.
     */
    public void add(TaskInstance instance) {

        instanceRepoCache.save(instance);
    }

    public void update(TaskInstance instance) {

        instanceRepoCache.save(instance);
    }

    public void update(TaskTemplate tt) {
        templateCache.save(tt);
    }

    public Optional<TaskInstance> getTaskInstanceFromId(String jobPlanId) {
        return instanceRepoCache.findByUid(jobPlanId);
    }

    /**
     * Same lookup as getTaskInstanceFromId but through the cache's findByUidNotCached path.
     */
    public Optional<TaskInstance> getTaskInstanceFromIdWithoutCache(String jobPlanId) {
        return instanceRepoCache.findByUidNotCached(jobPlanId);
    }

    public void deleteInstance(TaskInstance jp) {

        instanceRepoCache.delete(jp);
    }

    /**
     * Exact, case-sensitive match against three of the four built-in uids; the realtime template
     * is not ephemeral, and a null uid throws NullPointerException.
     */
    public static boolean isEphemeral(String templateUuid) {
        return templateUuid.equals("confirmjobstemplate")
                || templateUuid.equals("performactionsstemplate")
                || templateUuid.equals("deferredactionsstemplate");
    }

    public ArrayList<TaskTemplate> getAllNonEphemeralTemplates() {
        ArrayList<TaskTemplate> ret = new ArrayList<>();
        // Iterates the cache's copied list, so templates saved meanwhile do not disturb this loop.
        Iterator<TaskTemplate> iter = templateCache.findAll().iterator();
        iter.forEachRemaining((t) -> {
                    if (!isEphemeral(t.getUid())) {
                        ret.add(t);
                    }
                }
        );
        return ret;
    }

    public TaskTemplate getTemplateByName(String templatename) {

        // Goes to the repository rather than the uid cache, matching the display name without
        // regard to case; the result can be null.
        return templateCache.findByDisplayNameIgnoreCase(templatename);
    }

    public TaskTemplate getConfirmJobsTemplate() {
        // Null only if the template is missing from the cache, although startup creates it when
        // absent.
        return templateCache.findByUid("confirmjobstemplate");
    }

    public TaskTemplate getPerformActionsTemplate() {
        return templateCache.findByUid("performactionsstemplate");
    }

    public TaskTemplate getDeferredActionsTemplate() {
        return templateCache.findByUid("deferredactionsstemplate");
    }

    public TaskTemplate getRealTimeProtectTemplate() {
        return templateCache.findByUid("realtimeprotectiontemplate");
    }

    public TaskTemplate getTemplateFromId(String jobPlanId) {

        return templateCache.findByUid(jobPlanId);
    }

    public void deleteTemplate(TaskTemplate jp) {
        // A null template is logged and ignored instead of reaching the cache.
        if (jp == null) {
            LOG.warning("null template in delete");
            return;
        }
        templateCache.delete(jp);
    }
}
