/*
 * Every minute, pauses or resumes each device's tasks according to its quiet-time configuration,
 * as checked against the current local day and time.
 */
package com.zenrelix.ascema.managerservice.controllers.tasks;

import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerdomain.domain.QuietTimeConfiguration;
import com.zenrelix.ascema.managerservice.controllers.devices.DeviceService;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.LocalTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

@Service
public class QuietTimeScheduler {

    @Autowired
    private DeviceService deviceService;

    @Autowired
    private TaskManager taskManager;

    @Autowired
    @Qualifier("transactionManager")
    protected PlatformTransactionManager txManager;

    /**
     * The cron has a seconds field of 0, so the job fires at the start of every minute.
     */
    @Scheduled(cron = "0 * * * * ?")
    void process() {

        // The whole pass runs in one programmatic transaction.
        TransactionTemplate tmpl = new TransactionTemplate(txManager);
        tmpl.executeWithoutResult(t -> {

            processQuietTimes();
        });
    }

    private void processQuietTimes() {
        // Uses the server's default time zone.
        LocalDateTime now = LocalDateTime.now();
        DayOfWeek day = now.getDayOfWeek();
        LocalTime time = now.toLocalTime();

        for (DeviceRegistration dr : deviceService.getAllDevices(false)) {

            QuietTimeConfiguration quiettimes = dr.getExpandedQuietTime();
            
            if (quiettimes.isInQuietTime(day, time)) {
                taskManager.pauseRunningTasksForQuietTime(dr);

            } else {
                // Called every minute for each device outside quiet time, whether or not anything
                // was paused.
                taskManager.resumeTasksPausedForQuietTime(dr);
            }
        }
    }

}
