/*
 * Runs one Quartz firing of a stored Schedule. It reads the Schedule from the merged job data map
 * under the key that scheduleToJobDataMap writes, and looks up its task template. It can narrow a
 * search command to changes since the last run, then builds a per-run instance name. The work goes
 * to JobRunner for either all devices or the listed ones. After dispatch it stamps today's date as
 * the last run and persists the schedule through ScheduleStore.
 */
package com.zenrelix.ascema.managerservice.controllers;

import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.SearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.UnifiedSearchConfiguration;
import com.zenrelix.ascema.managerdomain.domain.Schedule;
import com.zenrelix.ascema.managerdomain.domain.ScheduleType;
import com.zenrelix.ascema.managerdomain.domain.TaskTemplate;
import com.zenrelix.ascema.managerpersistence.ScheduleStore;
import com.zenrelix.ascema.managerservice.controllers.tasks.JobRunner;
import com.zenrelix.ascema.managerservice.controllers.tasks.TaskManager;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class SchedulingServiceExecutor implements Job {

    private static final String SCHED_KEY = "sched";

    private static final Logger LOG = Logger.getLogger(SchedulingServiceExecutor.class.getName());

    /**
     * Injected lazily, so Spring supplies a proxy here and only resolves the real TaskManager on
     * first call.
     */
    @Autowired
    @Lazy
    private TaskManager taskManager;

    @Autowired
    private ScheduleStore store;

    @Autowired
    private JobRunner jobRunner;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        var datamap = context.getMergedJobDataMap();
        // If the key is absent this is null and the next line throws a NullPointerException, which
        // Quartz sees as a failed firing.
        var sched = (Schedule) datamap.get(SCHED_KEY);
        TaskTemplate template = taskManager.getTemplateFromId(sched.getTemplateId());

        // A missing template ends the firing before dispatch and before the last-run update, so
        // the stored last-run date is unchanged.
        if (template == null) {
            LOG.log(Level.WARNING, "No template found for scheduled task {0}", sched.getName());
            return;
        }

        boolean resultsWillBePartial = false;
        // Narrowing needs both the opt-in flag and a previous run; the flag is also passed to the
        // runner so results are marked partial.
        if (sched.isOnlySinceLastRun() && sched.hasRun()) {
            resultsWillBePartial = true;

            var command = template.getBaseCommand();
            if (BaseCommand.getSearchAndKnowledgeBaseCommandTypes().contains(command.getCommandType())) {
                // Only search commands carry a UnifiedSearchConfiguration; other types in the
                // search/knowledge-base set pass through unchanged. The template's config object
                // is modified directly.
                if (command instanceof SearchCommand unif) {
                    UnifiedSearchConfiguration config = unif.getConfig();
                    config.setNotChangedBefore(sched.getLastRun());
                    if (config.getAtlassian() != null && config.getAtlassian().isSearchBitbucket()) {
                        // The Bitbucket history window runs from midnight of the last-run day up
                        // to now, because the last run is stored only as a date.
                        config.getAtlassian().setHistoryFromDateTime(sched.getLastRun().atStartOfDay());
                        config.getAtlassian().setHistoryToDateTime(LocalDateTime.now());
                    }
                }
            }
        }

        // Gives "name@yyyy-MM-dd"; for hourly schedules ":HH:mm" is added, e.g.
        // "name@yyyy-MM-dd:14:05", so several runs on one day get distinct names.
        String instanceName = sched.getName() + "@" + LocalDate.now().toString();
        if (sched.getType().equals(ScheduleType.HOURLY)) {
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("HH:mm");
            instanceName = instanceName + ":" + LocalTime.now().format(dtf);
        }

        if (sched.isRunOnAllDevices()) {
            // dispatch to all devices
            jobRunner.runCommandOnAllDevices(sched.getCreatedBy(), template, instanceName, sched.getPriority(),
                    sched.isAlertAutomatically(), resultsWillBePartial, sched.isOverrideQuietTime());

            LOG.log(Level.INFO, "Scheduled task - run on all devices {0}", sched.getName());
        } else {
            jobRunner.runCommandOnDevices(sched.getCreatedBy(), template, instanceName, sched.getPriority(),
                    sched.getDeviceIds(), sched.isAlertAutomatically(), resultsWillBePartial,
                    sched.isOverrideQuietTime());

            LOG.log(Level.INFO, "Scheduled task - run on selected devices {0}", sched.getName());
        }

        // Only the date is kept, so for an hourly schedule each later narrowed run that day starts
        // again from midnight.
        sched.setLastRun(LocalDate.now());
        store.addOrUpdate(sched);
    }

    /**
     * Builds the data map that execute reads back, and must be used when the job is scheduled.
     */
    public static JobDataMap scheduleToJobDataMap(Schedule sched) {
        JobDataMap data = new JobDataMap();
        data.put(SCHED_KEY, sched);
        return data;
    }
}
