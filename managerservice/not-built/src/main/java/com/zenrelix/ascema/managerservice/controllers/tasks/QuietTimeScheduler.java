/*
 * Every minute, checks each device's expanded quiet-time configuration against the current local
 * day and time, and either pauses the device's running tasks or resumes the tasks paused for quiet
 * time. The scheduled entry point wraps the whole pass over all devices in one programmatic
 * transaction.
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
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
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
   * Fires at second zero of every minute; TransactionTemplate rolls the pass back if a runtime
   * exception escapes.
   */
  @Scheduled(cron = "0 * * * * ?")
  void process() {
    TransactionTemplate tmpl = new TransactionTemplate(txManager);
    tmpl.execute(new TransactionCallbackWithoutResult() {
      @Override
      protected void doInTransactionWithoutResult(TransactionStatus status) {
        processQuietTimes();
      }
    });
  }

  private void processQuietTimes() {
    // The server's default time zone decides the day and time, and both are read once, so every
    // device is judged against the same instant.
    LocalDateTime now = LocalDateTime.now();
    DayOfWeek day = now.getDayOfWeek();
    LocalTime time = now.toLocalTime();
    for (DeviceRegistration dr : deviceService.getAllDevices(false)) {
      QuietTimeConfiguration quiettimes = dr.getExpandedQuietTime();
      if (quiettimes.isInQuietTime(day, time)) {
        taskManager.pauseRunningTasksForQuietTime(dr);
      } else {
        // Resume is requested every minute for every device outside quiet time, not only at the
        // moment quiet time ends.
        taskManager.resumeTasksPausedForQuietTime(dr);
      }
    }
  }

}
