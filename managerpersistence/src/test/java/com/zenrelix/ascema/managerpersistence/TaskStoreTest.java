/*
 * Checks TaskStore against its repositories. It checks that the built-in templates exist once the
 * context has started. It writes a template with a full and a partial instance, plus one device
 * state, through the store. It then reads them back directly from the repositories and through the
 * store's lookups, both cached and uncached, and deletes one instance.
 */
package com.zenrelix.ascema.managerpersistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.endpointcommon.domain.ConfirmCommand;
import com.zenrelix.ascema.endpointcommon.domain.JobPriority;
import com.zenrelix.ascema.endpointcommon.domain.JobState;
import com.zenrelix.ascema.endpointcommon.domain.RTCommand;
import com.zenrelix.ascema.managerdomain.domain.JobDeviceState;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerdomain.domain.TaskTemplate;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class TaskStoreTest extends PersistenceTestBase {

    @Autowired
    private TaskStore tasks;

    @Autowired
    private ITaskTemplateRepository templateRepo;

    @Autowired
    private ITaskInstanceRepository instanceRepo;

    @Autowired
    private IJobDeviceStateRepository stateRepo;

    @Test
    void builtInTemplatesAreStoredAtStartup() {
        // The built-in templates are looked up by their fixed uids, and the first two also by the
        // type of their base command.
        assertInstanceOf(ConfirmCommand.class, templateRepo.findByUid("confirmjobstemplate").getBaseCommand());
        assertInstanceOf(RTCommand.class, templateRepo.findByUid("realtimeprotectiontemplate").getBaseCommand());
        assertNotNull(templateRepo.findByUid("performactionsstemplate"));
        assertNotNull(templateRepo.findByUid("deferredactionsstemplate"));
        // The real-time protection template must be among the non-ephemeral templates.
        assertTrue(tasks.getAllNonEphemeralTemplates().stream().anyMatch(t -> t.getUid().equals("realtimeprotectiontemplate")));
    }

    @Test
    void templateKeepsItsInstancesAndTheirDeviceStates() {
        // The random suffix keeps the name unique across tests that share the database.
        TaskTemplate template = new TaskTemplate(new ConfirmCommand(), "Weekly scan " + UUID.randomUUID(), JobPriority.HIGH, true);
        tasks.addTemplate(template);
        TaskInstance full = TaskInstance.create(null, "alice", new ConfirmCommand(), template.getDisplayName(),
                JobPriority.HIGH, false, template, true, false);
        TaskInstance partial = TaskInstance.createPartial(null, "alice", new ConfirmCommand(), template.getDisplayName(),
                JobPriority.HIGH, false, template, true, false);
        tasks.add(full);
        tasks.add(partial);
        template.addInstance(full.getUid());
        template.addInstance(partial.getUid());
        tasks.update(template);
        String deviceId = UUID.randomUUID().toString();
        stateRepo.save(new JobDeviceState(deviceId, JobState.RUNNING, full.getUid()));

        // Read back from the tables, not from the store's caches.
        TaskTemplate storedTemplate = templateRepo.findByUid(template.getUid());
        assertEquals(Set.of(full.getUid(), partial.getUid()), new HashSet<>(storedTemplate.getInstanceIds()));
        assertEquals(JobPriority.HIGH, storedTemplate.getPriority());
        // The store finds the template by its name in upper case, so the test expects a name
        // lookup that ignores case.
        assertEquals(template.getUid(), tasks.getTemplateByName(template.getDisplayName().toUpperCase()).getUid());
        TaskInstance storedFull = instanceRepo.findByUid(full.getUid());
        assertEquals(template.getUid(), storedFull.getParentTemplateId());
        assertEquals("alice", storedFull.getCreatedBy());
        assertInstanceOf(ConfirmCommand.class, storedFull.getCommand());
        // The partial instance keeps its partial-results flag in the table.
        assertTrue(instanceRepo.findByUid(partial.getUid()).isPartialResults());
        assertEquals(Set.of(full.getUid(), partial.getUid()),
                tasks.getAllInstancesForTemplate(template.getUid()).stream().map(TaskInstance::getUid).collect(Collectors.toSet()));

        // The uncached read picks up the device state saved directly to its repository.
        TaskInstance withStates = tasks.getTaskInstanceFromIdWithoutCache(full.getUid()).orElseThrow();
        assertEquals(JobState.RUNNING, withStates.getStateForDevice(deviceId).orElseThrow().getState());

        // Deleting removes both the table row and the store's own lookup of the instance.
        tasks.deleteInstance(partial);
        assertNull(instanceRepo.findByUid(partial.getUid()));
        assertTrue(tasks.getTaskInstanceFromId(partial.getUid()).isEmpty());
    }
}
