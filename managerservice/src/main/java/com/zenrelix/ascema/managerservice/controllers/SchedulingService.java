/*
 * Turns stored Schedule records into Quartz cron triggers that all fire one shared job run by
 * SchedulingServiceExecutor, each carrying its schedule's details in its JobDataMap. At startup
 * the scheduler is cleared and every stored schedule is scheduled again; at shutdown the scheduler
 * is shut down. Adding a schedule first cancels any schedule for the same template, then saves and
 * schedules the new one, optionally with a one-off trigger that fires at once. The scheduledTasks
 * map records the triggers of each fully scheduled schedule, and cancellation relies on it to find
 * them.
 */
package com.zenrelix.ascema.managerservice.controllers;

import com.zenrelix.ascema.managerdomain.domain.Schedule;
import com.zenrelix.ascema.managerpersistence.ScheduleStore;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SchedulingService {
    
     private final static Logger LOG = Logger.getLogger(SchedulingService.class.getName());
     
    private static final String GROUP="scheduled tasks";
    private static final String JOBNAME="jobname";
        
     @Autowired 
     private ScheduleStore store;
    
     @Autowired
     private Scheduler scheduler;
     
     /**
      * Every trigger targets this one job key, so a single JobDetail serves all schedules.
      */
     private final JobKey jobKey = new JobKey(JOBNAME, GROUP);

     /**
      * Holds only schedules whose triggers were all accepted. Lookups use Schedule's own equality,
      * so a schedule read from the store finds its triggers only if it equals the key.
      */
     private final Map<Schedule, Set<CronTrigger>> scheduledTasks = new HashMap<>();
      
     @PostConstruct
    public void afterPropertiesSet() throws Exception {
          
        init();
    }
    
    @PreDestroy
    public void destroy() throws Exception {
        
       close();
    }
    
    /**
     * Clearing first removes every job and trigger left in the scheduler, so after startup the
     * triggers come only from stored schedules; one-off run-now triggers are not recreated.
     */
    private void init() {
           
        LOG.info("Schedule Jobs");
        
        try {
            scheduler.clear();
        } catch (SchedulerException ex) {
            Logger.getLogger(SchedulingService.class.getName()).log(Level.SEVERE, null, ex);
        }
        
         for (Schedule s : store.getAll()) {
             
             scheduleJob(s);
         }
         
        LOG.log(Level.INFO, "Scheduled {0}", scheduledTasks.size());
        
        listjobs();
    }
    
    private void close() {
        
        try {
            scheduler.shutdown();
        } catch (SchedulerException ex) {
            Logger.getLogger(SchedulingService.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    //cancels existing jobs (if any)
    public boolean addSchedule(Schedule schedule) {
    
        // Only a schedule tracked in scheduledTasks comes back here, so a stored schedule that had
        // failed to schedule is treated as new and its last-run time is not carried over.
        Optional<Schedule> existedForThisTask = cancelJob(schedule.getTemplateId());
        
        //a check in case its a modification - 
        // we don't want to scan a whole device again just because
        // they updated the name.
        if (existedForThisTask.isPresent() && existedForThisTask.get().hasRun()) {
            
            schedule.setLastRun(existedForThisTask.get().getLastRun());
            
            LOG.log(Level.INFO, "{0} is a modification to an existing schedule last run at {1}, not doing a full scan again ", 
                new Object[]{schedule.getName(), existedForThisTask.get().getLastRun()});
        }
        
        // Saved before scheduling, so a schedule whose triggers are rejected is still stored and
        // is tried again at the next startup.
        store.addOrUpdate(schedule);   
        
        //schedule periodic job
        scheduleJob(schedule);
        
        //if run now schedule it once.
        if (schedule.isRunNow()) {
        
            // The run-now trigger carries the same job data but has no schedule, so it fires once;
            // its name is the schedule name plus "now".
            JobDataMap data = SchedulingServiceExecutor.scheduleToJobDataMap(schedule);
                
            Trigger trigger = TriggerBuilder.newTrigger()
                    .withIdentity(schedule.getName() + "now", GROUP)
                    .usingJobData(data)    
                    .withDescription(schedule.getName() + "now")
                    .forJob(jobKey)
                    .startNow()
                    .build();

            try {
                scheduleTrigger(trigger);
            } catch (SchedulerException ex) {
                Logger.getLogger(SchedulingService.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        listjobs();
        
        // True only when every periodic trigger was accepted; the run-now trigger does not affect
        // the result.
        return scheduledTasks.containsKey(schedule);
    }
    
    /**
     * Returns the store's delete result, which reports on the stored record whether or not any
     * triggers were tracked.
     */
    public boolean removeSchedule(String searchJobTemplateId) {
        
        cancelJob(searchJobTemplateId);
        
        listjobs();
        
        return store.delete(searchJobTemplateId);
    }
    
    /**
     * Searches only schedules currently tracked in memory, unlike getScheduleForTemplateFromStore,
     * which reads the persisted records.
     */
    public Optional<Schedule> getScheduleForTemplate(String searchJobTemplateId) {
        
        for (Schedule s : scheduledTasks.keySet()) {
            
            if (s.getTemplateId().equals(searchJobTemplateId)) {
                
                return Optional.of(s);
            }
        }
        
        return Optional.empty();
    } 
    
    public Optional<Schedule> getScheduleForTemplateFromStore(String searchJobTemplateId) {
                
        return store.getScheduleFromTemplateId(searchJobTemplateId);
    }    

    private void listjobs() {
        
        try {
            for (Trigger t : scheduler.getTriggersOfJob(jobKey)) {
                
                LOG.log(Level.INFO, "{0}. Next run @ {1}", new Object[]{t.getDescription(), t.getNextFireTime()});
            }
        } catch (SchedulerException ex) {
            Logger.getLogger(SchedulingService.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Builds the seconds, minutes and hours fields of a Quartz cron expression with seconds fixed
     * at 0; min 15 and hour 9 give "0 15 9".
     */
    private String secMinHour(int min, int hour) {
        return "0 " + min + " " + hour;
    }
    
    /**
     * Returns no expression for a day outside 1 to 31. Days up to 28 fire on that day each month,
     * and day 31 uses L, the last day of each month. Days 29 and 30 need two expressions, one for
     * the last day of February and one for that day in every other month. Day 30 at 09:15 gives "0
     * 15 9 L FEB ?" and "0 15 9 30 JAN,MAR,APR,MAY,JUN,JUL,AUG,SEP,OCT,NOV,DEC ?".
     */
    private Set<String> cronsByDay(int day, int hour, int min) {
        
        if (day < 1 || day > 31) {
            
            LOG.log(Level.WARNING, "Day out of range {0}", day);
            
            return Collections.emptySet();
        }
        
        if (day <=28) {
            return Collections.singleton(secMinHour(min, hour) + " " + day + " JAN-DEC ?");
        }
        
        if (day != 29 && day != 30) {
            
            return Collections.singleton(secMinHour(min, hour) + " L * ?");
        }
        
        Set<String> expressions = new HashSet<>();
        
        expressions.add(secMinHour(min, hour) + " L FEB ?");
        expressions.add(secMinHour(min, hour) + " " + day + " JAN,MAR,APR,MAY,JUN,JUL,AUG,SEP,OCT,NOV,DEC ?");
        
        return Collections.unmodifiableSet(expressions);
    }

    /**
     * Builds one or more cron schedules for the schedule's type and one trigger per cron schedule
     * in the schedule's time zone. The set is recorded in scheduledTasks only when all are
     * accepted; otherwise the accepted ones are unscheduled and the schedule stays untracked.
     */
    private void scheduleJob(Schedule sched) {
        
        Set<Pair<CronScheduleBuilder, String>> crons = new HashSet<>();
       
        switch (sched.getType()) {
            
            case HOURLY:       
                // Fires at the given minute of every hour; minute 5 gives "0 5 * * * ?".
                String c = "0 " + sched.getTminute() + " * * * ?";             
                
                crons.add(Pair.of(CronScheduleBuilder.cronSchedule(c), "Hourly"));
                
                break;
             
            case DAILY:
                
                String s = "Daily ";
               
                crons.add(Pair.of(CronScheduleBuilder.dailyAtHourAndMinute(sched.getThour(), sched.getTminute()), s));
                
                break;

            case MONTHLY:             
            
                for (String monthlyCron : cronsByDay(sched.getAtday(), sched.getThour(), sched.getTminute())) {
                
                    crons.add(Pair.of(CronScheduleBuilder.cronSchedule(monthlyCron), monthlyCron));
                }
                
                break;
                
            case YEARLY:
                
                // Quartz months run from 1 to 12, so adding one turns a stored 0 into month 1.
                int month = sched.getAtmonth()+1;
                
                String yearlyCron = secMinHour(sched.getTminute(), sched.getThour()) + " " + sched.getAtday() + " " + month + " ?";
                
                crons.add(Pair.of(CronScheduleBuilder.cronSchedule(yearlyCron), yearlyCron));                
                
                break;
                
            case WEEKLY:                 
                
                // Quartz numbers weekdays from 1 for Sunday to 7 for Saturday, so adding one maps
                // a stored 0 onto Sunday.
                int dayOfWeek = sched.getAtdayOfWeek() + 1;
                
                Integer[] arr = new Integer[] {dayOfWeek};                
                 
                String weeklyDescription = "Weekly " + sched.getThour() + ":" + sched.getTminute() + " on day " + dayOfWeek;
                
                crons.add(Pair.of(CronScheduleBuilder.atHourAndMinuteOnGivenDaysOfWeek(sched.getThour(), sched.getTminute(), arr), weeklyDescription));                
                
                break;    
              
            case WEEKDAYS:    
                
                String weekdaysDescription = "Weekdays";
                
                // Calendar's day constants share Quartz's numbering, so MONDAY to FRIDAY are 2 to
                // 6.
                Integer[] daysOfWeek = {
                    Calendar.MONDAY,
                    Calendar.TUESDAY,
                    Calendar.WEDNESDAY,
                    Calendar.THURSDAY,
                    Calendar.FRIDAY
                };  
                
                crons.add(Pair.of(CronScheduleBuilder.atHourAndMinuteOnGivenDaysOfWeek(sched.getThour(), sched.getTminute(), daysOfWeek), weekdaysDescription));
                
                break;
        }
        
        TimeZone tz;
        
        if (sched.getZoneId() == null || sched.getZoneId().isEmpty()) {
            
            tz = TimeZone.getDefault();
        }
        else {
            // TimeZone.getTimeZone returns GMT for an id it does not recognise, so such a zone id
            // schedules in GMT.
            tz = TimeZone.getTimeZone(sched.getZoneId());
        }
        
        //uses static in scheduler service executor.
            //has to be jobDataMap 
            //elements have to be basic types
        JobDataMap data = SchedulingServiceExecutor.scheduleToJobDataMap(sched);
   
        Set<CronTrigger> triggers = new HashSet<>();
       
        for (Pair<CronScheduleBuilder, String> pair : crons) {
            
            CronScheduleBuilder builder = pair.getKey();
            
            String description = sched.getName() + " " + pair.getRight();
            
            // The trigger name is the schedule name plus the type description. Quartz throws if a
            // trigger with that name and group already exists, which sends this schedule into the
            // unscheduling branch below.
            CronTrigger trigger = TriggerBuilder.newTrigger()
                    .withIdentity(description, GROUP)    
                    .withDescription(description)
                    .usingJobData(data)
                    .forJob(jobKey)
                    .withSchedule(builder.inTimeZone(tz).withMisfireHandlingInstructionFireAndProceed())
                    .build();
            
             triggers.add(trigger);
             
             try {
            
                scheduleTrigger(trigger);
            } 
            catch (SchedulerException ex) {
                triggers.remove(trigger);
                Logger.getLogger(SchedulingService.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
       
        // Each rejected trigger was removed from the set, so a set smaller than the cron count
        // means at least one failed. Unscheduling the rest leaves the schedule either fully active
        // or not scheduled at all.
        if (triggers.size() < crons.size()) {
            for (Trigger t : triggers) {
                try {
                    scheduler.unscheduleJob(t.getKey());
                } catch (SchedulerException ex) {
                    Logger.getLogger(SchedulingService.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            LOG.log(Level.WARNING, "Could not schedule job {0}", sched.getName());
            return;
        }
        
        LOG.log(Level.INFO, "Added {0} job {1}", new Object[]{sched.getType(), sched.getName()});
        
        scheduledTasks.put(sched, triggers);
    }

    /**
     * Synchronized so concurrent callers cannot both find the shared job missing and both create
     * it. Quartz drops a non-durable job once its last trigger is gone, so the job may be created
     * again here with the next trigger.
     */
    private synchronized void scheduleTrigger(Trigger trigger) throws SchedulerException  {
            
        JobDetail job = scheduler.getJobDetail(jobKey);
        
        if (job == null) {
            
            job = JobBuilder.newJob(SchedulingServiceExecutor.class)
                    .withIdentity(JOBNAME, GROUP)
                    .build();    
            
            scheduler.scheduleJob(job, trigger);
        }
        else {
            scheduler.scheduleJob(trigger);
        }  
    }
    
     /**
      * Unschedules the triggers recorded for the template's stored schedule. The schedule is
      * returned only when triggers were recorded; a stored schedule without tracked triggers, or
      * no stored schedule, yields empty.
      */
     private Optional<Schedule> cancelJob(String templateId) {
        
        Optional<Schedule> opt = store.getScheduleFromTemplateId(templateId);
        
        if (opt.isPresent()) {
            
            LOG.info("Cancel scheduled job");
            
            Set<CronTrigger> triggers = scheduledTasks.get(opt.get());

            if (triggers != null) {
                
                for (Trigger t : triggers) {
                    
                    try {
                        scheduler.unscheduleJob(t.getKey());
                        
                    } catch (SchedulerException ex) {
                        Logger.getLogger(SchedulingService.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }

                scheduledTasks.remove(opt.get());
                
                return opt;
            }
        } 
        else {
           LOG.info("No existing schedule found to delete");            
        }   
        
        return Optional.empty();
    }    
}
